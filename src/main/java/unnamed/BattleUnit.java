/*
 * Holds one combatant's stats, skills and equipment, all derived from its record, and drives its
 * battle animation. The constructor copies the animation record's attributes from index 4 onward
 * into stats. enter() allocates the per-battle sprites and command queue, and release() drops them
 * again. runCommand() turns a menu choice into queued 4-int commands, which update() pops and runs
 * tick by tick; hits are resolved through formula strings evaluated against the acting unit, and
 * floating-number entries are pushed to the screen. Stat changes outside construction and loading
 * go through adjustStat, and save()/load() must keep the same field order.
 */
package unnamed;

import Engine.Midlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The constructor fixes the record-derived values once, while enter() and release() bracket each
 * battle. commands, deltas, group, effectSprites, sprite and screen are only set between those two
 * calls, so update(), runCommand() and the queue methods must not run outside them.
 */
public final class BattleUnit {
   public Sprite sprite;
   public Sprite gaugeSprite;
   public Image icon;
   public short unitId;
   public String name;
   /**
    * Copy of the record's attributes from index 4 onward, so stats[i] starts as attributes[i + 4];
    * getStat reads the unmodified record, not this array.
    */
   public int[] stats;
   /**
    * Skill ids. A party unit's ids go in through setSkill, so their passive effects are already
    * folded into stats; an enemy's are stored as plain ids.
    */
   public IntList skills;
   public short[] dropTable;
   /**
    * Item id equipped in each slot, or -1 for an empty slot; an item's slot is its
    * frameIndices[2].
    */
   public short[] equipment;
   public int skillIndex;
   /**
    * Pending floating numbers as int[3] {amount, kind 0/1/2, crit flag}, filled by flushDeltas and
    * shown one per eight update() calls.
    */
   private Vector deltas;
   // command queue: entries of 4 ints (op, arg, arg2, unused), starting mid-array so entries can be prepended
   private int[] commands;
   /**
    * Index of the next entry to pop. It starts at 40 so prependWait can push up to ten entries in
    * front before the index leaves the array.
    */
   private int queueStart;
   /**
    * One past the last entry, so ten entries fit after 40 in the 80-int array between drains; both
    * indices return to 40 whenever the queue empties.
    */
   private int queueEnd;
   /**
    * Targets of this unit's current action. runCommand reads element 0 as the unit to walk up to,
    * and ops 1 to 3 clear the list when they finish, so callers must fill it before each
    * runCommand.
    */
   public Vector group;
   public Vector effectSprites;
   private AnimationData data;
   private String spriteName;
   public boolean isEnemy;
   public int index;
   public boolean dead;
   public boolean showGauge;
   public boolean highlighted;
   public boolean showOverlay;
   /**
    * True while a popped command is in progress; advanceQueue sets it and clears it only when the
    * queue is empty.
    */
   public boolean running;
   public boolean needRefresh;
   public boolean pendingLevelUp;
   public short posX;
   public short posY;
   /**
    * Position saved when op 6 starts and restored by op 7, so an attack returns the unit to where
    * it stood.
    */
   private short homeX;
   private short homeY;
   /**
    * Current op and its two arguments, copied out of the queue entry by advanceQueue. opTick
    * counts update() calls since the pop, so it reads 1 on the op's first tick.
    */
   private int curOp;
   private int opArg;
   private int opArg2;
   private int opTick;
   /**
    * Zero when the next delta may be shown; otherwise it counts up to 8 to space the numbers
    * apart.
    */
   private int waitCounter;
   public int hpDelta;
   public int mpDelta;
   public int spDelta;
   /**
    * 1 when this unit's latest hit was doubled; it is carried as the third element of the hp delta
    * only.
    */
   private byte critFlag;
   BattleScreen screen;
   /**
    * Offset from posX/posY where floating numbers and miss markers for this unit are placed, read
    * from the sprite's part data in enter().
    */
   public short barX;
   public short barY;
   public byte bobFrame;
   /**
    * Last sprite frame whose hit boxes were processed, so a frame triggers once even though it
    * lasts several update() calls; -1 makes the next frame count as new.
    */
   private short lastState;
   public short gaugeX;
   public short gaugeY;
   public byte gaugeWidth;
   public byte gaugeHeight;
   private short hitX;
   private short hitY;
   /**
    * Number of frames in sequence 2 that carry boxes; a normal attack spreads its damage over
    * them.
    */
   private byte hitFrameCount;
   public Sprite turnIcon;

   public BattleUnit(int animationId, boolean isEnemy) {
      this.equipment = new short[GameUtils.skillSlotCount];
      this.showGauge = true;
      this.needRefresh = true;
      this.pendingLevelUp = false;
      this.posX = 0;
      this.posY = 0;
      this.hpDelta = 0;
      this.mpDelta = 0;
      this.spDelta = 0;
      this.data = ImageLoader.getAnimation(animationId);
      // The first attribute names the sprite file that enter() loads.
      this.spriteName = Integer.toString(this.data.attributes[0]);
      this.isEnemy = isEnemy;
      this.unitId = (short)animationId;
      this.name = this.data.name;
      // The first four attributes stay in the record and are read through getStat.
      this.stats = new int[this.data.attributes.length - 4];

      for(int i = 4; i < this.data.attributes.length; ++i) {
         this.stats[i - 4] = this.data.attributes[i];
      }

      StringBuffer buffer = new StringBuffer();
      // The display name is the record name between the \f and \g markers; for enemies, stat 0 and
      // a fixed label are inserted before the name.
      buffer.append("\\f");
      if (this.isEnemy) {
         buffer.append(this.stats[0]).append("级");
      }

      buffer.append(this.name).append("\\g");
      this.name = buffer.toString();
      // Capacity is at least 1, so a record without skills still gets a usable list.
      this.skills = new IntList(this.data.skillIds != null ? this.data.skillIds.length : 1);
      if (this.data.skillIds != null) {
         for(int i = 0; i < this.data.skillIds.length; ++i) {
            // setSkill returns -1 without adding when the item is null or not kind 2, so a party
            // unit may end with fewer skills than listed, while an enemy keeps every id.
            if (!this.isEnemy) {
               this.setSkill(ImageLoader.getItem(this.data.skillIds[i]), true, true);
            } else {
               this.skills.add(this.data.skillIds[i]);
            }
         }
      }

      // Equipment starts empty even for enemies; later equipping goes through the two-argument
      // setSkill.
      for(int i = 0; i < GameUtils.skillSlotCount; ++i) {
         this.equipment[i] = -1;
      }

      // Shares the record's array rather than copying it.
      this.dropTable = this.data.dropTable;
   }

