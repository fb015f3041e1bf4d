/*
 * Shows a scrolling grid of item icons with a cursor, a scrollbar strip and a two-line caption for
 * the selected item. setItems stores the vector and works out how many rows it spans. handleKey is
 * called once per tick to move the selection and scroll the caption, and paint draws the current
 * state. updateScroll runs after each change: it picks the current item, slides the visible
 * window, places the scrollbar thumb and refreshes the caption text. The selection is one flat
 * index laid out row by row, with visibleCols cells per row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GridMenu {
   private short originX;
   private short originY;
   private short width;
   private short height;
   private short offsetX;
   private short offsetY;
   private short visibleRows;
   private short visibleCols;
   private short totalRows;
   /**
    * Flat cell index: its row is selectedIndex / visibleCols and its column is selectedIndex %
    * visibleCols. It can point past the last item to an empty cell.
    */
   private short selectedIndex;
   /**
    * First grid row shown at the top of the window.
    */
   private short scrollRow;
   private short gridWidth;
   private short gridHeight;
   private TileSet frame;
   private Vector items;
   /**
    * Horizontal pixel shift of the second caption line. It goes negative as the text scrolls left.
    */
   private short textScroll;
   protected Object currentItem;
   private short textWidth;
   public boolean showDetails = true;
   private String[] labels = new String[2];
   private int repeatCount;
   private int delayCounter;
   private short[] bounds;
   private short thumbY;
   private short[] textBounds;
   private byte frameTick;
   private boolean showCursor = true;
   public Scene formatter;
   private Sprite cursor;
   private short cellWidth;
   private short cellHeight;

   public GridMenu(short[] area, short[] bounds, short[] textBounds) {
      this.originX = area[0];
      this.originY = area[1];
      this.width = area[2];
      this.height = area[3];
      this.bounds = bounds;
      // Sets the scrollbar strip width to 12 pixels by writing into the caller's array.
      this.bounds[2] = 12;
      this.textBounds = textBounds;
      this.frame = new TileSet("system/13", -4, -1);
      ImageLoader.loadImage("system/9");
      this.cursor = new Sprite();
      this.cursor.load("16");
      // Cell size comes from frame 0 of the cursor sprite. Cells are one pixel apart, which is why
      // the steps below add 1.
      short[] tileBounds = GameUtils.boxBounds;
      GameUtils.getTileBounds(this.cursor, 0, 0, tileBounds);
      this.cellWidth = tileBounds[2];
      this.cellHeight = tileBounds[3];
      int stepX = this.cellWidth + 1;
      int stepY = this.cellHeight + 1;
      this.visibleRows = (short)(this.height / stepY);
      // The last row needs no trailing gap, so one more row fits if the space left after rows *
      // step - 1 still holds a cell. For example, with height 119 and cell 19: 119 / 20 = 5 rows,
      // then 119 - 99 = 20 ≥ 19, so 6 rows.
      if (this.height - (stepY * this.visibleRows - 1) >= this.cellHeight) {
         ++this.visibleRows;
      }

      // Until items are set, the grid counts as exactly one screen of rows.
      this.totalRows = this.visibleRows;
      this.visibleCols = (short)(this.width / stepX);
      if (this.width - (stepX * this.visibleCols - 1) >= this.cellWidth) {
         ++this.visibleCols;
      }

      this.gridWidth = (short)(this.visibleCols * stepX);
      this.gridHeight = (short)(this.visibleRows * stepY);
      // center the grid inside the area
      this.offsetX = (short)(this.width - this.gridWidth >> 1);
      this.offsetY = (short)(this.height - this.gridHeight >> 1);
      this.thumbY = 9;
   }

   public final void release() {
      this.frame.release();
      ImageLoader.releaseImage("system/9");
      this.cursor.release();
      this.cursor = null;
   }

   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      int startX = this.originX + this.offsetX;
      int startY = this.originY + this.offsetY;
      int x = startX;
      int y = startY;
      int stepX = this.cellWidth + 1;
      int stepY = this.cellHeight + 1;
      // Icons are 17 pixels square and are centred in each cell.
      int iconOffsetX = this.cellWidth - 17 >> 1;
      int iconOffsetY = this.cellHeight - 17 >> 1;

      for(int row = 0; row < this.visibleRows; ++row) {
         for(int col = 0; col < this.visibleCols; ++col) {
            // Item index for this cell, shifted by the scroll. Cells beyond the end of the vector
            // show only the background frame.
            int index = (row + this.scrollRow) * this.visibleCols + col;
            this.cursor.drawFrame(graphics, 0, x, y);
            if (this.items != null && index < this.items.size()) {
               MenuItem item = (MenuItem)this.items.elementAt(index);
               GameUtils.drawItemIcon(graphics, x + iconOffsetX, y + iconOffsetY, item.frameIndices[0]);
               if (this.showDetails) {
                  // Shows how many are not equipped, quantity minus equippedCount, near the bottom
                  // of the icon.
                  GameUtils.drawNumber(graphics, GameUtils.buttonSprite, x + iconOffsetX, y + iconOffsetY + 17 - 7, item.quantity - item.equippedCount, false, true);
               }
            }

            x += stepX;
         }

         y += stepY;
         x = startX;
      }

      // The middle of the scrollbar strip is tiled between 9-pixel end caps. Tile 1 is the top
      // cap, tile 2 the bottom cap and tile 3 the thumb at thumbY.
      graphics.setClip(this.bounds[0], this.bounds[1] + 9, this.bounds[2], this.bounds[3] - 18);
      this.frame.drawTiled(graphics, this.bounds[0], this.bounds[1] + 9, this.bounds[2], this.bounds[3] - 18);
      graphics.setClip(0, 0, 240, 320);
      this.frame.drawTile(graphics, this.bounds[0], this.bounds[1], 1);
      this.frame.drawTile(graphics, this.bounds[0], this.bounds[1] + this.bounds[3] - this.frame.tileHeight, 2);
      this.frame.drawTile(graphics, this.bounds[0], this.thumbY + this.bounds[1], 3);
      if (this.currentItem != null && this.showCursor) {
         graphics.setClip(this.textBounds[0], this.textBounds[1], this.textBounds[2], this.textBounds[3]);
         GameUtils.drawText(graphics, this.labels[0], this.textBounds[0], this.textBounds[1]);
         // The second caption line sits 18 pixels lower and is shifted by textScroll.
         GameUtils.drawText(graphics, this.labels[1], this.textBounds[0] + this.textScroll, this.textBounds[1] + 18);
      }

      graphics.setClip(0, 0, 240, 320);
      if (this.showCursor) {
         // Cursor position is taken from selectedIndex, with the row made relative to scrollRow.
         this.cursor.drawAt(graphics, startX + this.selectedIndex % this.visibleCols * stepX, startY + (this.selectedIndex / this.visibleCols - this.scrollRow) * stepY);
      }
   }

   public final void setItems(Vector items) {
      this.setItems(items, true);
   }

   public final void setItems(Vector items, boolean resetSelection) {
      this.reset(resetSelection);
      this.items = items;
      this.totalRows = this.visibleRows;
      int rows;
      // Rows needed are rounded up: 10 items in 4 columns give (10 + 3) / 4 = 3. totalRows never
      // drops below visibleRows.
      if ((rows = (this.items.size() + (this.visibleCols - 1)) / this.visibleCols) > this.visibleRows) {
         this.totalRows = (short)rows;
      }

      this.updateScroll(0);
   }

   /**
    * Returns 0 when nothing moved and 1 when the selection moved. Key codes 16 or 32 return 2 and
    * code 64 returns 3; both clear the key state.
    */
   public final int handleKey() {
      this.cursor.advance();
      ++this.frameTick;
      this.frameTick = (byte)(this.frameTick % 4);
      boolean moved = false;
      switch(KeyState.getKeys()) {
      case 1:
      case 2:
         // While a key is held, repeatCount cycles 1, 2, 3, 4, 0, and the selection moves only on
         // 1. So a press acts at once and holding it repeats every fifth call.
         this.repeatCount = ++this.repeatCount % 5;
         if (this.repeatCount == 1) {
            int direction = KeyState.getKeys() == 1 ? -1 : 1;
            GridMenu menu = this;
            int cellCount;
            // Moves by a whole row, wrapping over all totalRows * visibleCols cells, empty ones
            // included. For example, with 4 rows of 3 and index 1 moving back: (1 - 3 + 12) % 12 =
            // 10.
            if ((cellCount = menu.totalRows * menu.visibleCols) != 0) {
               int step = direction * menu.visibleCols;
               menu.selectedIndex = (short)((menu.selectedIndex + step + cellCount) % cellCount);
               menu.updateScroll(step < 0 ? 1 : 2);
            }

            moved = true;
         }
         break;
      case 4:
      case 8:
         this.repeatCount = ++this.repeatCount % 5;
         if (this.repeatCount == 1) {
            int direction = KeyState.getKeys() == 4 ? -1 : 1;
            GridMenu menu = this;
            int cellCount;
            if ((cellCount = menu.totalRows * menu.visibleCols) != 0) {
               int oldRow = menu.selectedIndex / menu.visibleCols;
               menu.selectedIndex = (short)((menu.selectedIndex + direction + cellCount) % cellCount);
               // Steps one cell, wrapping from a row's end into the next row. A scroll direction
               // is passed only when the row changed.
               menu.updateScroll(oldRow == menu.selectedIndex / menu.visibleCols ? 0 : (direction < 0 ? 1 : 2));
            }

            moved = true;
         }
         break;
      case 16:
      case 32:
         this.repeatCount = 0;
         KeyState.clearKeys();
         return 2;
      case 64:
         this.repeatCount = 0;
         KeyState.clearKeys();
         return 3;
      default:
         this.repeatCount = 0;
      }

      if (!moved) {
         // scroll the description text after a short delay
         if (this.currentItem != null) {
            // After each selection change the caption holds still for 30 ticks, set by
            // updateScroll. It then moves left 2 pixels a tick and restarts at textBounds[2] once
            // its whole measured width has passed.
            if (this.delayCounter > 0) {
               --this.delayCounter;
            } else {
               this.textScroll = (short)(this.textScroll - 2);
               if (this.textScroll < -this.textWidth) {
                  this.textScroll = this.textBounds[2];
               }
            }
         }

         return 0;
      } else {
         return 1;
      }
   }

   /**
    * With clear true, drops the items and zeroes the selection, scroll and caption state.
    * Otherwise it keeps them and refreshes through updateScroll. Either way totalRows is
    * recomputed.
    */
   public final void reset(boolean clear) {
      if (clear) {
         this.selectedIndex = 0;
         this.scrollRow = 0;
         this.textScroll = 0;
         this.textWidth = 0;
         this.repeatCount = 0;
         this.delayCounter = 0;
         this.items = null;
         this.currentItem = null;
      } else if (this.items != null && this.items.size() > 0) {
         this.updateScroll(0);
      }

      this.totalRows = this.visibleRows;
      int rows;
      if (this.items != null && (rows = (this.items.size() + (this.visibleCols - 1)) / this.visibleCols) > this.visibleRows) {
         this.totalRows = (short)rows;
      }

   }

   /**
    * Removes only the last element whose id matches, searching from the end, and items must not be
    * null. The selection is left unchanged, so updateScroll may find no current item there.
    */
   public final void removeItem(int id) {
      int removed = 0;

      for(int index = this.items.size() - 1; index >= 0; --index) {
         if (((MenuItem)this.items.elementAt(index)).id == id) {
            this.items.removeElementAt(index);
            removed = 1;
            break;
         }
      }

      if (removed != 0) {
         this.updateScroll(0);
      }

   }

   /**
    * direction 0 only refreshes, 1 follows a backward move and 2 a forward move. The window slides
    * only when there are more rows than fit.
    */
   private void updateScroll(int direction) {
      this.currentItem = this.items != null && this.selectedIndex < this.items.size() ? this.items.elementAt(this.selectedIndex) : null;
      int row = this.selectedIndex / this.visibleCols;
      if (this.totalRows > this.visibleRows) {
         switch(direction) {
         case 1:
            // Backward: scrolls up one row if the selection is above the window. If it wrapped to
            // the last row, it jumps so that row sits at the bottom.
            if (row < this.scrollRow) {
               --this.scrollRow;
               break;
            }

            if (row == this.totalRows - 1) {
               this.scrollRow = (short)(row + 1 - this.visibleRows);
            }
            break;
         case 2:
            // Forward: scrolls down one row if the selection is below the window, or back to the
            // top if it wrapped to row 0.
            if (row - this.scrollRow > this.visibleRows - 1) {
               ++this.scrollRow;
               break;
            }

            if (row == 0) {
               this.scrollRow = 0;
            }
         }
      }

      // position of the scrollbar thumb
      this.thumbY = 0;
      // The track between the 9-pixel caps is split into totalRows - 1 integer steps, and the last
      // row is pinned to the bottom. For example, with strip 100, tile height 10 and 5 rows: 72 /
      // 4 = 18 per row, so row 2 gives 45 and row 4 gives 81.
      if (row == this.totalRows - 1) {
         this.thumbY += (short)(this.bounds[3] - 9 - this.frame.tileHeight);
      } else {
         this.thumbY = (short)(this.thumbY + (this.bounds[3] - (18 + this.frame.tileHeight)) / (this.totalRows < 0 ? 0 : this.totalRows - 1) * row + 9);
      }

      if (this.currentItem != null) {
         MenuItem item = (MenuItem)this.currentItem;
         this.labels[0] = item.title;
         this.labels[1] = item.subtitle;
         // When set, the formatter can replace the subtitle. textWidth is measured on the final
         // string so the scroll restarts at the right point.
         if (this.formatter != null) {
            this.labels[1] = this.formatter.translate(item, this.labels[1]);
         }

         this.textWidth = (short)GameUtils.measureTextWidth(this.labels[1]);
         this.delayCounter = 30;
         this.textScroll = 0;
      }

   }
}
