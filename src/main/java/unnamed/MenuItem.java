/*
 * Plain data holder for one listed item, read by the grid and list menus. The constructor leaves
 * quantity and equippedCount at zero.
 */
package unnamed;

public final class MenuItem {
   public int id;
   public byte kind;
   public String title;
   public String subtitle;
   public int value;
   public short[] iconBounds;
   public short[] frameIndices;
   public short quantity;
   public short equippedCount;

   public MenuItem(int id, int kind, String title, String subtitle, int value, short[] iconBounds, short[] frameIndices) {
      this.id = id;
      this.kind = (byte)kind;
      this.title = title;
      this.subtitle = subtitle;
      this.value = value;
      this.iconBounds = iconBounds;
      this.frameIndices = frameIndices;
   }
}