   /**
    * Switches sequence only on a change, except that action 4 restarts even when already playing,
    * so each repeated hit replays it. Every action other than 0 is set to repeat 1; ops 1, 2 and 6
    * then wait for sprite.finished.
    */
   public final void setAction(byte action) {
      if (this.sprite.currentSequence != action || action == 4) {
         this.sprite.setSequence(action);
         if (action != 0) {
            this.sprite.setRepeat(1);
         }
      }

   }

   public final void enter(BattleScreen battleScreen) {
      // 20 entries of 4 ints, split evenly so the queue can grow both ways from index 40.
      this.commands = new int[80];
      this.queueEnd = this.queueStart = 40;
      this.highlighted = false;
      this.deltas = new Vector();
      this.group = new Vector();
      this.effectSprites = new Vector();
      this.needRefresh = true;
      this.screen = battleScreen;
      this.sprite = new Sprite();
      this.sprite.load(this.spriteName);
      this.barX = this.sprite.getPartData(0, 0, 1);
      this.barY = this.sprite.getPartData(0, 0, 2);
      // Attribute 1 of -1 means no icon; release() checks icon before releasing under the same
      // key.
      if (this.getStat(1) != -1) {
         this.icon = ImageLoader.loadImage(Integer.toString(this.getStat(1)));
      }

      // Only enemies get a gauge. Its rectangle comes from part offsets, with width and height
      // each reduced by 1.
      if (this.isEnemy) {
         (this.gaugeSprite = new Sprite()).load("10");
         this.gaugeX = this.sprite.getPartOffset(0, 0, 1);
         this.gaugeY = this.sprite.getPartOffset(0, 0, 2);
         this.gaugeWidth = (byte)(this.sprite.getPartOffset(0, 0, 3) - 1);
         this.gaugeHeight = (byte)(this.sprite.getPartOffset(0, 0, 4) - 1);
      }

      // Anchor for the hit effect sprites spawned by op 8.
      this.hitX = this.sprite.getPartData(0, 1, 1);
      this.hitY = this.sprite.getPartData(0, 1, 2);
      this.turnIcon = new Sprite();
      this.turnIcon.load("3");
      // Attribute 3 picks the sequence of the turn icon sprite.
      this.turnIcon.setSequence(this.getStat(3));
      // Reset before counting because enter() can run again for a later battle on the same unit.
      this.hitFrameCount = 0;

      // number of hit frames in the attack sequence
      for(int i = 0; i < this.sprite.getFrameCount(2); ++i) {
         if (this.sprite.getBoxCount(this.sprite.getSequenceFrame(2, i)) > 0) {
            ++this.hitFrameCount;
         }
      }

   }

   /**
    * Must follow enter(), because sprite, turnIcon and, for enemies, gaugeSprite are released
    * unconditionally. The unit keeps its stats, skills and equipment, but cannot update until
    * enter() runs again.
    */
   public final void release() {
      this.commands = null;
      this.deltas = null;
      this.group = null;
      this.effectSprites = null;
      if (this.icon != null) {
         ImageLoader.releaseImage(Integer.toString(this.getStat(1)));
         this.icon = null;
      }

      this.screen = null;
      this.sprite.release();
      this.sprite = null;
      if (this.isEnemy) {
         this.gaugeSprite.release();
         this.gaugeSprite = null;
      }

      this.turnIcon.release();
      this.turnIcon = null;
   }

   /**
    * Appends one entry, with the fourth int as padding. There is no bounds check, so at most ten
    * appends fit between drains.
    */
   public final void enqueue(int op, int arg, int arg2) {
      this.commands[this.queueEnd++] = op;
      this.commands[this.queueEnd++] = arg;
      this.commands[this.queueEnd++] = arg2;
      this.commands[this.queueEnd++] = 0;
   }

   /**
    * Pushes an op 8 entry in front of the queue, so the hit reaction runs at the next pop, ahead
    * of anything already queued. It writes back to front: from queueStart 40 it fills 39, 38 and
    * 37 with 0 and 36 with 8, leaving queueStart at 36 on the op.
    */
   private void prependWait() {
      this.commands[--this.queueStart] = 0;
      this.commands[--this.queueStart] = 0;
      this.commands[--this.queueStart] = 0;
      this.commands[--this.queueStart] = 8;
   }

   /**
    * Reads the raw record, so values here are unaffected by adjustStat.
    */
   public final int getStat(int index) {
      return this.data.attributes[index];
   }

   public final short getLabelTile(int index) {
      return this.data.frameXs[index];
   }

