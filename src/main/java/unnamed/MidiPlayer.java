/*
 * Plays one MIDI resource at a time through an MMAPI Player. It remembers the last requested track
 * and loop count so resume can call play again. play replaces any current player, and release
 * stops and frees it; setMuted, stop and resume work through these two. It starts muted, so
 * nothing sounds until setMuted(false).
 */
package unnamed;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener
	{
		public boolean		muted;
		public int 				volume;
		public int 				musicId, loopCount;

		private static MidiPlayer instance;
		private Player	player = null;
		private VolumeControl volumeControl = null;

// constructor
//-------------------------------------------------
		public MidiPlayer ()
			{
				instance = this;
				volume = 100;

				// état initial
				musicId = -1;
				loopCount = -1;
				muted = true;
			}

// release
//-------------------------------------------------
		public final void release()
			{
				try
					{
						// State 400 is STARTED and 300 PREFETCHED; a stopped player falls back to
						// PREFETCHED, so deallocate follows stop. Each step has its own try, so a
						// failure still reaches close.
						if (player != null)
							{
						 		// stop
								try { if (player.getState () == 400) player.stop (); } catch (Exception ex) {};

								// deallocate
								try { if (player.getState () == 300) player.deallocate (); } catch (Exception ex) {};

								// close
								try { player.close (); } catch (Exception ex) {};

								// init
								player = null;
								volumeControl = null;
								}
							}
					catch (Exception ex) { player = null; volumeControl = null; }
				}

// setVolume
//-------------------------------------------------
		public final void setVolume (int i)
			{
				// Only the upper bound is clamped; the level is stored even with no player and
				// applied at the next play.
				if (i > 100) i = 100;
				volume = i;
				if (volumeControl != null)
					volumeControl.setLevel (volume);
				}

// play
//-------------------------------------------------
		public final void play (int idx, int loop)
			{
				// Track and loop are stored before the -1 and muted checks so that resume can
				// replay the last request.
				musicId = idx;
				loopCount = loop;

				// reconnaissance de l'id du son (-1 == pas de musique)
				if (idx == -1) return;

				// si son coupé on sort
				if (muted)
					return;

				// release
				this.release ();

				try
					{
						// load MIDI from JAR
						player = Manager.createPlayer (this.getClass ().getResourceAsStream ("/music/" + idx + ".mid"), "audio/midi");

						// realize & prefetch
						if (player.getState () == 100) player.realize ();
						if (player.getState () == 200) player.prefetch ();

						// associer un corps d'écouteur de messages
						player.addPlayerListener (instance);

						// set loop
						player.setLoopCount (loop);

						// set volume
						volumeControl = null;
						// Any failure here, including a null control at setLevel, goes to stop,
						// which clears musicId and loopCount and frees the player.
						volumeControl = (VolumeControl)((Controllable)player).getControl ("VolumeControl");
						volumeControl.setLevel (volume);

						// and start !
						player.start ();
						}
					catch (Exception ex) { this.stop (); player = null; }
			}

// playerUpdate
//-------------------------------------------------
		public final void playerUpdate (Player _player, String event, Object data) { }

// setMuted
//-------------------------------------------------
		public final void setMuted (boolean b)
			{
				muted = b;
				// Unmuting goes through resume, which calls play only when loopCount is -1.
				if (muted == true) release(); else resume ();
				}

// stop
//-------------------------------------------------
		public final void stop ()
			{
				// With both at -1, a later resume calls play with -1, which returns at once.
				musicId = loopCount = -1; release ();
				}

// resume
//-------------------------------------------------
		public final void resume ()
			{
				// on fait repartir le thème précédent
				if (this.loopCount == -1) play (this.musicId, this.loopCount);
				}
}
