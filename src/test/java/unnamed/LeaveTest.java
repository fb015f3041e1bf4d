package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;

import Engine.Midlet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

public class LeaveTest {

	/** The title's news page (RSK), More games, key 9 back to the title (a New Game then starts afresh), Exit: FIRE opens the link and quits */
	@Test
	public void newsMoreGamesBackToTitleAndExit() {
		start(RSK);
		final Vector asked = new Vector();
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest") || m.getName().equals("notifyDestroyed")) {
							asked.addElement(m.getName().equals("platformRequest") ? args[0] : "quit");
							return Boolean.FALSE;
						}
						return m.invoke(host, args);
					}
				}));
		tap(RSK);
		assertEquals("the news page", 7, titleState());
		tap(RIGHT);
		assertEquals(1, entry());
		tap(LEFT);
		tap(LEFT);
		assertEquals("LEFT wraps", 2, entry());
		tap(RSK);
		assertEquals("back", 1, titleState());
		tap(RSK);
		String[] contents = (String[]) field(canvas.overlay, "contents");
		assertEquals(0, entry());
		assertEquals("reopened on the first entry", contents[0], field(field(canvas.overlay, "newsScroll"), "text"));
		tap(RSK);

		tap(UP);
		tap(UP);
		tap(FIRE);
		assertEquals("More games", "[http://localhost:8080/games]", asked.toString());
		assertEquals(1, titleState());
		tap(DOWN);
		tap(DOWN);
		tap(FIRE);
		toVillage();
		assertEquals(3, ImageLoader.getItem(1).textWidth);
		assertEquals(1, ImageLoader.getItem(5).textOffset);
		game.queueCommands(new String[][] { { "`29", "1", "5" }, { "`79", "0", "3" } }, false);
		waitFor("the quest", new Condition() {
			public boolean holds() {
				return ImageLoader.getItemData(0).priority == 3;
			}
		});
		backToTitle();
		tap(FIRE);
		toVillage();
		assertEquals("a New Game starts afresh: stock", 3, ImageLoader.getItem(1).textWidth);
		assertEquals("equipped", 1, ImageLoader.getItem(5).textOffset);
		assertEquals("quest", 0, ImageLoader.getItemData(0).priority);
		backToTitle();

		tap(UP);
		tap(FIRE);
		assertEquals("Exit shows the news page", 7, titleState());
		tap(FIRE);
		waitFor("the quit", new Condition() {
			public boolean holds() {
				return asked.contains("quit");
			}
		});
		assertEquals("[http://localhost:8080/games, " + contents[1] + ", quit]", asked.toString());
	}

	private static int entry() {
		return ((Byte) field(canvas.overlay, "index")).byteValue();
	}

	private static void toVillage() {
		final Level level = canvas.optionsScene;
		waitFor("the village", new Condition() {
			public boolean holds() {
				return scene() == level && level.eventsActive && !canvas.loading && !GameCanvas.isLoading(canvas);
			}
		});
	}

	/** Key 9 asks "back to the title?"; FIRE takes the first answer, yes */
	private static void backToTitle() {
		tap('9');
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				if (scene() == canvas.optionsScene && !game.dialogBox.isActive()) {
					tap(FIRE);
				}
				return scene() == canvas.overlay && !((Boolean) field(canvas, "busy")).booleanValue() && titleState() == 1;
			}
		});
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