   /**
    * Adds amount, or sets it when absolute, floors the result at 0, then applies a per-index
    * ceiling. Stats 1, 3 and 5 are capped by stats 2, 4 and 6, and lowering stat 2 or 4 also pulls
    * stat 1 or 3 down. Example: with stats[1] 120 and stats[2] 150, adjustStat(2, -50, false)
    * makes stats[2] 100, then stats[1] drops from 120 to 100. A value floored at 0 skips the
    * ceiling switch entirely.
    */
   public final void adjustStat(int index, int amount, boolean absolute) {
      if (absolute) {
         this.stats[index] = amount;
      } else {
         this.stats[index] += amount;
      }

      if (this.stats[index] < 0) {
         this.stats[index] = 0;
      } else {
         switch(index) {
         case 0:
            if (this.stats[index] >= 99) {
               this.stats[index] = 99;
            }

            // Any non-negative change to stat 0 also zeroes stat 14, which has its own 9999999
            // ceiling below.
            this.stats[14] = 0;
            return;
         case 1:
            if (this.stats[1] >= this.stats[2]) {
               this.stats[1] = this.stats[2];
               return;
            }
            break;
         case 2:
            if (this.stats[2] >= 99999) {
               this.stats[2] = 99999;
            }

            if (this.stats[1] > this.stats[2]) {
               this.stats[1] = this.stats[2];
               return;
            }
            break;
         case 3:
            if (this.stats[3] >= this.stats[4]) {
               this.stats[3] = this.stats[4];
               return;
            }
            break;
         case 4:
            if (this.stats[4] >= 99999) {
               this.stats[4] = 99999;
            }

            if (this.stats[3] > this.stats[4]) {
               this.stats[3] = this.stats[4];
               return;
            }
            break;
         case 5:
            if (this.stats[5] > this.stats[6]) {
               this.stats[5] = this.stats[6];
               return;
            }
            break;
         case 6:
            if (this.stats[6] > 999) {
               this.stats[6] = 999;
               return;
            }
            break;
         case 14:
            if (this.stats[index] >= 9999999) {
               this.stats[index] = 9999999;
               return;
            }
            break;
         // Every index without its own case, such as 7 to 13, is capped at 9999; canUse repeats
         // these ceilings.
         default:
            if (this.stats[index] >= 9999) {
               this.stats[index] = 9999;
            }
         }
      }

   }

   /**
    * Adds or removes a kind-2 item as a learned skill, applying its stat pairs from
    * frameIndices[10] on: positive when adding, negative when removing. Returns -1 for null or
    * wrong kind, 1 if the skill is already learned, 2 when removing an unknown skill, and 0 on
    * success; only a 0 changes stats. With updateList false the list is left alone but the effects
    * still apply, so the caller owns the list change.
    */
   public final int setSkill(MenuItem item, boolean add, boolean updateList) {
      if (item == null || item.kind != 2) {
         return -1;
      } else {
         int sign = add ? 1 : -1;
         int found = -1;

         for(int i = 0; i < this.skills.size; ++i) {
            if (this.skills.data[i] == item.id) {
               found = i;
               break;
            }
         }

         if (add) {
            if (found != -1) {
               return 1;
            }

            if (updateList) {
               this.skills.add(item.id);
            }
         } else {
            if (found == -1) {
               return 2;
            }

            if (updateList) {
               this.skills.removeAt(found);
            }
         }

         this.applyEffects(item.frameIndices, sign, 10);
         return 0;
      }
   }

   /**
    * Equips or unequips a kind-0 item in slot frameIndices[2], applying its stat pairs from
    * frameIndices[6] on. Equipping returns 2 when frameIndices[3] is neither -1 nor attribute 2, 1
    * when stat 0 is below frameIndices[4], and 3 when the same id already sits in the slot.
    * Unequipping runs no checks and clears the item's slot.
    */
   public final int setSkill(MenuItem item, boolean equip) {
      if (item == null || item.kind != 0) {
         return -1;
      } else {
         int sign = equip ? 1 : -1;
         int keptHp = -1;
         int keptMp = -1;
         if (equip) {
            if (item.frameIndices[3] != -1 && item.frameIndices[3] != this.getStat(2)) {
               return 2;
            }

            if (this.stats[0] < item.frameIndices[4]) {
               return 1;
            }

            short slot = item.frameIndices[2];
            if (item.id == this.equipment[slot]) {
               return 3;
            }

            // Replacing an item first unequips the old one, saving stats 1 and 3 to restore
            // afterwards so the swap costs no current value. Example: stats[1] = stats[2] = 150
            // with an old +50 to stat 2. Unequipping drops both to 100, a new +80 raises stat 2 to
            // 180, and the restore puts stats[1] back to 150, still clamped by the new maximum.
            if (this.equipment[slot] != -1) {
               keptHp = this.stats[1];
               keptMp = this.stats[3];
               MenuItem previous = ImageLoader.getItem(this.equipment[slot]);
               this.setSkill(previous, false);
            }
         }

         item.equippedCount += sign;
         this.equipment[item.frameIndices[2]] = (short)(equip ? item.id : -1);
         this.applyEffects(item.frameIndices, sign, 6);
         // Only the replacement path sets both kept values; a plain equip or unequip leaves stats
         // 1 and 3 as the effects and clamps left them.
         if (keptHp != -1 && keptMp != -1) {
            this.adjustStat(1, keptHp, true);
            this.adjustStat(3, keptMp, true);
         }

         return 0;
      }
   }

   /**
    * Reads (type, amount) pairs from start. Types 0 to 7 map to stat indices 2, 4, 7, 8, 12, 10, 9
    * and 11, the same table as mapEffectType, and any other type skips its pair. Each amount is
    * scaled by sign, so applying with -1 undoes an earlier +1 except where adjustStat clamped.
    */
   private void applyEffects(short[] effects, int sign, int start) {
      int statIndex = 0;

      for(int i = start; i < effects.length; i += 2) {
         switch(effects[i]) {
         case 0:
            statIndex = 2;
            break;
         case 1:
            statIndex = 4;
            break;
         case 2:
            statIndex = 7;
            break;
         case 3:
            statIndex = 8;
            break;
         case 4:
            statIndex = 12;
            break;
         case 5:
            statIndex = 10;
            break;
         case 6:
            statIndex = 9;
            break;
         case 7:
            statIndex = 11;
            break;
         default:
            continue;
         }

         this.adjustStat(statIndex, effects[i + 1] * sign, false);
      }

   }

