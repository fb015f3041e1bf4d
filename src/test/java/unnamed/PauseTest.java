package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import Engine.Midlet;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class PauseTest {

	/** The emulator hides the game: the music pauses, the resume page waits, any key goes on and the music plays again */
	@Test
	public void hidingPausesAndAnyKeyResumes() throws Exception {
		start(LSK);
		assertTrue("the title music plays", playing());
		MIDletAccess app = MIDletBridge.getMIDletAccess(Midlet.instance);
		app.pauseApp();
		assertEquals("the resume page", 3, GameCanvas.getState(canvas));
		assertFalse("the music pauses", playing());
		app.startApp();
		tap(DOWN);
		assertEquals(4, GameCanvas.getState(canvas));
		assertEquals("the key only resumes", 0, ((Integer) field(canvas.overlay, "cursor")).intValue());
		assertTrue("the music plays again", playing());
		tap(DOWN);
		assertEquals("the title takes keys again", 1, ((Integer) field(canvas.overlay, "cursor")).intValue());
	}

	private static boolean playing() {
		Player p = (Player) field(canvas.menu, "player");
		return p != null && p.getState() == Player.STARTED;
	}

	/** Boots as GameDriver.boot does, but on a 240x320 screen that the host paints, and answers the sound prompt */
	private static void start(final int answer) {
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "target/rpg2.jad",
				"Engine.Midlet" });
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				canvas = Midlet.canvas;
				game = canvas == null ? null : canvas.gameScene;
				boolean title = game != null && scene() != null && scene() == canvas.overlay;
				if (title && titleState() == 0) {
					tap(answer);
				}
				return title && titleState() == 1;
			}
		});
	}

	private static int titleState() {
		return ((Byte) field(canvas.overlay, "state")).byteValue();
	}

	/** Holds a key until the game takes it (a second at most) */
	private static void tap(int key) {
		canvas.keyPressed(key);
		for (int i = 0; i < 50 && KeyState.getKeys() != 0; i++) {
			sleep(20);
		}
		canvas.keyReleased(key);
		sleep(80);
	}
}
