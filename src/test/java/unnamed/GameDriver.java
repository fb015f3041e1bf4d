package unnamed;

import Engine.Midlet;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet once per test JVM in MicroEmulator's headless host, as the
 * README's 240x320 phone with the JAD's properties, and plays it as a phone
 * does: keys are pressed and released on the canvas.
 */
public final class GameDriver {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int LSK = -6, RSK = -7;

	static GameCanvas canvas;
	static RpgGame game;

	interface Condition {
		boolean holds();
	}

	private GameDriver() {
	}

	public static synchronized void boot() {
		if (canvas != null) {
			return;
		}
		Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad",
				"src/main/jad/rpg2.jad", "Engine.Midlet" });
		waitFor("the canvas", new Condition() {
			public boolean holds() {
				return Midlet.canvas != null;
			}
		});
		canvas = Midlet.canvas;
		waitFor("the game scene", new Condition() {
			public boolean holds() {
				return canvas.gameScene != null;
			}
		});
		game = canvas.gameScene;
	}

	/** Boots, answers the sound prompt with "off", waits for the title menu */
	public static void toTitle() {
		toTitle(RSK);
	}

	/** Boots, answers the sound prompt with the given soft key, waits for the title menu */
	public static void toTitle(final int answer) {
		boot();
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				boolean title = scene() != null && scene() == canvas.overlay && !canvas.loading;
				if (title && titleState() == 0) {
					press(answer);
				}
				return title && titleState() == 1;
			}
		});
		sleep(300);
	}

	/** The title menu's page: 0 the sound prompt, 1 the menu, 2 volume, 3 about, 4 help, 5 slots, 7 news */
	public static int titleState() {
		return ((Byte) field(canvas.overlay, "state")).byteValue();
	}

	/** From the title menu, New Game (its first entry) to the village with the player in control */
	public static Level newGame() {
		toTitle();
		press(FIRE);
		return village();
	}

	/** Waits for the village with the player in control */
	public static Level village() {
		final Level level = canvas.levelScene;
		waitFor("the village", new Condition() {
			public boolean holds() {
				return scene() == level && level.sceneId == 1 && level.eventsActive && !loading();
			}
		});
		sleep(300);
		return level;
	}

	/** The loading screen is up */
	public static boolean loading() {
		return canvas.loading || GameCanvas.isTransitionPending(canvas);
	}

	/** Presses and releases a key, as a player does, and lets a few ticks pass */
	public static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		sleep(120);
		canvas.keyReleased(keyCode);
		sleep(120);
	}

	/** Holds a key until the condition holds, then lets it go */
	public static void hold(int key, String what, Condition until) {
		canvas.keyPressed(key);
		try {
			waitFor(what, until);
		} finally {
			canvas.keyReleased(key);
			sleep(200);
		}
	}

	public static void waitFor(String what, Condition c) {
		long end = System.currentTimeMillis() + 20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	/** Reads a field that the game keeps private */
	public static Object field(Object owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The inner scene that RpgGame shows: 0 title, 1 battle, 2 map */
	public static Object scene() {
		return field(game, "currentScene");
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
