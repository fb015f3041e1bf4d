package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import Engine.Midlet;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.app.Headless;

public class SoundTest {

	/** Sound prompt "on"; the title's and the system menu's volume pages: LEFT/RIGHT by 10, FIRE stores, RSK restores */
	@Test
	public void volumePagesChangeStoreAndRestoreTheVolume() throws Exception {
		start(LSK);
		MidiPlayer midi = canvas.menu;
		assertTrue("the title music plays", playing(midi));
		tap(DOWN);
		tap(DOWN);
		tap(FIRE);
		assertEquals("the volume page", 2, titleState());
		tap(LEFT);
		assertEquals(40, midi.volume);
		tap(FIRE);
		assertEquals(1, titleState());
		assertEquals("stored", 40, stored());
		tap(FIRE);
		tap(RIGHT);
		assertEquals(50, midi.volume);
		tap(RSK);
		assertEquals("restored", 40, midi.volume);
		assertEquals(40, stored());

		tap(UP);
		tap(UP);
		tap(FIRE);
		final Level level = canvas.optionsScene;
		waitFor("the village", new Condition() {
			public boolean holds() {
				return scene() == level && level.eventsActive && !canvas.loading && !GameCanvas.isLoading(canvas);
			}
		});
		tap('1');
		tap(DOWN);
		tap(FIRE);
		assertEquals("the in-game volume page", 10, game.menu.state);
		for (int i = 0; i < 4; i++) {
			tap(LEFT);
		}
		assertEquals(0, midi.volume);
		assertFalse("sound off stops the music", playing(midi));
		tap(FIRE);
		assertEquals("back in the system menu", 6, game.menu.state);
		assertEquals(0, stored());
		tap(FIRE);
		tap(RIGHT);
		assertTrue("sound on plays again", playing(midi));
		tap(RSK);
		assertFalse("restored: off", playing(midi));
	}

	private static boolean playing(MidiPlayer midi) {
		Player p = (Player) field(midi, "player");
		return !midi.enabled && p != null && p.getState() == Player.STARTED;
	}

	private static int stored() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("syscfg", false);
		byte b = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return b;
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
