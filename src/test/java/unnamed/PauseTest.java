/*
 * Pauses and resumes the running MIDlet through the emulator's MIDletAccess, checking the canvas
 * state and the music player. pauseApp must move the canvas to state 3 and stop the player. After
 * startApp, the first DOWN only resumes (state 4) and leaves the title cursor at 0, while the
 * music starts again. Only a second DOWN moves the cursor.
 */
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

public class PauseTest {

	/** The emulator hides the game: the music pauses, the resume page waits, any key goes on and the music plays again */
	@Test
	public void hidingPausesAndAnyKeyResumes() throws Exception {
		toTitle(LSK);
		assertTrue("the title music plays", playing());
		MIDletAccess app = MIDletBridge.getMIDletAccess(Midlet.instance);
		app.pauseApp();
		assertEquals("the resume page", 3, GameCanvas.getState(canvas));
		assertFalse("the music pauses", playing());
		app.startApp();
		press(DOWN);
		assertEquals(4, GameCanvas.getState(canvas));
		assertEquals("the key only resumes", 0, ((Integer) field(canvas.overlay, "cursor")).intValue());
		assertTrue("the music plays again", playing());
		press(DOWN);
		assertEquals("the title takes keys again", 1, ((Integer) field(canvas.overlay, "cursor")).intValue());
	}

	private static boolean playing() {
		// A missing player counts as not playing, so the check never dereferences null.
		Player p = (Player) field(canvas.music, "player");
		return p != null && p.getState() == Player.STARTED;
	}
}
