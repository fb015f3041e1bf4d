/*
 * Keeps one shared bitmask of held keys, which key events set and the game loop reads or resets.
 * Number keys 0, 1, 3, 7 and 9 map by key code, other keys go through the canvas game action, and
 * unmapped keys change nothing.
 */
package unnamed;

import Engine.Midlet;

public final class KeyState {
   private static int keys = 0;

   public static int getKeys() {
      return keys;
   }

   public static void clearKeys() {
      keys = 0;
   }

   public static void setKeyState(int keyCode, boolean pressed) {
      int mask = -1;
      // number keys first, everything else through the game action
      switch(keyCode) {
      case 48:
         mask = 128;
         break;
      case 49:
         mask = 256;
         break;
      // Number keys 2, 4, 6 and 8 fall through to the game action lookup instead of getting their
      // own bit.
      case 50:
      case 52:
      case 54:
      case 56:
      default:
         break;
      case 51:
         mask = 512;
         break;
      case 55:
         mask = 1024;
         break;
      case 57:
         mask = 2048;
      }

      if (mask == -1) {
         // The MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE get bits 1, 4, 8, 2 and 16.
         switch(Midlet.canvas.getGameAction(keyCode)) {
         case -7:
            mask = 64;
            break;
         case -6:
            mask = 32;
            break;
         case 1:
            mask = 1;
            break;
         case 2:
            mask = 4;
            break;
         case 5:
            mask = 8;
            break;
         case 6:
            mask = 2;
            break;
         case 8:
            mask = 16;
         }
      }

      if (mask != -1) {
         if (pressed) {
            // A press replaces the whole mask, so at most one bit is ever set. For example,
            // holding UP (1) and then pressing 0 leaves 128, not 129.
            keys = 0;
            keys |= mask;
         } else {
            keys &= ~mask;
         }
      }

   }
}
