/*
 * Answers the sound prompt "on" and checks the volume pages on the title and in the system menu
 * against the player and against byte 0 of record 1 in "syscfg". Each LEFT or RIGHT moves the
 * volume by 10: from 50, LEFT gives 40, and FIRE stores that 40. Reopening and pressing RIGHT
 * gives 50, which RSK then undoes back to 40 without storing anything. In game, four LEFT presses
 * take 40 to 0, which stops the music; FIRE stores 0; RIGHT plays again and RSK restores the
 * silence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.*;


import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundTest {

	/** Sound prompt "on"; the title's and the system menu's volume pages: LEFT/RIGHT by 10, FIRE stores, RSK restores */
	@Test
	public void volumePagesChangeStoreAndRestoreTheVolume() throws Exception {
		toTitle(LSK);
		MidiPlayer midi = canvas.music;
		assertTrue("the title music plays", playing(midi));
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("the volume page", 2, titleState());
		press(LEFT);
		assertEquals(40, midi.volume);
		press(FIRE);
		assertEquals(1, titleState());
		assertEquals("stored", 40, stored());
		press(FIRE);
		press(RIGHT);
		assertEquals(50, midi.volume);
		press(RSK);
		assertEquals("restored", 40, midi.volume);
		assertEquals(40, stored());

		// Two UP presses undo the two DOWN presses, so FIRE starts a game from the first row.
		press(UP);
		press(UP);
		press(FIRE);
		village();
		press('1');
		press(DOWN);
		press(FIRE);
		assertEquals("the in-game volume page", 10, game.menu.state);
		for (int i = 0; i < 4; i++) {
			press(LEFT);
		}
		assertEquals(0, midi.volume);
		assertFalse("sound off stops the music", playing(midi));
		press(FIRE);
		assertEquals("back in the system menu", 6, game.menu.state);
		assertEquals(0, stored());
		press(FIRE);
		press(RIGHT);
		assertTrue("sound on plays again", playing(midi));
		press(RSK);
		assertFalse("restored: off", playing(midi));
	}

	private static boolean playing(MidiPlayer midi) {
		Player p = (Player) field(midi, "player");
		// A muted player counts as silent even if it is STARTED.
		return !midi.muted && p != null && p.getState() == Player.STARTED;
	}

	private static int stored() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("syscfg", false);
		byte b = rs.getRecord(1)[0];
		rs.closeRecordStore();
		return b;
	}
}
