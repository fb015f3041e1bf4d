package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The party menu's equipment, spells and items tabs and the enhancer, played from the village in one run */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GrowthTest {

	static Level level;

	/** Equipment tab: remove 林月如's staff, then the list of what fits, the preview and equip it again */
	@Test
	public void a_equipmentTabRemovesAndEquips() {
		openTab(0, 16);
		press(DOWN);
		BattleUnit hero = game.menu.units[1];
		int attack = hero.stats[7], maxMp = hero.stats[4];
		press(FIRE); // popup of a worn slot: change | remove
		waitState(3);
		press(DOWN);
		press(FIRE);
		waitState(16);
		assertEquals("the staff is off", -1, hero.equipment[0]);
		assertEquals(attack - 8, hero.stats[7]);
		assertEquals("MP max, the MP bar's end, drops", maxMp - 15, hero.stats[4]);
		press(FIRE); // popup of an empty slot: equip
		waitState(3);
		press(FIRE);
		waitState(17);
		assertEquals("木杖", ((MenuItem) field(field(game.menu, "tradePanel"), "currentItem")).title);
		press(FIRE);
		waitState(2);
		assertEquals("the preview shows attack +8", 8, ((int[]) field(game.menu, "statBuffer"))[2]);
		press(FIRE);
		waitFor("the message", message("木杖" + GameUtils.scriptTable[1]));
		assertEquals(16, game.menu.state);
		assertEquals(9, hero.equipment[0]);
		assertEquals(attack, hero.stats[7]);
		assertEquals(maxMp, hero.stats[4]);
		closeMenu();
	}

	/** Items tab, equip on 李逍遥: a level 2 amulet, 林月如's staff and the sword he wears are refused */
	@Test
	public void b_equipRefusals() {
		run("`29 8 1");
		BattleUnit hero = openTab(2, 22);
		press(FIRE);
		waitState(24);
		String[][] cases = { { "铁剑", "19" }, { "护身符", "14" }, { "木杖", "15" } }; // in the grid's order
		for (int i = 0; i < cases.length; i++) {
			pick(cases[i][0]);
			press(FIRE);
			waitState(25);
			press(FIRE);
			waitState(26);
			press(FIRE);
			waitState(24);
			assertEquals(GameUtils.scriptTable[Integer.parseInt(cases[i][1])], game.dialogBox.message);
		}
		assertEquals(5, hero.equipment[0]);
		assertEquals(-1, hero.equipment[3]);
		closeMenu();
	}

	/** Items tab: a potion heals and is used up, the enhancement stone has no use here, the jade runs its event */
	@Test
	public void c_useItems() {
		run("`29 4 1");
		MenuItem potion = ImageLoader.getItem(1), stone = ImageLoader.getItem(3);
		int potions = potion.quantity, stones = stone.quantity;
		BattleUnit hero = openTab(2, 22);
		hero.stats[1] = 100; // hurt in a fight
		press(RIGHT);
		press(FIRE);
		waitState(27);
		pick(potion.title);
		press(FIRE); // use | sell
		waitState(28);
		press(FIRE);
		waitState(29);
		press(FIRE);
		waitState(27);
		assertEquals(200, hero.stats[1]);
		assertEquals(potions - 1, potion.quantity);
		pick(stone.title);
		press(FIRE);
		waitState(28);
		press(FIRE);
		waitState(29);
		press(FIRE);
		waitFor("no use", message(GameUtils.scriptTable[11]));
		assertEquals(stones, stone.quantity);
		waitIdle();
		press(RSK);
		waitState(27);
		press(RSK);
		waitState(22);
		press(RIGHT);
		press(FIRE);
		waitState(31);
		pick("古玉佩");
		press(FIRE);
		waitState(30);
		press(FIRE);
		waitFor("the jade's event", message("古玉佩散发着淡淡的光芒。"));
		closeMenu();
	}

	/** Spells tab: 剑气 is bought up to 剑气·贰, which is the top; 回春术 costs more than the gold left */
	@Test
	public void d_spellUpgrades() {
		BattleUnit hero = openTab(1, 19);
		press(FIRE);
		waitState(21);
		assertTrue(game.menu.headerLabel != null);
		press(FIRE);
		waitState(19);
		assertEquals(200, game.gold);
		assertEquals(11, hero.skills.data[0]);
		assertEquals(GameUtils.scriptTable[0], game.dialogBox.message);
		press(FIRE);
		waitFor("the top level", message("法术已达最高级"));
		dismiss();
		press(RIGHT);
		press(FIRE);
		waitState(21);
		press(FIRE);
		waitChoice();
		assertTrue(game.dialogBox.message.startsWith("金钱不足"));
		assertEquals(200, game.gold);
		assertEquals(12, ((BattleUnit) game.actors.elementAt(1)).skills.data[0]);
		press(DOWN); // cancel the SMS offer
		press(FIRE);
		waitState(21);
		press(RSK);
		waitState(19);
		closeMenu();
	}

	/** Stock as the scripts change it: capped at 99, floored at 0, and "0" keeps what is worn */
	@Test
	public void e_stockLimits() {
		MenuItem potion = ImageLoader.getItem(1), sword = ImageLoader.getItem(5);
		run("`29 1 200");
		assertEquals(99, potion.quantity);
		run("`29 1 -200");
		assertEquals(0, potion.quantity);
		Vector owned = new Vector();
		ImageLoader.collectItems(new short[] { 1 }, owned);
		assertFalse(owned.contains(potion));
		run("`29 5 2");
		run("`29 5 0");
		assertEquals("the worn sword stays", 1, sword.quantity);
	}

	/** The enhancer's store: attack +10 for a stone and 5 gems; with 4 gems the too-few-gems event runs */
	@Test
	public void f_enhancer() {
		village();
		BattleUnit hero = (BattleUnit) game.actors.elementAt(0);
		MenuItem stone = ImageLoader.getItem(3);
		int attack = hero.stats[7], stones = stone.quantity;
		walk(UP, 208, true);
		walk(LEFT, 60, false);
		press(FIRE);
		waitChoice();
		press(DOWN);
		press(DOWN);
		press(FIRE); // attack
		waitState(34);
		assertEquals(stone, field(game.menu.rightPanel2, "currentItem"));
		press(FIRE);
		waitState(35);
		press(FIRE);
		waitFor("the message", message("攻击+10"));
		assertEquals(attack + 10, hero.stats[7]);
		assertEquals(15, game.coins);
		assertEquals(stones - 1, stone.quantity);
		assertTrue(GameUtils.getBit(game.flags, 5));
		dismiss();
		waitState(34);
		game.coins = 4;
		press(FIRE);
		waitState(35);
		press(FIRE);
		waitFor("the too-few-gems event", message(GameUtils.scriptTable[28]));
		assertEquals(attack + 10, hero.stats[7]);
		assertEquals(stones - 1, stone.quantity);
	}

	/** The village with the player in control */
	private static void village() {
		if (level == null) {
			level = newGame();
		}
		waitFor("the map", new Condition() {
			public boolean holds() {
				return game.menu.state == 7 && game.blockCount == 0 && game.dialogBox.isIdle();
			}
		});
	}

	/** LSK opens the party menu; its option tab (0 equipment, 1 spells, 2 items) shows state; the first hero */
	private static BattleUnit openTab(int tab, int state) {
		village();
		press(LSK);
		waitState(15);
		for (int i = 0; i < tab; i++) {
			press(RIGHT);
		}
		press(FIRE);
		waitState(state);
		return game.menu.units[0];
	}

	/** Closes the message, RSK back to the party menu, RSK to close it */
	private static void closeMenu() {
		dismiss();
		for (int i = 0; i < 5 && game.menu.state != 15; i++) {
			press(RSK);
		}
		press(RSK);
		village();
	}

	private static void dismiss() {
		for (int i = 0; i < 5 && !game.dialogBox.isIdle(); i++) {
			press(FIRE);
		}
		waitIdle();
	}

	/** A choice dialog whose text is all shown, so that its list takes the keys */
	private static void waitChoice() {
		waitFor("a choice", new Condition() {
			public boolean holds() {
				return game.dialogBox.menu != null && !((Boolean) field(game.dialogBox, "revealing")).booleanValue();
			}
		});
	}

	private static void run(String command) {
		village();
		game.queueCommands(command.split(" "), false);
		waitFor(command, new Condition() {
			public boolean holds() {
				return ((ObjectQueue) field(game, "commandQueue")).items.size() == 0;
			}
		});
		sleep(100); // the tick that emptied the queue runs the command
	}

	/** RIGHT through the item grid to the named item */
	private static void pick(String title) {
		for (int i = 0; i < 12 && !((MenuItem) field(field(game.menu, "itemPanel"), "currentItem")).title.equals(title); i++) {
			press(RIGHT);
		}
	}

	/** Holds an arrow until the player's x or y reaches to */
	private static void walk(int key, int to, boolean vertical) {
		canvas.keyPressed(key);
		for (int i = 0; i < 500 && (vertical ? level.player.posY : level.player.posX) > to; i++) {
			sleep(10);
		}
		canvas.keyReleased(key);
		sleep(300);
	}

	private static void waitState(final int state) {
		try {
			waitFor("menu state " + state, new Condition() {
				public boolean holds() {
					return game.menu.state == state && game.dialogBox.isIdle();
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " in state " + game.menu.state + " after " + game.dialogBox.message);
		}
	}

	private static void waitIdle() {
		waitFor("the dialog to close", new Condition() {
			public boolean holds() {
				return game.dialogBox.isIdle();
			}
		});
	}

	private static Condition message(final String text) {
		return new Condition() {
			public boolean holds() {
				return !game.dialogBox.isIdle() && text.equals(game.dialogBox.message);
			}
		};
	}
}
