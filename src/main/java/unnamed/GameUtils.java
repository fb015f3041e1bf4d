/*
 * Static helpers for a 240x320 game screen. They load the system sprites, draw framed panels,
 * digit-sprite numbers and escaped rich text, parse ';' and space separated tables, evaluate small
 * infix expressions, and read big-endian values from a classpath resource. All state lives in
 * static fields, so initSprites must run before the drawing helpers and openResource before any
 * read call. Text flows from computeLineWidths or measureTextWidth into drawFormattedText and
 * drawChar, and expressions flow from tokenize through evaluateParenthesized into
 * evaluateExpression. Scratch buffers such as boxBounds, digitBuffer and the two IntLists are
 * shared, so these methods are not reentrant.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtils {
   public static short frameX;
   public static short frameY;
   public static short cursorX;
   public static short cursorY;
   public static short scrollX;
   public static short scrollY;
   public static short targetX;
   public static short targetY;
   public static byte skillSlotCount;
   public static String[] stringTable;
   public static int[] digitColors = new int[10];
   public static int defaultTextColor;
   public static int highlightColor;
   public static int shadowColor;
   public static byte partyDefeatEvent;
   public static byte specialAttackEvent;
   public static byte insufficientFundsEvent;
   public static byte enemyHitFormula;
   public static byte partyHitFormula;
   public static byte enemyCritFormula;
   public static byte partyCritFormula;
   public static byte enemyDamageFormula;
   public static byte partyDamageFormula;
   public static byte defaultActorSpeed;
   public static byte defaultWanderRadius;
   /**
    * Scratch lists that parseTable reuses for row and column separator positions; parseTable
    * clears them only when it succeeds.
    */
   private static IntList tempIntList1;
   private static IntList tempIntList2;
   public static Random random;
   public static TileSet itemIconSprite;
   public static TileSet largeIconSprite;
   public static Image coinImage;
   public static Image gemImage;
   public static TileSet digitSprite;
   public static TileSet buttonSprite;
   public static TileSet labelSprite;
   public static TileSet pointerSprite;
   public static byte defaultDialogTimeout;
   public static int defaultDialogLines;
   public static int defaultDialogX;
   public static int defaultDialogY;
   public static int defaultDialogWidth;
   public static byte openingEffectType;
   public static int lastTime;
   private static InputStream resourceStream;
   private static DataInputStream dataStream;
   /**
    * While set, readByte and readUnsignedByte XOR each byte with a fixed constant. The static
    * initialiser and closeResource both set it, so setXorEnabled(false) is the only way to turn it
    * off, and that lasts only until the next close.
    */
   private static boolean xorEnabled;
   public static String[] formulaTable;
   public static short[][] spriteIdTable;
   public static String[] loadingTips;
   public static byte[][] levelUpGains;
   public static short[][] levelUpRewards;
   public static String[] scriptTable;
   public static short[] idList;
   private static TileSet panelSprite;
   /**
    * 80x80 ARGB block that initSprites builds and drawShadowStrip draws; every pixel is black,
    * with alpha falling away from the top row.
    */
   private static int[] shadowPixels;
   private static TileSet frameSprite;
   private static TileSet panelFrameSprite;
   /**
    * Offsets for drawChar's outline pass. The eight neighbours come first and {0,0} comes last, so
    * the glyph itself is drawn over its shadow copies.
    */
   private static int[][] directionOffsets;
   private static int[] frameColors;
   private static int[] borderColors;
   private static int[] buttonColors;
   private static int[] barColors;
   private static int[] panelColors;
   private static int[] bevelColors;
   /**
    * Shared x, y, width, height scratch that fillTileBounds fills inside drawScene; its contents
    * are overwritten for every part.
    */
   public static short[] boxBounds;
   /**
    * Holds the digits of one number, least significant first, plus an optional sign tile. Nine
    * entries cap drawNumber at nine digits, or eight with a sign.
    */
   private static byte[] digitBuffer;
   /**
    * Indexed by stats[0] in getExpToNextLevel; holds 101 entries, running from 0 to 999999.
    */
   public static final int[] expThresholds;

   /**
    * Creates the Random used by randomInt and the sprites that drawPanel, drawChar and the number
    * helpers draw with, so it must run before any of them. The loop then fills shadowPixels in
    * row-major order.
    */
   public static void initSprites() {
      itemIconSprite = new TileSet("system/17", 17, 17);
      largeIconSprite = new TileSet("system/18", 26, 26);
      coinImage = ImageLoader.loadImage("system/11");
      gemImage = ImageLoader.loadImage("system/5");
      digitSprite = new TileSet("system/0", -11, -1);
      buttonSprite = new TileSet("system/12", -13, -1);
      labelSprite = new TileSet("system/14", -13, -1);
      pointerSprite = new TileSet("system/15", -10, -1);
      random = new Random();
      panelSprite = new TileSet("system/3", -1, -1);
      frameSprite = new TileSet("system/8", -2, -2);
      panelFrameSprite = new TileSet("system/26", -2, -2);
      shadowPixels = new int[6400];
      int index = 0;
      while(true) {
         if(index >= 6400) {
            return;
         }

         // Alpha is (200 - min(row * 10, 200)) << 24 because the shift binds after the
         // subtraction. Row 0 gives alpha 200, row 5 gives 150, and rows 20 to 79 are fully
         // transparent; the RGB bits stay zero.
         int row = index / 80;
         // 80x80 block whose alpha fades out row by row
         shadowPixels[index] = 200 - Math.min(row * 10, 200) << 24;
         ++index;
      }
   }

   /**
    * Maps a numeric sprite id through spriteIdTable and prefixes "sprite/". Every group is
    * scanned, so when an id appears in several groups the last matching group wins. Example: with
    * a group {5, 12, 13}, id "12" resolves to "sprite/5", while an unmatched id or a null table
    * keeps the id itself, giving "sprite/12". A non-numeric id throws NumberFormatException from
    * parseInt.
    */
   public static String resolveSpritePath(String id) {
      int spriteId = Integer.parseInt(id);
      String resolved = null;
      if(spriteIdTable != null) {
         int group = 0;

         while(true) {
            if(group >= spriteIdTable.length) {
               break;
            }

            // entry 0 of each group is the shared sprite, the rest are aliases
            for(int index = 1; index < spriteIdTable[group].length; ++index) {
               if((int)spriteIdTable[group][index] == spriteId) {
                  resolved = Integer.toString(spriteIdTable[group][0]);
                  // Leaves only this group's loop; the outer loop keeps scanning the remaining
                  // groups.
                  break;
               }
            }

            ++group;
         }
      }

      if(resolved == null) {
         resolved = id;
      }

      StringBuffer path = new StringBuffer().append("sprite/");
      return path.append(resolved).toString();
   }

   /**
    * Returns 1 once stats[0] + 1 passes 99, so this method never indexes expThresholds beyond 98.
    * Otherwise it returns expThresholds[stats[0]] minus stats[14]. Example: stats[0] = 10 and
    * stats[14] = 42 give 50 - 42 = 8.
    */
   public static int getExpToNextLevel(BattleUnit unit) {
      return unit.stats[0] + 1 > 99?1:expThresholds[unit.stats[0]] - unit.stats[14];
   }

   /**
    * Shows only the left fraction value/maxValue of width; for example, width 100, value 30 and
    * maxValue 120 give a 25-pixel clip. maxValue must be non-zero. Anchor 20 is TOP|LEFT, and
    * afterwards the clip is reset to the full screen, not restored.
    */
   public static void drawClippedImage(Graphics graphics, Image image, int x, int y, int width, int maxValue, int value) {
      graphics.setClip(x, y, width * value / maxValue, image.getHeight());
      graphics.drawImage(image, x, y, 20);
      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Tile -1 means there is nothing to draw; the boolean tells the caller whether a tile was
    * drawn.
    */
   public static boolean drawSpriteIfVisible(Graphics graphics, int x, int y, int tile, TileSet tiles) {
      if(tile != -1) {
         tiles.drawTile(graphics, x, y, tile);
         return true;
      } else {
         return false;
      }
   }

   public static boolean drawItemIcon(Graphics graphics, int x, int y, int tile) {
      return drawSpriteIfVisible(graphics, x, y, tile, itemIconSprite);
   }

   /**
    * Collects the run of decimal digits starting at start, accepting '-' only as the first
    * character. Example: "x-12y" from start 1 gives "-12", and "--3" gives "-". Returns "" when
    * the first character is neither a digit nor '-'.
    */
   public static String readNumber(StringBuffer buffer, int start) {
      String number;
      for(number = ""; start < buffer.length(); ++start) {
         char ch = buffer.charAt(start);
         if((ch < 48 || ch > 57) && (number.length() != 0 || ch != 45)) {
            break;
         }

         StringBuffer appended = new StringBuffer().append(number);
         number = appended.append(ch).toString();
      }

      return number;
   }

   /**
    * Tiles shadowPixels across the strip in 80-pixel steps at a fixed y, so it shades a single
    * 80-pixel-high band. The do-while makes one attempt even when width is 0. Blocks outside the
    * current clip are skipped, and the caller's clip is restored after each block.
    */
   private static void drawShadowStrip(Graphics graphics, int x, int y, int width) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int blockX = x;
      int endX = x + width;

      do {
         if(rectOverlaps(blockX, y, 80, 80, clipX, clipY, clipWidth, clipHeight)) {
            graphics.clipRect(blockX, y, 80, 80);
            // dx and dy skip the part of the block that lies left of or above the screen. The
            // width and height are capped at the 240x320 edges, so drawRGB gets a source offset
            // and size that stay on screen.
            int dx = Math.max(0, -blockX), dy = Math.max(0, -y);
            graphics.drawRGB(shadowPixels, dy * 80 + dx, 80, blockX + dx, y + dy, Math.min(80, 240 - blockX) - dx, Math.min(80, 320 - y) - dy, true);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         }

         blockX += 80;
      } while(blockX < endX);
   }

   /**
    * Draws one of eight box styles; any other style only sets and then resets the clip. Every
    * style ends with the clip reset to the full screen, so the caller's clip is lost. Styles 3, 4,
    * 6 and 7 keep the first setClip and so stay inside the box, while the others reset the clip
    * first and can draw anywhere on screen.
    */
   public static void drawPanel(Graphics graphics, int style, int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      int right;
      int bottom;
      int line;
      switch(style) {
      case 0:
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(frameColors[3]);
         graphics.fillRect(x, y, width, height);
         right = width - 1;
         bottom = height - 1;

         // Draws three nested one-pixel rings in frameColors[0..2], from the outer edge inward,
         // over the frameColors[3] fill.
         for(line = 0; line < 3; ++line) {
            graphics.setColor(frameColors[line]);
            graphics.drawLine(x, y + line, x + right, y + line);
            graphics.drawLine(x, y + bottom - line, x + right, y + bottom - line);
            graphics.drawLine(x + line, y, x + line, y + bottom);
            graphics.drawLine(x + right - line, y, x + right - line, y + bottom);
         }

         // Corner tiles 0 to 3 go top-left, top-right, bottom-left and bottom-right, covering the
         // ends of the rings.
         frameSprite.drawTile(graphics, x, y, 0);
         frameSprite.drawTile(graphics, x + width - frameSprite.tileWidth, y, 1);
         frameSprite.drawTile(graphics, x, y + height - frameSprite.tileHeight, 2);
         frameSprite.drawTile(graphics, x + width - frameSprite.tileWidth, y + height - frameSprite.tileHeight, 3);
         // The shadow band starts inside the 3-pixel ring and is clipped to the inner area.
         graphics.setClip(x + 3, y + 3, width - 6, height - 6);
         drawShadowStrip(graphics, x + 3, y + 3, width - 6);
         break;
      case 1:
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(borderColors[0]);
         graphics.fillRect(x, y, width, height);
         // Here bottom holds the right-hand offset width - 1. Only three top rows and three bottom
         // rows are drawn, with no side edges.
         bottom = width - 1;
         graphics.setColor(borderColors[1]);
         graphics.drawLine(x, y, x + bottom, y);
         graphics.setColor(borderColors[2]);
         graphics.drawLine(x, y + 1, x + bottom, y + 1);
         graphics.setColor(borderColors[3]);
         graphics.drawLine(x, y + 2, x + bottom, y + 2);
         graphics.setColor(borderColors[4]);
         graphics.drawLine(x, y + height - 3, x + bottom, y + height - 3);
         graphics.setColor(borderColors[5]);
         graphics.drawLine(x, y + height - 2, x + bottom, y + height - 2);
         graphics.setColor(borderColors[6]);
         graphics.drawLine(x, y + height - 1, x + bottom, y + height - 1);
         graphics.setClip(x, y + 3, width, height - 6);
         drawShadowStrip(graphics, x, y + 3, width);
         break;
      case 2:
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(buttonColors[0]);
         graphics.fillRect(x, y, width, height);
         // Uses the same band layout as style 1 but with buttonColors and no shadow.
         bottom = width - 1;
         graphics.setColor(buttonColors[1]);
         graphics.drawLine(x, y, x + bottom, y);
         graphics.setColor(buttonColors[2]);
         graphics.drawLine(x, y + 1, x + bottom, y + 1);
         graphics.setColor(buttonColors[3]);
         graphics.drawLine(x, y + 2, x + bottom, y + 2);
         graphics.setColor(buttonColors[4]);
         graphics.drawLine(x, y + height - 3, x + bottom, y + height - 3);
         graphics.setColor(buttonColors[5]);
         graphics.drawLine(x, y + height - 2, x + bottom, y + height - 2);
         graphics.setColor(buttonColors[6]);
         graphics.drawLine(x, y + height - 1, x + bottom, y + height - 1);
         break;
      case 3:
         // Tiles panelSprite over the box; the setClip at the start of the method keeps the tiles
         // inside it.
         panelSprite.drawTiled(graphics, x, y, width, height);
         break;
      case 4:
         graphics.setColor(barColors[0]);
         graphics.fillRect(x, y, width, height);
         graphics.setColor(barColors[1]);
         // The inner rectangle is inset 4 pixels on the left and right and 2 pixels on the top and
         // bottom.
         graphics.fillRect(x + 4, y + 2, width - 8, height - 4);
         break;
      case 5:
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(panelColors[4]);
         // The fill and the five ring lines stop short of each corner by the corner tile size, so
         // the four corner tiles drawn next cover the gaps.
         graphics.fillRect(x + panelFrameSprite.tileWidth, y + panelFrameSprite.tileHeight, width - (panelFrameSprite.tileWidth << 1), height - (panelFrameSprite.tileHeight << 1));
         right = width - 1;
         bottom = height - 1;

         for(line = 0; line < 5; ++line) {
            graphics.setColor(panelColors[line]);
            graphics.drawLine(x + panelFrameSprite.tileWidth, y + line, x + right - panelFrameSprite.tileWidth, y + line);
            graphics.drawLine(x + panelFrameSprite.tileWidth, y + bottom - line, x + right - panelFrameSprite.tileWidth, y + bottom - line);
            graphics.drawLine(x + line, y + panelFrameSprite.tileHeight, x + line, y + bottom - panelFrameSprite.tileHeight);
            graphics.drawLine(x + right - line, y + panelFrameSprite.tileHeight, x + right - line, y + bottom - panelFrameSprite.tileHeight);
         }

         panelFrameSprite.drawTile(graphics, x, y, 0);
         panelFrameSprite.drawTile(graphics, x + width - panelFrameSprite.tileWidth, y, 1);
         panelFrameSprite.drawTile(graphics, x, y + height - panelFrameSprite.tileHeight, 2);
         panelFrameSprite.drawTile(graphics, x + width - panelFrameSprite.tileWidth, y + height - panelFrameSprite.tileHeight, 3);
         break;
      case 6:
         // Flat fill with one fixed colour instead of a palette entry.
         graphics.setColor(5448749);
         graphics.fillRect(x, y, width, height);
         break;
      case 7:
         graphics.setColor(bevelColors[0]);
         graphics.fillRect(x, y + 2, width, height - 4);
         graphics.setColor(bevelColors[1]);
         graphics.fillRect(x + 3, y + 4, width - 6, height - 8);
      }

      graphics.setClip(0, 0, 240, 320);
   }

   /**
    * Reduces the absolute value of the next random int modulo bound. bound must be non-zero, and
    * random must already have been created by initSprites.
    */
   public static int randomInt(int bound) {
      return Math.abs(random.nextInt()) % bound;
   }

   /**
    * Bits are numbered from the most significant bit of each byte: index 0 is mask 0x80 of
    * bits[0], and index 10 is mask 0x20 of bits[1].
    */
   public static boolean getBit(byte[] bits, int index) {
      short byteIndex = (short)(index / 8);
      return (byte)((byte)(1 << (short)(7 - (short)(index % 8))) & bits[byteIndex]) != 0;
   }

   /**
    * Uses the same numbering as getBit; a value of 1 sets the bit and any other value clears it.
    */
   public static void setBit(byte[] bits, int index, int value) {
      short byteIndex = (short)(index / 8);
      byte mask = (byte)(1 << (short)(7 - (short)(index % 8)));
      if(value == 1) {
         bits[byteIndex] |= mask;
      } else {
         bits[byteIndex] &= ~mask;
      }

   }

   /**
    * Comparisons are strict, so rectangles that only share an edge do not overlap, and a
    * zero-width or zero-height rectangle overlaps nothing.
    */
   public static boolean rectOverlaps(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
      return y2 + height2 > y1 && y2 < y1 + height1 && x2 + width2 > x1 && x2 < x1 + width1;
   }

   /**
    * Advance used for measuring and drawing: 32 and 12288 are 8, digits are 8, char 65295 is 14,
    * and every other character takes the small font's width.
    */
   private static int charWidthOf(char ch) {
      if(ch != 32 && ch != 12288) {
         return ch >= 48 && ch <= 57?8:(ch == 65295?14:GameCanvas.smallFont.charWidth(ch));
      } else {
         return 8;
      }
   }

   /**
    * Matches the advance drawChar returns. It treats '%' as 8 like the digits because drawChar
    * draws it from the digit sprite, so drawFormattedText can skip off-clip characters without
    * shifting the rest of the line.
    */
   public static int charDisplayWidth(char ch) {
      if(ch != 32 && ch != 12288 && ch != 47) {
         return ch >= 48 && ch <= 57 || ch == 37?8:charWidthOf(ch);
      } else {
         return charWidthOf(ch);
      }
   }

   /**
    * Returns the widest line in pixels. It handles escape pairs: \n ends a line, \d and \e add 12
    * for their icons, \" counts the quote, and every other escape counts nothing. A backslash must
    * not be the last character, and no wrapping is applied.
    */
   public static int measureTextWidth(String text) {
      int lineWidth = 0;
      int maxWidth = 0;

      for(int index = 0; index < text.length(); ++index) {
         char code;
         if(text.charAt(index) == 92) {
            ++index;
            // For \" the index now points at the quote, which falls through and is measured as an
            // ordinary character.
            if((code = text.charAt(index)) != 34) {
               if(code == 110) {
                  if(maxWidth < lineWidth) {
                     maxWidth = lineWidth;
                  }
                  lineWidth = 0;
                  continue;
               }

               if(code == 100) {
                  lineWidth += 12;
                  continue;
               }

               if(code == 101) {
                  lineWidth += 12;
                  continue;
               }
               continue;
            }
         }

         lineWidth += charWidthOf(text.charAt(index));
      }

      if(maxWidth < lineWidth) {
         maxWidth = lineWidth;
      }

      return maxWidth;
   }

   /**
    * Formats the month (1-based), a fixed suffix character, the day, a space, then a 24-hour time
    * with hours and minutes zero-padded. Calendar fields 2, 5, 10, 9 and 12 are MONTH,
    * DAY_OF_MONTH, HOUR, AM_PM and MINUTE, read in the default time zone. Example: 3:07 pm on 14
    * March gives "3", the suffix, then "14 15:07".
    */
   public static String formatDateTime(long time) {
      Date date = new Date(time);
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTime(date);
      String datePart = new StringBuffer().append(String.valueOf(calendar.get(2) + 1)).append("\u6708").append(String.valueOf(calendar.get(5))).append(" ").toString();
      // HOUR runs from 0 to 11, so adding 12 for PM gives 0 to 23.
      String hours = String.valueOf(calendar.get(10) + (calendar.get(9) == 0?0:12));
      String minutes = String.valueOf(calendar.get(12));
      StringBuffer hourBuffer = new StringBuffer().append(datePart);
      String withHours = hourBuffer.append(hours.length() == 1?"0":"").append(hours).append(":").toString();
      return new StringBuffer().append(withHours).append(minutes.length() == 1?"0":"").append(minutes).toString();
   }

   /**
    * Inclusive on both edges, unlike rectOverlaps, so a rectangle of width w accepts w + 1
    * columns.
    */
   public static boolean isPointInRect(int px, int py, int x, int y, int width, int height) {
      return px >= x && py >= y && px <= x + width && py <= y + height;
   }

   /**
    * Draws with no wrapping, no height limit and no per-line offsets, starting in
    * defaultTextColor.
    */
   public static void drawText(Graphics graphics, String text, int x, int y) {
      drawFormattedText(graphics, text, x, y, 0, 0, (short[])null);
   }

   // Escapes: \0-\9 palette colour, \b/\c highlight/default colour, \d/\e inline icons,
   // \f/\g outline on/off, \n line break, \" literal quote.
   public static int drawFormattedText(Graphics graphics, String text, int x, int y, int maxWidth, int maxHeight, short[] lineOffsets) {
      // Lines are 18 pixels high. When lineOffsets is given, it holds one x offset per line and
      // centres the block vertically: y moves down by (maxHeight - 18 * lines) >> 1, so maxHeight
      // 90 with three lines gives 18.
      if(lineOffsets != null) {
         y += maxHeight - 18 * lineOffsets.length >> 1;
      }

      graphics.setColor(defaultTextColor);
      // A positive maxWidth or maxHeight becomes an absolute right or bottom edge; zero or less
      // turns that limit off.
      if(maxWidth > 0) {
         maxWidth = x + maxWidth;
      }

      if(maxHeight > 0) {
         maxHeight = y + maxHeight;
      }

      int length = text.length();
      boolean outlined = false;
      int penX = x;
      boolean newLine = false;
      short lineIndex = 0;
      if(lineOffsets != null) {
         penX = x + lineOffsets[0];
      }

      for(int index = 0; index < length; ++index) {
         char ch;
         // An escape consumes two characters, so a backslash must never be the last one. Codes
         // other than those handled below are swallowed silently, and a colour change lasts for
         // the rest of the call.
         if((ch = text.charAt(index)) == 92) {
            boolean skip = true;
            char code;
            if((code = text.charAt(index + 1)) >= 48 && code <= 57) {
               graphics.setColor(digitColors[code - 48]);
            } else {
               switch(code) {
               case '\"':
                  ch = code;
                  skip = false;
                  break;
               case 'b':
               case 'c':
                  graphics.setColor(code == 98?highlightColor:defaultTextColor);
                  break;
               case 'd':
                  graphics.drawImage(coinImage, penX, y + 3, 20);
                  penX += 12;
                  break;
               case 'e':
                  graphics.drawImage(gemImage, penX, y + 3, 20);
                  penX += 12;
                  break;
               case 'f':
               case 'g':
                  outlined = code == 102;
                  break;
               case 'n':
                  newLine = true;
                  skip = false;
               }
            }

            ++index;
            if(skip) {
               continue;
            }
         } else if(ch == 10) {
            newLine = true;
         }

         // Wrapping is per character and happens before any glyph whose 18-pixel cell would cross
         // the right edge. Each break advances lineIndex, so lineOffsets needs an entry for every
         // line drawn, blank lines included.
         if(newLine || maxWidth > 0 && penX + 18 > maxWidth) {
            penX = x;
            if(lineOffsets != null) {
               lineIndex = (short)(lineIndex + 1);
               penX = x + lineOffsets[lineIndex];
            }

            int nextY = y + 18;
            // Stops once the next line would start below the bottom edge; the rest of the text is
            // dropped.
            if(maxHeight > 0 && nextY > maxHeight) {
               break;
            }

            y = nextY;
            // A newline is consumed here and not drawn. A width wrap falls through instead, and
            // the current character is drawn on the new line.
            if(newLine) {
               newLine = false;
               continue;
            }
         }

         // Characters outside the clip are only measured, using the same advance drawChar would
         // return.
         if(rectOverlaps(penX, y, 18, 18, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight())) {
            penX += drawChar(graphics, ch, penX, y, outlined);
         } else {
            penX += charDisplayWidth(ch);
         }
      }

      // Returns the y just below the last line drawn, so a caller can stack further text under it.
      return y + 18;
   }

   public static void drawScene(Graphics graphics, Sprite sprite, int frame, int part) {
      drawScene(graphics, sprite, frame, part, true, 0, 0);
   }

   /**
    * Draws a panel for each box of the frame from part onward, then draws the frame on top. When
    * centered, boxes and frame are placed relative to the screen centre (120, 160). Boxes still
    * get offsetX and offsetY added in that case, but the frame uses them only when not centered.
    * Box entry 0 supplies the drawPanel style.
    */
   public static void drawScene(Graphics graphics, Sprite sprite, int frame, int part, boolean centered, int offsetX, int offsetY) {
      short partCount = sprite.getBoxCount(frame);

      while(part < partCount) {
         fillTileBounds(sprite, frame, part, boxBounds, centered);
         drawPanel(graphics, sprite.getPartOffset(frame, part, 0), boxBounds[0] + offsetX, boxBounds[1] + offsetY, boxBounds[2], boxBounds[3]);
         ++part;
      }

      sprite.drawFrame(graphics, frame, centered?120:offsetX, centered?160:offsetY);
   }

   /**
    * Same as fillTileBounds with centering on.
    */
   public static void getTileBounds(Sprite sprite, int frame, int part, short[] bounds) {
      fillTileBounds(sprite, frame, part, bounds, true);
   }

   /**
    * Width of the digits alone, with no sign tile. Example: tileWidth 8 and value -305 give 3
    * digits, so 8 * 3 - 2 = 22. Zero counts as one digit.
    */
   public static int getNumberWidth(TileSet digits, int value) {
      int remaining = Math.abs(value);
      int digitCount = 0;
      if(remaining == 0) {
         digitCount = 1;
      } else {
         while(remaining > 0) {
            ++digitCount;
            remaining /= 10;
         }
      }

      // neighbouring digits overlap by one pixel
      return digits.tileWidth * digitCount - (digitCount - 1);
   }

   /**
    * Writes x, y, width and height from part entries 1 to 4 into bounds. Centering adds 120 and
    * 160, half of the 240x320 screen, to x and y only. Values are stored as shorts, so they must
    * fit in that range.
    */
   public static void fillTileBounds(Sprite sprite, int frame, int part, short[] bounds, boolean centered) {
      bounds[0] = sprite.getPartOffset(frame, part, 1);
      bounds[1] = sprite.getPartOffset(frame, part, 2);
      if(centered) {
         bounds[0] = (short)(bounds[0] + 120);
         bounds[1] = (short)(bounds[1] + 160);
      }

      bounds[2] = sprite.getPartOffset(frame, part, 3);
      bounds[3] = sprite.getPartOffset(frame, part, 4);
   }

   public static void fillScreenBounds(Sprite sprite, int frame, int part, short[] bounds) {
      fillScreenBoundsScaled(sprite, frame, part, bounds, true);
   }

   /**
    * Like fillTileBounds, but reads getPartData and sets only x and y; bounds[2] and bounds[3]
    * keep whatever they held before.
    */
   public static void fillScreenBoundsScaled(Sprite sprite, int frame, int part, short[] bounds, boolean centered) {
      bounds[0] = sprite.getPartData(frame, part, 1);
      bounds[1] = sprite.getPartData(frame, part, 2);
      if(centered) {
         bounds[0] = (short)(bounds[0] + 120);
         bounds[1] = (short)(bounds[1] + 160);
      }

   }

   /**
    * Draws current right-aligned so it ends at labelX, tile 12 at labelX, and max left-aligned one
    * tile further right. labelX centres a labelSprite-wide cell within the bounds width. Only
    * bounds[0] to [2] are read, and bounds[1] is the top for all three parts.
    */
   public static void drawSpriteLabel(Graphics graphics, TileSet digits, int current, int max, short[] bounds) {
      int labelX = bounds[0] + (bounds[2] - labelSprite.tileWidth >> 1);
      digits.drawTile(graphics, labelX, bounds[1], 12);
      drawNumber(graphics, digits, labelX, bounds[1], current, false, false);
      drawNumber(graphics, digits, labelX + digits.tileWidth, bounds[1], max, false, true);
   }

   /**
    * Digits are gathered least significant first and drawn in reverse, tileWidth - 1 pixels apart.
    * With withSign, tile 10 (non-negative) or 11 (negative) is stored last and so drawn leftmost.
    * When alignLeft is false, x is the right end and the start moves left by step * count.
    * Example: value -42, withSign, x 100 and tileWidth 9 give step 8, buffer 2, 4, 11, start 76,
    * and tiles at 76, 84 and 92.
    */
   public static void drawNumber(Graphics graphics, TileSet digits, int x, int y, int value, boolean withSign, boolean alignLeft) {
      byte count = 0;
      boolean negative = value < 0;
      if((value = Math.abs(value)) == 0) {
         digitBuffer[count++] = 0;
      } else {
         while(value > 0) {
            digitBuffer[count++] = (byte)(value % 10);
            value /= 10;
         }
      }

      int step = digits.tileWidth - 1;
      if(withSign) {
         digitBuffer[count++] = (byte)(negative?11:10);
      }

      if(!alignLeft) {
         x -= step * count;
      }

      for(int index = count - 1; index >= 0; --index) {
         digits.drawTile(graphics, x, y, digitBuffer[index]);
         x += step;
      }

   }

   /**
    * Draws one character and returns its advance, which always equals charDisplayWidth for the
    * same character. Spaces draw nothing, and '/' is drawn plainly even when outlined. Digits and
    * '%' come from digitSprite 3 pixels lower, with '%' as tile 10; other characters go through
    * Scene.drawChar.
    */
   public static int drawChar(Graphics graphics, char ch, int x, int y, boolean outlined) {
      if(ch != 32 && ch != 12288) {
         if(ch == 47) {
            int slashWidth = charWidthOf(ch);
            Scene.drawChar(graphics, ch, x, y);
            return slashWidth;
         } else if((ch < 48 || ch > 57) && ch != 37) {
            int width;
            if(!outlined) {
               Scene.drawChar(graphics, ch, x, y);
            } else {
               // The local width briefly holds the current colour, so the ninth pass redraws the
               // glyph in it and leaves that colour set for the next character.
               width = graphics.getColor();

               // eight shadow copies around the glyph, then the glyph itself
               for(int direction = 0; direction < 9; ++direction) {
                  graphics.setColor(direction == 8?width:shadowColor);
                  Scene.drawChar(graphics, ch, x + directionOffsets[direction][0], y + directionOffsets[direction][1]);
               }
            }

            width = charWidthOf(ch);
            return width;
         } else {
            digitSprite.drawTile(graphics, x, y + 3, ch == 37?10:ch - 48);
            return 8;
         }
      } else {
         return charWidthOf(ch);
      }
   }

   public static int sign(int value) {
      if(value == 0) {
         return 0;
      } else {
         return value > 0?1:-1;
      }
   }

   /**
    * Parses the text after a leading backtick as decimal, weighting characters by powers of ten
    * from the right: "`123" gives 3 + 20 + 100 = 123, and "`" alone gives 0. Characters are not
    * checked, so a non-digit adds its offset from '0'. Returns -1 when there is no backtick; the
    * text must not be empty.
    */
   public static int parseBacktickValue(String text) {
      if(text.charAt(0) == 96) {
         int power = 0;
         int sum = 0;

         for(int index = text.length() - 1; index > 0; --index) {
            int digit = text.charAt(index) - 48;

            for(int step = 0; step < power; ++step) {
               digit *= 10;
            }

            sum += digit;
            ++power;
         }

         return sum;
      } else {
         return -1;
      }
   }

   // Records separator positions (bracketed by start - 1 and end); with a space separator,
   // quoted sections are not split.
   private static int splitIndices(String text, char separator, int start, int end, IntList positions) {
      // Returns the field count, which is one less than the number of positions recorded. Example:
      // "a;b" with ';' over 0..3 records -1, 1 and 3 and returns 2. A quote preceded by a
      // backslash does not toggle the quoted state.
      int outsideQuotes = 1;
      positions.clear();
      positions.add(start - 1);

      for(int pos = start; pos < end; ++pos) {
         char ch = text.charAt(pos);
         if(separator == 32 && ch == 34 && (pos == 0 || text.charAt(pos - 1) != 92)) {
            outsideQuotes = outsideQuotes == 0?1:0;
         }

         if(outsideQuotes != 0 && ch == separator) {
            positions.add(pos);
         }
      }

      positions.add(end);
      return positions.size - 1;
   }

   /**
    * Exchange sort, ascending by MenuItem.id, in O(n^2) steps. It is not stable, so items with
    * equal ids may change order. first is re-read on every step because a swap replaces element i.
    */
   public static void sortByKey(Vector items) {
      int last = items.size() - 1;

      for(int i = 0; i < last; ++i) {
         for(int j = i; j < items.size(); ++j) {
            MenuItem first = (MenuItem)items.elementAt(i);
            MenuItem other = (MenuItem)items.elementAt(j);
            if(first.id > other.id) {
               items.setElementAt(other, i);
               items.setElementAt(first, j);
            }
         }
      }

   }

   /**
    * Applies drawFormattedText's escape widths and 18-pixel wrap rule to list the width of each
    * line. A break with nothing on the line records nothing, but the final line is always added,
    * even at width 0. Colour and outline escapes add no width. Example: "ab\ncd" with no limit
    * yields the widths of "ab" and "cd".
    */
   public static IntList computeLineWidths(String text, int maxWidth) {
      int length = text.length();
      int lineWidth = 0;
      boolean newLine = false;
      IntList widths = new IntList(10);

      for(int index = 0; index < length; ++index) {
         char ch;
         boolean skip;
         if((ch = text.charAt(index)) == 92) {
            skip = true;
            char code;
            if((code = text.charAt(index + 1)) < 48 || code > 57) {
               switch(code) {
               case '\"':
                  ch = code;
                  skip = false;
                  break;
               case 'd':
               case 'e':
                  lineWidth += 12;
                  break;
               case 'n':
                  newLine = true;
                  skip = false;
               }
            }

            ++index;
            if(skip) {
               continue;
            }
         } else if(ch == 10) {
            newLine = true;
         }

         if(newLine || maxWidth > 0 && lineWidth + 18 > maxWidth) {
            if(lineWidth > 0) {
               widths.add(lineWidth);
            }

            lineWidth = 0;
            if(newLine) {
               newLine = false;
               continue;
            }
         }

         lineWidth += charDisplayWidth(ch);
      }

      widths.add(lineWidth);
      return widths;
   }

   /**
    * Splits on '|' after clearing parts. Empty fields between separators are kept, but a trailing
    * empty field is dropped: "a||b|" gives "a", "", "b".
    */
   public static void splitPipe(String text, Vector parts) {
      parts.removeAllElements();

      int separatorIndex;
      while((separatorIndex = text.indexOf(124)) != -1) {
         parts.addElement(text.substring(0, separatorIndex));
         text = text.substring(separatorIndex + 1, text.length());
      }

      if(text.length() > 0) {
         parts.addElement(text.substring(0, text.length()));
      }

   }

   /**
    * Splits text into rows on rowSeparator, then each row into cells on columnSeparator. The field
    * after the last row separator is dropped, so every row must be terminated: "1 2;3 4;" gives
    * two rows, while "1 2" gives none. Any exception yields null. It uses the shared tempIntList
    * fields, so it must not be re-entered.
    */
   public static String[][] parseTable(String text, char rowSeparator, char columnSeparator) {
      try {
         int rowCount = splitIndices(text, rowSeparator, 0, text.length(), tempIntList1) - 1;
         String[][] table = new String[rowCount][];

         for(int row = 0; row < rowCount; ++row) {
            // Each row spans from just after one recorded separator to the next one.
            int columnCount = splitIndices(text, columnSeparator, tempIntList1.data[row] + 1, tempIntList1.data[row + 1], tempIntList2);
            table[row] = new String[columnCount];

            for(int column = 0; column < columnCount; ++column) {
               int start = tempIntList2.data[column] + 1;
               int end = tempIntList2.data[column + 1];
               String cell = text.substring(start, end);
               // a cell ending in a quote loses its unescaped quote pair
               if(text.charAt(end - 1) == 34) {
                  // Searches back from before the closing quote for the nearest unescaped quote,
                  // then removes both quotes, so the cell say "hi" becomes say hi. Backslashes are
                  // left in the cell.
                  int pos = cell.length() - 2;

                  while(pos >= 0) {
                     if(cell.charAt(pos) == 34 && (pos <= 0 || cell.charAt(pos - 1) != 92)) {
                        if(pos > 0) {
                           StringBuffer joined = new StringBuffer().append(cell.substring(0, pos));
                           cell = joined.append(cell.substring(pos + 1, cell.length() - 1)).toString();
                        } else {
                           cell = cell.substring(1, cell.length() - 1);
                        }
                        break;
                     }
                     --pos;
                  }
               }

               table[row][column] = cell;
            }
         }

         tempIntList1.clear();
         tempIntList2.clear();
         return table;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Appends operand and operator tokens to parts without clearing it. Each operator character
    * becomes its own token, so two-character comparisons must be written with the letters A, B and
    * C, and separator characters only split. Example: "12+3" gives "12", "+", "3", and "(-1" gives
    * "(", "-", "1". A trailing separator leaves an empty final token.
    */
   public static void tokenize(String expression, String separators, Vector parts) {
      String operators = "+-*/><=!%&|[]()ABC";
      int start = 0;
      int end = 0;
      boolean inOperator = false;

      for(int index = 0; index < expression.length(); ++index) {
         char ch = expression.charAt(index);
         if(separators.indexOf(ch) != -1) {
            if(end > start) {
               parts.addElement(expression.substring(start, end));
            }

            start = ++end;
            inOperator = false;
         } else {
            if(operators.indexOf(ch) != -1) {
               if(end > start) {
                  parts.addElement(expression.substring(start, end));
               }

               start = end;
               inOperator = true;
            } else if(inOperator) {
               parts.addElement(expression.substring(start, end));
               start = end;
               ++end;
               inOperator = false;
               continue;
            }

            ++end;
         }
      }

      parts.addElement(expression.substring(start, end));
   }

   // Reduces a flat token list in precedence order: unary - and !, then * / %, + -,
   // comparisons (A is >=, B is <=), = and C (!=), and finally & and |.
   private static int evaluateExpression(Vector tokens) {
      long result = 0L;
      int index;
      String token;
      if(tokens.size() > 1) {
         for(index = 0; index < tokens.size(); ++index) {
            char ch;
            // '-' or '!' is unary at the start of the list or after a token that is not an
            // integer. It is folded into its operand in place, and the scan continues without
            // restarting. Example: "3", "*", "-", "2" becomes "3", "*", "-2".
            if((token = (String)tokens.elementAt(index)).equals("-") || token.equals("!")) {
               if(index != 0) {
                  String previous = (String)tokens.elementAt(index - 1);
                  int digitStart = 0;
                  if(previous.charAt(0) == 45) {
                     digitStart = 1;
                  }

                  boolean previousIsNumber = previous.length() > digitStart;

                  for(int pos = digitStart; pos < previous.length(); ++pos) {
                     if((ch = previous.charAt(pos)) < 48 || ch > 57) {
                        previousIsNumber = false;
                        break;
                     }
                  }

                  // a number before the operator makes it binary
                  if(previousIsNumber) {
                     continue;
                  }
               }

               String operandText = (String)tokens.elementAt(index + 1);
               ch = token.charAt(0);
               int operand = Integer.parseInt(operandText);
               switch(ch) {
               case '!':
                  result = operand != 0?0L:1L;
                  break;
               case '-':
                  result = (long)(-operand);
               }

               tokens.removeElementAt(index);
               tokens.setElementAt(Long.toString(result), index);
            }
         }
      }

      int left;
      int right;
      int value;
      // Each binary pass folds the left operand, operator and right operand into one result token
      // and restarts at index 0, so operators at one level apply left to right: "8", "-", "3",
      // "-", "2" gives 5, then 3. Operands go through Integer.parseInt and int arithmetic, and
      // division or remainder by zero throws.
      if(tokens.size() > 1) {
         for(index = 0; index < tokens.size(); ++index) {
            if((token = (String)tokens.elementAt(index)).equals("*") || token.equals("/") || token.equals("%")) {
               char op = token.charAt(0);
               left = Integer.parseInt((String)tokens.elementAt(index - 1));
               right = Integer.parseInt((String)tokens.elementAt(index + 1));
               switch(op) {
               case '%':
                  value = left % right;
                  result = (long)value;
                  break;
               case '*':
                  value = left * right;
                  result = (long)value;
                  break;
               case '/':
                  value = left / right;
                  result = (long)value;
               }

               tokens.removeElementAt(index);
               tokens.removeElementAt(index);
               tokens.setElementAt(Long.toString(result), index - 1);
               index = -1;
            }
         }
      }

      if(tokens.size() > 1) {
         for(index = 0; index < tokens.size(); ++index) {
            if((token = (String)tokens.elementAt(index)).equals("+") || token.equals("-")) {
               char op = token.charAt(0);
               left = Integer.parseInt((String)tokens.elementAt(index - 1));
               right = Integer.parseInt((String)tokens.elementAt(index + 1));
               switch(op) {
               case '+':
                  value = left + right;
                  result = (long)value;
                  break;
               case '-':
                  value = left - right;
                  result = (long)value;
               }

               tokens.removeElementAt(index);
               tokens.removeElementAt(index);
               tokens.setElementAt(Long.toString(result), index - 1);
               index = -1;
            }
         }
      }

      if(tokens.size() > 1) {
         for(index = 0; index < tokens.size(); ++index) {
            if((token = (String)tokens.elementAt(index)).equals(">") || token.equals("<") || token.equals("A") || token.equals("B")) {
               char op = token.charAt(0);
               left = Integer.parseInt((String)tokens.elementAt(index - 1));
               right = Integer.parseInt((String)tokens.elementAt(index + 1));
               switch(op) {
               case '<':
                  result = (long)(left < right?1:0);
                  break;
               case '>':
                  result = (long)(left > right?1:0);
                  break;
               case 'A':
                  result = (long)(left >= right?1:0);
                  break;
               case 'B':
                  result = (long)(left <= right?1:0);
               }

               tokens.removeElementAt(index);
               tokens.removeElementAt(index);
               tokens.setElementAt(Long.toString(result), index - 1);
               index = -1;
            }
         }
      }

      if(tokens.size() > 1) {
         for(index = 0; index < tokens.size(); ++index) {
            if((token = (String)tokens.elementAt(index)).equals("=") || token.equals("C")) {
               char op = token.charAt(0);
               left = Integer.parseInt((String)tokens.elementAt(index - 1));
               right = Integer.parseInt((String)tokens.elementAt(index + 1));
               switch(op) {
               case '=':
                  result = (long)(left == right?1:0);
                  break;
               case 'C':
                  result = (long)(left != right?1:0);
               }

               tokens.removeElementAt(index);
               tokens.removeElementAt(index);
               tokens.setElementAt(Long.toString(result), index - 1);
               index = -1;
            }
         }
      }

      if(tokens.size() > 1) {
         for(index = 0; index < tokens.size(); ++index) {
            if((token = (String)tokens.elementAt(index)).equals("&") || token.equals("|")) {
               char op = token.charAt(0);
               left = Integer.parseInt((String)tokens.elementAt(index - 1));
               right = Integer.parseInt((String)tokens.elementAt(index + 1));
               switch(op) {
               case '&':
                  result = (long)(left != 0 && right != 0?1:0);
                  break;
               case '|':
                  result = (long)(left == 0 && right == 0?0:1);
               }

               tokens.removeElementAt(index);
               tokens.removeElementAt(index);
               tokens.setElementAt(Long.toString(result), index - 1);
               index = -1;
            }
         }
      }

      // A list that did not reduce to a single token yields 0.
      return tokens.size() == 1?Integer.parseInt((String)tokens.elementAt(0)):0;
   }

   /**
    * Replaces every occurrence of target. The search resumes after each inserted replacement, so a
    * replacement that contains target is not expanded again: ("aXa", "a", "ab") gives "abXab".
    */
   public static String replaceAll(String text, String target, String replacement) {
      StringBuffer buffer = new StringBuffer(text);

      int found = buffer.toString().indexOf(target);
      while(found != -1) {
         buffer.delete(found, found + target.length());
         buffer.insert(found, replacement);
         found = buffer.toString().indexOf(target, found + replacement.length());
      }

      return buffer.toString();
   }

   /**
    * Evaluates parenthesised groups from the innermost outward, then evaluates the remaining flat
    * list; tokens is changed in place. Scanning from the end finds the last '(', whose tokens up
    * to the next ')' contain no other group. The group and its ')' are removed and the '(' is
    * replaced by the value. Example: "2", "*", "(", "1", "+", "3", ")" becomes "2", "*", "4", then
    * 8. Brackets must be balanced.
    */
   public static int evaluateParenthesized(Vector tokens) {
      Vector inner = new Vector();

      for(int index = tokens.size() - 1; index >= 0; --index) {
         String token = (String)tokens.elementAt(index);
         int innerCount = 0;
         int openIndex;
         if(token.equals("(")) {
            openIndex = index++;

            while(index < tokens.size()) {
               String innerToken;
               if((innerToken = (String)tokens.elementAt(index)).equals(")")) {
                  break;
               }

               inner.addElement(innerToken);
               ++innerCount;
               ++index;
            }

            int value = evaluateExpression(inner);
            inner.removeAllElements();

            for(int removed = 0; removed < innerCount + 1; ++removed) {
               tokens.removeElementAt(openIndex + 1);
            }

            tokens.setElementAt(Long.toString((long)value), openIndex);
            // rescan from the last token after the loop decrement
            index = tokens.size();
         }
      }

      return evaluateExpression(tokens);
   }

   public static void setXorEnabled(boolean enabled) {
      xorEnabled = enabled;
   }

   /**
    * Opens path on the class path of the Midlet instance and keeps it as the single current stream
    * that every read method uses. When the resource is missing, it returns false and leaves
    * dataStream unchanged.
    */
   public static boolean openResource(String path) {
      resourceStream = Midlet.instance.getClass().getResourceAsStream(path);
      if(resourceStream == null) {
         return false;
      } else {
         dataStream = new DataInputStream(resourceStream);
         return true;
      }
   }

   /**
    * Reads one signed byte, XORed with the fixed constant while xorEnabled is set. Any failure,
    * including end of stream, yields 0, so reading past the end produces zeros.
    */
   public static byte readByte() {
      byte value;
      try {
         value = dataStream.readByte();
         if(xorEnabled) {
            value = (byte)(value ^ 77);
         }

         return value;
      } catch (Exception e) {
         value = 0;
         return value;
      }
   }

   /**
    * Same as readByte, but mapped to 0..255 after the XOR so it can serve as a low-order byte.
    */
   private static short readUnsignedByte() {
      short value = 0;

      try {
         value = (short)dataStream.readByte();
         if(xorEnabled) {
            value = (short)(value ^ 77);
         }

         if(value < 0) {
            value = (short)(value + 256);
         }
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Big-endian: the signed high byte shifted left 8, plus the unsigned low byte. Example: decoded
    * bytes 0xFF and 0x10 give -256 + 16 = -240, which is 0xFF10.
    */
   public static short readShort() {
      return (short)((short)(readByte() << 8) + readUnsignedByte());
   }

   /**
    * Big-endian over four bytes, with only the top byte signed.
    */
   public static int readInt() {
      return (readByte() << 24) + (readUnsignedByte() << 16) + (readUnsignedByte() << 8) + readUnsignedByte();
   }

   /**
    * Skips raw bytes; the XOR plays no part here, and any failure is ignored.
    */
   public static void skipBytes(int count) {
      try {
         dataStream.skipBytes(count);
      } catch (Exception e) {
      }

   }

   /**
    * Fills the first count entries, each decoded through readByte.
    */
   public static void readBytes(byte[] buffer, int count) {
      for(int index = 0; index < count; ++index) {
         buffer[index] = readByte();
      }

   }

   /**
    * Reads a signed short length followed by that many decoded bytes as UTF-8. A length of zero or
    * less, or a decoding failure, yields null.
    */
   public static String readUtf() {
      short length;
      if((length = readShort()) > 0) {
         byte[] bytes = new byte[length];
         readBytes(bytes, length);
         String text = null;

         try {
            text = new String(bytes, 0, length, "UTF-8");
         } catch (Exception e) {
            text = null;
         }

         return text;
      } else {
         return null;
      }
   }

   /**
    * Reads a string table and converts its first row to shorts; the cast keeps only the low 16
    * bits of larger values. A non-number throws NumberFormatException, and the table needs at
    * least one ';'-terminated row.
    */
   public static short[] readShortArray() {
      String[][] table;
      if((table = readStringTable()) != null) {
         short[] values = new short[(table[0]).length];

         for(int index = 0; index < values.length; ++index) {
            values[index] = (short)Integer.parseInt((table[0])[index]);
         }

         return values;
      } else {
         return null;
      }
   }

   /**
    * Same as readShortArray, without the narrowing cast.
    */
   public static int[] readIntArray() {
      String[][] table;
      if((table = readStringTable()) != null) {
         int[] values = new int[(table[0]).length];

         for(int index = 0; index < values.length; ++index) {
            values[index] = Integer.parseInt((table[0])[index]);
         }

         return values;
      } else {
         return null;
      }
   }

   /**
    * Reads one string and parses it with ';' between rows and spaces between cells; a null or
    * empty string gives null.
    */
   public static String[][] readStringTable() {
      String text;
      return (text = readUtf()) != null && text.length() > 0?parseTable(text, ';', ' '):null;
   }

   /**
    * Skips a block that carries the same short length prefix readUtf reads.
    */
   public static void skipBlock() {
      short length;
      if((length = readShort()) > 0) {
         skipBytes(length);
      }

   }

   /**
    * Switches XOR back on before closing, so the next openResource starts with decoding enabled
    * even if the close throws. Failures are ignored.
    */
   public static void closeResource() {
      try {
         xorEnabled = true;
         dataStream.close();
         dataStream = null;
         resourceStream = null;
      } catch (Exception e) {
      }

   }

   public static long getTotalMemory() {
      return Runtime.getRuntime().totalMemory();
   }

   static {
      tempIntList1 = new IntList(10);
      tempIntList2 = new IntList(10);
      defaultDialogLines = 14;
      defaultDialogX = 3;
      defaultDialogY = 5;
      defaultDialogWidth = -1;
      xorEnabled = true;
      directionOffsets = new int[][]{{-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}, {0, 0}};
      frameColors = new int[]{3223597, 12895667, 1579779, 1715240};
      borderColors = new int[]{1517862, 3092010, 12896170, 1645315, 2898457, 12106903, 1576965};
      buttonColors = new int[]{394755, 3089692, 10591641, 525057, 525057, 10591641, 3089692};
      barColors = new int[]{0, 1913668};
      panelColors = new int[]{3089692, 11050648, 393473, 986378, 197377};
      bevelColors = new int[]{0, 1913668, 10656920, 3024156, 2961193, 12764337};
      int[] spareColors = new int[]{3089692, 10263700, 12869210, 6488834};
      boxBounds = new short[]{0, 0, 0, 0};
      digitBuffer = new byte[9];
      // 101 thresholds, indices 0 to 100, whose step size changes every ten entries; for example,
      // index 10 is 50 and index 11 is 120.
      expThresholds = new int[]{0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 120, 140, 160, 180, 200, 220, 240, 260, 280, 300, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1400, 1500, 2300, 2600, 2900, 3200, 3500, 3800, 4100, 4400, 4700, 5000, 8000, 8500, 9000, 9500, 10000, 10500, 11000, 11500, 12000, 12500, 16000, 17000, 18000, 19000, 20000, 21000, 22000, 23000, 24000, 25000, 40000, 43000, 46000, 49000, 52000, 55000, 58000, 61000, 64000, 67000, 100000, 105000, 110000, 115000, 120000, 125000, 130000, 135000, 140000, 145000, 230000, 240000, 250000, 260000, 270000, 280000, 290000, 300000, 310000, 320000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 999999};
   }
}
