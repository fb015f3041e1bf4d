/*
 * Drives the running game through the in-game save menu and the title's Continue slot list, then
 * compares what a load restores with what was saved. save() writes a slot from the village,
 * toSlotList() goes back to the title and opens the slots, and inVillage() waits until the loaded
 * map takes input again. Every test shares the one game that GameDriver boots; village() plays New
 * Game only when nothing is booted yet. state() turns the saved fields into one string, so a saved
 * state and a loaded one can be compared with equals.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;


/** The tests start and end in the village with the player in control; the first one plays New Game */
public class ContinueTest {

	/** the title's slot list shows dates or "empty", an empty slot says so, a used one asks and loads */
	@Test
	public void continueListsTheSlotsAndLoadsAUsedOneAtItsPlace() {
		final Level level = village();
		save(0);
		int x = level.player.posX, y = level.player.posY;
		// These moves come after the save, so the position checks after the load show that the
		// load restored the saved x and y.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.UP);

		toSlotList();
		String[] labels = (String[]) GameDriver.field(GameDriver.canvas.overlay, "saves");
		assertTrue("slot 1 shows its date", labels[0].startsWith("\\f") && labels[0].indexOf('\u6708') > 0);
		assertEquals("slot 2 is empty", GameUtils.scriptTable[29], labels[1]);
		// Slot 2 is unused: FIRE on it shows only the timed message, and the list stays open for
		// the next pick.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		message(GameUtils.scriptTable[36]);
		GameDriver.press(GameDriver.UP);
		// On the used slot, the first FIRE opens the showSave question and the second confirms the
		// load.
		GameDriver.press(GameDriver.FIRE);
		assertTrue("a used slot asks", ((Boolean) GameDriver.field(GameDriver.canvas.overlay, "showSave")).booleanValue());
		GameDriver.press(GameDriver.FIRE);
		inVillage();
		assertEquals("x as saved", x, level.player.posX);
		assertEquals("y as saved", y, level.player.posY);
	}

	/** The save layout read back: gold, coins, items, switches, flags, quests and party; a cut record fails */
	@Test
	public void aSavedGameReadsBackAsItWas() throws Exception {
		village();
		RpgGame game = GameDriver.game;
		// Reflection returns the game's own array, so the writes to switches[3] below change the
		// game itself.
		int[] switches = (int[]) GameDriver.field(game, "switches");
		ItemData quest = ImageLoader.getItemData(0);
		BattleUnit hero = (BattleUnit) game.actors.elementAt(0);
		game.addGold(4321, true);
		game.addCoins(55, true);
		ImageLoader.changeStock(4, 2);
		switches[3] = 77;
		game.flags[1] = 1;
		quest.status = 2;
		quest.entries[1][2] = 2;
		hero.stats[1] -= 7;
		// Each value set above differs from its usual one, so a load that skipped any of them
		// would not match the saved snapshot.
		save(2);
		String saved = state();

		game.addGold(1, true);
		game.addCoins(1, true);
		ImageLoader.changeStock(4, -99);
		switches[3] = 0;
		game.flags[1] = 0;
		quest.status = 0;
		quest.entries[1][2] = 0;
		hero.stats[1] += 3;
		// Dropping actor 1 also shortens the party part of state(), and the assertFalse below
		// makes sure the final equality check shows something.
		game.actors.removeElementAt(1);
		assertFalse("changed since the save", saved.equals(state()));

		// The test relies on record 3 holding the third slot, the one save(2) wrote.
		RecordStore store = RecordStore.openRecordStore("rpg2_v2_record", false);
		byte[] record = store.getRecord(3);
		// Writing back only the first half of the record leaves a cut save, and loading it has to
		// show scriptTable[25].
		store.setRecord(3, record, 0, record.length / 2);
		store.closeRecordStore();
		toSlotList();
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		message(GameUtils.scriptTable[25]);
		store = RecordStore.openRecordStore("rpg2_v2_record", false);
		// The full record is written back before the second try, which must then bring back
		// exactly the saved state.
		store.setRecord(3, record, 0, record.length);
		store.closeRecordStore();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		inVillage();
		assertEquals(saved, state());
	}

