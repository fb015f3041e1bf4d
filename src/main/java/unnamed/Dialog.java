/*
 * Runs one modal message box at a time for an RpgGame. show lays out the box, an optional portrait
 * and an optional choice list, and update is called each frame to slide the box in, reveal text,
 * react to keys and close. While active, the dialog holds one count on both game.blockCount and
 * game.activeCount, taken in show and given back on close. Boxes are laid out as multiline (fixed
 * width, centred lines), timed (fitted to the longest line, auto-closing) or default (sized from a
 * UI sprite tile). On close the chosen menu item's id goes to game.lastChoice.
 */
package unnamed;

import java.util.Vector;

public final class Dialog
	{
		public RpgGame	game;
		boolean 				active,
													visible;
		public		boolean 		centered;
		public		boolean 	repeatable = true;
		public		int 		left,
													top;
		public		String		message;
		int 				previousPos,
													textLength,
													revealCount;
		public boolean			timed;
		boolean					revealing;
		private	int				timer, 					// used if timed
													timeout;
		private byte			delay;
		int 				boxWidth,
													boxHeight;
		Sprite 					cursor, icon;
		byte					lineCount;
		/**
		 * Overrides for centred boxes; each applies only when above 0, otherwise a GameUtils
		 * default or computed centring is used.
		 */
		public	int 			forcedLines = -1,
		 											forcedX = -1,
													forcedY = -1,
													forcedWidth = -1,
													anchoredY = -1;
		boolean					slideIn;
		private short 			slideStepX, slideStepY;
		short					slideX, slideY,
													slideWidth, slideHeight;
		short[] 				scrollArrow;
		private byte 			slideFrame;
		private boolean			done;
		public ScrollList		menu;
		boolean					multiline;
		public short[]			lineOffsets;
		/**
		 * Read as pairs (item index, flag): an item whose index appears with flag 0 is left out of
		 * the next menu, and show clears the mask after use.
		 */
		public	byte[] 			choiceMask;

// constructeur / destructeur
//-------------------------------------------------
		public Dialog (RpgGame game)
			{
				this.game = game;
				this.cursor = new Sprite ();
				this.cursor.load ("5");
				if (this.icon != null)
					{
						this.icon.release ();
						this.icon = null;
						}
				}

// isIdle
//-------------------------------------------------
		public final boolean isIdle()
			{
				if (active == false) return true; else return false;
				}

// show
//-------------------------------------------------
		public final void show (int facesetId, String text, String menuItems, boolean timed, boolean multiline, int timeout)
			{
				// A second show while one is active is ignored, which keeps the counter increments
				// below matched by the single decrement on close.
				if (this.active) return;

				this.game.blockCount ++;
				this.game.activeCount ++;
				this.visible = true;
				this.message = text;
				this.timed = timed;
				this.done = false;
				// visible was just set, so this equals !centered: only uncentred boxes slide in.
				this.slideIn = (this.visible && !this.centered);
				// A timeout of 0 selects the GameUtils default; the timer counts update calls.
				this.timeout = (timeout == 0 ? (int)GameUtils.defaultDialogTimeout : timeout);
				this.timer = 0; this.revealing = true;
				this.active = true;
				this.revealCount = 0;
				this.multiline = multiline;
				this.timer = 0; this.textLength = 0; this.previousPos = 0;

				if (this.multiline)
					{
						// replace token
						this.message = GameUtils.replaceAll (this.message, "|", "\\n");

						// message box
						this.boxWidth = 198;
						// computeLineWidths gives one pixel width per wrapped line; each offset
						// centres its line in the 198-pixel text area, and the box adds 18 pixels
						// of margin. Example: 3 lines give height 21*3+8-3 = 68, placed at top
						// (320-68)>>1 = 126 on the 240x320 screen.
						IntList lines = GameUtils.computeLineWidths (this.message, this.boxWidth);
						this.lineOffsets = new short[lines.size];
						for (int i = 0; i < lines.size; i ++)
							this.lineOffsets[i] = (short)((this.boxWidth - lines.data[i]) >> 1);
						this.boxWidth = 198 + 18;
						this.boxHeight = ((21 * this.lineOffsets.length) + 8) - 3;
						this.left = (240 - this.boxWidth) >> 1;
						if (this.centered && this.anchoredY > 0)
							this.top = this.anchoredY;
							else this.top = (320 - this.boxHeight) >> 1;
						this.lineCount = (byte)lines.size;
					}
					else
						{
							if (menuItems != null)
								{
									this.scrollArrow = new short[2];
									Vector items = new Vector ();
									Vector splitItems = new Vector ();
									int maxWidth = 0, k;
									GameUtils.splitPipe (menuItems, splitItems);
									// Hidden choices keep their original index as the MenuItem id,
									// so lastChoice refers to the position in menuItems, not in
									// the visible list.
									for (int i = 0; i < splitItems.size (); i ++)
										{
											// on saute l'option si elle est désactivée
											if (this.choiceMask != null)
												{
													boolean visible = true;
													for (k = 0; k < this.choiceMask.length; k += 2)
														if (this.choiceMask[k] == i)
															{
																visible = (this.choiceMask[k + 1] != 0);
																break;
																}
														if (!visible) continue;
														}

												// ajout etc...
												String itemText = (String)splitItems.elementAt (i);
												MenuItem item = new MenuItem (i, 0, itemText, "", 0, null, new short[]{-1});
												items.addElement (item);
												int w = GameUtils.measureTextWidth (itemText);
												if (w > maxWidth) maxWidth = w;
												}

											// raz
											this.choiceMask = null;

											// changer la taille de la zone de dialogue si besoin
											int maxX = maxWidth += 25;
											// Menu width is the widest label plus 25, capped at
											// 156 when the box with its 36-pixel frame would pass
											// 192; height shows at most 4 rows of 18 with 2 pixels
											// between them. Example: widest label 100 and 3 items
											// give width 125, height 3*18+4 = 58, x =
											// ((240-161)>>1)+10 = 49 and y = ((320-78)>>1)+10 =
											// 131.
											if (maxX + 36  > 192) maxX = 156;
											int max = (items.size () > 4 ? 4 : items.size ());
											int totalH = 18; totalH = max * Math.max (totalH, 17);
											totalH += (max - 1) << 1;
											int x = ((240 - (maxX + 36)) >> 1) + 10;
											int y = ((320 - (totalH + 20)) >> 1) + 10;
											short[] menuBounds = new short[]{(short)x, (short)y, (short)maxX, (short)totalH};
											// The scrollbar sits 4 pixels right of the list, is 12
											// wide and matches its height.
											short[] scrollBounds = new short[]{(short)(x + maxX + 4), (short)y, 12, (short)totalH};

											// creer et remplir le scroll menu
											this.menu = new ScrollList (menuBounds, scrollBounds, null, false);
											// scrollArrow[0] is the per-frame step and [1] the
											// starting remainder of (itemOrigin[3]+20) split into
											// five; update adds the step on each slide-in frame.
											this.menu.setItems (items);

											// gestion du slide in de la dialog box
											this.scrollArrow[0] = (short)((this.menu.itemOrigin[3] + 20) / 5);
											this.scrollArrow[1] = (short)((this.menu.itemOrigin[3] + 20) % 5);
											}

										// preformat & boxwidth
										int maxWidth = 0;
										// A timed box is sized to its longest wrapped line instead
										// of the full 198 pixels, and each line is centred within
										// that width.
										if (this.timed)
											{
												// set box size
												this.boxWidth = 198;
												IntList lines = GameUtils.computeLineWidths (this.message, this.boxWidth);

												int i;
												this.lineOffsets = new short[lines.size];
												for (i = 0; i < lines.size; i ++)
													if (lines.data[i] > maxWidth) maxWidth = lines.data[i];
													for (i = 0; i < lines.size; i ++)
														this.lineOffsets[i] = (short)((maxWidth - lines.data[i]) >> 1);
													this.boxWidth = maxWidth + 18;
													this.boxHeight = 21 * this.lineOffsets.length + 8;
													this.boxHeight -= 3;
													this.left = (240 - this.boxWidth) >> 1;
													if (this.centered && this.anchoredY > 0)
														this.top = this.anchoredY;
														else this.top = (320 - this.boxHeight) >> 1;
													this.textLength = this.message.length ();
													this.lineCount = (byte)lines.size;
												}
												else
													{
														// image de fond de la message box
														short[] bounds = GameUtils.boxBounds;
														// Other boxes take their size from tile 0 of the
														// menu UI sprites; uncentred ones also take the
														// tile's position and show 3 lines.
														GameUtils.getTileBounds (this.game.menu.uiSprites, 0, 0, bounds);
														this.boxWidth = bounds[2];
														this.lineCount = this.centered ? (byte)(this.forcedLines > 0 ? this.forcedLines : GameUtils.defaultDialogLines) : (byte)3;
														this.boxHeight = bounds[3];

														// dimensionner le message
														if (this.centered)
															{
																this.left = (this.forcedX > 0) ? this.forcedX : GameUtils.defaultDialogX;
																this.top = (this.forcedY > 0) ? this.forcedY : GameUtils.defaultDialogY;
															}
														else
															{
																this.left = bounds[0];
																this.top = bounds[1];
															}
												}

											// chargement du face
											Sprite icon = this.icon; if (facesetId != -1) // -1 == pas d'image
												{
													// The previous portrait is kept in a local and
													// released only after the new one is loaded.
													this.icon = new Sprite ();
													this.icon.load (Integer.toString (facesetId));
													}
												if (icon != null) icon.release ();
										}

								// chargement du texte à animer
								this.textLength = this.message.length ();

								// slide-in box
								if (this.slideIn)
									{
										// A side under 11 pixels would give a tenth of 0 and the
										// box could not grow, so it is shown at once.
										if (this.boxWidth < 11 || this.boxHeight < 11)
											{
												this.slideIn = false;
												return;
											}
										this.slideFrame = 0;
										// The slide starts as a small rectangle at the box centre,
										// keeping only the remainder of each side after ten steps.
										// Example: boxWidth 216 gives step 21, start x left+105
										// and width 6; after five update frames it is at left with
										// width 216.
										this.slideStepX = (short)(this.boxWidth / 10);
										this.slideStepY = (short)(this.boxHeight / 10);
										this.slideX = (short)(left + (this.slideStepX * 5));
										this.slideY = (short)(top + (this.slideStepY * 5));
										this.slideWidth = (short)(this.boxWidth - (this.slideStepX * 10));
										this.slideHeight = (short)(this.boxHeight - (this.slideStepY * 10));
										}
				}

		// update
//-------------------------------------------------
		public final void update ()
			{
				if (!this.active) return;

				// slide-in
				if (this.slideIn)
					{
						// Each frame moves the origin back one step and widens by two steps,
						// staying centred; while sliding, no text or keys are handled.
						this.slideX -= this.slideStepX;
						this.slideY -= this.slideStepY;
						this.slideWidth += this.slideStepX << 1;
						this.slideHeight += this.slideStepY << 1;
						this.slideFrame ++;
						if (this.menu != null)
							this.scrollArrow[1] += this.scrollArrow[0];
							if (this.slideFrame > 5) this.slideIn = false;
								return;
					}

				// traçage du texte
				if (!this.revealing)
					{
						// timer ?
						if (this.timed)
							{
								// Timed boxes ignore keys and close once more than timeout update
								// calls have passed outside the reveal phase.
								this.timer ++;
								if (this.timer > this.timeout)
									this.done = true;
								}
								else if (this.delay <= 0)
									{
										// check keys
										switch (KeyState.getKeys ())
											{
											// Keys 16 or 32 close a fully revealed box that has no
											// menu; a box with a menu stays until the menu returns
											// 2. Otherwise the old textLength becomes previousPos
											// and revealCount, and the reveal runs on to the end
											// of the message.
											case 16: case 32:
												this.revealing = true;
												if (this.textLength >= this.message.length ())
													{
														if (this.menu == null)
															this.done = true;
														}
														else
															{
																this.previousPos = this.textLength;
																this.revealCount = this.textLength;
																this.textLength = this.message.length ();
																KeyState.clearKeys ();
															}
													break;
													}
												}
												else this.delay --; // delay for text prints

					// close window
					if (this.done == true)
						{
							// Closing frees the portrait and menu, records the chosen id, gives
							// back the counts taken in show and clears keys so the closing press
							// is not seen elsewhere.
							if (this.icon != null) this.icon.release ();
							this.icon = null;
							if (this.menu != null)
								{
									this.game.lastChoice = ((MenuItem)this.menu.currentItem).id;
									this.menu.release ();
									this.menu = null;
									this.scrollArrow = null;
								}
							this.active = false;
							this.game.blockCount --;
							this.game.activeCount --;
							KeyState.clearKeys ();
						}
				}
				else if (!this.timed && KeyState.getKeys () == 16)
					{
						// Key 16 during the reveal jumps revealCount to the end of the message and
						// sets a 6-frame delay, which the non-revealing branch counts down before
						// it reads keys again.
						if (this.delay <= 0) this.delay = 6; // vitesse du texte
						this.revealCount = this.message.length ();
						KeyState.clearKeys ();
					}

				// choice menu
				if (this.menu != null)
					{
						// processKeys is told whether the whole message is shown; a result of 2
						// marks the dialog done.
						switch (this.menu.processKeys (this.textLength >= this.message.length ()))
							{
							case 2:
								this.done = true;
								break;
								}
							}
						// revealCount advances one character per frame while revealing; otherwise
						// the cursor sprite animates.
						if (this.revealing) this.revealCount ++; else cursor.advance ();
				}
}
