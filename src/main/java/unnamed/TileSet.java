/*
 * Cuts one loaded image into a grid of equal tiles and draws a single tile or fills a rectangle
 * with one repeated tile. Each draw clips to the tile's cell and shifts the whole image so the
 * chosen cell lands at the target, then restores the caller's clip; tileIndices starts as an
 * identity map and remaps tile numbers when drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSet
{
	private Image image;

	private String imagePath;

	public short[] tileIndices;

	private short rows,
				  columns;

	public short tileWidth,
				 tileHeight;

	public TileSet(String path, int width, int height)
	{
		imagePath = path;
		image = ImageLoader.loadImage(imagePath);
		// A negative size is a tile count: a 128-pixel-wide image with width -8 gives 16-pixel
		// tiles.
		if(width < 0)
		{
			tileWidth = (short)(image.getWidth() / -width);
		}
		else
		{
			tileWidth = (short)width;
		}
		if(height < 0)
		{
			tileHeight = (short)(image.getHeight() / -height);
		}
		else
		{
			tileHeight = (short)height;
		}
		columns = (short)(image.getWidth() / tileWidth);
		rows = (short)(image.getHeight() / tileHeight);
		tileIndices = new short[rows * columns];

		for(short i=0; i<tileIndices.length; ++i)
		{
			tileIndices[i] = i;
		}
	}

	public final void release()
	{
		ImageLoader.releaseImage(imagePath);
		image = null;
	}

	public final void drawTiled(Graphics g, int tx, int ty, int tw, int th)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int x = tx, y = ty;
		int right = tx + tw, bottom = ty + th;

		// Only the first mapped tile fills the area, and since the bounds test comes after
		// drawing, one cell is drawn even when tw or th is zero.
		short tile = tileIndices[0];
		while(true)
		{
			if(GameUtils.rectOverlaps(x,y,tileWidth,tileHeight,clipX,clipY,clipWidth,clipHeight))
			{
				g.clipRect(x,y,tileWidth,tileHeight);
				// Tile 5 in a 4-column sheet is column 1, row 1, so the image shifts left one tile
				// width and up one tile height.
				g.drawImage(image, x - (tile % columns) * tileWidth, y - (tile / columns) * tileHeight, Graphics.TOP | Graphics.LEFT);
				g.setClip(clipX,clipY,clipWidth,clipHeight);
			}

			if((x += tileWidth) >= right)
			{
				x = tx;
				if((y += tileHeight) >= bottom)
				{
					break;
				}
			}
		}
	}

	public final void drawTile(Graphics g, int x, int y, int tile)
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		if(GameUtils.rectOverlaps(x,y,tileWidth,tileHeight,clipX,clipY,clipWidth,clipHeight))
		{
			g.clipRect(x,y,tileWidth,tileHeight);

			tile = tileIndices[tile];
			g.drawImage(image, x - (tile % columns) * tileWidth, y - (tile / columns) * tileHeight, Graphics.TOP | Graphics.LEFT);
			g.setClip(clipX,clipY,clipWidth,clipHeight);
		}
	}
}
