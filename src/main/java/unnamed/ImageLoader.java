package unnamed;

import Engine.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/*
 * Resource and data manager.
 *
 * Images: key K (e.g. "system/25", "sprite/6", "mappic/3", "0") is the resource "/K.png".
 * A file starting with byte 0x89 is a plain PNG (one Image; a sprite sheet cut by
 * SpriteData.rects); any other file is a PngDecoder pack (one Image per region).
 * Sprite data: id N is SpriteData "/sprite/N.sp3".
 *
 * Table files, read with GameUtils: every byte XOR 77, numbers big-endian and signed.
 *   byte = 1 byte; short = 2 bytes; int = 4 bytes;
 *   utf = short n, then n bytes of UTF-8 text (n = 0: empty text; script: no commands);
 *   array = utf holding decimal numbers separated by single spaces and ended by ';',
 *           e.g. "3 -1 20;" (n = 0: no array, null).
 * Record i of a table is the entry with id i.
 *
 * /bin/item.dat    items and skills (MenuItem)
 *   short count
 *   count x { byte kind; utf title; utf subtitle; int value;
 *             array iconBounds; array frameIndices }
 * /bin/unit.dat    unit templates (AnimationData)
 *   short count
 *   count x { utf name; array attributes (int values); array frameXs;
 *             array skillIds (may be empty); array dropTable (pairs
 *             itemId chance%, may be empty) }
 * /bin/quest.dat   quests (ItemData)
 *   short count
 *   count x { utf name; utf text; utf label;
 *             short rows; rows x { short actorId; short sceneId; short state };
 *             byte status; byte visible (0 or 1) }
 * /bin/script.dat  common events (MapEvent)
 *   short count
 *   count x { byte flags; utf script (';' rows, ' ' columns, every row ends with ';') }
 *
 * A missing table file loads as an empty table. Array values are short except attributes.
 */
public final class ImageLoader {
   /**
    * Behaviours by name, filled by put and read by getBehavior; a name that was never put gives
    * null.
    */
   public static Hashtable behaviors = new Hashtable();
   private static MenuItem[] items = new MenuItem[0];
   private static AnimationData[] units = new AnimationData[0];
   public static ItemData[] itemData = new ItemData[0];
   private static MapEvent[] scripts = new MapEvent[0];
   private static Hashtable images;
   private static Hashtable imageCounts;
   private static Hashtable spriteData;
   private static Hashtable spriteCounts;
   /**
    * loadSpriteData and loadSpriteBundle both pass this format, so both return the same cached
    * SpriteData for an id.
    */
   private static final int SP3_FORMAT = 0;

   static {
      // Caches exist from class load, so loads work before init is called.
      createCaches();
   }

   /**
    * Drops every cached image and sprite data with its count; objects already handed out stay
    * usable, and later releases of their keys do nothing.
    */
   public static synchronized void init() {
      createCaches();
   }

   public static synchronized void clearCache() {
      createCaches();
   }

   /**
    * Only entries whose count has fallen to zero or below are dropped; anything still retained
    * stays cached.
    */
   public static synchronized void clearTemp() {
      removeUnused(images, imageCounts);
      removeUnused(spriteData, spriteCounts);
      System.gc();
   }

   private static void createCaches() {
      images = new Hashtable();
      imageCounts = new Hashtable();
      spriteData = new Hashtable();
      spriteCounts = new Hashtable();
   }

   private static void removeUnused(Hashtable values, Hashtable counts) {
      // Keys are gathered first and removed afterwards, so the enumeration is never walked while
      // the table changes.
      Vector unused = new Vector();
      Enumeration keys = counts.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         if(((int[])counts.get(key))[0] <= 0) {
            unused.addElement(key);
         }
      }

