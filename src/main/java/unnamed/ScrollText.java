/*
 * Shows a block of wrapped text in a clipped box with a vertical scrollbar beside it, scrolled one
 * 18-pixel line at a time. setText counts lines and resets the scroll, handleKeys moves the scroll
 * index and thumb, and paint draws both. dispose frees the scrollbar tiles.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public	final	class 	ScrollText
	{
		private String 		text;
		private short 		visibleLines,
							lineTotal,
							maxScroll,
							scrollIndex;
		private	byte		keyState;
		private short 		thumbY = 9; // relatif au v-scroll
        private short[] 	bounds,
							scrollBounds;
		private TileSet	 	arrowSprite;

// constructor & dispose
//-------------------------------------------------
		public ScrollText (short[] bounds, short[] scrollBounds)
			{
				// gestion du dessin
				this.bounds = bounds;

				// scrollbar
				this.scrollBounds = scrollBounds;
				// The scrollbar width is forced to 12 in the array passed in.
				this.scrollBounds[2] = 12;
				this.arrowSprite = new TileSet ("system/13", -4, -1);

				// hauteur disponible pour dessiner du texte dans la zone
				this.visibleLines = (short)(this.bounds[3] / 18);
				}

		public final void dispose ()
			{
				this.arrowSprite.release ();
				this.arrowSprite = null;
				}

// setText
//-------------------------------------------------
		public final void setText (String text)
			{
				this.text = null; this.lineTotal = this.scrollIndex = this.maxScroll = 0;

				//gestion des lignes
				this.text = text;
				// lineTotal is the wrapped line count plus one, and maxScroll is the number of
				// scroll positions, at least 1; scrollIndex stays within 0..maxScroll-1. Example:
				// height 90 shows 5 lines, so 8 wrapped lines give lineTotal 9 and maxScroll 4.
				this.lineTotal = (short)(GameUtils.computeLineWidths (text, this.bounds[2]).size + 1);
				this.maxScroll = (short)(this.lineTotal - this.visibleLines);
				if (this.maxScroll <= 0) this.maxScroll = 1;

				this.updateThumb ();
				}

// paint
//-------------------------------------------------
		public final void paint (Graphics g)
			{
				//zone de dialogue
				g.setClip (this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
				// The text is drawn shifted up by scrollIndex lines, with its height extended by
				// the same amount, so the clip shows only the visible window.
				GameUtils.drawFormattedText (g, this.text, this.bounds[0] + 1, this.bounds[1] - this.scrollIndex * 18, this.bounds[2], this.bounds[3] + (this.scrollIndex * 18), null);

				//scrollbar
				g.setClip (this.scrollBounds[0], this.scrollBounds[1] + 9, this.scrollBounds[2], this.scrollBounds[3] - 18);
				// The track is tiled 9 pixels in from each end; tile 1 is drawn at the top, tile 2
				// at the bottom and tile 3 at thumbY.
				this.arrowSprite.drawTiled (g, this.scrollBounds[0], this.scrollBounds[1] + 9, this.scrollBounds[2], this.scrollBounds[3] - 18);
				g.setClip (0, 0, 240, 320);
				this.arrowSprite.drawTile (g, this.scrollBounds[0], this.scrollBounds[1], 1);
				this.arrowSprite.drawTile (g, this.scrollBounds[0], this.scrollBounds[1] + this.scrollBounds[3] - this.arrowSprite.tileHeight, 2);
				this.arrowSprite.drawTile (g, this.scrollBounds[0], this.thumbY + this.scrollBounds[1], 3);
				g.setClip (0, 0, 240, 320);
				}

// updateThumb
//-------------------------------------------------
		private void updateThumb ()
			{
				// set thumb position
				this.thumbY = 0;
				// The last position pins the thumb to the bottom; the others are spaced evenly
				// below the 9-pixel top. Example: track height 100, tile height 10 and maxScroll 4
				// give a step of 72/3 = 24, so index 1 puts the thumb at 33 and index 3 at 81.
				if (this.scrollIndex == this.maxScroll - 1)
					this.thumbY += (this.scrollBounds[3] - 9 - this.arrowSprite.tileHeight);
					else this.thumbY += (((this.scrollBounds[3] - (18 + this.arrowSprite.tileHeight)) / (this.lineTotal < this.visibleLines ? 0 : this.maxScroll - 1)) * this.scrollIndex) + 9;
				}

// handleKeys
//-------------------------------------------------
    	public final int handleKeys ()
    		{
				int res = 0;
				switch (KeyState.getKeys ())
					{
					case 1:
						// While key 1 or 2 is held, keyState cycles 1, 2, 0 across calls and a
						// line moves only on 1, so every third call; the early return keeps the
						// counter.
						this.keyState ++; this.keyState %= 3; if (this.keyState == 1)
							{
								if (this.maxScroll > 0 && this.scrollIndex > 0)
									this.scrollIndex --;
								this.updateThumb ();
								}
						return 0;
					case 2:
						this.keyState ++; this.keyState %= 3; if (this.keyState == 1)
							{
								if (this.maxScroll > 0 && this.scrollIndex < this.maxScroll - 1)
									this.scrollIndex ++;
								this.updateThumb ();
								}
						return 0;
					// Returns 1 for keys 16 or 32 and 2 for key 64, clearing keys so the press is
					// consumed.
					case 16: case 32:
						KeyState.clearKeys();
						res = 1;
						break;
					case 64:
						KeyState.clearKeys();
						res = 2;
						break;
					default:
						break;
				}
				// Any other key, or none, resets the cycle so the next press moves at once.
				this.keyState = 0;
			return res;
			}
}
