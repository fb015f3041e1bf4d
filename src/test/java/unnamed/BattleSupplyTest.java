package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleTest.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class BattleSupplyTest {

	/** the cross's right entry sells the supplies of `75; too little gold runs its event; exact gold buys */
	@Test
	public void suppliesAreBoughtInBattleUntilTheGoldRunsOut() {
		Level level = startGame();
		random(18);
		final BattleScreen battle = reachBattle(level);
		turn(battle);
		tap(FIRE);
		// The right entry of the cross is the supplies.
		tap(RIGHT);
		tap(FIRE);
		final GridMenu list = (GridMenu) field(battle, "shopMenu");
		assertEquals("the supplies", 3, phase(battle));
		assertTrue(list.currentItem == ImageLoader.getItem(1));

		buy(battle, 2); // 金创药, 50 each
		// Two at 50 from 500 leaves 400; 3 + 2 gives the stock of 5.
		assertEquals(400, game.gold);
		assertEquals(5, ImageLoader.getItem(1).quantity);

		// Moves along the list until 还魂丹 is highlighted.
		while (list.currentItem != ImageLoader.getItem(2)) {
			press(RIGHT);
		}
		buy(battle, 3); // 还魂丹, 200 each: 600 > 400
		waitFor("the too-little-gold event", () -> game.dialogBox.menu != null);
		assertTrue(game.dialogBox.message.startsWith("金钱不足。"));
		// Choosing 1 dismisses the event; nothing is bought and no gold is taken.
		choose(1);
		assertEquals(400, game.gold);
		assertEquals(1, ImageLoader.getItem(2).quantity);

		buy(battle, 2); // exactly the 400 left
		assertEquals(0, game.gold);
		assertEquals(3, ImageLoader.getItem(2).quantity);
	}

	/** Picks the highlighted supply (unless its amount is open), sets the amount and confirms */
	private static void buy(final BattleScreen battle, int amount) {
		waitFor("no message", () -> !game.dialogBox.active);
		// After a refusal the amount may still be open, so the fire that picks a supply is
		// skipped.
		if (!((Boolean) field(battle, "choosingAmount")).booleanValue()) {
			tap(FIRE);
		}
		int n;
		while ((n = ((Short) field(battle, "buyAmount")).shortValue()) != amount) {
			press(n < amount ? UP : DOWN);
		}
		// Gold before the purchase tells a purchase apart from a refusal.
		final int gold = game.gold;
		tap(FIRE);
		waitFor("the purchase or the refusal", () -> game.gold != gold || game.dialogBox.active);
	}
}
