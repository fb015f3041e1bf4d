package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;


public class SaveTest {

	/** the system menu's save page writes the chosen slot in the village and refuses in the field */
	@Test
	public void savePageWritesTheChosenSlotInTheVillageAndRefusesInTheField() throws Exception {
		GameDriver.boot();
		final Level level = GameDriver.newGame();

		// a slot whose record is gone cannot be written: the game says so and closes the store
		RecordStore store = RecordStore.openRecordStore("rpg2_v2_record", true);
		// A new store numbers its records from 1, so these are ids 1 to 4, and deleting id 2
		// removes the record that the second slot writes to.
		for (int i = 0; i < 4; i++) {
			store.addRecord(new byte[] { 0 }, 0, 1);
		}
		store.deleteRecord(2);
		store.closeRecordStore();
		// One DOWN picks the second slot, whose record is gone, so this expects the message for a
		// failed save.
		save(1, GameUtils.scriptTable[27]);
		RecordStore.deleteRecordStore("rpg2_v2_record"); // refused while the store is open

		// The store was deleted, so the game makes a new one: slots 1 and 3 hold a first byte of 0
		// (empty), and slot 2 holds 1.
		save(1, GameUtils.scriptTable[26]);
		assertEquals("slot 1 is empty", 0, record(1)[0]);
		assertEquals("slot 2 is used", 1, record(2)[0]);
		assertEquals("slot 3 is empty", 0, record(3)[0]);
		byte[] saved = record(2);

		GameDriver.canvas.keyPressed(GameDriver.UP);
		GameDriver.waitFor("the field", new GameDriver.Condition() {
			public boolean holds() {
				return level.sceneId == 2;
			}
		});
		GameDriver.canvas.keyReleased(GameDriver.UP);
		// Key 1 opens the menu only once the field has loaded, its events run and nothing blocks,
		// so the save waits for all three.
		GameDriver.waitFor("control in the field", new GameDriver.Condition() {
			public boolean holds() {
				return level.eventsActive && !GameDriver.canvas.loading && GameDriver.game.blockCount == 0;
			}
		});
		// In the field the save page refuses, so the earlier slot 2 bytes must come back
		// unchanged.
		save(0, GameUtils.scriptTable[27]);
		assertEquals("slot 1 stays empty", 0, record(1)[0]);
		assertArrayEquals("slot 2 is kept", saved, record(2));
	}

	/** Key 1, the save row, DOWN `down` times, fire; waits for `message`, its end, and closes the menu */
	private static void save(int down, final String message) {
		final RpgGame game = GameDriver.game;
		GameDriver.press('1');
		// Each wait on the menu state stops a key from reaching the menu before the page it is
		// meant for.
		menuState(6);
		GameDriver.press(GameDriver.FIRE);
		menuState(8);
		for (int i = 0; i < down; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor(message, new GameDriver.Condition() {
			public boolean holds() {
				return game.dialogBox.active && message.equals(game.dialogBox.message);
			}
		});
		GameDriver.waitFor("the message to end", new GameDriver.Condition() {
			public boolean holds() {
				return !game.dialogBox.active;
			}
		});
		GameDriver.press(GameDriver.RSK);
		menuState(7);
	}

	private static void menuState(final int state) {
		GameDriver.waitFor("menu state " + state, new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.game.menu.state == state;
			}
		});
	}

	private static byte[] record(int id) throws Exception {
		// Opening without create makes a missing store throw instead of giving an empty one.
		RecordStore store = RecordStore.openRecordStore("rpg2_v2_record", false);
		byte[] data = store.getRecord(id);
		store.closeRecordStore();
		return data;
	}
}
