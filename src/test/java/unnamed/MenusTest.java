package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menus, the quest log and the shop in one run of the game: each test goes on from
 * where the one before leaves the player (the chest of test 2 gives the key item test 3 cannot sell).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	/** keys 1 and RSK open the system menu, keys 3 and LSK the character menu; each tab opens its page */
	@Test
	public void test1MapKeysOpenTheSystemMenuAndTheCharacterMenuWithItsTabs() {
		start();
		final GameScreen menu = game.menu;
		key('1', () -> shown(menu) == 6);
		key(DOWN, () -> menu.subState == 1);
		key(RSK, () -> shown(menu) == 7);

		Set<Integer> seen = statesWhile(menu, '3', 15);
		assertTrue("the character menu plays its opening animation", seen.contains(13));
		int[] pages = { 16, 19, 22, 32 };   // equipment, spells, items, quests
		for (int i = 0; i < pages.length; i++) {
			final int page = pages[i], tab = i + 1;
			key(FIRE, () -> shown(menu) == page);
			key(RSK, () -> shown(menu) == 15);
			key(RIGHT, () -> menu.partyMenuIndex == tab);
		}
		key(FIRE, () -> shown(menu) == 7);   // the fifth tab closes the menu

		key(LSK, () -> shown(menu) == 15);
		seen = statesWhile(menu, RSK, 7);
		assertTrue("the character menu plays its closing animation", seen.contains(14));

		key(RSK, () -> shown(menu) == 6);
		key(DOWN, () -> menu.subState == 1);
		key(DOWN, () -> menu.subState == 2);
		key(FIRE, () -> shown(menu) == 36);   // the third row runs the help page
		key(RSK, () -> shown(menu) == 7);
	}

	/** both quest lists, the details page, and the quest as the elder and the chest change it */
	@Test
	public void test2QuestLogShowsBothListsTheDetailsAndTheChestsChange() {
		final Level level = start();
		final GameScreen menu = game.menu;
		final ItemData quest = ImageLoader.getItemData(0);
		openTab(menu, 3, 32);
		assertEquals("not given yet", GameUtils.scriptTable[42], quest(menu).title);
		key(FIRE, () -> KeyState.getKeys() == 0);
		assertEquals("and cannot be opened", 32, shown(menu));
		key(RIGHT, () -> ((Short) field(menu, "menuCursor")).shortValue() == 1);
		assertEquals("the ambush in the second list", 1, quest(menu).id);
		closeMenu(menu);

		walk(UP, () -> level.player.posY <= 96);
		walk(LEFT, () -> level.player.linkId == 1);
		key(FIRE, () -> !game.dialogBox.isIdle());   // the elder asks; the first answer accepts
		pressUntil(FIRE, () -> quest.status == 3);
		openTab(menu, 3, 32);
		assertEquals("\\f" + quest.name + "\\g", quest(menu).title);
		assertEquals("in progress", 0, quest(menu).frameIndices[0]);
		key(FIRE, () -> shown(menu) == 33);
		assertEquals(quest.text, field(menu.textBox, "text"));
		assertEquals(quest.label, field(menu.headerLabel, "text"));
		key(RSK, () -> shown(menu) == 32);
		closeMenu(menu);

		walk(RIGHT, () -> level.player.posX >= 112);
		walk(DOWN, () -> level.player.posY >= 208);
		walk(RIGHT, () -> level.player.linkId == 4);
		key(FIRE, () -> ImageLoader.getItem(4).quantity == 1);   // the chest
		openTab(menu, 3, 32);
		assertEquals("done", 1, quest(menu).frameIndices[0]);
		key(FIRE, () -> shown(menu) == 33);
		key(RSK, () -> shown(menu) == 32);
		closeMenu(menu);
	}

	/** buy from the shopkeeper, too little gold runs its event, sell, the key item cannot be sold */
	@Test
	public void test3BuyFromTheShopkeeperAndSellFromTheItemsTab() {
		final Level level = start();
		final GameScreen menu = game.menu;
		final MenuItem potion = ImageLoader.getItem(1);
		walk(LEFT, () -> level.player.posX <= 112);
		walk(UP, () -> level.player.posY <= 96);
		walk(RIGHT, () -> level.player.linkId == 2);
		openShop(menu);
		assertEquals(500, game.gold);
		key(FIRE, () -> shown(menu) == 12);
		assertEquals("the price of one", 50, field(menu, "cost"));
		key(UP, () -> amount(menu) == 2);
		key(RIGHT, () -> amount(menu) == 12);
		key(LEFT, () -> amount(menu) == 2);
		key(DOWN, () -> amount(menu) == 1);
		key(RIGHT, () -> amount(menu) == 11);
		assertEquals(550, field(menu, "cost"));
		key(FIRE, () -> !game.dialogBox.isIdle());   // too little gold: its event offers gold by SMS
		waitFor("the SMS offer", () -> game.dialogBox.menu != null);
		final PaySmsConfig sms = (PaySmsConfig) field(game, "billing");
		pressUntil(FIRE, () -> sms.configLoaded);
		key(FIRE, () -> !sms.configLoaded);   // the stand-in answers unpaid
		waitFor("the amount page", () -> game.dialogBox.isIdle() && game.blockCount == 1 && shown(menu) == 12);
		assertEquals("nothing bought", 500, game.gold);
		assertEquals(3, potion.quantity);
		key(LEFT, () -> amount(menu) == 1);
		key(FIRE, () -> shown(menu) == 11);
		assertEquals(450, game.gold);
		assertEquals(4, potion.quantity);
		closeMenu(menu);

		openTab(menu, 2, 22);
		key(RIGHT, () -> menu.tabIndex == 1);   // consumables
		key(FIRE, () -> shown(menu) == 27);
		key(FIRE, () -> shown(menu) == 28);
		key(DOWN, () -> menu.frameIndex == 1);
		key(FIRE, () -> shown(menu) == 23);
		key(UP, () -> amount(menu) == 2);
		key(FIRE, () -> shown(menu) == 27);
		assertEquals("two sold at a fifth of the price", 470, game.gold);
		assertEquals(2, potion.quantity);
		closeDialogs();
		key(RSK, () -> shown(menu) == 22);
		key(RIGHT, () -> menu.tabIndex == 2);   // key items
		key(FIRE, () -> shown(menu) == 31);
		key(FIRE, () -> shown(menu) == 30);
		key(DOWN, () -> menu.frameIndex == 1);
		key(FIRE, () -> !game.dialogBox.isIdle());
		assertEquals(GameUtils.scriptTable[21], game.dialogBox.message);
		assertEquals(1, ImageLoader.getItem(4).quantity);
		closeMenu(menu);
	}

	/** The amount page keeps 1 <= amount <= 99 - owned, exact gold buys, worn gear cannot be sold */
	@Test
	public void test4ShopLimits() {
		final GameScreen menu = game.menu;
		final MenuItem potion = ImageLoader.getItem(1);
		openShop(menu);
		potion.quantity = 95;
		key(FIRE, () -> shown(menu) == 12);
		assertEquals("no fewer than one", 1, step(menu, DOWN));
		assertEquals(1, step(menu, LEFT));
		assertEquals("no ten when only four fit", 1, step(menu, RIGHT));
		step(menu, UP);
		step(menu, UP);
		step(menu, UP);
		assertEquals("no more than 99 owned", 4, step(menu, UP));
		key(RSK, () -> shown(menu) == 11);
		potion.quantity = 99;
		key(FIRE, () -> !game.dialogBox.isIdle());
		assertEquals(GameUtils.scriptTable[16], game.dialogBox.message);
		closeDialogs();

		potion.quantity = 3;
		game.gold = 50;
		key(FIRE, () -> shown(menu) == 12);
		key(FIRE, () -> shown(menu) == 11);
		assertEquals("the exact price buys", 0, game.gold);
		assertEquals(4, potion.quantity);
		closeMenu(menu);

		openTab(menu, 2, 22);
		key(FIRE, () -> shown(menu) == 24);   // equipment: all of it is worn
		key(FIRE, () -> shown(menu) == 25);
		key(DOWN, () -> menu.frameIndex == 1);
		key(FIRE, () -> !game.dialogBox.isIdle());
		assertEquals(GameUtils.scriptTable[21], game.dialogBox.message);
		assertEquals(1, ImageLoader.getItem(5).quantity);
	}

	/** The menu state on screen, 7 when the menu is closed */
	private static int shown(GameScreen menu) {
		return menu.active ? menu.state : 7;
	}

	private static int amount(GameScreen menu) {
		return ((Short) field(menu, "amount")).intValue();
	}

	/** The first quest of the list on screen */
	private static MenuItem quest(GameScreen menu) {
		return (MenuItem) ((Vector) field(field(menu, "optionList"), "items")).elementAt(0);
	}

	/** Key 3, RIGHT to the tab, FIRE: its page */
	private static void openTab(final GameScreen menu, int tab, final int page) {
		closeDialogs();
		key('3', () -> shown(menu) == 15);
		for (int i = 1; i <= tab; i++) {
			final int t = i;
			key(RIGHT, () -> menu.partyMenuIndex == t);
		}
		key(FIRE, () -> shown(menu) == page);
	}

	/** Talks to the shopkeeper the player stands on: his welcome, then his list */
	private static void openShop(final GameScreen menu) {
		key(FIRE, () -> !game.dialogBox.isIdle());
		closeDialogs();
		waitFor("the shop list", () -> shown(menu) == 11);
	}

	/** Closes the dialogs, then RSK back out of every page and the menu */
	private static void closeMenu(final GameScreen menu) {
		while (shown(menu) != 7) {
			closeDialogs();
			final int from = shown(menu);
			key(RSK, () -> shown(menu) != from && shown(menu) != 14);   // held through the closing animation
		}
		waitFor("the map", () -> game.blockCount == 0);
	}

	/** One press on the amount page, held until the page has read it; the amount it leaves */
	private static int step(final GameScreen menu, int code) {
		waitFor("the last key to end", () -> ((Byte) field(menu, "repeatCounter")).byteValue() == 0);
		key(code, () -> ((Byte) field(menu, "repeatCounter")).byteValue() == 1);
		return amount(menu);
	}

	/** Boots, answers the sound prompt, New Game: the village with the player in control (once a run) */
	private static Level start() {
		boot();
		final Level level = canvas.levelScene;
		if (level == null || scene() != level) {
			waitFor("the sound prompt", () -> scene() != null && scene() == canvas.overlay && !canvas.loading);
			pressUntil(RSK, () -> ((Byte) field(canvas.overlay, "state")).byteValue() != 0);
			waitFor("the title menu", () -> ((Byte) field(canvas.overlay, "state")).byteValue() == 1);
			pressUntil(FIRE, () -> scene() != canvas.overlay);
			waitFor("the village", () -> scene() == canvas.levelScene && canvas.levelScene.eventsActive && !canvas.loading);
		}
		return canvas.levelScene;
	}

	/** The item grid takes a shorter list and scrolls over its rows only; a list takes an empty list */
	@Test
	public void test5ListsTakeAShorterListAndAnEmptyOne() {
		GridMenu grid = new GridMenu(new short[] { 0, 0, 100, 40 }, new short[] { 0, 0, 0, 80 }, new short[] { 0, 0, 100, 36 });
		Vector items = new Vector();
		for (int i = 0; i < 30; i++) {
			items.addElement(ImageLoader.getItem(1));
		}
		grid.setItems(items);
		Vector fewer = new Vector();
		fewer.addElement(ImageLoader.getItem(1));
		grid.setItems(fewer, false);
		assertEquals(field(grid, "visibleRows"), field(grid, "totalRows"));

		ScrollList list = new ScrollList(new short[] { 0, 0, 120, 60 }, new short[] { 0, 0, 0, 80 }, null, false);
		list.setItems(new Vector());
		assertEquals(null, list.currentItem);
	}

	/** Holds a key, as a player does, until the game shows its effect */
	private static void key(int code, Condition effect) {
		canvas.keyPressed(code);
		long end = System.currentTimeMillis() + 20000;
		while (!effect.holds()) {
			if (System.currentTimeMillis() > end) {
				canvas.keyReleased(code);
				throw new AssertionError("no effect of key " + code);
			}
			sleep(5);
		}
		canvas.keyReleased(code);
		sleep(60);
	}

	private static void walk(int code, Condition there) {
		closeDialogs();
		key(code, there);
		sleep(300);
	}

	/** Presses a key until the game shows its effect, for dialogs that take a press to show all their text */
	private static void pressUntil(int code, Condition effect) {
		for (int i = 0; i < 20 && !effect.holds(); i++) {
			press(code);
		}
		waitFor("the effect of key " + code, effect);
	}

	/** Closes the dialogs on screen: FIRE for those that wait for it, a wait for timed messages */
	private static void closeDialogs() {
		pressUntil(FIRE, () -> game.dialogBox.timed || game.dialogBox.isIdle() && game.blockCount <= 1);
		waitFor("the dialogs to close", () -> game.dialogBox.isIdle() && game.blockCount <= 1);
	}

	/** Holds a key and records every menu state shown until the menu settles in the last one */
	private static Set<Integer> statesWhile(final GameScreen menu, int code, final int last) {
		final Set<Integer> seen = new HashSet<Integer>();
		final AtomicBoolean stop = new AtomicBoolean();
		Thread sampler = new Thread(() -> {
			while (!stop.get()) {
				seen.add(shown(menu));
				Thread.yield();
			}
		});
		sampler.start();
		key(code, () -> shown(menu) == last);
		stop.set(true);
		try {
			sampler.join();
		} catch (InterruptedException e) {
		}
		return seen;
	}
}