      for(int i = 0; i < unused.size(); ++i) {
         values.remove(unused.elementAt(i));
         counts.remove(unused.elementAt(i));
      }

   }

   /**
    * The count is an int[1] so it can be raised in place without putting a new value back.
    */
   private static void retain(Hashtable counts, String key) {
      int[] count = (int[])counts.get(key);
      if(count == null) {
         count = new int[1];
         counts.put(key, count);
      }

      ++count[0];
   }

   /**
    * A null or unknown key does nothing. When the count reaches zero the value is removed, so the
    * next acquire reads the resource again.
    */
   private static void releaseEntry(Hashtable values, Hashtable counts, String key) {
      if(key != null) {
         int[] count = (int[])counts.get(key);
         if(count != null && --count[0] <= 0) {
            values.remove(key);
            counts.remove(key);
         }
      }

   }

   /**
    * Counts as one retain even for a pack, of which only the first frame is returned; pair each
    * call with releaseImage(path).
    */
   public static synchronized Image loadImage(String path) {
      Object image = acquireImage(path);
      return image instanceof Image[]?((Image[])image)[0]:(Image)image;
   }

   /**
    * With split, a pack comes back as the whole Image[]; a plain PNG is always a single Image, so
    * callers must check the type.
    */
   public static synchronized Object loadFrames(String path, boolean split) {
      Object image = acquireImage(path);
      return !split && image instanceof Image[]?((Image[])image)[0]:image;
   }

   public static synchronized void releaseImage(String path) {
      releaseEntry(images, imageCounts, path);
   }

   /**
    * A failed read is neither cached nor counted, so a missing image is read again on every call
    * and needs no release.
    */
   private static Object acquireImage(String path) {
      if(path == null) {
         return null;
      } else {
         Object image = images.get(path);
         if(image == null) {
            if((image = readImage(path)) == null) {
               return null;
            }

            images.put(path, image);
         }

         retain(imageCounts, path);
         return image;
      }
   }

   // an Image for a plain PNG, an Image[] for a PngDecoder pack, null if missing or unreadable
   private static Object readImage(String key) {
      // Key "sprite/6" becomes "/sprite/6.png".
      String path = new StringBuffer().append('/').append(key).append(".png").toString();

      try {
         InputStream stream = Midlet.instance.getClass().getResourceAsStream(path);
         if(stream == null) {
            return null;
         }

         // 0x89 is the first byte of the PNG signature. It is already consumed here, so it is
         // written back before the rest of the stream.
         int first = stream.read();
         if(first == 0x89) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            bytes.write(first);

            int count;
            while((count = stream.read(buffer)) > 0) {
               bytes.write(buffer, 0, count);
            }

            stream.close();
            byte[] data = bytes.toByteArray();
            return Image.createImage(data, 0, data.length);
         }

         // PngDecoder reopens the file by path because this stream has lost its first byte. An
         // empty file, where first is -1, also takes this path.
         stream.close();
         Image[] frames = PngDecoder.loadImages(path);
         // An empty pack or one with a null first frame counts as missing.
         if(frames != null && frames.length > 0 && frames[0] != null) {
            return frames;
         }
      } catch (Exception e) {
      }

      return null;
   }

   public static synchronized SpriteData loadSpriteData(String id) {
      return acquireSpriteData(id, SP3_FORMAT);
   }

   // the UI layouts 501-999 need the box styles and point types of .sp3
   public static synchronized SpriteData loadSpriteBundle(String id) {
      return acquireSpriteData(id, SP3_FORMAT);
   }

   public static synchronized void releaseSpriteData(String id) {
      releaseEntry(spriteData, spriteCounts, id);
   }

   private static SpriteData acquireSpriteData(String id, int format) {
      if(id == null) {
         // A null id gets a fresh SpriteData that is neither cached nor counted.
         return new SpriteData(id, format);
      } else {
         SpriteData data = (SpriteData)spriteData.get(id);
         if(data == null) {
            data = new SpriteData(id, format);
            spriteData.put(id, data);
         }

         retain(spriteCounts, id);
         return data;
      }
   }

   public static void put(String name, Behavior behavior) {
      behaviors.put(name, behavior);
   }

   public static Behavior getBehavior(String name) {
      return name == null?null:(Behavior)behaviors.get(name);
   }

   public static void initTables() {
      items = readItems();
      itemData = readQuests();
   }

   public static void initUnits() {
      units = readUnits();
   }

   public static void initScripts() {
      scripts = readScripts();
   }

   /**
    * Returns -1 only when the file cannot be opened. A negative count reads as 0, so the table is
    * empty but the resource is still closed by the reader.
    */
   private static int openTable(String path) {
      // XOR must be on before the first byte is read.
      GameUtils.setXorEnabled(true);
      if(!GameUtils.openResource(path)) {
         return -1;
      } else {
         int count = GameUtils.readShort();
         return count < 0?0:count;
      }
   }

   private static String readText() {
      String text = GameUtils.readUtf();
      // Missing text becomes "", so table fields never hold null.
      return text == null?"":text;
   }

   private static MenuItem[] readItems() {
      int count = openTable("/bin/item.dat");
      if(count < 0) {
         return new MenuItem[0];
      } else {
         MenuItem[] table = new MenuItem[count];

         for(int i = 0; i < count; ++i) {
            byte kind = GameUtils.readByte();
            String title = readText();
            String subtitle = readText();
            int value = GameUtils.readInt();
            short[] iconBounds = GameUtils.readShortArray();
            short[] frameIndices = GameUtils.readShortArray();
            table[i] = new MenuItem(i, kind, title, subtitle, value, iconBounds, frameIndices);
         }

         GameUtils.closeResource();
         return table;
      }
   }

   private static AnimationData[] readUnits() {
      int count = openTable("/bin/unit.dat");
      if(count < 0) {
         return new AnimationData[0];
      } else {
         AnimationData[] table = new AnimationData[count];

         for(int i = 0; i < count; ++i) {
            String name = readText();
            int[] attributes = GameUtils.readIntArray();
            short[] frameXs = GameUtils.readShortArray();
            short[] skillIds = GameUtils.readShortArray();
            short[] dropTable = GameUtils.readShortArray();
            table[i] = new AnimationData(name, attributes, frameXs, skillIds, dropTable);
         }

         GameUtils.closeResource();
         return table;
      }
   }

   private static ItemData[] readQuests() {
      int count = openTable("/bin/quest.dat");
      if(count < 0) {
         return new ItemData[0];
      } else {
         ItemData[] table = new ItemData[count];

         for(int i = 0; i < count; ++i) {
            ItemData quest = new ItemData();
            quest.name = readText();
            quest.text = readText();
            quest.label = readText();
            int rows = GameUtils.readShort();
            // A negative row count reads as no rows. The column order actorId, sceneId, state is
            // what Level.applyQuestStates relies on.
            quest.entries = new short[rows < 0?0:rows][3];

            for(int row = 0; row < quest.entries.length; ++row) {
               quest.entries[row][0] = GameUtils.readShort();
               quest.entries[row][1] = GameUtils.readShort();
               quest.entries[row][2] = GameUtils.readShort();
            }

            quest.status = GameUtils.readByte();
            // Any non-zero byte counts as visible.
            quest.visible = GameUtils.readByte() != 0;
            table[i] = quest;
         }

         GameUtils.closeResource();
         return table;
      }
   }

   private static MapEvent[] readScripts() {
      int count = openTable("/bin/script.dat");
      if(count < 0) {
         return new MapEvent[0];
      } else {
         MapEvent[] table = new MapEvent[count];

         for(int i = 0; i < count; ++i) {
            byte flags = GameUtils.readByte();
            String script = GameUtils.readUtf();
            // The id is stored as a byte, so script 200 gets id -56.
            table[i] = new MapEvent((byte)i, (byte)0, (byte)0, flags, script);
         }

         GameUtils.closeResource();
         return table;
      }
   }

   public static MenuItem getItem(int id) {
      // Not bounds-checked: an out-of-range id throws, as does any id before initTables has run.
      return items[id];
   }

   public static AnimationData getAnimation(int id) {
      return units[id];
   }

   public static ItemData getItemData(int id) {
      return itemData[id];
   }

   public static MapEvent getScript(int id) {
      return scripts[id];
   }

   /**
    * Stock is kept within 0..99: 95 + 10 gives 99, and 3 - 5 gives 0.
    */
   public static void changeStock(int id, int delta) {
      MenuItem item = items[id];
      int stock = item.quantity + delta;
      if(stock < 0) {
         stock = 0;
      } else if(stock > 99) {
         stock = 99;
      }

      item.quantity = (short)stock;
   }

   // owned items whose kind is one of kinds, in id order
   public static void collectItems(short[] kinds, Vector out) {
      for(int i = 0; i < items.length; ++i) {
         MenuItem item = items[i];
         // Only items with stock are listed; the kind order of kinds does not matter.
         if(item.quantity > 0) {
            for(int k = 0; k < kinds.length; ++k) {
               if(item.kind == kinds[k]) {
                  out.addElement(item);
                  break;
               }
            }
         }
      }

   }

   public static void collectItems(IntList ids, Vector out) {
      for(int i = 0; i < ids.size; ++i) {
         // Ids are not filtered by ownership; a bad id throws.
         out.addElement(getItem(ids.data[i]));
      }

   }

   // save block 1: short n; n x byte flags (common events)
   public static void saveEventFlags(DataOutputStream out) throws IOException {
      out.writeShort(scripts.length);

      for(int i = 0; i < scripts.length; ++i) {
         out.writeByte(scripts[i].flags);
      }

   }

   public static void loadEventFlags(DataInputStream in) throws IOException {
      int count = in.readShort();

      for(int i = 0; i < count; ++i) {
         // Flags beyond the current table are still read, so the stream stays aligned for the next
         // block; events missing from the save keep their flags.
         byte flags = in.readByte();
         if(i < scripts.length) {
            scripts[i].flags = flags;
         }
      }

   }

   // save block 2: short n; n x { byte priority; short rows; rows x short state } (quests)
   public static void saveQuests(DataOutputStream out) throws IOException {
      out.writeShort(itemData.length);

      for(int i = 0; i < itemData.length; ++i) {
         ItemData quest = itemData[i];
         out.writeByte(quest.status);
         // Only status and the state column are saved; names and the actor and scene columns
         // always come from quest.dat.
         out.writeShort(quest.entries.length);

         for(int row = 0; row < quest.entries.length; ++row) {
            out.writeShort(quest.entries[row][2]);
         }
      }

   }

   public static void loadQuests(DataInputStream in) throws IOException {
      int count = in.readShort();

      for(int i = 0; i < count; ++i) {
         // A quest beyond the current table still has all its bytes read and then dropped.
         ItemData quest = i < itemData.length?itemData[i]:null;
         byte status = in.readByte();
         int rows = in.readShort();
         if(quest != null) {
            quest.status = status;
         }

         for(int row = 0; row < rows; ++row) {
            short state = in.readShort();
            if(quest != null && row < quest.entries.length) {
               quest.entries[row][2] = state;
            }
         }
      }

   }

   // save block 3: short n; n x { short stock; short equipped } (items)
   public static void saveItems(DataOutputStream out) throws IOException {
      out.writeShort(items.length);

      for(int i = 0; i < items.length; ++i) {
         out.writeShort(items[i].quantity);
         out.writeShort(items[i].equippedCount);
      }

   }

   public static void loadItems(DataInputStream in) throws IOException {
      int count = in.readShort();

      // Everything is zeroed first, so items missing from the save end with no stock and none
      // equipped.
      for(int i = 0; i < items.length; ++i) {
         items[i].quantity = 0;
         items[i].equippedCount = 0;
      }

      for(int i = 0; i < count; ++i) {
         short stock = in.readShort();
         short equipped = in.readShort();
         if(i < items.length) {
            items[i].quantity = stock;
            items[i].equippedCount = equipped;
         }
      }

   }
}