   /**
    * Writes stats as ints, then the skill count and ids as shorts, the equipment slots as shorts,
    * then the dead flag; load() reads the same order. The stats count is not written, so both
    * sides need units built from the same record. Any I/O error is swallowed, leaving the output
    * partial.
    */
   public final void save(DataOutputStream stream) {
      try {
         for(int i = 0; i < this.stats.length; ++i) {
            stream.writeInt(this.stats[i]);
         }

         stream.writeShort(this.skills.size);

         for(int i = 0; i < this.skills.size; ++i) {
            stream.writeShort(this.skills.data[i]);
         }

         short[] slots = this.equipment;
         DataOutputStream out = stream;

         // A failure here is swallowed separately, so writing still goes on to the dead flag.
         try {
            for(int i = 0; i < slots.length; ++i) {
               out.writeShort(slots[i]);
            }
         } catch (Exception e) {
         }

         stream.writeBoolean(this.dead);
      } catch (Exception e) {
      }
   }

   /**
    * Writes stats straight into the array without clamping and does not reapply skill or equipment
    * effects, since the saved stats already include them.
    */
   public final void load(DataInputStream stream) {
      try {
         for(int i = 0; i < this.stats.length; ++i) {
            this.stats[i] = stream.readInt();
         }

         int count = stream.readShort();
         // Cleared first so the loaded ids replace the constructor's list rather than append to
         // it.
         this.skills.clear();

         for(int i = 0; i < count; ++i) {
            this.skills.add(stream.readShort());
         }

         short[] slots = this.equipment;
         DataInputStream in = stream;

         try {
            for(int i = 0; i < slots.length; ++i) {
               slots[i] = in.readShort();
            }
         } catch (Exception e) {
         }

         this.dead = stream.readBoolean();
      } catch (Exception e) {
      }
   }

   /**
    * Pops the next entry into curOp, opArg and opArg2 and skips its padding int. When the queue is
    * empty it returns false and resets both indices to 40, so the array is reused from the middle
    * each time. opTick restarts at 0 so the op's first update() tick sees 1.
    */
   private boolean advanceQueue() {
      if (this.queueStart >= this.queueEnd) {
         this.queueStart = 40;
         this.queueEnd = 40;
         this.running = false;
         return false;
      } else {
         this.curOp = this.commands[this.queueStart++];
         this.opArg = this.commands[this.queueStart++];
         this.opArg2 = this.commands[this.queueStart++];
         ++this.queueStart;
         this.opTick = 0;
         this.running = true;
         return true;
      }
   }

   /**
    * Plans a menu action as queued ops and starts the first one at once; group must already hold
    * the targets. Command 1 queues walk, attack and return. Command 2 does the same for a skill
    * whose iconBounds[0] is -1 and otherwise queues only the cast. Command 3 queues only the item
    * use. Other values queue nothing but still pop whatever is pending.
    */
   public final void runCommand(int command, int arg) {
      MenuItem item;
      switch(command) {
      case 1:
         this.screen.setTitle(this.name + GameUtils.scriptTable[30]);
         BattleUnit leader = (BattleUnit)this.group.elementAt(0);
         // Stands 30 to the right of an enemy target and 30 to the left of a party target, at the
         // target's y.
         this.enqueue(6, leader.posX + (leader.isEnemy ? 30 : -30), leader.posY);
         this.enqueue(command, arg, 0);
         this.enqueue(7, 0, 0);
         break;
      case 2:
         item = ImageLoader.getItem(arg);
         this.screen.setTitle(GameUtils.scriptTable[31] + item.title);
         if (item.iconBounds[0] == -1) {
            BattleUnit front = (BattleUnit)this.group.elementAt(0);
            this.enqueue(6, front.posX + (front.isEnemy ? 30 : -30), front.posY);
            this.enqueue(command, arg, 0);
            this.enqueue(7, 0, 0);
         } else {
            this.enqueue(command, arg, 0);
         }
         break;
      case 3:
         item = ImageLoader.getItem(arg);
         this.screen.setTitle(GameUtils.scriptTable[32] + item.title);
         this.enqueue(command, arg, 0);
      }

      this.advanceQueue();
   }

   // replaces each "\<n>" placeholder with a stat or item value, then evaluates the expression
   private int evalFormula(BattleUnit other, String formula, MenuItem item, int index) {
      int pos;
      StringBuffer buffer;
      for(; (pos = formula.indexOf(92)) != -1; formula = buffer.toString()) {
         int value = 0;
         buffer = new StringBuffer(formula);
         String token = GameUtils.readNumber(buffer, pos + 1);
         buffer.delete(pos, pos + 1 + token.length());
         switch(Integer.parseInt(token)) {
         case 0:
            value = this.stats[7];
            break;
         case 1:
            value = this.stats[8];
            break;
         case 2:
            value = this.stats[10];
            break;
         case 3:
            value = this.stats[12];
            break;
         case 4:
            value = this.stats[0];
            break;
         case 5:
            value = this.stats[11];
            break;
         case 6:
            value = this.stats[2];
            break;
         case 7:
            value = this.stats[4];
            break;
         case 8:
            value = this.stats[6];
            break;
         case 9:
         default:
            break;
         case 10:
            value = other.stats[7];
            break;
         case 11:
            value = other.stats[8];
            break;
         case 12:
            value = other.stats[10];
            break;
         case 13:
            value = other.stats[12];
            break;
         case 14:
            value = other.stats[0];
            break;
         case 15:
            value = other.stats[11];
            break;
         case 16:
            value = other.stats[2];
            break;
         case 17:
            value = other.stats[4];
            break;
         case 18:
            value = other.stats[6];
            break;
         case 20:
            // nextInt can be negative, unlike code 21.
            value = GameUtils.random.nextInt();
            break;
         case 21:
            value = Math.abs(GameUtils.random.nextInt());
            break;
         case 22:
            // Skills read fixed offsets. Other kinds read the given entry of the 4-short groups
            // starting at 4, so index 1 reads frameIndices[10] for code 22 and frameIndices[9] for
            // code 23. Code 23 gives 0 for kinds other than 1 and 2.
            if (item.kind == 2) {
               value = item.frameIndices[4];
            } else {
               value = item.frameIndices[4 + (index << 2) + 2];
            }
            break;
         case 23:
            if (item.kind == 2) {
               value = item.frameIndices[3];
            } else if (item.kind == 1) {
               value = item.frameIndices[4 + (index << 2) + 1];
            }
         }

         buffer.insert(pos, value);
      }

      Vector tokens = new Vector();
      GameUtils.tokenize(formula, " ", tokens);

      return GameUtils.evaluateParenthesized(tokens);
   }

