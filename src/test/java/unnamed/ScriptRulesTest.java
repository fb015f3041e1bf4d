package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules scripts rest on: a row's parse, and expressions as RpgGame evaluates them */
public class ScriptRulesTest {

	/** Calls one of RpgGame's private script methods */
	private static Object call(String method, String arg) throws Exception {
		// The method is private and declared on RpgGame itself. It runs on GameDriver.game, so
		// boot() must come first.
		Method m = RpgGame.class.getDeclaredMethod(method, String.class);
		m.setAccessible(true);
		return m.invoke(GameDriver.game, arg);
	}

	private static int eval(String expression) throws Exception {
		return ((Integer) call("evalInt", expression)).intValue();
	}

	@Test
	public void aRowSplitsAtSpacesOutsideQuotesAndEndsWithItsSeparator() {
		String[][] rows = GameUtils.parseTable(
				"`91 106 \"村长：你 好\\n\\\"玉佩\\\"\" \"愿意|再想想\";`47 `44=0;`0 -1 x", ';', ' ');
		assertEquals("a row without its ';' is dropped", 2, rows.length);
		assertArrayEquals(new String[] { "`91", "106", "村长：你 好\\n\\\"玉佩\\\"", "愿意|再想想" }, rows[0]);
		assertArrayEquals(new String[] { "`47", "`44=0" }, rows[1]);
		// the runtime tables (`62, `64, `86, encounters): '/' rows, ',' cells
		String[][] table = GameUtils.parseTable("100,2,2/50,3/", '/', ',');
		assertArrayEquals(new String[] { "100", "2", "2" }, table[0]);
		assertArrayEquals(new String[] { "50", "3" }, table[1]);
	}

	@Test
	public void expressionsReadVariablesAndFollowPrecedence() throws Exception {
		GameDriver.boot();
		// Arrays must be declared before their elements can be set.
		call("parseLine", "`13[20]");   // as New Game declares them
		call("parseLine", "`28[64]");
		call("parseLine", "`87=500");
		call("parseLine", "`30=20");
		call("parseLine", "`13[2]=7");
		// 7 - 11 = -4.
		call("parseLine", "`13[3]=`13[2]-11");
		// A comparison gives 1 or 0, here 7 > 5 gives 1.
		call("parseLine", "`28[2]=`13[2]>5");
		assertEquals(-4, eval("`13[3]"));
		assertEquals(1, eval("`28[2]"));
		assertEquals(20500, eval("`87+20000"));
		assertEquals(7, eval("`13[1+1]"));
		// Multiplication first: 1 + 7*2 - 2 = 13.
		assertEquals(13, eval("1+`13[2]*2-2"));
		assertEquals(45, eval("(`13[2]+2)*5"));
		// Left to right with integer division: 20/7 = 2, then 2%4 = 2.
		assertEquals(2, eval("20/`13[2]%4"));
		assertEquals(11, eval("`13[2]-`13[3]"));
		// Minus a negative four: 7 - (-4) = 11.
		assertEquals(11, eval("`13[2]--4"));
		assertEquals(-7, eval("-`13[2]"));
		// An element never set reads as 0, so ! gives 1.
		assertEquals(1, eval("!`13[0]"));
		// comparisons: A is >=, B is <=, C is !=; then = and C, then & and |
		assertEquals(1, eval("`87A500&`87B500&`30C0"));
		assertEquals(0, eval("`87>500|`30<20"));
		// The comparison binds tighter than =: (-4<0) gives 1, and 1=1 gives 1.
		assertEquals(1, eval("`13[3]<0=1"));
		assertEquals("tokens may stand apart", 8, eval("`13[2] + 1"));
	}

	/** `90 walks an actor to a point: straight up, straight left, onto its own spot, up and to the right, and straight left at the slowest speed */
	@Test
	public void aScriptedWalkReachesItsPointStepByStep() {
		GameDriver.boot();
		Actor actor = new Actor(-1, 3, (byte) 0, (byte) 2, "100", null, null, (byte) 0, null); // 4 pixels a step
		// Each triple multiplies out to its target: -1×40 = -40, -2×20 = -40, and (1×2, -5×2) =
		// (2, -10).
		assertArrayEquals(new int[] { 0, -1, 40 }, walk(actor, 0, -40));
		assertArrayEquals(new int[] { -2, 0, 20 }, walk(actor, -40, 0));
		// A target on the actor's own spot gives no steps at all.
		assertArrayEquals(new int[] { 0, 0, 0 }, walk(actor, 0, 0));
		assertArrayEquals(new int[] { 1, -5, 2 }, walk(actor, 2, -10));
		actor.setSpeedLevel(0); // 1 pixel a step
		assertArrayEquals(new int[] { -1, 0, 40 }, walk(actor, -40, 0));
	}

	/** The step (x, y) and the step count that ScriptBehavior sets for `90 to (x, y) from (0, 0) */
	private static int[] walk(Actor actor, int x, int y) {
		ObjectQueue moves = new ObjectQueue();
		moves.enqueue(new String[] { "`90", Integer.toString(x), Integer.toString(y), "0" });
		actor.setScriptNode(moves);
		// One update reads the queued `90, and the step is read right after it.
		new ScriptBehavior(GameDriver.canvas).update(actor);
		return new int[] { actor.lineStepX, actor.lineStepY, actor.pendingSteps };
	}

	/** `89's repeat count: the sequence starts over after its first run and stops on its last frame after the second */
	@Test
	public void anAnimationRepeatedTwiceStartsOverThenStops() {
		GameDriver.boot();
		Sprite sprite = new Sprite();
		sprite.load("100");
		sprite.setSequence(0);
		sprite.setRepeat(2);
		int frames = sprite.getFrameCount(0), runs = 0;
		// The 500 bound makes a sequence that never finishes fail the asserts instead of hanging.
		for (int i = 0; i < 500 && !sprite.finished; i++) {
			// A return to frame 0 that is not yet finished counts as a restart; repeat 2 allows
			// exactly one.
			if (sprite.advance() && sprite.currentFrame == 0 && !sprite.finished) {
				runs++;
			}
			assertTrue("frame " + sprite.currentFrame + " of " + frames, sprite.currentFrame < frames);
		}
		assertTrue(sprite.finished);
		assertEquals(1, runs);
		// After the last run the sequence stays on its last frame rather than wrapping to 0.
		assertEquals(frames - 1, sprite.currentFrame);
	}

	/** A replacement that holds its target goes in once; removing past a list's end removes nothing */
	@Test(timeout = 10000)
	public void aReplacementHoldingItsTargetGoesInOnceAndARemovalPastTheEndRemovesNothing() {
		assertEquals("+##0点", GameUtils.replaceAll("##0点", "##0", "+##0"));
		IntList skills = new IntList(4);
		skills.add(10);
		// Index 1 equals the size here, one past the last element.
		skills.removeAt(1);
		assertEquals(1, skills.size);
		assertEquals(10, skills.data[0]);
	}
}
