package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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

	/** Text breaks into lines: the plain call draws them all, and the loading tip's lines each take their own offset */
	@Test
	public void textDrawsEveryLineEachAtItsOwnOffset() {
		GameDriver.boot();
		Image image = Image.createImage(240, 80);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 240, 80);
		GameUtils.drawText(g, "一\n二", 0, 0);
		assertTrue("the first line", ink(image, 0, 0));
		assertTrue("the second line", ink(image, 0, 18));
		GameUtils.drawFormattedText(g, "一\n二", 0, 40, 240, 36, new short[] { 0, 100 });
		assertTrue(ink(image, 0, 40));
		assertTrue("the second line at its offset", ink(image, 100, 58));
		assertFalse(ink(image, 0, 58));
	}

	/** Whether the 18x18 cell at (x, y) holds anything but black */
	private static boolean ink(Image image, int x, int y) {
		int[] rgb = new int[18 * 18];
		image.getRGB(rgb, 0, 18, x, y, 18, 18);
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != 0) {
				return true;
			}
		}
		return false;
	}
}
