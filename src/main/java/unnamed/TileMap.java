/*
 * Renders a two-layer map of 16-pixel tiles into an off-screen image a little larger than the
 * 240x320 screen. loadMap reads the map from a resource and creates its actors, and setScroll
 * places the view around a point. render then redraws every visible tile into image, starting at
 * the tile under the scroll position. On an axis where the map is smaller than the screen, the map
 * is centred instead of scrolled.
 */
package unnamed;

import Engine.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   public Image image;
   Graphics graphics;
   String tilesetPath;
   public String currentPath;
   Image tileset;
   /**
    * Layer arrays hold one byte per cell, row by row. The matching flag arrays are passed to
    * drawRegion as per-cell transforms.
    */
   public byte[] layer1;
   public byte[] layer2;
   public byte[] layer1Flags;
   public byte[] layer2Flags;
   public byte[] attributes;
   short viewTilesY;
   short viewTilesX;
   public short mapRows;
   public short mapCols;
   short bufferWidth;
   short bufferHeight;
   short tilesPerRow;
   short drawOffsetX;
   short drawOffsetY;
   short firstTileX;
   short firstTileY;
   public int scrollX = 0;
   public int scrollY = 0;
   public int pixelWidth;
   public int pixelHeight;
   boolean centeredX;
   boolean centeredY;

   public TileMap() {
      // A 256x336 buffer holds 16 columns and 21 rows of tiles. The rounding up below matters only
      // for sizes that are not multiples of 16.
      this.bufferWidth = 256;
      this.bufferHeight = 336;
      this.viewTilesY = (short)(this.bufferHeight / 16);
      if (this.bufferHeight % 16 != 0) {
         ++this.viewTilesY;
      }

      this.viewTilesX = (short)(this.bufferWidth / 16);
      if (this.bufferWidth % 16 != 0) {
         ++this.viewTilesX;
      }

      this.image = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.graphics = this.image.getGraphics();
   }

   public final void render() {
      this.graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
      // On a centred axis drawing starts at tile 0. Otherwise it starts at the tile containing the
      // scroll position: scrollX 100 gives tile 6, which begins at pixel 96.
      this.firstTileX = (short)(this.centeredX ? 0 : this.scrollX / 16);
      this.firstTileY = (short)(this.centeredY ? 0 : this.scrollY / 16);
      int rows = this.viewTilesY;
      // Clamps the tile count at the map's edge.
      if (this.firstTileY + rows > this.mapRows) {
         rows = this.mapRows - this.firstTileY;
      }

      int cols = this.viewTilesX;
      if (this.firstTileX + cols > this.mapCols) {
         cols = this.mapCols - this.firstTileX;
      }

      // maps smaller than the screen are drawn centered
      int baseX = this.centeredX ? 240 - this.pixelWidth >> 1 : 0;
      // For example, a 10-column map is 160 pixels wide, so baseX = (240 - 160) >> 1 = 40.
      int baseY = this.centeredY ? 320 - this.pixelHeight >> 1 : 0;
      this.drawOffsetX = (short)baseX;
      this.drawOffsetY = (short)baseY;
      int tileCount = rows * cols;

      // One loop over all tiles, taking the row and column from n and placing each tile 16 pixels
      // apart.
      for(int n = 0; n < tileCount; ++n) {
         int row = n / cols;
         int col = n % cols;
         this.drawTile(row + this.firstTileY, col + this.firstTileX, (col << 4) + baseX, (row << 4) + baseY);
      }

   }

   public final void setScroll(int x, int y) {
      if (!this.centeredX) {
         if (this.pixelWidth > 240) {
            // Centres the view on x + 8, then clamps it into 0 to pixelWidth - 240. For example,
            // with pixelWidth 480 and x 400, 288 is clamped to 240.
            this.scrollX = x + 8 - 120;
            if (this.scrollX + 240 > this.pixelWidth) {
               this.scrollX = this.pixelWidth - 240;
            }

            if (this.scrollX < 0) {
               this.scrollX = 0;
            }
         } else {
            // scrollX becomes minus half the margin. Once centredX is set, setScroll no longer
            // changes this axis.
            this.scrollX = (short)(-(240 - this.pixelWidth) >> 1);
            this.centeredX = true;
         }
      }

      if (!this.centeredY) {
         if (this.pixelHeight > 320) {
            this.scrollY = y + 8 - 160;
            if (this.scrollY + 320 > this.pixelHeight) {
               this.scrollY = this.pixelHeight - 320;
            }

            if (this.scrollY < 0) {
               this.scrollY = 0;
            }
         } else {
            this.scrollY = (short)(-(320 - this.pixelHeight) >> 1);
            this.centeredY = true;
         }
      }

   }

   final void drawTile(int row, int col, int x, int y) {
      // Cells outside the map are skipped.
      if (row >= 0 && row < this.mapRows && col >= 0 && col < this.mapCols) {
         int index = row * this.mapCols + col;
         this.graphics.setClip(x, y, 16, 16);
         int tile;
         // An empty base cell is filled with the current colour, which render sets to black.
         if ((tile = this.layer1[index]) == 0) {
            this.graphics.fillRect(x, y, 16, 16);
         } else {
            // tile numbers are stored as unsigned bytes, 0 meaning empty
            if (--tile < 0) {
               // Stored values are one more than the tile number, read as unsigned: stored 1 gives
               // tile 0, and stored -1 (255) gives -2 + 256 = 254.
               tile += 256;
            }

            // tilesPerRow is the tileset's width in tiles. Tiles are numbered row by row from the
            // top-left.
            short tileRow = (short)(tile / this.tilesPerRow);
            short tileCol = (short)(tile % this.tilesPerRow);
            Sprite.drawRegion(this.graphics, this.tileset, tileCol << 4, tileRow << 4, 16, 16, this.layer1Flags[index], x, y);
         }

         // The second layer is drawn over the first only where it is non-zero, and only if it was
         // loaded.
         if (this.layer2 != null && (tile = this.layer2[index]) != 0) {
            if (--tile < 0) {
               tile += 256;
            }

            short tileRow = (short)(tile / this.tilesPerRow);
            short tileCol = (short)(tile % this.tilesPerRow);
            Sprite.drawRegion(this.graphics, this.tileset, tileCol << 4, tileRow << 4, 16, 16, this.layer2Flags[index], x, y);
         }

      }
   }

   public final void loadMap(String mapPath) {
      // Skips reading when currentPath already ends with the requested path.
      if (this.currentPath == null || !this.currentPath.endsWith(mapPath)) {
         this.currentPath = mapPath;
         GameUtils.openResource(mapPath);
         // Reads must follow the resource's order: columns, rows, layer count, base layer and
         // flags, optional second layer and flags, attributes, then actor records.
         this.mapCols = (short)GameUtils.readInt();
         this.mapRows = (short)GameUtils.readInt();
         this.pixelHeight = (short)(this.mapRows << 4);
         this.pixelWidth = (short)(this.mapCols << 4);
         byte layerCount = GameUtils.readByte();
         int size = this.mapRows * this.mapCols;
         this.layer1 = new byte[size];
         this.layer1Flags = new byte[size];
         GameUtils.readBytes(this.layer1, size);
         GameUtils.readBytes(this.layer1Flags, size);
         // A second layer exists only when layerCount exceeds 2. Otherwise it is cleared so
         // drawTile skips it.
         if (layerCount > 2) {
            this.layer2 = new byte[size];
            this.layer2Flags = new byte[size];
            GameUtils.readBytes(this.layer2, size);
            GameUtils.readBytes(this.layer2Flags, size);
         } else {
            this.layer2 = null;
            this.layer2Flags = null;
         }

         this.attributes = new byte[size];
         GameUtils.readBytes(this.attributes, size);
         short actorCount = GameUtils.readShort();

         // Each actor record is five shorts: tile x, tile y, sprite number used as its name,
         // sequence and frame. Each actor is added to the level scene's actors.
         for(int n = 0; n < actorCount; ++n) {
            short tileX = GameUtils.readShort();
            short tileY = GameUtils.readShort();
            String spriteName = Integer.toString(GameUtils.readShort());
            short sequence = GameUtils.readShort();
            short frame = GameUtils.readShort();
            Actor actor;
            (actor = new Actor(-1, 3, (byte)0, (byte)0, spriteName, null, null, (byte)0, null)).animation.setSequence(sequence);
            actor.animation.currentFrame = frame;
            actor.reset(tileX, tileY, (byte)-1);
            Midlet.canvas.levelScene.actors.addElement(actor);
         }

         GameUtils.closeResource();
      }
   }
}