	/** Issue 8: a Continue from the field's scripted area, after its battle, fires none of the field's scripts */
	@Test
	public void continueFromTheFieldsScriptedAreaLoadsTheVillageAsSaved() {
		final Level level = village();
		// The save is made before the field, so Continue has to put the game back in the village,
		// before either battle.
		save(0);
		final ItemData quest = ImageLoader.getItemData(1);
		int saved = quest.status;
		// Fixing every random draw to 18 makes both battles play out the same on each run.
		BattleTest.random(18);
		BattleScreen battle = BattleTest.reachBattle(level);
		win(battle);
		BattleTest.toAmbush();
		win(battle);
		final Dialog d = GameDriver.game.dialogBox;
		GameDriver.waitFor("the plea", () -> d.active && !d.revealing && !d.slideIn);
		BattleTest.tap(GameDriver.FIRE);
		GameDriver.waitFor("the map", () -> !d.active && GameDriver.game.blockCount == 0);
		// A posY under 128 in scene 2 means the player stands in the scripted area, past the
		// ambush.
		assertTrue("in the scripted area", level.sceneId == 2 && level.player.posY < 128);

		toSlotList();
		// The cursor starts on slot 1, the save made above: FIRE picks it and FIRE confirms.
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the village", () -> level.sceneId == 1 && !GameDriver.loading());
		// The pause gives any script fired by the load time to open a dialog or start a battle
		// before the checks.
		GameDriver.sleep(1500);
		assertFalse("no bandit's words", d.active);
		assertTrue("no battle", GameDriver.scene() == level && level.sceneId == 1);
		assertEquals("quest 1 as saved", saved, quest.status);
		inVillage();
	}

	/** Waits for the battle, attacks until it is won and through its rewards, back to the map */
	private static void win(final BattleScreen battle) {
		GameDriver.waitFor("the battle", () -> GameDriver.scene() == battle && !GameDriver.loading());
		BattleTest.toRewards(battle);
		// FIRE closes the rewards panel, which hands control back to the map.
		BattleTest.tap(GameDriver.FIRE);
		GameDriver.waitFor("the map", () -> GameDriver.scene() != battle && !GameDriver.loading());
	}

	private static String state() {
		RpgGame game = GameDriver.game;
		ItemData quest = ImageLoader.getItemData(0);
		StringBuffer s = new StringBuffer();
		s.append(game.gold).append(' ').append(game.coins).append(' ').append(ImageLoader.getItem(4).quantity);
		s.append(Arrays.toString((int[]) GameDriver.field(game, "switches"))).append(Arrays.toString(game.flags));
		s.append(quest.status).append(' ').append(quest.entries[1][2]);
		for (int i = 0; i < game.actors.size(); i++) {
			BattleUnit unit = (BattleUnit) game.actors.elementAt(i);
			s.append(' ').append(unit.unitId).append(Arrays.toString(unit.stats));
		}
		return s.toString();
	}

	/**
	 * Only the first test to run boots and plays New Game; the others take over the village that
	 * the previous test left in control.
	 */
	private static Level village() {
		if (GameDriver.canvas == null) {
			return GameDriver.newGame();
		}
		return GameDriver.canvas.levelScene;
	}

	/** Key 1, the save row, the slot, fire; waits for the "saved" message to end and closes the menu */
	private static void save(int slot) {
		// Key 1 opens menu state 6. FIRE on its save row leads to the slot list, state 8, and the
		// cursor moves down once per slot index.
		GameDriver.press('1');
		menuState(6);
		GameDriver.press(GameDriver.FIRE);
		menuState(8);
		for (int i = 0; i < slot; i++) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		message(GameUtils.scriptTable[26]);
		// RSK closes the menu, and state 7 means the map is back.
		GameDriver.press(GameDriver.RSK);
		menuState(7);
	}

	/** Key 9, "back to title", then Continue (the title's cursor is on it when a slot is used) */
	private static void toSlotList() {
		final MenuScreen title = GameDriver.canvas.overlay;
		GameDriver.press('9');
		GameDriver.waitFor("the title menu", new GameDriver.Condition() {
			public boolean holds() {
				// FIRE is pressed whenever a dialog is up, so any question on the way to the title
				// gets its highlighted answer.
				if (GameDriver.game.dialogBox.active) {
					GameDriver.press(GameDriver.FIRE);
				}
				return GameDriver.scene() == title && !GameDriver.canvas.loading && GameDriver.titleState() == 1;
			}
		});
		// The pause lets the title menu settle before FIRE, which opens Continue, state 5.
		GameDriver.sleep(300);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the slot list", new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.titleState() == 5;
			}
		});
	}

	private static void inVillage() {
		final Level level = GameDriver.canvas.levelScene;
		GameDriver.waitFor("the village", new GameDriver.Condition() {
			public boolean holds() {
				// blockCount 0 together with eventsActive means no script is still running on the
				// loaded map.
				return GameDriver.scene() == level && level.sceneId == 1 && level.eventsActive
						&& !GameDriver.canvas.loading && GameDriver.game.blockCount == 0;
			}
		});
	}

	/** Waits for a timed message and its end */
	private static void message(final String text) {
		final Dialog dialog = GameDriver.game.dialogBox;
		GameDriver.waitFor(text, new GameDriver.Condition() {
			public boolean holds() {
				// The text must match exactly, so a different message that is still showing does
				// not count.
				return dialog.active && text.equals(dialog.message);
			}
		});
		GameDriver.waitFor("the message to end", new GameDriver.Condition() {
			public boolean holds() {
				return !dialog.active;
			}
		});
	}

	private static void menuState(final int state) {
		GameDriver.waitFor("menu state " + state, new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.game.menu.state == state;
			}
		});
	}
}
