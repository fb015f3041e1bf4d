package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

	/** Boot, title menu, New Game, the village, and a walk */
	@Test
	public void newGameReachesTheVillageWhereTheArrowsWalk() {
		Level level = GameDriver.newGame();
		int y = level.player.posY;
		GameDriver.press(GameDriver.UP);
		GameDriver.sleep(500);
		assertTrue("the player walks up", level.player.posY < y);
	}
}
