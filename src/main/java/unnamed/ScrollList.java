/*
 * Shows a vertical list where each row has an icon box and a title, with a blinking arrow and a
 * highlight on the selected row. It also draws a scrollbar and, optionally, a detail panel with
 * the selected title and a scrolling subtitle. setItems and setSelectedIndex set the state.
 * processKeys, or handleKey with confirm keys allowed, runs once per tick to move the selection
 * and scroll long text, and paint draws it. updateScroll follows each change: it picks the current
 * item, slides the window, resets text scrolling and places the thumb.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollList {
   /**
    * Index into items. scrollOffset below is the index of the top visible row.
    */
   private short selected;
   private short cursorPad;
   short[] itemOrigin;
   short[] frameBounds;
   private Vector items;
   protected Object currentItem;
   private TileSet frame;
   private Image arrow;
   private short repeatCount;
   private short delayCounter;
   private short textMaxWidth;
   private short rowHeight;
   private short visibleRows;
   private short itemCount;
   private short scrollOffset;
   private short thumbY = 9;
   private boolean hasDetail;
   private short[] detailBounds;
   private short detailScroll;
   private short detailScrollMax;
   private byte rowInset;
   private byte textInset;
   private boolean hideSelection;
   private byte blinkTick;
   private byte titleDelay;
   private short titleWidth;
   private short titleScroll;
   private boolean showArrow = true;

   public ScrollList(short[] itemOrigin, short[] frameBounds, short[] detailBounds, boolean hideSelection) {
      this.hideSelection = hideSelection;
      this.itemOrigin = itemOrigin;
      this.frameBounds = frameBounds;
      // Sets the scrollbar strip width to 12 by writing into the caller's array.
      this.frameBounds[2] = 12;
      if (detailBounds != null) {
         this.hasDetail = true;
         this.detailBounds = detailBounds;
      }

      this.frame = new TileSet("system/13", -4, -1);
      this.arrow = ImageLoader.loadImage("system/9");
      // When the selection is shown, rows get 2 extra pixels of padding.
      this.cursorPad = (short)(this.hideSelection ? 0 : 2);
      // The text column starts 21 pixels right of the icon column.
      this.textMaxWidth = (short)(this.itemOrigin[2] - 21);
      // Row height is max(17, 18) = 18, so both insets are 0. With padding, rows are 20 apart. The
      // last row needs no padding, so a height of 98 gives (98 + 2) / 20 = 5 rows.
      this.rowHeight = (short)Math.max(17, 18);
      this.rowInset = (byte)(this.rowHeight - 17 >> 1);
      this.textInset = (byte)(this.rowHeight - 18 >> 1);
      this.rowHeight = (short)(this.rowHeight + this.cursorPad);
      this.visibleRows = (short)((this.itemOrigin[3] + this.cursorPad) / this.rowHeight);
   }

   public final void release() {
      this.frame.release();
      this.frame = null;
      ImageLoader.releaseImage("system/9");
      this.arrow = null;
   }

   /**
    * Uses itemCount, so call it after setItems. The index goes to the top if a full window fits
    * below it; otherwise the last page is shown. For example, with 10 items and 5 rows, index 3
    * gives offset 3 and index 7 gives offset 5.
    */
   public final void setSelectedIndex(int index) {
      this.selected = (short)index;
      if (index + this.visibleRows < this.itemCount) {
         this.scrollOffset = (short)index;
      } else if (index >= this.visibleRows) {
         this.scrollOffset = (short)(this.itemCount - this.visibleRows);
      }

      this.updateScroll(0);
   }

   /**
    * With clear true, drops the items and zeroes the selection, scroll and detail state. Otherwise
    * it refreshes through updateScroll.
    */
   public final void reset(boolean clear) {
      if (clear) {
         this.delayCounter = 0;
         this.repeatCount = 0;
         this.selected = 0;
         this.scrollOffset = 0;
         this.thumbY = 9;
         this.detailScroll = 0;
         this.itemCount = 0;
         this.items = null;
         this.currentItem = null;
      } else if (this.items != null && this.items.size() > 0) {
         this.updateScroll(0);
      }

   }

   public final void setItems(Vector items) {
      this.setItems(items, true);
   }

   public final void setItems(Vector items, boolean resetSelection) {
      this.reset(resetSelection);
      this.items = items;
      // itemCount is a snapshot of the size and does not follow later changes to the vector.
      this.itemCount = (short)this.items.size();
      this.updateScroll(0);
   }

   public final int handleKey() {
      return this.processKeys(true);
   }

   /**
    * With confirmEnabled false, keys 16, 32 and 64 are neither consumed nor acted on, and the call
    * falls through to the text animation. Returns 1 when the selection moved, 2 or 3 for confirm
    * keys and 0 otherwise.
    */
   public final int processKeys(boolean confirmEnabled) {
      ++this.blinkTick;
      this.blinkTick = (byte)(this.blinkTick % 4);
      switch(KeyState.getKeys()) {
      case 1:
      case 2:
         // The selection moves on the first call and every fifth call while held. The other calls
         // fall through to the text animation.
         this.repeatCount = (short)(++this.repeatCount % 5);
         if (this.repeatCount == 1) {
            int direction = KeyState.getKeys() == 1 ? -1 : 1;
            ScrollList list = this;
            if (this.items != null && list.items.size() != 0) {
               int size = list.items.size();
               // Wraps at both ends: (0 - 1 + size) % size = size - 1.
               list.selected = (short)((list.selected + direction + size) % size);
               list.updateScroll(direction < 0 ? 1 : 2);
            }

            return 1;
         }
         break;
      case 16:
      case 32:
         if (confirmEnabled) {
            this.repeatCount = 0;
            KeyState.clearKeys();
            return 2;
         }
         break;
      case 64:
         if (confirmEnabled) {
            this.repeatCount = 0;
            KeyState.clearKeys();
            return 3;
         }
         break;
      default:
         this.repeatCount = 0;
      }

      if (this.currentItem != null) {
         if (this.hasDetail) {
            // The detail subtitle waits delayCounter ticks, then moves left 2 pixels a tick. It
            // restarts at detailBounds[2] once its measured width has passed.
            if (this.delayCounter > 0) {
               --this.delayCounter;
            } else {
               this.detailScroll -= 2;
               if (this.detailScroll < -this.detailScrollMax) {
                  this.detailScroll = this.detailBounds[2];
               }
            }
         }

         // titles wider than the row scroll after a delay
         if (this.titleWidth != 0) {
            // titleWidth stays non-zero only for titles wider than the text column; see
            // updateScroll.
            if (this.titleDelay > 0) {
               --this.titleDelay;
            } else {
               this.titleScroll -= 2;
               if (this.titleScroll < -this.titleWidth) {
                  this.titleScroll = this.textMaxWidth;
               }
            }
         }
      }

      return 0;
   }

   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      int x = this.itemOrigin[0];
      int y = this.itemOrigin[1];
      MenuItem item = null;
      // Selected row relative to the window. arrowY stays -1 when no arrow is drawn.
      int selectedRow = this.selected - this.scrollOffset;
      int arrowY = -1;

      for(int row = 0; row < this.visibleRows; ++row) {
         if (this.items != null) {
            item = row + this.scrollOffset < this.items.size() ? (MenuItem)this.items.elementAt(row + this.scrollOffset) : null;
         }

         int rowY = y;
         if (item != null) {
            graphics.setColor(3090463);
            // An 18-pixel box is filled behind the icon, then a 17x17 outline is drawn whose
            // colour marks the selected row.
            graphics.fillRect(x, rowY + this.rowInset, 18, 18);
            GameUtils.drawItemIcon(graphics, x, rowY + this.rowInset, item.frameIndices[0]);
            graphics.setColor(row == selectedRow ? 3211263 : 9996155);
            graphics.drawRect(x, rowY + this.rowInset, 17, 17);
         }

         if (row == selectedRow && !this.hideSelection) {
            arrowY = rowY + 17 - 5;
         }

         x += 21;
         if (row == selectedRow && !this.hideSelection) {
            graphics.setColor(6765086);
            // The highlight height leaves out the row padding.
            graphics.fillRect(x, y, this.textMaxWidth, this.rowHeight - this.cursorPad);
         }

         if (item != null) {
            graphics.setClip(x, y, this.textMaxWidth, this.rowHeight);
            // Only the selected row's title is shifted by titleScroll. The clip keeps it inside
            // the text column.
            GameUtils.drawText(graphics, item.title, x + (row == selectedRow ? this.titleScroll : 0), y + this.textInset);
            graphics.setClip(0, 0, 240, 320);
         }

         y += this.rowHeight;
         x = this.itemOrigin[0];
      }

      if (arrowY != -1 && this.showArrow) {
         // After the loop, x is back at itemOrigin[0]. blinkTick 0 to 3 shifted right by 1 gives a
         // 0 or 1 pixel diagonal wobble. Anchor 20 is Graphics.TOP | Graphics.LEFT.
         graphics.drawImage(this.arrow, x + 17 - 5 + (this.blinkTick >> 1), arrowY + (this.blinkTick >> 1), 20);
      }

      graphics.setClip(this.frameBounds[0], this.frameBounds[1] + 9, this.frameBounds[2], this.frameBounds[3] - 18);
      this.frame.drawTiled(graphics, this.frameBounds[0], this.frameBounds[1] + 9, this.frameBounds[2], this.frameBounds[3] - 18);
      graphics.setClip(0, 0, 240, 320);
      this.frame.drawTile(graphics, this.frameBounds[0], this.frameBounds[1], 1);
      this.frame.drawTile(graphics, this.frameBounds[0], this.frameBounds[1] + this.frameBounds[3] - this.frame.tileHeight, 2);
      this.frame.drawTile(graphics, this.frameBounds[0], this.thumbY + this.frameBounds[1], 3);
      // The detail panel reads the element at selected from items directly, not currentItem.
      if (this.hasDetail && this.showArrow) {
         graphics.setClip(this.detailBounds[0], this.detailBounds[1], this.detailBounds[2], this.detailBounds[3]);
         MenuItem selectedItem = (MenuItem)this.items.elementAt(this.selected);
         GameUtils.drawText(graphics, selectedItem.title, this.detailBounds[0], this.detailBounds[1]);
         GameUtils.drawText(graphics, selectedItem.subtitle, this.detailScroll + this.detailBounds[0], this.detailBounds[1] + 18);
      }

      graphics.setClip(0, 0, 240, 320);
   }

   private void updateScroll(int direction) {
      // The current item depends on itemCount, and the window follows the same one-step and wrap
      // rules as the grid, counted in items.
      this.currentItem = this.itemCount > 0 ? this.items.elementAt(this.selected) : null;
      if (this.itemCount > this.visibleRows) {
         switch(direction) {
         case 1:
            if (this.selected < this.scrollOffset) {
               --this.scrollOffset;
               break;
            }

            if (this.selected == this.itemCount - 1) {
               this.scrollOffset = (short)(this.selected + 1 - this.visibleRows);
            }
            break;
         case 2:
            if (this.selected - this.scrollOffset > this.visibleRows - 1) {
               ++this.scrollOffset;
               break;
            }

            if (this.selected == 0) {
               this.scrollOffset = 0;
            }
         }
      }

      // Each change resets the detail scroll and its 30-tick delay, even when there is no current
      // item.
      this.delayCounter = 30;
      this.detailScroll = 0;
      if (this.currentItem != null) {
         MenuItem item = (MenuItem)this.currentItem;
         if (this.hasDetail) {
            this.detailScrollMax = (short)GameUtils.measureTextWidth(item.subtitle);
         }

         this.titleWidth = (short)GameUtils.measureTextWidth(item.title);
         // Titles that fit get titleWidth 0, which turns off title scrolling in processKeys.
         if (this.titleWidth > this.textMaxWidth) {
            this.titleDelay = 30;
         } else {
            this.titleWidth = 0;
         }

         this.titleScroll = 0;
      }

      // position of the scrollbar thumb
      this.thumbY = 0;
      // For example, with strip 100, tile height 10 and 5 items: 72 / 4 = 18 per item, so item 2
      // gives 45 and the last item is pinned to 81.
      if (this.selected == this.itemCount - 1) {
         this.thumbY += (short)(this.frameBounds[3] - 9 - this.frame.tileHeight);
      } else {
         this.thumbY = (short)(this.thumbY + (this.frameBounds[3] - (18 + this.frame.tileHeight)) / (this.itemCount < 0 ? 0 : this.itemCount - 1) * this.selected + 9);
      }

   }
}
