package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.BattleTest.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class BattleRulesTest {

	/**
	 * Turns by speed; cfg's hit, damage and critical formulas (party: hit 90 %, attack - defence + 0..4,
	 * critical 20 %; enemies never critical) with every random number fixed; the growth table at level-up.
	 */
	@Test
	public void turnsGoBySpeedBlowsByTheFormulasAndLevelsByTheGrowthTable() {
		Level level = startGame();
		random(18);
		final BattleScreen battle = reachBattle(level);
		final BattleUnit lin = turn(battle);
		random(5); // hit: 5 % 100 - 10 < 0, a miss
		final BattleUnit target = attack(battle);
		final BattleUnit li = turn(battle);
		assertEquals("Li (speed 50) follows Lin (60), before the wolves (40)", 0, li.unitId);
		// Lin has not been hit yet, so HP equals max HP.
		assertEquals(lin.stats[2], lin.stats[1]);
		assertEquals("missed", 150, target.stats[1]);
		random(18); // hit; 75 - 10 + 18 % 5 = 68; critical: 18 % 10 - 8 >= 0, doubled
		assertTrue(attack(battle) == target);
		waitFor("the blow", () -> target.stats[1] < 150);
		// Each hit does 68 and is doubled by the critical, so 136 in all.
		assertEquals(150 - 136, target.stats[1]);
		assertTrue(turn(battle) == lin);
		BattleUnit hurt = lin.stats[1] < lin.stats[2] ? lin : li;
		// 48 is 45 + 18 % 5; the wolves' blows are never doubled.
		assertEquals("two wolves' blows, 45 - defence + 3, not critical", 2 * (48 - hurt.stats[8]),
				hurt.stats[2] - hurt.stats[1]);

		// Attacks with every hero turn until turn gives null.
		while (turn(battle) != null) {
			attack(battle);
		}
		waitFor("the level-ups", () -> li.stats[0] == 3 && lin.stats[0] == 3);
		assertEquals("20 experience: 5 for level 2, 10 for level 3, 5 left", 5, li.stats[14]);
		// class 1 per level: maxHP +30, maxMP +5, attack +10, speed +10, dodge +10; HP refilled
		assertEquals(380, li.stats[2]);
		assertEquals(380, li.stats[1]);
		assertEquals(50, li.stats[4]);
		assertEquals(95, li.stats[7]);
		assertEquals(28, li.stats[8]);
		assertEquals(70, li.stats[9]);
		assertEquals(30, li.stats[12]);
		assertEquals("level 3 teaches 火球", 15, li.skills.data[1]);
		// class 2: maxHP +24, maxMP +8, attack +10, speed +10, critical +10
		assertEquals(308, lin.stats[2]);
		assertEquals(101, lin.stats[4]);
		assertEquals(76, lin.stats[7]);
		assertEquals(80, lin.stats[9]);
		assertEquals(30, lin.stats[10]);
	}

	/** Attack, on the first target, which it returns */
	private static BattleUnit attack(BattleScreen battle) {
		// The first fire opens the cross, the second picks attack and the third confirms the
		// target.
		tap(FIRE);
		tap(FIRE);
		BattleUnit target = (BattleUnit) field(battle, "selectedActor");
		tap(FIRE);
		return target;
	}
}
