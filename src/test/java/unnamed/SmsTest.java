/*
 * Two tests run in name order on one game. offer() starts a game and walks to the shopkeeper only
 * on its first call; later calls start from the amount page that the earlier test left. It asks
 * for more potions than the gold covers, takes the offer in the dialog that follows, and waits
 * until PaySmsConfig.instance shows its screen. dismiss presses FIRE until configLoaded clears.
 * Test a checks the unpaid path, and test b the paid path with its stored bit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import calvirex.PaySmsAnswer;

/** buy by SMS, offered by the too-little-gold event of the village shop */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsTest {

	/** The offer: the stand-in's screen with the JAD's text, music off, the game waits; dismissed, unpaid */
	@Test
	public void a_unpaidOfferShowsTheScreenThenTheGameGoesOn() {
		PaySmsConfig billing = offer();
		RpgGame game = GameDriver.game;
		Hashtable box = (Hashtable) GameDriver.field(billing.paySms, "box");
		Vector rows = (Vector) box.get("body");
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < rows.size(); i++) {
			text.append(rows.elementAt(i));
			// Each body row must fit 150 pixels in smallFont. Joined together, the rows must give
			// back the whole text, so wrapping drops no character.
			assertTrue("each row fits the box", GameCanvas.smallFont.stringWidth((String) rows.elementAt(i)) <= 150);
		}
		assertEquals("购买20000金钱。信息费2元（不含通信费）。", text.toString());
		assertTrue("music off", GameDriver.canvas.music.muted);
		assertTrue("game paused", GameDriver.canvas.isPaused());
		// While the screen shows, DOWN neither closes it nor changes the shop amount, which stays
		// at 21.
		GameDriver.press(GameDriver.DOWN);
		assertTrue("other keys leave the screen", billing.configLoaded);
		assertEquals("and do not reach the shop", 21, ((Short) GameDriver.field(game.menu, "amount")).intValue());

		dismiss(billing);
		assertEquals(0, game.lastChoice);
		assertFalse("music back on", GameDriver.canvas.music.muted);
		assertFalse(GameDriver.canvas.isPaused());
		// Gives the event time to act on the unpaid answer before the gold and `67[1] are read.
		GameDriver.sleep(500);
		assertEquals("nothing bought", 500, game.gold);
		assertEquals(0, evalInt("`67[1]"));
	}

	/** Paid (a test's own answer): the bit is kept in "message", `67[1] reads it, the event gives the gold */
	@Test
	public void b_paidOfferKeepsTheBitAndGivesTheGold() throws Exception {
		// With this answer set, dismissing yields lastChoice 1. The finally block sets it back
		// even when an assertion fails.
		PaySmsAnswer.set("2");
		try {
			offer();
			final RpgGame game = GameDriver.game;
			// Read before dismissing, so the wait checks for exactly 20000 more than the current
			// gold.
			final int gold = game.gold;
			dismiss(PaySmsConfig.instance);
			assertEquals(1, game.lastChoice);
			GameDriver.waitFor("the bought gold", new GameDriver.Condition() {
				public boolean holds() {
					return game.gold == gold + 20000;
				}
			});
			assertEquals(1, evalInt("`67[1]"));
			assertEquals(0, evalInt("`67[2]"));
			// Record 1 of "message" must have bit 1 set, the same bit that `67[1] reads as 1.
			RecordStore rs = RecordStore.openRecordStore("message", false);
			byte[] kept = rs.getRecord(1);
			rs.closeRecordStore();
			assertTrue(GameUtils.getBit(kept, 1));
		} finally {
			PaySmsAnswer.set("3");
		}
	}

	/** From the village (first call) or the shop's amount panel: buy 21 potions with too little gold, accept the offer */
	private static PaySmsConfig offer() {
		// Only the first call sets up the game; in test b the game from test a is still on the
		// amount page.
		if (GameDriver.game == null) {
			final Actor player = GameDriver.newGame().player;
			GameDriver.canvas.music.muted = false;   // sound on, as if the sound prompt had been answered "on"
			walk(GameDriver.UP, new GameDriver.Condition() {
				public boolean holds() {
					return player.posY < 112;   // stops on the shop's row, y 96
				}
			});
			walk(GameDriver.RIGHT, new GameDriver.Condition() {
				public boolean holds() {
					return player.posX > 160;   // stops on the shopkeeper, x 176
				}
			});
			assertEquals("at the shopkeeper", 2, player.linkId);
			pressUntil(GameDriver.FIRE, "the shop", new GameDriver.Condition() {
				public boolean holds() {
					return GameDriver.game.menu.state == 11;
				}
			});
			pressUntil(GameDriver.FIRE, "the amount", new GameDriver.Condition() {
				public boolean holds() {
					return GameDriver.game.menu.state == 12;
				}
			});
			// Starting from amount 1, each RIGHT adds 10, giving 11 and then 21. At 50 gold each,
			// 21 potions cost 1050, which is more than the 500 gold.
			for (int i = 11; i <= 21; i += 10) {
				final int amount = i;
				pressUntil(GameDriver.RIGHT, "amount " + amount, new GameDriver.Condition() {
					public boolean holds() {
						return ((Short) GameDriver.field(GameDriver.game.menu, "amount")).intValue() == amount;
					}
				});
			}
		}
		final Dialog d = GameDriver.game.dialogBox;
		pressUntil(GameDriver.FIRE, "too little gold", new GameDriver.Condition() {
			public boolean holds() {
				return d.active;
			}
		});
		// Waits until the dialog has finished sliding in and revealing its text and shows its
		// answer menu, so the next FIRE picks an answer rather than finishing the text.
		GameDriver.waitFor("the offer", new GameDriver.Condition() {
			public boolean holds() {
				return d.active && !d.slideIn && !d.revealing && d.menu != null;
			}
		});
		GameDriver.sleep(200);
		pressUntil(GameDriver.FIRE, "the SMS screen", new GameDriver.Condition() {
			public boolean holds() {
				return PaySmsConfig.instance.configLoaded;
			}
		});
		return PaySmsConfig.instance;
	}

	/** Presses the key again when a busy machine let a press pass unseen */
	private static void pressUntil(int key, String what, GameDriver.Condition c) {
		// Up to ten presses, each followed by up to 2 s of polling every 50 ms, so the worst case
		// is about 20 s before the failure. On success, it waits 200 ms more before returning.
		for (int i = 0; i < 10; i++) {
			GameDriver.press(key);
			for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; GameDriver.sleep(50)) {
				if (c.holds()) {
					GameDriver.sleep(200);
					return;
				}
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	private static void walk(int key, GameDriver.Condition until) {
		// Held until the condition holds, then a 300 ms pause lets the walk step settle before the
		// next key.
		GameDriver.canvas.keyPressed(key);
		GameDriver.waitFor("the walk", until);
		GameDriver.canvas.keyReleased(key);
		GameDriver.sleep(300);
	}

	private static void dismiss(final PaySmsConfig billing) {
		pressUntil(GameDriver.FIRE, "the SMS screen to close", new GameDriver.Condition() {
			public boolean holds() {
				return !billing.configLoaded;
			}
		});
	}

	private static int evalInt(String expression) {
		// Calls RpgGame's private evalInt on the current game. Reflection errors are rethrown as
		// AssertionError, so callers need no throws clause.
		try {
			Method m = RpgGame.class.getDeclaredMethod("evalInt", String.class);
			m.setAccessible(true);
			return ((Integer) m.invoke(GameDriver.game, expression)).intValue();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
