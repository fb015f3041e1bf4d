/*
 * Drives the title menu and then the village with key presses, checking that the help page scrolls
 * and closes, that the about page closes with RSK, and that the in-game help opened by key 7
 * scrolls and closes with LSK. The scroll helper holds an arrow down until the text's scrollIndex
 * reaches the wanted line, then releases it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;


import org.junit.Test;

public class HelpTest {

	/** The title's help and about pages and the in-game help (key 7) scroll and close */
	@Test
	public void helpPagesScrollAndClose() {
		toTitle(RSK);
		// From where toTitle leaves the cursor, three DOWN presses reach the row whose FIRE opens
		// state 3.
		for (int i = 0; i < 3; i++) {
			press(DOWN);
		}
		press(FIRE);
		assertEquals("the help page", 3, titleState());
		ScrollText help = (ScrollText) field(canvas.overlay, "scroll");
		scroll(help, DOWN, 1);
		scroll(help, UP, 0);
		press(FIRE);
		assertEquals(1, titleState());
		press(DOWN);
		press(FIRE);
		assertEquals("the about page", 4, titleState());
		press(RSK);
		assertEquals(1, titleState());

		// Four UP presses undo the four DOWN presses, so FIRE starts a game from the first row.
		for (int i = 0; i < 4; i++) {
			press(UP);
		}
		press(FIRE);
		village();
		press('7');
		assertTrue(game.menu.active);
		assertEquals("the in-game help", 36, game.menu.state);
		scroll(game.menu.helpBox, DOWN, 1);
		press(LSK);
		assertFalse("closed", game.menu.active);
	}

	/** Holds an arrow until the text shows the wanted first line */
	private static void scroll(final ScrollText text, int key, final int line) {
		// The key stays held while the wait polls, and is released only once the wanted line
		// shows; the sleep lets the release register before the next key.
		canvas.keyPressed(key);
		waitFor("line " + line, new Condition() {
			public boolean holds() {
				return ((Short) field(text, "scrollIndex")).shortValue() == line;
			}
		});
		canvas.keyReleased(key);
		sleep(80);
	}
}
