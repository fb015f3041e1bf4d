package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;


/** the bubble, the elder's dialog with face and typed text, its choice and its pages */
public class TalkTest {

	/**
	 * The id of the highlighted answer: 0 for the first, 1 for the second.
	 */
	private static int choice(Dialog dialog) {
		return ((MenuItem) dialog.menu.currentItem).id;
	}

	@Test
	public void theElderAsksAndTheAnswerTakesTheQuestOverTwoPages() {
		Level level = GameDriver.newGame();
		final Actor player = level.player;
		final Dialog dialog = GameDriver.game.dialogBox;

		// up to the square, then left onto the elder: the bubble shows over him
		GameDriver.hold(GameDriver.UP, "the square", () -> player.posY <= 96);
		GameDriver.hold(GameDriver.LEFT, "the elder", () -> player.posX <= 60);
		assertEquals(1, player.linkId);
		assertNotNull("the bubble", level.findActorById(1).bubbleAnimation);

		// fire: his question with his face, typed, and two answers
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the question", () -> dialog.active);
		assertNotNull("the face", dialog.icon);
		// Checked as soon as the dialog opens, before the typing can finish.
		assertTrue("the text types", dialog.revealCount < dialog.message.length());
		GameDriver.waitFor("the whole question", () -> !dialog.revealing);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, choice(dialog));
		GameDriver.press(GameDriver.UP);
		assertEquals(0, choice(dialog));

		// fire on "yes": the script goes on by the choice, with a reply of four lines
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the reply", () -> dialog.active && dialog.message.indexOf("太好了") != -1 && !dialog.revealing);
		assertEquals(0, GameDriver.game.lastChoice);
		// The first page holds only part of the message, so its shown length stays below the
		// whole.
		assertTrue("three lines first", dialog.textLength < dialog.message.length());
		GameDriver.press(GameDriver.FIRE);
		// A start past 0 shows the second page has begun.
		GameDriver.waitFor("the rest", () -> dialog.previousPos > 0 && !dialog.revealing);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the dialog to close", () -> !dialog.active);
		// Status 3 on item 0 is how the taken quest shows.
		assertEquals("the quest is taken", 3, ImageLoader.getItemData(0).status);
	}
}
