package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


/** walk the map, walls, camera, the gate to the field and back, an area trigger */
public class WalkTest {

	private static boolean inPlace(Level level, int sceneId) {
		// Arrival needs the scene, running events and no loading screen, not just the scene id.
		return level.sceneId == sceneId && level.eventsActive && !GameDriver.loading();
	}

	@Test
	public void theGateLeadsToTheFieldWhereWallsStopAndTheCameraFollowsAndTheExitLeadsBack() {
		final Level level = GameDriver.newGame();
		final Actor player = level.player;
		final Dialog dialog = GameDriver.game.dialogBox;
		final boolean[] seen = new boolean[2];

		// up the village path into the north gate: the loading screen, then the field
		GameDriver.hold(GameDriver.UP, "the field", () -> {
			// Loading is sampled on every poll because it may be over by the time the field is in
			// place.
			seen[0] |= GameDriver.loading();
			return inPlace(level, 2);
		});
		assertTrue("a loading screen between the maps", seen[0]);
		assertEquals(144, player.posX);
		assertEquals(432, player.posY);
		assertEquals(32, level.map.scrollX);

		// right along the row: the camera follows, then the east wall stops the player
		GameDriver.hold(GameDriver.RIGHT, "a step right", () -> player.posX >= 176);
		// The camera keeps the player centred: at posX 176 this gives 176 + 8 - 120 = 64.
		assertEquals("the camera follows", player.posX + 8 - 120, level.map.scrollX);
		GameDriver.hold(GameDriver.RIGHT, "the wall", () -> player.posX >= 288);
		// Holding RIGHT for 400 ms against the wall must leave posX at 288.
		GameDriver.canvas.keyPressed(GameDriver.RIGHT);
		GameDriver.sleep(400);
		GameDriver.canvas.keyReleased(GameDriver.RIGHT);
		GameDriver.sleep(200);
		assertEquals("the wall stops the player", 288, player.posX);
		// The camera stops at 80, the map's right edge, however far the player pushes.
		assertEquals("the camera stops at the map edge", 80, level.map.scrollX);
		GameDriver.hold(GameDriver.LEFT, "back to the path", () -> player.posX <= 148);

		// the sign area above: its message once on entry, not again while walking inside it
		GameDriver.hold(GameDriver.UP, "the sign", () -> dialog.active);
		assertTrue(dialog.timed && dialog.message.indexOf("山贼") != -1);
		GameDriver.waitFor("the sign to close", () -> !dialog.active);
		// Any dialog seen while walking inside the sign area or to the exit fails the once-only
		// check.
		GameDriver.hold(GameDriver.UP, "a walk inside the sign area", () -> {
			seen[1] |= dialog.active;
			return player.posY <= 396;
		});
		// down through the exit back to the village, below its gate
		GameDriver.hold(GameDriver.DOWN, "the village", () -> {
			seen[1] |= dialog.active;
			return inPlace(level, 1);
		});
		assertFalse("the sign fires once", seen[1]);
		// The exit leads to a spot below the village gate, not back to the gate itself.
		assertEquals(112, player.posX);
		assertEquals(32, player.posY);
	}
}