   /**
    * Decides, by the item type in frameIndices[1], whether using the item would change anything.
    * Type 1 scans 4-short entries from index 4 and passes if any named current value is below its
    * maximum. Type 2 passes only for a dead unit. Type 3 scans 2-short pairs and passes if any
    * boosted stat is under adjustStat's ceiling. Example: a type 1 entry of kind 0 on a unit at 80
    * of 100 returns true.
    */
   public final boolean canUse(MenuItem item) {
      switch(item.frameIndices[1]) {
      case 1:
         short[] restoreEffects = item.frameIndices;

         for(int i = 4; i < restoreEffects.length; i += 4) {
            switch(restoreEffects[i]) {
            case 0:
               if (this.stats[1] < this.stats[2]) {
                  return true;
               }
               break;
            case 1:
               if (this.stats[3] < this.stats[4]) {
                  return true;
               }
               break;
            case 2:
               if (this.stats[5] < this.stats[6]) {
                  return true;
               }
            }
         }
         break;
      case 2:
         if (this.dead) {
            return true;
         }
         break;
      case 3:
         short[] boostEffects = item.frameIndices;

         for(int i = 4; i < boostEffects.length; i += 2) {
            switch(boostEffects[i]) {
            case 0:
               if (this.stats[2] < 99999) {
                  return true;
               }
               break;
            case 1:
               if (this.stats[4] < 99999) {
                  return true;
               }
               break;
            case 2:
               if (this.stats[7] < 9999) {
                  return true;
               }
               break;
            case 3:
               if (this.stats[8] < 9999) {
                  return true;
               }
               break;
            case 4:
               if (this.stats[12] < 9999) {
                  return true;
               }
               break;
            case 5:
               if (this.stats[10] < 9999) {
                  return true;
               }
               break;
            case 6:
               if (this.stats[9] < 9999) {
                  return true;
               }
               break;
            case 7:
               if (this.stats[11] < 9999) {
                  return true;
               }
            }
         }
      }

      return false;
   }

    /**
     * Same type-to-stat table as applyEffects, returning -1 for a type outside 0 to 7.
     */
    private static int mapEffectType(int type) {
         int result = -1;
         {
             switch (type) {
               case 1:
                  result = 4;
                  break;
               case 0:
                  result = 2;
                  break;
               case 2:
                  result = 7;
                  break;
               case 3:
                  result = 8;
                  break;
               case 4:
                  result = 12;
                  break;
               case 5:
                  result = 10;
                  break;
               case 6:
                  result = 9;
                  break;
               case 7:
                  result = 11;
                 break;
            }
       }
      return result;
   }

   /**
    * Applies a used item to this unit by type. Type 3 adds every pair from index 4, and type 4
    * adds only the pair chosen by the game scene's statIndex. Other types build hp, mp and sp
    * deltas from 4-short entries and apply them to stats 1, 3 and 5. Returns true on every path.
    */
   public final boolean applyAction(BattleUnit source, MenuItem item, boolean undivided) {
      short[] effects = item.frameIndices;
      int offset = 0;
      if (item.frameIndices[1] == 3) {
         for(int i = 4; i < effects.length; i += 2) {
             int statIndex = mapEffectType(effects[i]);
             this.adjustStat(statIndex, effects[i + 1], false);
         }
      } else if (item.frameIndices[1] == 4) {
         // statIndex 2, for example, selects the pair at frameIndices[8] and [9].
         offset = 4 + 2 * Midlet.canvas.gameScene.statIndex;
         int statIndex = mapEffectType(effects[offset]);
         this.adjustStat(statIndex, effects[offset + 1], false);
      } else {
         this.critFlag = 0;
         this.mpDelta = 0;
         this.hpDelta = 0;
         this.spDelta = 0;
         // Only type 0 subtracts; the other types in this branch add.
         int sign = item.frameIndices[1] == 0 ? -1 : 1;

         for(int i = 4; i < effects.length; i += 4) {
            int amount;
            // Each entry is kind, flat amount, an unread short and a formula index. A negative
            // formula index uses the flat amount; otherwise the formula gets the entry number (i -
            // 4) / 4 for codes 22 and 23.
            if (effects[i + 3] < 0) {
               amount = sign * effects[i + 1];
            } else {
               amount = sign * this.evalFormula(source, GameUtils.formulaTable[effects[i + 3]], item, i - 4 >> 2);
            }

            switch(effects[i]) {
            case 0:
               this.hpDelta += amount;
               break;
            case 1:
               this.mpDelta += amount;
               break;
            case 2:
               this.spDelta += amount;
            }
         }

         // Unless undivided, a divisor above 1 in iconBounds[2] splits the totals by integer
         // division toward zero, so 25 over 2 gives 12 and -25 gives -12.
         if (!undivided && item.iconBounds[2] > 1) {
            this.hpDelta /= item.iconBounds[2];
            this.mpDelta /= item.iconBounds[2];
            this.spDelta /= item.iconBounds[2];
         }

         this.adjustStat(1, this.hpDelta, false);
         this.adjustStat(3, this.mpDelta, false);
         this.adjustStat(5, this.spDelta, false);
         // A unit left at 0 in stat 1 is dead; type 2 revives one that ends above 0.
         if (this.stats[1] <= 0) {
            this.dead = true;
         } else if (item.frameIndices[1] == 2) {
            this.dead = false;
         }
      }

      return true;
   }

