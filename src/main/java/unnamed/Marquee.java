/*
 * Draws one line of text inside an area {x, y, width, height}. Alignment flags decide its
 * position, and while scrolling each scroll call moves it one pixel left, wrapping it back to the
 * right edge. setText must run before paint, since it sets both the text and its position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public	final	class	Marquee
	{
		private short 	pauseFrames;
		private String	text;
		private short[] 	area;
		private short 	textWidth, currentX, currentY;
		private boolean	enabled, scrolling;
		private		byte		alignMode, verticalAlign;

// constructors
//-------------------------------------------------
		public Marquee (short[] area)
			{
				this.area = area;
				this.enabled = true;
				this.alignMode = Graphics.LEFT;
				this.verticalAlign = 1;
				}

		public Marquee (short[] area, boolean enabled, int align)
			{
				this.area = area;
				this.enabled = enabled;
				// The vertical mode is the first of 1, 32, 2 found in align and the horizontal
				// mode the first of LEFT, 16, RIGHT; the array is reused for the second lookup.
				byte[] verticalConstants = {1, 32, 2};
				for (int i = 0; i < 3; i ++)
					if ((align & verticalConstants[i]) != 0)
						{
							this.verticalAlign = verticalConstants[i];
							break;
							}
						verticalConstants[0] = Graphics.LEFT;
						verticalConstants[1] = 16;
						verticalConstants[2] = Graphics.RIGHT;
						for (int i = 0; i < 3; i ++)
							if ((align & verticalConstants[i]) != 0)
								{
									this.alignMode = verticalConstants[i];
									break;
									}
				}

// paint
//-------------------------------------------------
		public final void paint (Graphics g)
			{
				// Clips only horizontally to the area, then restores the full 240x320 screen clip.
				g.setClip (area[0], 0, area[2], 320);
				GameUtils.drawText (g, this.text, this.currentX, this.currentY);
				g.setClip (0, 0, 240, 320);
				}


// scroll
//-------------------------------------------------
		public final void scroll ()
			{
				if (scrolling)
					{
						// Waits 30 calls after each setText before moving.
						if (pauseFrames > 0) { pauseFrames --; return; }
						currentX --;
						if (currentX < area[0] - textWidth)
							currentX = (short)(area[0] + area[2]);
						}
				}

// set text and align
//-------------------------------------------------
		public final void setText (String str)
			{
				text = str;
				textWidth = (short)GameUtils.measureTextWidth (text);
				// Scrolling is on when the marquee is disabled or the text is at least as wide as
				// the area.
				scrolling = (!this.enabled || textWidth >= area[2]);
				switch (alignMode)
					{
					case Graphics.LEFT:
						currentX = area[0]; break;
					case Graphics.RIGHT:
						currentX = (short)(area[0] + area[2] - textWidth); break;
					case 16:
						// Example: area width 100 and text width 60 give currentX = area[0] + 20.
						if (textWidth < area[2])
							currentX = (short)(area[0] + ((area[2] - textWidth) >> 1));
							else currentX = area[0];
							break;
					}
				switch (verticalAlign)
					{
					case 1:
						currentY = area[1]; break;
					case 2:
						// Text is taken to be 18 pixels high for the bottom and centred cases.
						currentY = (short)(area[1] + area[3] - 18); break;
					case 32:
						if (18 < area[3])
							currentY = (short)(area[1] + ((area[3] - 18) >> 1));
							else currentY = area[1];
							break;
						}

				// init
				pauseFrames = 30;
				}
}
