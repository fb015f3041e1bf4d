/*
 * Connects the MIDP lifecycle to a single GameCanvas and supplies configuration strings. startApp
 * builds and starts the canvas on first launch, and on later resumes only forwards showNotify.
 * pauseApp forwards hideNotify, and destroyApp and quit tear the canvas down before notifying the
 * platform. getProperty reads application attributes first and falls back to a key:value resource,
 * which is parsed once into a shared static table.
 */
package Engine;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public		class	Midlet		extends MIDlet
	{
		/**
		 * Static so other classes reach the running canvas through Midlet.canvas; quit sets it
		 * back to null.
		 */
		public static GameCanvas	canvas;
		public static Midlet 		instance;
		private static Hashtable 	config = null;

	// constructor

		public Midlet ()
			{
				Midlet.instance = this;
			}

	// methods

		protected void startApp ()
			{
				// A null current displayable marks the first start; a resume after pauseApp finds
				// the canvas still shown and only needs showNotify.
				if (Display.getDisplay (this).getCurrent() == null)
					{
						canvas = null;
						canvas = new GameCanvas ();
						Display.getDisplay (this).setCurrent (canvas);
						Midlet.canvas.startLoop();
						}
					else
						{
							if (canvas != null)
								canvas.showNotify ();
							}
				}

		protected void pauseApp ()
			{
				if (canvas != null)
					canvas.hideNotify ();
			}

		public void destroyApp (boolean b)
			{
				Midlet.quit();
			}


// GESTION DES PROPRIETES (VIA JAD OU CONFIG "asjad" EN RES)
//---------------------------------------------------------------
		public static String getProperty (String key)
			{
				try
					{
						String 	k;
						boolean utf8 = false;

						// An attribute value holding any character in 128–255 is treated as UTF-8
						// bytes read as Latin-1; the scan stops at the first such character.
						if ((k = ((MIDlet)Midlet.instance).getAppProperty (key)) != null)
							{
								for (int i = 0; i < k.length (); i ++)
									if ((int)k.charAt (i) >= 128 && (int)k.charAt (i) <= 255)
										{
											utf8 = true;
											break;
										}
							}
						else
							{
								// The resource is parsed on the first lookup that misses the
								// attributes, then cached; when it is absent loadConfig returns
								// null, the cache stays null and every later miss tries again.
								if (Midlet.config == null) Midlet.config = Midlet.loadConfig ("/asjad");
									if (Midlet.config == null) return null;
										if (Midlet.config.containsKey (key))
											k = Midlet.config.get (key).toString ();
												else k = null;
							}

						// Re-encoding to ISO-8859-1 restores one raw byte per char, and those
						// bytes are then decoded as UTF-8; values from the resource skip this
						// because utf8 stays false. Any exception yields null.
						return (utf8 == false) ? k : new String (k.getBytes("ISO-8859-1"), "utf-8");
						}
					catch (Exception ex) {}
						return null;
			}

		private static Hashtable loadConfig (String resFile)
			{
				Hashtable result = new Hashtable ();
				try
					{
						InputStream	input;
						String		content,
												buffer;
						byte[]		raw;
						int				size = 0;
						if ((input = resFile.getClass ().getResourceAsStream (resFile)) != null)
							{
								while (input.read () != -1) size ++;
									input.close ();
								input = resFile.getClass ().getResourceAsStream (resFile);
								raw = new byte [size];
								new java.io.DataInputStream (input).readFully (raw);
								input.close ();
								content = new String (raw, "UTF-8");
								raw = null;
								// Each newline-terminated line is split at its first colon into a
								// trimmed key and value; lines with no colon, or a colon first,
								// are skipped. Example: "name : Hero" stores name -> Hero.
								while (content.indexOf ("\n") != -1)
									{
										buffer = content.substring (0, content.indexOf ("\n"));
										if (buffer.indexOf (":") > 0)
											{
												String key = buffer.substring (0, buffer.indexOf (":"));
												String value = buffer.substring (buffer.indexOf (":") + 1, buffer.length());
												result.put (key.trim (), value.trim ());
												}
											content = content.substring (buffer.length() + 1, content.length ());
											}
									// Handles a final line with no trailing newline; here a
									// leading colon is accepted and gives an empty key.
									if (content.indexOf (":") != -1)
										{
											String key = content.substring (0, content.indexOf (":"));
											String value = content.substring (content.indexOf (":") + 1, content.length ());
											result.put (key.trim (), value.trim ());
											}
								}
								else return null;
								}
							catch (Exception ex) {}
							finally
								{
									System.gc ();
									}
								// On a read or decode error the entries parsed so far are still
								// returned.
								return result;
			}

// QUIT
//---------------------------------------------------------------
		public static final void quit ()
			{
				if (Midlet.canvas != null)
					{
						Midlet.canvas.stop();
						Midlet.canvas.self = null;
						Midlet.canvas = null;
						}
					// Nulling instance afterwards means a repeated call does not notify the
					// platform again.
					if (Midlet.instance != null)
						{
							((MIDlet)Midlet.instance).notifyDestroyed ();
							Midlet.instance = null;
							}
				}
}
