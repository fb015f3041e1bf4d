package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;

import java.util.Random;

import org.junit.Test;

public class BattleTest {

	/** the chasing enemy starts a battle; the party wins, is rewarded and walks on into the scripted one */
	@Test
	public void theChasingEnemyStartsABattleThatThePartyWins() {
		final Level level = startGame();
		random(18); // every blow hits, the party's are critical, every drop falls
		final BattleScreen battle = reachBattle(level);
		assertEquals("battle music", 1, canvas.music.musicId);
		assertEquals("the chasing enemy's background", 1000, battle.mapId);
		final BattleUnit lin = turn(battle);
		assertEquals("the fastest hero acts first", 1, lin.unitId);

		tap(FIRE);
		assertEquals("fire opens the command cross", 4, phase(battle));
		tap(UP);
		tap(FIRE);
		// Choosing 1 cancels the special attack's event; Lin keeps the turn.
		choose(1); // the special attack's event: cancelled, the turn comes back
		assertTrue(turn(battle) == lin);
		tap(FIRE);
		tap(FIRE); // attack, the centre of the cross
		BattleUnit wolf = (BattleUnit) field(battle, "selectedActor");
		tap(FIRE);
		waitFor("the wolf to be hurt", () -> wolf.stats[1] < 150);

		BattleUnit li = turn(battle);
		tap(FIRE);
		tap(LEFT);
		tap(FIRE); // spells
		tap(FIRE); // 剑气, 6 MP
		tap(FIRE); // on the first wolf
		waitFor("the spell", () -> li.stats[3] < 40);
		assertEquals("the spell's cost", 34, li.stats[3]);
		toRewards(battle);
		assertEquals("gold", 560, game.gold);
		assertEquals("coins", 22, game.coins);
		assertEquals("3 金创药, 2 drops, 1 level-2 gift", 6, ImageLoader.getItem(1).quantity);
		assertEquals("20 experience: level 3", 3, lin.stats[0]);
		tap(FIRE);
		waitFor("the map", () -> scene() == level && level.sceneId == 2 && !loading());
		assertEquals("won", 1, game.lastChoice);
		assertEquals("the field's music", 3, canvas.music.musicId);

		toAmbush();
		waitFor("the ambush", () -> scene() == battle && !loading());
		assertEquals("the area's background", 3, battle.mapId);
		assertEquals(1, canvas.music.musicId);
		boolean chief = false;
		for (Object u : battle.units) {
			chief |= ((BattleUnit) u).unitId == 3;
		}
		assertTrue("the bandit chief", chief);
	}

	/** Attacks until the battle is won, then waits through the level-ups to the rewards panel */
	static void toRewards(final BattleScreen battle) {
		while (turn(battle) != null) {
			tap(FIRE);
			tap(FIRE);
			tap(FIRE);
		}
		final Dialog d = game.dialogBox;
		waitFor("the level-ups and the rewards", () -> {
			// Taps only when the dialog is waiting for a key: not timed, fully shown and not
			// sliding in.
			if (d.active && !d.timed && !d.revealing && !d.slideIn) {
				tap(FIRE); // a level-up
			}
			return phase(battle) == 5 && !d.active && game.blockCount == 1;
		});
	}

	/** New Game, once the sound prompt is up and no longer loading (its key would be lost) */
	static Level startGame() {
		boot();
		waitFor("the sound prompt", () -> scene() == canvas.overlay && !loading());
		return GameDriver.newGame();
	}

	/** Every random number the game draws is now v */
	static void random(final int v) {
		// Only nextInt is fixed; any other Random method still draws real numbers.
		GameUtils.random = new Random() {
			public int nextInt() {
				return v;
			}
		};
	}

	static int phase(BattleScreen battle) {
		return ((Byte) field(battle, "phase")).byteValue();
	}

	/** Walks from the village into the field and towards the chasing enemy until it starts a battle */
	static BattleScreen reachBattle(final Level level) {
		// At most 40 presses, stopping as soon as scene 2 is reached.
		for (int i = 0; i < 40 && level.sceneId != 2; i++) {
			press(UP);
		}
		waitFor("the field's south gate", () -> level.player.posY > 400 && !loading());
		// At most 40 presses toward y 272, where the chasing enemy is met.
		for (int i = 0; i < 40 && level.player.posY > 272; i++) {
			press(UP);
		}
		final BattleScreen battle = canvas.battleScene;
		waitFor("the battle", () -> scene() == battle && !loading());
		return battle;
	}

	/** Walks up into the field's scripted area and past the bandit's words that start the ambush */
	static void toAmbush() {
		final Dialog d = game.dialogBox;
		for (int i = 0; i < 20 && !d.active; i++) {
			press(UP);
		}
		waitFor("the bandit's words", () -> d.active && !d.revealing && !d.slideIn);
		tap(FIRE);
	}

	/** Waits for a hero's turn; null when the battle is over */
	static BattleUnit turn(final BattleScreen battle) {
		waitFor("a hero's turn", () -> battle.battleOver
				|| field(battle, "activeUnit") != null && game.dialogBox.isIdle() && !battle.animating);
		// The pause lets the turn settle before the next key.
		sleep(200);
		return (BattleUnit) field(battle, "activeUnit");
	}

	/** Presses a key and holds it until the game takes it (at most 400 ms), as press() may fall between ticks */
	static void tap(int key) {
		canvas.keyPressed(key);
		// A non-zero key state means the game has not taken the key yet; 20 waits of 20 ms make
		// the 400 ms limit.
		for (int i = 0; i < 20 && KeyState.getKeys() != 0; i++) {
			sleep(20);
		}
		canvas.keyReleased(key);
		// The pause keeps the next key from arriving in the same tick.
		sleep(100);
	}

	/** Waits for a choice dialog to show all its text, then picks the entry that many below the first */
	static void choose(int down) {
		final Dialog d = game.dialogBox;
		waitFor("a choice", () -> d.active && d.menu != null && !d.revealing && !d.slideIn);
		// Selected counts from 0, so choose(1) is the second entry.
		while (((Short) field(d.menu, "selected")).shortValue() != down) {
			press(DOWN);
		}
		tap(FIRE);
	}
}
