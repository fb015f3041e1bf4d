/*
 * Reaches the title and puts a proxy in place of the bridge's emulator. The proxy records each
 * platformRequest argument, and each notifyDestroyed as "quit", in the asked vector, and forwards
 * every other call to the real emulator. The test then walks through the news page, More games, a
 * game changed and then abandoned with key 9, and Exit, checking the title state and asked after
 * each. entry reads the overlay's Byte index; backToTitle answers the key 9 dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.GameDriver.*;


import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class LeaveTest {

	/** The title's news page (RSK), More games, key 9 back to the title (a New Game then starts afresh), Exit: FIRE opens the link and quits */
	@Test
	public void newsMoreGamesBackToTitleAndExit() {
		toTitle(RSK);
		final Vector asked = new Vector();
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// The two intercepted calls never reach the real emulator, so the run goes on after Exit
		// asks to quit.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
						if (m.getName().equals("platformRequest") || m.getName().equals("notifyDestroyed")) {
							asked.addElement(m.getName().equals("platformRequest") ? args[0] : "quit");
							return Boolean.FALSE;
						}
						return m.invoke(host, args);
					}
				}));
		press(RSK);
		assertEquals("the news page", 7, titleState());
		press(RIGHT);
		assertEquals(1, entry());
		// From entry 1, the first LEFT gives 0 and the second wraps to 2, so the list wraps at
		// three entries.
		press(LEFT);
		press(LEFT);
		assertEquals("LEFT wraps", 2, entry());
		press(RSK);
		assertEquals("back", 1, titleState());
		press(RSK);
		// Kept so that the reopened page and the Exit request can be compared against the news
		// texts.
		String[] contents = (String[]) field(canvas.overlay, "contents");
		assertEquals(0, entry());
		assertEquals("reopened on the first entry", contents[0], field(field(canvas.overlay, "newsScroll"), "text"));
		press(RSK);

		press(UP);
		press(UP);
		press(FIRE);
		assertEquals("More games", "[http://localhost:8080/games]", asked.toString());
		assertEquals(1, titleState());
		press(DOWN);
		press(DOWN);
		press(FIRE);
		village();
		assertEquals(3, ImageLoader.getItem(1).quantity);
		assertEquals(1, ImageLoader.getItem(5).equippedCount);
		// These queued script rows push quest 0 to status 3, so the second New Game must show the
		// starting values again.
		game.queueCommands(new String[][] { { "`29", "1", "5" }, { "`79", "0", "3" } }, false);
		waitFor("the quest", new Condition() {
			public boolean holds() {
				return ImageLoader.getItemData(0).status == 3;
			}
		});
		backToTitle();
		press(FIRE);
		village();
		assertEquals("a New Game starts afresh: stock", 3, ImageLoader.getItem(1).quantity);
		assertEquals("equipped", 1, ImageLoader.getItem(5).equippedCount);
		assertEquals("quest", 1, ImageLoader.getItemData(0).status);
		backToTitle();

		press(UP);
		press(FIRE);
		assertEquals("Exit shows the news page", 7, titleState());
		press(FIRE);
		waitFor("the quit", new Condition() {
			public boolean holds() {
				return asked.contains("quit");
			}
		});
		// asked holds the More games request, then contents[1] from Exit's FIRE on the news page,
		// then the quit.
		assertEquals("[http://localhost:8080/games, " + contents[1] + ", quit]", asked.toString());
	}

	private static int entry() {
		return ((Byte) field(canvas.overlay, "index")).byteValue();
	}

	/** Key 9 asks "back to the title?"; FIRE takes the first answer, yes */
	private static void backToTitle() {
		press('9');
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				// Each poll presses FIRE while the level shows an open dialog, which takes its
				// first answer. The wait ends only when the overlay is the scene, the canvas is
				// not busy and the title state is 1.
				if (scene() == canvas.levelScene && !game.dialogBox.isIdle()) {
					press(FIRE);
				}
				return scene() == canvas.overlay && !((Boolean) field(canvas, "busy")).booleanValue() && titleState() == 1;
			}
		});
	}
}
