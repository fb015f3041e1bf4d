package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import Engine.Midlet;

import org.junit.Test;
import org.microemu.app.Headless;

public class HelpTest {

	/** The title's help and about pages and the in-game help (key 7) scroll and close */
	@Test
	public void helpPagesScrollAndClose() {
		start(RSK);
		for (int i = 0; i < 3; i++) {
			tap(DOWN);
		}
		tap(FIRE);
		assertEquals("the help page", 3, titleState());
		ScrollText help = (ScrollText) field(canvas.overlay, "scroll");
		scroll(help, DOWN, 1);
		scroll(help, UP, 0);
		tap(FIRE);
		assertEquals(1, titleState());
		tap(DOWN);
		tap(FIRE);
		assertEquals("the about page", 4, titleState());
		tap(RSK);
		assertEquals(1, titleState());

		for (int i = 0; i < 4; i++) {
			tap(UP);
		}
		tap(FIRE);
		final Level level = canvas.optionsScene;
		waitFor("the village", new Condition() {
			public boolean holds() {
				return scene() == level && level.eventsActive && !canvas.loading && !GameCanvas.isLoading(canvas);
			}
		});
		tap('7');
		assertTrue(game.menu.active);
		assertEquals("the in-game help", 36, game.menu.state);
		scroll(game.menu.helpBox, DOWN, 1);
		tap(LSK);
		assertFalse("closed", game.menu.active);
	}

	/** Holds an arrow until the text shows the wanted first line */
	private static void scroll(final ScrollText text, int key, final int line) {
		canvas.keyPressed(key);
		waitFor("line " + line, new Condition() {
			public boolean holds() {
				return ((Short) field(text, "scrollIndex")).shortValue() == line;
			}
		});
		canvas.keyReleased(key);
		sleep(80);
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
