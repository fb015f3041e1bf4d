/*
 * Holds a text image placed on screen between an origin and an anchor point, each given with an
 * alignment spec that alignPosition turns into a top-left corner. A label whose two points differ
 * is flagged as moving and adds to the scene's activeCount, and a blocking label adds to its
 * blockCount; this class raises those counters but never lowers them. dispose hands the image back
 * to ImageLoader under the same text key used to load it.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLabel
	{
	    public Image				image;
		public short				index;
		short 				originX,
							originY,
							anchorX,
							anchorY,
							stepX,
							stepY;
		byte 				lineCount,
							speed;
		private String 		text;
		boolean 			blocking,
							stationary,
							moving;

	// constructor
//-------------------------------------------------
		public TextLabel (int index, String text, int originX, int originY, String anchorA, int anchorX, int anchorY, String anchorB, boolean blocking, int speed)
			{
				this.index = (short)index;
				this.text = text;
				this.originX = (short)originX;
				this.originY = (short)originY;
				this.anchorX = (short)anchorX;
				this.anchorY = (short)anchorY;
				this.speed = (byte)speed;
				// The image must be loaded before the alignPosition calls below, which read its
				// size.
				this.blocking = blocking;

				// load text image
				this.image = ImageLoader.loadImage (text);

				// adjust XY according to anchor
				int[] pt = this.alignPosition (anchorA, this.originX, this.originY);
				this.originX = (short)pt[0]; this.originY = (short)pt[1];
				pt = this.alignPosition (anchorB, this.anchorX, this.anchorY);
				this.anchorX = (short)pt[0]; this.anchorY = (short)pt[1];

				// compute flags
				this.stationary = (this.originX == this.anchorX && this.originY == this.anchorY);
				// Only a label whose two points still differ after alignment counts in
				// gameScene.activeCount.
				if (!this.stationary)
					{
						this.moving = true;
						Midlet.canvas.gameScene.activeCount ++;
						}
					if (this.blocking)
						Midlet.canvas.gameScene.blockCount ++;
				}

// alignPosition
//-------------------------------------------------
		private int[] alignPosition (String alignPosts, int x, int y)
			{
				// décodage des alignements passés en variables
				Vector alignElems = new Vector ();
				// Each pipe-separated element sets the flag of the first name it ends with; an
				// element matching none adds nothing.
				String[] alignStrings = new String[]{"LEFT", "HCENTER", "RIGHT", "TOP", "VCENTER", "BOTTOM"};
				int[] alignConstants = new int[]{Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT, Graphics.TOP, Graphics.VCENTER, Graphics.BOTTOM};
				GameUtils.splitPipe (alignPosts, alignElems);

				int	align = 0;
				String alignElem;
				for (int i = 0; i < alignElems.size (); i ++)
					{
						alignElem = (String)alignElems.elementAt (i);
						for (int j = 0; j < alignStrings.length; j ++)
							{
								if (alignElem.endsWith (alignStrings[j]))
									{
										align |= alignConstants[j];
										break;
										}
									}
					}

				// adjust XY according to HCENTER, RIGHT, VCENTER, BOTTOM
				int[] pt = new int[]{x, y};
				// Horizontal centring wins over RIGHT and vertical centring over BOTTOM; LEFT and
				// TOP leave the point as it is. Example: a 40x20 image with HCENTER|BOTTOM at
				// (100, 50) gives (80, 30).
				if ((align & Graphics.HCENTER) != 0)
					pt[0] -= (this.image.getWidth () >> 1);
					else if ((align & Graphics.RIGHT) != 0)
						pt[0] -= this.image.getWidth ();
				if ((align & Graphics.VCENTER) != 0)
					pt[1] -= (this.image.getHeight () >> 1);
					else if ((align & Graphics.BOTTOM) != 0)
						pt[1] -= this.image.getHeight ();
				return pt;
				}

// dispose
//-------------------------------------------------
		public final void dispose ()
			{
				// free memory
				ImageLoader.releaseImage (this.text); this.image = null;
				}
}