   /**
    * Queues a floating number for each non-zero delta, hp first and with the crit flag, so a zero
    * change shows nothing here; callers add miss markers themselves.
    */
   public final void flushDeltas() {
      if (this.hpDelta != 0) {
         this.deltas.addElement(new int[]{this.hpDelta, 0, this.critFlag});
      }

      if (this.mpDelta != 0) {
         this.deltas.addElement(new int[]{this.mpDelta, 1, 0});
      }

      if (this.spDelta != 0) {
         this.deltas.addElement(new int[]{this.spDelta, 2, 0});
      }

   }

   /**
    * Pops a command if idle, advances the current op by one tick, then feeds at most one pending
    * delta to the screen. Ops 0, 7 and 8 complete in a single tick, while ops 1, 2, 3, 6 and 9 pop
    * the next entry only once their animation finishes.
    */
   public final void update() {
      if (!this.running) {
         this.advanceQueue();
      }

      if (this.running) {
         ++this.opTick;
         switch(this.curOp) {
         case 0:
            if (this.sprite.currentSequence != 0) {
               this.setAction((byte)0);
            }

            this.advanceQueue();
            break;
         case 1:
            Vector attackTargets = this.group;
            BattleUnit attacker = this;
            // The first tick starts attack sequence 2, and a party attacker gains stat 5 by 3 plus
            // randomInt(5) for each target.
            if (this.opTick == 1) {
               attacker.lastState = -1;
               attacker.setAction((byte)2);
               attacker.screen.lastScriptPos = -1;
               if (!attacker.isEnemy) {
                  int gain = 0;

                  for(int i = 0; i < attackTargets.size(); ++i) {
                     gain += 3 + GameUtils.randomInt(5);
                  }

                  attacker.adjustStat(5, gain, false);
               }
            }

            int newHp;
            BattleUnit entry;
            BattleUnit target;
            // Each new frame with hit boxes strikes every target. A hit formula result of 0 or
            // more hits; the damage formula is negated and split over hitFrameCount, taking at
            // least 1 per frame. Example: damage 30 over 3 hit frames takes 10 per frame, 20 on a
            // crit.
            if (attacker.lastState != attacker.sprite.currentFrame) {
               attacker.lastState = attacker.sprite.currentFrame;
               if (attacker.sprite.getBoxCount(attacker.sprite.getFrameId()) != 0) {
                  for(int i = 0; i < attackTargets.size(); ++i) {
                     boolean hit = false;
                     entry = (BattleUnit)attackTargets.elementAt(i);
                     target = entry;
                     BattleUnit source = attacker;
                     BattleUnit defender = entry;
                     defender.critFlag = 0;
                     defender.mpDelta = 0;
                     entry.hpDelta = 0;
                     entry.spDelta = 0;
                     if (defender.evalFormula(source, GameUtils.formulaTable[source.isEnemy ? GameUtils.enemyHitFormula : GameUtils.partyHitFormula], (MenuItem)null, 0) >= 0) {
                        defender.hpDelta = -defender.evalFormula(source, GameUtils.formulaTable[source.isEnemy ? GameUtils.enemyDamageFormula : GameUtils.partyDamageFormula], (MenuItem)null, 0);
                        defender.hpDelta /= source.hitFrameCount;
                        if (defender.hpDelta >= 0) {
                           defender.hpDelta = -1;
                        }

                        defender.critFlag = (byte)(defender.evalFormula(source, GameUtils.formulaTable[source.isEnemy ? GameUtils.enemyCritFormula : GameUtils.partyCritFormula], (MenuItem)null, 0) >= 0 ? 1 : 0);
                        if (defender.critFlag == 1) {
                           defender.hpDelta <<= 1;
                        }

                        hit = true;
                        // Stat 1 is set absolutely to the floored result rather than adjusted, and
                        // death is marked at 0.
                        newHp = defender.stats[1] + defender.hpDelta;
                        if (newHp < 0) {
                           newHp = 0;
                        }

                        if (newHp <= 0) {
                           defender.dead = true;
                        }

                        defender.adjustStat(1, newHp, true);
                     }

                     // A hit queues the target's number and makes it react before its other queued
                     // ops; a miss adds a zero-amount entry at the target's anchor.
                     if (hit) {
                        target.flushDeltas();
                        target.prependWait();
                     } else {
                        attacker.screen.effects.addElement(new int[]{0, 0, 0, target.posX + target.barX, target.posY + target.barY, 12, target.isEnemy ? 4 : -4});
                     }
                  }
               }
            }

            // When the attack sequence ends, each target queues op 9 if dead or op 0 otherwise,
            // party targets gain stat 5, and the target list and title are cleared.
            if (attacker.sprite.finished) {
               for(int i = 0; i < attackTargets.size(); ++i) {
                  entry = (BattleUnit)attackTargets.elementAt(i);
                  target = entry;
                  entry.enqueue(entry.dead ? 9 : 0, 0, 0);
                  if (!target.isEnemy) {
                     target.adjustStat(5, 2 + GameUtils.randomInt(3), false);
                  }
               }

               attackTargets.removeAllElements();
               attacker.screen.setTitle((String)null);
            }

            if (attacker.sprite.finished) {
               this.advanceQueue();
            }
            break;
         case 2:
            MenuItem skill = ImageLoader.getItem(this.opArg);
            Vector targets = this.group;
            BattleUnit caster = this;
            boolean done = false;
            short trigger = 0;
            Sprite effect;
            if (this.opTick == 1) {
               // A negative iconBounds[0] makes a melee skill played on the caster's sequence 6.
               // Otherwise the caster plays sequence 3 with an extra effect sprite at its
               // position, and the screen animation named by iconBounds[0] starts once that
               // sequence finishes.
               if (skill.iconBounds[0] < 0) {
                  caster.setAction((byte)6);
                  caster.screen.lastScriptPos = -1;
                  caster.lastState = -1;
               } else {
                  caster.setAction((byte)3);
                  (effect = new Sprite()).load("11");
                  effect.posX = caster.posX;
                  effect.posY = caster.posY;
                  caster.effectSprites.addElement(effect);
               }

               if (!caster.isEnemy) {
                  int gain = 0;

                  for(int i = 0; i < targets.size(); ++i) {
                     gain += 3 + GameUtils.randomInt(5);
                  }

                  caster.adjustStat(5, gain, false);
               }
            }

            if (skill.iconBounds[0] < 0) {
               if (caster.lastState != caster.sprite.currentFrame && caster.sprite.getBoxCount(caster.sprite.getFrameId()) != 0) {
                  trigger = 1;
                  caster.lastState = caster.sprite.currentFrame;
               }

               // Melee skills drive screen.runScript every tick and end with the caster's
               // sequence.
               caster.screen.runScript(caster.sprite);
               done = caster.sprite.finished;
            } else if (caster.sprite.finished) {
               if (!caster.screen.animPlaying) {
                  caster.screen.startActionAnim(Integer.toString(skill.iconBounds[0]));
                  caster.lastState = -1;
                  caster.screen.animPlaying = true;
                  // An iconBounds[1] of 1 centres the animation; otherwise each target shows its
                  // overlay until the skill is done.
                  caster.screen.animCentered = skill.iconBounds[1] == 1;
                  if (!caster.screen.animCentered) {
                     for(int i = 0; i < targets.size(); ++i) {
                        ((BattleUnit)targets.elementAt(i)).showOverlay = true;
                     }
                  }
               }

               if (caster.lastState != caster.screen.actionAnim.currentFrame) {
                  caster.lastState = caster.screen.actionAnim.currentFrame;
                  if (caster.screen.actionAnim.getBoxCount(caster.screen.actionAnim.getFrameId()) != 0) {
                     trigger = 1;
                  }
               }

               if (done = caster.screen.actionAnim.finished) {
                  caster.screen.animPlaying = false;
                  caster.screen.actionAnim.release();
                  caster.screen.actionAnim = null;
               }
            }

            // A triggered frame hits every target: type 1 skips the hit roll, and other types need
            // a result of 0 or more. The amount is frameIndices[3] when frameIndices[7] is
            // negative, else that formula. It is raised to at least 1, negated for type 0, divided
            // by iconBounds[2] when above 1, and doubled on a crit for type 0 only.
            if (trigger != 0) {
               for(int i = 0; i < targets.size(); ++i) {
                  entry = (BattleUnit)targets.elementAt(i);
                  target = entry;
                  MenuItem usedSkill = skill;
                  BattleUnit skillUser = caster;
                  target.mpDelta = 0;
                  entry.hpDelta = 0;
                  entry.spDelta = 0;
                  boolean affected = false;
                  if (usedSkill.frameIndices[1] != 1 && target.evalFormula(skillUser, GameUtils.formulaTable[skillUser.isEnemy ? GameUtils.enemyHitFormula : GameUtils.partyHitFormula], (MenuItem)null, 0) < 0) {
                     affected = false;
                  } else {
                     if (usedSkill.frameIndices[7] < 0) {
                        target.hpDelta = usedSkill.frameIndices[3];
                     } else {
                        target.hpDelta = target.evalFormula(skillUser, GameUtils.formulaTable[usedSkill.frameIndices[7]], usedSkill, 0);
                     }

                     if (target.hpDelta <= 0) {
                        target.hpDelta = 1;
                     }

                     if (usedSkill.frameIndices[1] == 0) {
                        target.hpDelta = -target.hpDelta;
                     }

                     if (usedSkill.iconBounds[2] > 1) {
                        target.hpDelta /= usedSkill.iconBounds[2];
                     }

                     if (usedSkill.frameIndices[1] == 0) {
                        target.critFlag = (byte)(target.evalFormula(skillUser, GameUtils.formulaTable[skillUser.isEnemy ? GameUtils.enemyCritFormula : GameUtils.partyCritFormula], (MenuItem)null, 0) >= 0 ? 1 : 0);
                        if (target.critFlag == 1) {
                           target.hpDelta <<= 1;
                        }
                     } else {
                        target.critFlag = 0;
                     }

                     target.adjustStat(1, target.hpDelta, false);
                     if (target.stats[1] <= 0) {
                        target.dead = true;
                     }

                     affected = true;
                  }

                  // Only offensive skills make a hit target react; misses get a zero-amount entry
                  // as in op 1.
                  if (affected) {
                     target.flushDeltas();
                     if (skill.frameIndices[1] == 0) {
                        target.prependWait();
                     }
                  } else {
                     caster.screen.effects.addElement(new int[]{0, 0, 0, target.posX + target.barX, target.posY + target.barY, 12, target.isEnemy ? 4 : -4});
                  }
               }
            }

            // On completion each target queues op 9 or op 0. Offensive skills give the caster and
            // each target the same stat 5 gain per target. A party caster pays frameIndices[6]
            // from stat 3 when frameIndices[5] is 1, and from stat 5 otherwise.
            if (done) {
               caster.setAction((byte)0);
               boolean offensive = skill.frameIndices[1] == 0;

               for(int i = 0; i < targets.size(); ++i) {
                  BattleUnit member = (BattleUnit)targets.elementAt(i);
                  entry = member;
                  member.enqueue(member.dead ? 9 : 0, 0, 0);
                  entry.showOverlay = false;
                  if (offensive) {
                     int spGain = 2 + GameUtils.randomInt(3);
                     caster.adjustStat(5, spGain, false);
                     member.adjustStat(5, spGain, false);
                  }
               }

               targets.removeAllElements();
               if (!caster.isEnemy) {
                  caster.adjustStat(skill.frameIndices[5] == 1 ? 3 : 5, -skill.frameIndices[6], false);
               }

               // Releases element 0 of effectSprites, expected to be the effect sprite added on
               // the first tick.
               if (skill.iconBounds[0] >= 0) {
                  ((Sprite)caster.effectSprites.elementAt(0)).release();
                  caster.effectSprites.removeElementAt(0);
               }

               caster.screen.setTitle((String)null);
            }

            if (done) {
               this.advanceQueue();
            }
            break;
         case 3:
            // Items always play the screen animation named by iconBounds[0], started on the first
            // tick when none is playing. Unlike op 2, the completion block runs before the trigger
            // block. On the final frame, targets queue their next op and the stock drops by one
            // before the last effects land, and prependWait still puts a reaction ahead of that
            // op.
            MenuItem item = ImageLoader.getItem(this.opArg);
            Vector itemTargetList = this.group;
            BattleUnit user = this;
            boolean itemTrigger = false;
            if (!user.screen.animPlaying) {
               user.screen.startActionAnim(Integer.toString(item.iconBounds[0]));
               user.lastState = -1;
               user.screen.animPlaying = true;
               user.screen.animCentered = item.iconBounds[1] == 1;
               if (!user.screen.animCentered) {
                  for(int i = 0; i < itemTargetList.size(); ++i) {
                     ((BattleUnit)itemTargetList.elementAt(i)).showOverlay = true;
                  }
               }
            }

            if (user.lastState != user.screen.actionAnim.currentFrame) {
               user.lastState = user.screen.actionAnim.currentFrame;
               if (user.screen.actionAnim.getBoxCount(user.screen.actionAnim.getFrameId()) != 0) {
                  itemTrigger = true;
               }
            }

            boolean itemDone;
            if (itemDone = user.screen.actionAnim.finished) {
               for(int i = 0; i < itemTargetList.size(); ++i) {
                  BattleUnit member = (BattleUnit)itemTargetList.elementAt(i);
                  member.enqueue(member.dead ? 9 : 0, 0, 0);
                  member.showOverlay = false;
               }

               user.screen.animPlaying = false;
               user.screen.actionAnim.release();
               user.screen.actionAnim = null;
               ImageLoader.changeStock(item.id, -1);
               user.screen.setTitle((String)null);
            }

            if (itemTrigger) {
               for(int i = 0; i < itemTargetList.size(); ++i) {
                  BattleUnit member;
                  (member = (BattleUnit)itemTargetList.elementAt(i)).applyAction(user, item, false);
                  member.flushDeltas();
                  // Only losses trigger a hit reaction, so gains do not interrupt the target.
                  if (member.hpDelta < 0 || member.mpDelta < 0 || member.spDelta < 0) {
                     member.prependWait();
                  }
               }
            }

            if (itemDone) {
               this.advanceQueue();
            }
            break;
         case 6:
            // frame 1 moves halfway towards the target, frame 2 arrives
            if (this.opTick == 1) {
               // Tick 1 only starts walk sequence 1 and saves the home point for op 7.
               this.setAction((byte)1);
               this.homeX = this.posX;
               this.homeY = this.posY;
            } else if (this.sprite.currentFrame == 1) {
               this.posX = (short)(this.homeX + (this.opArg - this.homeX >> 1));
               this.posY = (short)(this.homeY + (this.opArg2 - this.homeY >> 1));
               this.screen.needSort = true;
            } else if (this.sprite.currentFrame == 2) {
               this.posX = (short)this.opArg;
               this.posY = (short)(this.opArg2 + 1);
               this.screen.needSort = true;
            } else if (this.sprite.finished) {
               this.advanceQueue();
            }
            break;
         case 7:
            // Snaps back in one tick without animating the walk home.
            this.posX = this.homeX;
            this.posY = this.homeY;
            this.setAction((byte)0);
            this.screen.needSort = true;
            this.advanceQueue();
            break;
         case 8:
            (effect = new Sprite()).load("12");
            effect.setRepeat(1);
            effect.posX = (short)(this.posX + this.hitX + GameUtils.randomInt(10));
            effect.posY = (short)(this.posY + this.hitY + GameUtils.randomInt(10));
            this.effectSprites.addElement(effect);
            this.setAction((byte)4);
            this.advanceQueue();
            break;
         case 9:
            // Tick 1 hides an enemy's gauge and sets its gauge sprite to repeat 1. Later ticks
            // advance that sprite, or for a party unit check its own sprite, and pop once it
            // finishes.
            if (this.opTick == 1) {
               if (this.isEnemy) {
                  this.showGauge = false;
                  this.gaugeSprite.setRepeat(1);
               }
            } else {
               boolean gaugeDone;
               if (this.isEnemy) {
                  this.gaugeSprite.advance();
                  gaugeDone = this.gaugeSprite.finished;
               } else {
                  gaugeDone = this.sprite.finished;
               }

               if (gaugeDone) {
                  this.advanceQueue();
               }
            }
         }
      }

      // Shows one pending delta per eight calls. Showing one sets waitCounter to 1, the next seven
      // calls raise it to 8, which resets it to 0, and the call after that shows the next delta.
      // Each entry carries the anchor position and a final value whose sign differs between
      // enemies and party units.
      if (this.waitCounter == 0) {
         if (this.deltas.size() > 0) {
            this.waitCounter = 1;
            int[] delta = (int[])this.deltas.elementAt(0);
            this.screen.effects.addElement(new int[]{delta[0], delta[1], delta[2], this.posX + this.barX, this.posY + this.barY, 12, this.isEnemy ? 4 : -4});
            this.deltas.removeElementAt(0);
         }
      } else if (++this.waitCounter > 7) {
         this.waitCounter = 0;
      }

   }
}
