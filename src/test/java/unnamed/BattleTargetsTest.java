package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.BattleTest.*;
import static unnamed.GameDriver.*;

import org.junit.Test;

public class BattleTargetsTest {

	/** An enemy's spell on all of its side reaches every enemy, also when the enemies outnumber the party */
	@Test
	public void anEnemySpellOnItsWholeSideReachesEveryEnemy() {
		Level level = startGame();
		random(18); // each wolf's spell starts on the first wolf
		// the wolves (unit 2) start hurt, 50 of 150 HP, and cast 回春术·贰 (13), here on all of their side
		AnimationData wolf = ImageLoader.getAnimation(2);
		wolf.attributes[5] = 50;
		wolf.skillIds = new short[] { 13 };
		// The shared table stays changed until the tables are read again.
		ImageLoader.getItem(13).frameIndices[2] = 0;
		// Li has fallen, Lin is slower than the wolves: two wolves against one hero, the wolves first
		BattleUnit li = (BattleUnit) game.actors.elementAt(0);
		// Dead and at 0 HP together, so Li gets no turn.
		li.dead = true;
		li.stats[1] = 0;
		((BattleUnit) game.actors.elementAt(1)).stats[9] = 1;

		final BattleScreen battle = reachBattle(level);
		// Lin, unit 1, gets a turn only after both slower-than-Lin wolves have cast.
		assertEquals(1, turn(battle).unitId);
		for (Object u : battle.units) {
			BattleUnit unit = (BattleUnit) u;
			if (unit.isEnemy) {
				assertEquals("healed", 150, unit.stats[1]);
			}
		}
	}
}
