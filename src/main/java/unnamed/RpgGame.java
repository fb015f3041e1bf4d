/*
 * Runs the game session. It owns the script variables (integer switches, a flag bitset, string
 * variables, gold, coins, the party list and a reserve list), executes backtick-coded script
 * commands from a queue, and moves between the three scenes in scenes[]: 0 is the overlay menu, 1
 * is battle and 2 is the level. show() must run once before tick() or paint(), because it builds
 * the menu, the dialog, the effect list, the scenes and the two start-up commands. Each tick()
 * drains the queue through runScript() and executeCommand() only while blockCount is not positive
 * and waitTicks is zero; camera pans, waiting effects, payments and code 103 raise blockCount, and
 * many commands return false to end the current run early. Expressions are evaluated by evalInt(),
 * which tokenises the text, replaces variable references in resolveTokens() and lets GameUtils
 * compute the result, while accessSave(), loadSaveSlots() and teleport() move state between
 * memory, the record store and scene files.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class RpgGame
  extends Scene
{
  /**
   * Nesting depth of open switch blocks (code 49); depth - 1 indexes the innermost entries of
   * switchValues and caseMatched, and 0 means no block is open.
   */
  private byte switchDepth;
  /**
   * One evaluated switch value per open block, pushed by code 49 and popped by endSwitch, so the
   * list length always follows switchDepth.
   */
  private IntList switchValues = new IntList(5);
  /**
   * One Integer per open block: 0 while no case has matched yet, 1 after a case (19) or default
   * (22) matched, after which later case commands at that level are let through without a test.
   */
  private Vector caseMatched = new Vector();
  /**
   * Recomputed every tick as blockCount > 0; while it is true, tick does not call runScript, so
   * queued commands wait.
   */
  private boolean busy = false;
  /**
   * Counter of things that hold the script queue, such as camera pans, waiting effects, payment
   * and code 103; commands run only while it is zero or below, so every increment needs a matching
   * decrement somewhere.
   */
  public short blockCount;
  /**
   * Positive values are frames still to wait; a negative value -(n + 1) waits until the animation
   * of the actor with id n has finished, and zero means no wait.
   */
  public short waitTicks;
  public boolean refreshPending;
  /**
   * Number of ongoing activities such as pans, moving pictures and payment; while it is above
   * zero, tick switches Actor.updateEnabled off.
   */
  public short activeCount = 0;
  /**
   * Remembers whether Actor.updateEnabled was switched off, so tick only flips it on the
   * transitions of activeCount between zero and non-zero.
   */
  public boolean inActiveMode;
  /**
   * Set by runScript whenever a command other than an if (47) or switch (49) header reaches
   * executeCommand; checkTrigger clears it before running and reads it afterwards to learn whether
   * the triggered script did anything.
   */
  private boolean commandFired;
  /**
   * FIFO of String[] commands whose first element is a backtick code token and whose remaining
   * elements are the arguments.
   */
  private ObjectQueue commandQueue = new ObjectQueue();
  /**
   * Six script event ids set by code 11; -1 is the starting value and an argument of -2 leaves its
   * entry unchanged.
   */
  public byte[] hotkeyEvents = new byte[] { -1, -1, -1, -1, -1, -1 };
  /**
   * Kept between 0 and 9999999 by addGold; saved as an int.
   */
  public int gold = 0;
  /**
   * Kept between 0 and 99999 by addCoins; saved as an int.
   */
  public int coins;
  /**
   * Integer script variables read as `13[n] and written by `13 assignments; they are allocated by
   * a declaration line or rebuilt from a save.
   */
  private int[] switches;
  /**
   * Bitset of script flags, eight per byte; a declaration of n flags allocates (n + 7) / 8 bytes,
   * so 20 flags take 3 bytes.
   */
  public byte[] flags;
  /**
   * String script variables, read through the AA prefix and written by `104 lines; a declaration
   * fills every entry with "".
   */
  private String[] stringVars;
  /**
   * General result register written by `44 assignments, menu choices and the payment outcome (1
   * when paid, 0 when cancelled), and readable in expressions as `44.
   */
  public int lastChoice;
  /**
   * Item ids given by code 75, or null when that command had no arguments.
   */
  public short[] battleSupplyIds;
  /**
   * Save slot last loaded, reused when a save is requested with slot -1.
   */
  private byte slot;
  public Dialog dialogBox;
  public GameScreen menu;
  /**
   * Active party as BattleUnit objects; code 26 keeps it sorted by unitId, and startBattle adds
   * its members in this order.
   */
  public Vector actors = new Vector();
  /**
   * Units outside the active party; code 26 moves a unit from here into actors, and learnSkill
   * also searches here.
   */
  private Vector reserveActors = new Vector();
  /**
   * Sprite ids loaded by script commands, stored as key and value, so setSpriteLoaded(null, false)
   * can release them all at once.
   */
  private Hashtable loadedSprites;
  /**
   * Image names loaded by script commands, kept the same way so they can be released together on
   * teleport or hide.
   */
  private Hashtable loadedImages;
  /**
   * Shared PaySmsConfig instance; while its configLoaded is true, key input, tick and paint are
   * handed to its payment screen instead of the game.
   */
  private PaySmsConfig billing;
  /**
   * One-element wrapper reused by queueCommands to treat a single String[] command like an array
   * of commands; its content is replaced on every such call.
   */
  private Object[] argBuffer = new Object[1];
  /**
   * Filled by show(): index 0 is the overlay menu, 1 the battle screen and 2 the level, which
   * matches the values used by changeScene and sceneIndex.
   */
  private Scene[] scenes;
  private Scene currentScene;
  private boolean initialized = false;
  private boolean inSceneSwitch = false;
  /**
   * Index of the current scene, or -1 before the first changeScene; effects remember the value
   * current when they were made and are only updated and drawn while it matches.
   */
  private byte sceneIndex;
  private int pendingScene;
  /**
   * Effects sorted by ascending id by addEffect, so lower ids are painted first and lie underneath
   * higher ones.
   */
  private Vector effects;
  public boolean shaking;
  /**
   * Offsets picked at random each tick while shaking is on, and applied by paint as a translation
   * of the scene layer only.
   */
  private byte shakeX;
  private byte shakeY;
  public boolean showHud = true;
  /**
   * Music for the level scene, set by code 39 and played again by changeScene when scene 2 is
   * entered; -1 stops the music.
   */
  private short mapMusicId = -1;
  /**
   * Stat column chosen by code 120, read by translate and by the `120 token.
   */
  public byte statIndex;
  /**
   * Cleared at the start of every tick; paint draws the compact HUD panel only while it is true.
   */
  public boolean frameDirty = false;
  /**
   * Picture labels made by code 116, moved in tick and drawn in paint; null until the first label
   * is added and again after clearPictures.
   */
  private Vector pictures;

  /**
   * Restarts the music only when the id differs or the current track is not looping without end
   * (loopCount -1), so repeating a request for the playing track does not restart it; id -1 stops
   * playback and resets musicId so any later id starts fresh.
   */
  public final void playSound(int id) {
    if (this.engine.music.musicId != id || this.engine.music.loopCount != -1) {
      if (id != -1) {
        this.engine.music.play(id, -1);
      } else {
        this.engine.music.stop();
        this.engine.music.musicId = -1;
      }
    }
  }

  /**
   * Tears down the session: disposes level actors and the tileset, drops the dialog, menu, battle
   * screen and level, then releases every script-loaded sprite and image and all effects. The
   * release calls must run before their tables are set to null, because setSpriteLoaded and
   * setImageLoaded iterate those tables.
   */
  public final void hide() {
    Level level = this.engine.levelScene;
    for (int i = 0; i < level.actors.size(); i++) {
      ((Actor)level.actors.elementAt(i)).dispose();
    }
    TileMap map = level.map;
    map.graphics = null;
    map.image = null;
    ImageLoader.releaseImage(map.tilesetPath);
    map.tileset = null;
    this.engine.levelScene = null;

    Dialog dialog = this.dialogBox;
    dialog.game = null;
    dialog.cursor.release();
    dialog.cursor = null;
    this.dialogBox = null;

    GameScreen gameScreen = this.menu;
    gameScreen.uiSprites.release();
    gameScreen.uiSprites = null;
    this.menu = null;

    this.engine.battleScene = null;

    setSpriteLoaded(null, false);
    this.loadedSprites = null;
    setImageLoaded(null, false);
    this.loadedImages = null;
    for (int i = 0; i < this.effects.size(); i++) {
      ((Effect)this.effects.elementAt(i)).release();
    }
    this.effects = null;
  }

  /**
   * Opens a menu page chosen by tokens[1]: 0, 1 and 2 select states 6, 13 and 36; for example "1"
   * opens state 13.
   */
  private void openMenu(String[] tokens) {
    byte target = (byte)Integer.parseInt(tokens[1]);
    byte[] states = { 6, 13, 36 };
    this.menu.setState(states[target]);
    this.menu.initScreen();
  }

  /**
   * Builds the shop list from tokens: item ids up to a separator token, then triples of item-list
   * index, flag bit and amount. Example "`46 3 5 7 | 1 4 2" lists items 3, 5 and 7 plus one record
   * {1, 4, 2} for the item at index 1.
   */
  private void openShop(String[] tokens) {
    this.menu.setState(11);
    this.menu.initScreen();

    Vector items = new Vector();
    int i = 1;
    this.menu.purchaseRecords = new Vector();
    // item ids come first, a token ending in "|" closes the list
    for (; i < tokens.length; i++) {
      if (tokens[i].endsWith("|")) {
        i++;
        break;
      }
      items.addElement(ImageLoader.getItem(Integer.parseInt(tokens[i])));
    }
    // Each record needs three tokens after the separator, so the remaining token count has to be a
    // multiple of three.
    for (; i < tokens.length; i += 3) {
      short itemIndex = (short)Integer.parseInt(tokens[i]);
      short flagBit = (short)Integer.parseInt(tokens[i + 1]);
      short amount = (short)Integer.parseInt(tokens[i + 2]);
      this.menu.purchaseRecords.addElement(new short[] { itemIndex, flagBit, amount });
    }
    int size;
    // Sorts the records by descending item-list index, so that the removals below take out the
    // highest indices first and the indices still waiting to be removed do not shift.
    if ((size = this.menu.purchaseRecords.size()) > 1) {
      for (int a = 0; a < size - 1; a++) {
        for (int j = a; j < size; j++) {
          short[] ints = (short[])this.menu.purchaseRecords.elementAt(a);
          short[] ints2 = (short[])this.menu.purchaseRecords.elementAt(j);
          if (ints[0] < ints2[0]) {
            this.menu.purchaseRecords.setElementAt(ints2, a);
            this.menu.purchaseRecords.setElementAt(ints, j);
          }
        }
      }
    }

    if (size > 0) {
      for (int a = 0; a < size; a++) {
        short[] array = (short[])this.menu.purchaseRecords.elementAt(a);
        // Records whose flag is set keep their item and have their index replaced by that item's
        // id; records whose flag is clear keep the list index, which the next loop uses to remove
        // the item.
        if (GameUtils.getBit(this.flags, array[1])) {
          array[0] = (short)((MenuItem)items.elementAt(array[0])).id;
        }
      }
      int a = 0;
      // Removes each unflagged record together with its item; in descending order, removing index
      // 2 before index 0 from {A, B, C} leaves {B}, as intended.
      while (a < this.menu.purchaseRecords.size()) {
        short[] arrayOfShort = (short[])this.menu.purchaseRecords.elementAt(a);
        if (!GameUtils.getBit(this.flags, arrayOfShort[1])) {
          items.removeElementAt(arrayOfShort[0]);
          this.menu.purchaseRecords.removeElementAt(a);
          continue;
        }
        a++;
      }
    }

    // When no record survives, purchaseRecords is left null rather than empty.
    if (this.menu.purchaseRecords.size() <= 0) {
      this.menu.purchaseRecords = null;
    }

    this.menu.rightPanel.setItems(items, true);
  }

  /**
   * Switches to scene index (0 overlay, 1 battle, 2 level). It hides the old scene and shows the
   * new one, and inSceneSwitch stops tick and paint from touching the scene meanwhile.
   */
  private void changeScene(int index) {
    this.inSceneSwitch = true;
    try {
      this.pendingScene = index;
      // The loading indicator is shown except when going from battle to the level and when either
      // the current or the target scene is the overlay; for example level to battle (2 to 1) shows
      // it, and overlay to level does not.
      if ((this.sceneIndex != 1 || this.pendingScene != 2) && this.pendingScene != 0 && this.sceneIndex != 0) {
        this.engine.setLoading(true);
      }
      switch (this.pendingScene) {
        case 0:
          // The overlay scene plays track 0 except on first launch, battle plays track 1, and the
          // level plays the stored map music.
          if (!MenuScreen.firstLaunch) {
            playSound(0);
          }
          break;
        case 1:
          playSound(1);
          break;
        case 2:
          playSound(this.mapMusicId);
          break;
        default:
          break;
      }
      if (this.sceneIndex != -1 && this.currentScene != null) {
        this.currentScene.hide();
      }
      this.sceneIndex = (byte)index;
      this.currentScene = this.scenes[index];
      if (this.currentScene != null) {
        this.currentScene.show();
      }
    } catch (Exception exception) {
      return;
    } finally {
      KeyState.clearKeys();
      this.inSceneSwitch = false;
      this.engine.setLoading(false);
    }
  }

  /**
   * One-time setup: it resets the shared loader tables, creates the menu, the dialog and the
   * lists, registers the movement behaviours by the names later looked up with getBehavior, builds
   * the three scenes and queues the start-up commands. A second call does nothing because
   * initialized stays true.
   */
  public final void show() {
    if (!this.initialized) {
      this.initialized = true;
      this.sceneIndex = -1;

      ImageLoader.behaviors.clear();
      ImageLoader.clearCache();
      ImageLoader.initTables();
      ImageLoader.initUnits();
      ImageLoader.initScripts();

      this.menu = new GameScreen(this);
      this.dialogBox = new Dialog(this);
      this.effects = new Vector();
      this.actors = new Vector();

      this.loadedSprites = new Hashtable();
      this.loadedImages = new Hashtable();

      if (PaySmsConfig.instance == null) {
        PaySmsConfig.instance = new PaySmsConfig();
      }
      this.billing = PaySmsConfig.instance;

      // The names registered here ("still", "manual", "auto", "serial" and below "chase") are the
      // keys that script commands and teleport pass to ImageLoader.getBehavior.
      ImageLoader.put("still", new Behavior(this.engine));
      ImageLoader.put("manual", new PlayerControl(this.engine));
      ImageLoader.put("auto", new PatrolBehavior(this.engine));
      ImageLoader.put("serial", new ScriptBehavior(this.engine));

      this.engine.battleScene = new BattleScreen();
      this.engine.levelScene = new Level();
      this.engine.overlay = new MenuScreen();

      ImageLoader.put("chase", new ChaseBehavior(this.engine));

      this.engine.battleScene.engine = this.engine;
      this.engine.levelScene.engine = this.engine;
      this.engine.overlay.gameCanvas = this.engine;

      // The order fixes the scene indices used across this class: 0 overlay, 1 battle, 2 level.
      this.scenes = new Scene[3];
      this.scenes[0] = this.engine.overlay;
      this.scenes[1] = this.engine.battleScene;
      this.scenes[2] = this.engine.levelScene;

      // The first tick runs `40, which switches to the overlay scene, then `9, which adds effect
      // 50 of the opening type as an overlay.
      this.commandQueue.enqueue(new String[] { "`40" });
      this.commandQueue.enqueue(new String[] { "`9", "50", Integer.toString(GameUtils.openingEffectType), "1" });

      ImageLoader.loadSpriteData("6");
      ImageLoader.loadFrames("sprite/6", true);
    }
  }

  /**
   * Sets gold to amount when b is true and adds amount otherwise, then clamps the total to
   * 0..9999999; for example 9999990 + 20 gives 9999999.
   */
  public final void addGold(int amount, boolean b) {
    if (b) {
      this.gold = amount;
    } else {
      this.gold += amount;
    }
    if (this.gold < 0) {
      this.gold = 0;
    }
    if (this.gold > 9999999) {
      this.gold = 9999999;
    }
  }

  /**
   * Same as addGold but clamped to 0..99999; for example 5 - 10 gives 0.
   */
  public final void addCoins(int amount, boolean b) {
    if (b) {
      this.coins = amount;
    } else {
      this.coins += amount;
    }
    if (this.coins < 0)
      this.coins = 0;
    if (this.coins > 99999) {
      this.coins = 99999;
    }
  }

  /**
   * Loads (save false) or saves (save true) a slot. Slot 0..2 maps to record id slot + 1 in the
   * record store. Loading reads fields in exactly the order the save branch writes them, so both
   * branches must change together.
   */
  public final boolean accessSave(int slot, boolean save) {
    if (!save) {
      this.slot = (byte)slot;

      short sceneId;
      short posX;
      short posY;
      byte direction;
      try {
        RecordStore recordStore = RecordStore.openRecordStore("rpg2_v2_record", false);
        byte[] array = recordStore.getRecord(this.slot + 1);
        recordStore.closeRecordStore();
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        DataInputStream dis = new DataInputStream(bais);

        // A first byte of 0 marks an empty slot, which the save branch writes as a single-byte
        // record, so loading reports failure.
        if (dis.readByte() == 0) {
          return false;
        }
        // Skips the timestamp label, which only loadSaveSlots shows.
        dis.readUTF();
        this.switches = new int[dis.readShort()];
        for (int i = 0; i < this.switches.length; i++) {
          this.switches[i] = dis.readInt();
        }
        this.flags = new byte[dis.readShort()];
        for (int i = 0; i < this.flags.length; i++) {
          this.flags[i] = dis.readByte();
        }
        this.stringVars = new String[dis.readShort()];
        for (int i = 0; i < this.stringVars.length; i++) {
          this.stringVars[i] = dis.readUTF();
        }
        sceneId = dis.readShort();
        String mapName = dis.readUTF();
        posX = dis.readShort();
        posY = dis.readShort();
        // The player's facing, then a byte the save branch fills with overlayOffset and loading
        // skips.
        direction = dis.readByte();
        dis.readByte();

        // The player is rebuilt from the saved sprite name before its frame size, hidden state
        // (the saved isTriggered byte) and animation are applied.
        this.engine.levelScene.createPlayer(mapName);
        this.engine.levelScene.player.frameSize = dis.readByte();
        this.engine.levelScene.player.setHidden(dis.readByte() == 1);
        this.engine.levelScene.player.setAnimation(dis.readByte());
        ImageLoader.loadEventFlags(dis);
        ImageLoader.loadQuests(dis);
        ImageLoader.loadItems(dis);
        this.gold = dis.readInt();
        this.coins = dis.readInt();
        // Party and reserve counts are stored as single bytes, and each unit is saved as its id
        // followed by the unit's own data.
        byte count = dis.readByte();

        this.actors.removeAllElements();
        for (int i = 0; i < count; i++) {
          short actorId = dis.readShort();
          BattleUnit unit = new BattleUnit(actorId, false);
          unit.load(dis);
          this.actors.addElement(unit);
        }

        byte reserveCount = dis.readByte();
        this.reserveActors.removeAllElements();
        for (int i = 0; i < reserveCount; i++) {
          short unitId = dis.readShort();
          BattleUnit unit = new BattleUnit(unitId, false);
          unit.load(dis);
          this.reserveActors.addElement(unit);
        }

        dis.close();
        bais.close();
      } catch (Exception exception) {
        return false;
      }

      // After a good read, it rebuilds the map at the saved place, queues script 1 in front of the
      // queue and enters the level scene.
      teleport(sceneId, posX, posY, direction);
      runEvent(1);
      changeScene(2);
      return true;
    }
    // Saving needs the current scene to allow it (saveAllowed == 1); otherwise, and on any write
    // failure, message 27 is shown instead of message 26. The save branch always returns true.
    String title;
    if (this.engine.levelScene.saveAllowed == 1) {
      if (slot == -1) {
        slot = this.slot;
      }
      ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
      RecordStore store = null;

      try {
        dataOutputStream.writeByte(1);
        // The timestamp text is stored second and later shown as the slot label by loadSaveSlots.
        dataOutputStream.writeUTF(GameUtils.formatDateTime(System.currentTimeMillis()));

        dataOutputStream.writeShort(this.switches.length);
        for (int i = 0; i < this.switches.length; i++) {
          dataOutputStream.writeInt(this.switches[i]);
        }
        dataOutputStream.writeShort(this.flags.length);
        for (int j = 0; j < this.flags.length; j++) {
          dataOutputStream.writeByte(this.flags[j]);
        }
        dataOutputStream.writeShort(this.stringVars.length);
        for (int k = 0; k < this.stringVars.length; k++) {
          dataOutputStream.writeUTF(this.stringVars[k]);
        }

        dataOutputStream.writeShort(this.engine.levelScene.sceneId);
        Actor player = this.engine.levelScene.player;
        dataOutputStream.writeUTF(player.animation.spriteName);
        dataOutputStream.writeShort(player.posX);
        dataOutputStream.writeShort(player.posY);
        dataOutputStream.writeByte(player.facing);
        dataOutputStream.writeByte(player.overlayOffset);
        dataOutputStream.writeByte(player.frameSize);
        dataOutputStream.writeByte(player.isTriggered ? 1 : 0);
        dataOutputStream.writeByte(player.animState);

        ImageLoader.saveEventFlags(dataOutputStream);
        ImageLoader.saveQuests(dataOutputStream);
        ImageLoader.saveItems(dataOutputStream);

        dataOutputStream.writeInt(this.gold);
        dataOutputStream.writeInt(this.coins);
        dataOutputStream.writeByte(this.actors.size());
        for (int m = 0; m < this.actors.size(); m++) {
          BattleUnit actor = (BattleUnit)this.actors.elementAt(m);
          dataOutputStream.writeShort(actor.unitId);
          actor.save(dataOutputStream);
        }
        dataOutputStream.writeByte(this.reserveActors.size());
        for (int n = 0; n < this.reserveActors.size(); n++) {
          BattleUnit actor = (BattleUnit)this.reserveActors.elementAt(n);
          dataOutputStream.writeShort(actor.unitId);
          actor.save(dataOutputStream);
        }
        byte[] array = byteArrayOutputStream.toByteArray();
        dataOutputStream.close();
        byteArrayOutputStream.close();

        // The record store is created if missing, and slot becomes the one-based record id.
        store = RecordStore.openRecordStore("rpg2_v2_record", true);
        slot++;
        // With all three records present, only the chosen record is replaced; store.setRecord
        // needs the record to exist already.
        if (store.getNumRecords() >= 3) {
          store.setRecord(slot, array, 0, array.length);
        } else {
          // first save: create all three slots, empty ones hold a single 0 byte
          for (int i1 = 1; i1 <= 3; i1++) {
            if (i1 == slot) {
              store.addRecord(array, 0, array.length);
            } else {
              store.addRecord(new byte[] { 0 }, 0, 1);
            }
          }
        }
        store.closeRecordStore();
        title = GameUtils.scriptTable[26];
      } catch (Exception exception) {
        // the record was not written: close the store and say the save failed
        try {
          if (store != null) store.closeRecordStore();
        } catch (Exception e) {}
        title = GameUtils.scriptTable[27];
      }
    } else {
      title = GameUtils.scriptTable[27];
    }
    showDialog(-1, title, null, true, 0);
    return true;
  }

  /**
   * While a payment screen is up, the key goes to it as a game action and is cleared, and the
   * scene never sees it; otherwise the current scene receives the key.
   */
  public final void handleKey(int keyCode) {
    PaySmsConfig config = this.billing;
    if (config.configLoaded) {
      config.paySms.keyPressed(Midlet.canvas.getGameAction(keyCode));
      KeyState.clearKeys();
    }
    if (config.configLoaded) {
      return;
    }
    if (this.currentScene != null) {
      this.currentScene.handleKey(keyCode);
    }
  }

  /**
   * Executes queued commands until the queue is empty or a command returns false; the rest stays
   * queued for the next tick. Tokens that are not backtick codes (-1) are dropped.
   */
  private void runScript() {
    if (this.commandQueue != null) {
      while (this.commandQueue.items.size() > 0) {
        String[] args = (String[])this.commandQueue.dequeue();
        int code = GameUtils.parseBacktickValue(args[0]);
        if (code != -1) {
          if (code == 47) {
            // conditional block: skip up to the matching end when the condition is 0
            int ifDepth = 1;
            // When the condition is non-zero, the body simply runs, and its closing 48 later
            // reaches executeCommand, where the unknown code returns false and ends this run.
            if (evalInt(args[1]) == 0) {
              String[] skipped;
              while ((skipped = (String[])this.commandQueue.dequeue()) != null) {
                if (GameUtils.parseBacktickValue(skipped[0]) == 47) {
                  ifDepth++;
                } else if (GameUtils.parseBacktickValue(skipped[0]) == 48) {
                  ifDepth--;
                }
                if (ifDepth == 0) {
                  break;
                }
              }
            }
            continue;
          }
          // Switch header: pushes the evaluated value with a "not matched" marker and deepens the
          // nesting; the following 19 and 22 commands compare against it.
          if (code == 49) {
            int value = evalInt(args[1]);
            this.switchValues.add(value);
            this.caseMatched.addElement(new Integer(0));
            this.switchDepth++;
            continue;
          }
          this.commandFired = true;
          boolean success = true;
          try {
            // A command that throws is skipped with success left true, so the loop moves on to the
            // next command.
            success = executeCommand(code, args);
          } catch (Exception exception) {}
          if (!success) {
            return;
          }
        }
      }
    }
  }

  /**
   * Appends commands, either one String[] or an array of them. Returns false for null or empty
   * input, which checkTrigger relies on to tell that nothing was queued.
   */
  public final boolean queueCommands(Object[] commands, boolean priority) {
    if (commands == null || commands.length <= 0) {
      return false;
    }

    if (commands instanceof String[]) {
      this.argBuffer[0] = commands;
      commands = this.argBuffer;
    }

    Object[] saved = null;

    // priority commands go in front of what is already queued
    if (priority && this.commandQueue.items.size() > 0) {
      saved = new Object[this.commandQueue.items.size()];
      for (int a = 0; a < saved.length; a++) {
        saved[a] = this.commandQueue.dequeue();
      }
    }

    int i;
    for (i = 0; i < commands.length; i++) {
      String[] array;
      int a = GameUtils.parseBacktickValue((array = (String[])commands[i])[0]);
      // Outside the overlay scene, a teleport (6) or battle (70) is preceded by a waiting effect
      // 50: type 0 for teleports, and type 8 with key 0xFFFFFF for battles.
      if (this.sceneIndex != 0 && (a == 6 || a == 70)) {
        if (a == 6) {
          this.commandQueue.enqueue(new String[] { "`9", "50", "0", "1", "1" });
        } else if (a == 70) {
          this.commandQueue.enqueue(new String[] { "`9", "50", "8", "1", "1", "0", "16777215" });
        }
      }
      this.commandQueue.enqueue(array);
    }
    if (saved != null) {
      for (i = 0; i < saved.length; i++) {
        this.commandQueue.enqueue((String[])saved[i]);
      }
    }
    return true;
  }

  /**
   * Queues a script in front of pending commands: a negative id names a map event -id of the
   * current level, searched from the end so the last added match wins, and any other id names an
   * entry in the script table.
   */
  public final void runEvent(int id) {
    String[][] commands;
    if (id < 0) {
      Level level = this.engine.levelScene;
      int eventId = -id;
      MapEvent event = null;
      for (int i = level.mapEvents.size() - 1; i >= 0; i--) {
        MapEvent candidate = (MapEvent)level.mapEvents.elementAt(i);
        if (candidate.id == eventId) {
          event = candidate;
          break;
        }
      }
      commands = event.getCommands();
    } else {
      commands = ImageLoader.getScript(id).getCommands();
    }
    queueCommands(commands, true);
  }

  /**
   * Adds an effect, first releasing any effect with the same id so ids stay unique, then re-sorts
   * the list by ascending id; adding id 49 to [50] gives [49, 50], so 49 is drawn first.
   */
  private Effect addEffect(int id, int eventType, boolean overlay, boolean blocking, int argb, int key) {
    for (int i = 0; i < this.effects.size(); i++) {
      Effect effect;
      if ((effect = (Effect)this.effects.elementAt(i)).id == id) {
        effect.release();
        this.effects.removeElementAt(i);
        break;
      }
    }
    // The effect records the current sceneIndex, so tick and renderEffects only handle it while
    // that scene is active.
    Effect effect = new Effect(this.sceneIndex, id, eventType, overlay, blocking, argb, key);
    this.effects.addElement(effect);
    if (this.effects.size() > 0) {
      for (int i = 0; i < this.effects.size() - 1; i++) {
        for (int j = i; j < this.effects.size(); j++) {
          Effect effect1 = (Effect)this.effects.elementAt(i);
          Effect effect2 = (Effect)this.effects.elementAt(j);
          if (effect1.id > effect2.id) {
            this.effects.setElementAt(effect2, i);
            this.effects.setElementAt(effect1, j);
          }
        }
      }
    }
    return effect;
  }

  /**
   * Closes the innermost switch block; when the last one closes, both stacks are cleared outright.
   */
  private void endSwitch() {
    this.switchDepth = (byte)(this.switchDepth - 1);
    if (this.switchDepth == 0) {
      this.caseMatched.removeAllElements();
      this.switchValues.clear();
    } else {
      this.switchValues.removeAt(this.switchValues.size - 1);
      this.caseMatched.removeElementAt(this.caseMatched.size() - 1);
    }
  }

  // Runs one script command; returning false stops the script loop.
  private boolean executeCommand(int code, String[] args) {
    // Codes that end with break fall through to the final return false, which stops runScript for
    // this tick; codes that return true let the next command run at once.
    switch (code) {
      case 0:
        // Shows a dialog with a face id and text; the break ends this run so the dialog can take
        // over.
        showDialog(Integer.parseInt(args[1]), args[2], null, false, 0);
        break;
      case 1:
        // Evaluates an assignment or declaration line (see parseLine) and continues.
        parseLine(args[1]);
        return true;
      case 3: {
        // Spawns an actor: id, x, y, kind, args[5] (not read), direction, speed, name and
        // behaviour name; layer and mode come from GameUtils defaults unless args 10 and 11 are
        // given.
        byte id = (byte)Integer.parseInt(args[1]);
        int x = evalInt(args[2]);
        int y = evalInt(args[3]);
        byte kind = (byte)Integer.parseInt(args[4]);
        byte direction = (byte)evalInt(args[6]);
        byte speed = (byte)Integer.parseInt(args[7]);
        String name = args[8];
        String behaviorName = args[9];
        byte layer = GameUtils.defaultActorSpeed;
        if (args.length > 10) {
          layer = (byte)Integer.parseInt(args[10]);
        }
        byte mode = GameUtils.defaultWanderRadius;
        if (args.length > 11) {
          mode = (byte)Integer.parseInt(args[11]);
        }
        Level level = this.engine.levelScene;
        Actor actor = new Actor(id, kind, speed, layer, name, ImageLoader.getBehavior(behaviorName), null, mode, null);
        actor.reset(x, y, direction);
        level.actors.addElement(actor);
        // Kind 1 actors are also registered in the level's autoActors list.
        if (kind == 1) {
          level.autoActors.addElement(actor);
        }
        return true;
      }
      case 4:
        // Aborts the running script: drops every queued command and resets the switch stacks; with
        // argument 1, it queues `103, which then raises blockCount and holds the queue.
        this.commandQueue.clear();
        if (args.length > 1 && Integer.parseInt(args[1]) == 1) {
          queueCommands(new String[] { "`103" }, false);
        }
        this.switchDepth = 0;
        this.switchValues.clear();
        this.caseMatched.removeAllElements();
        return true;
      case 5:
        // Arguments other than 1 with fewer than three elements queue `5 0 0 and then a type 0
        // effect, both in front; since the later priority call goes first, the effect runs, then
        // `5 0 0, which ends here because it has three elements.
        if (args.length >= 2 && Integer.parseInt(args[1]) != 1) {
          if (args.length < 3) {
            this.engine.gameScene.queueCommands(new String[] { "`5", "0", "0" }, true);
            this.engine.gameScene.queueCommands(new String[] { "`9", "9", "0", "1", "1" }, true);
          }
          return true;
        }
        // Argument 1 or no argument: queues a type 1 waiting effect and turns level events on.
        this.engine.gameScene.queueCommands(new String[] { "`9", "9", "1", "1", "1" }, true);
        this.engine.levelScene.eventsActive = true;
        return true;
      case 6:
        teleport(evalInt(args[1]), evalInt(args[2]), evalInt(args[3]), evalInt(args[4]));
        return true;
      case 7:
        runEvent(Integer.parseInt(args[1]));
        return true;
      case 8: {
        // Copies the matching party unit (or every unit when no id is given) into the reserve list
        // and stops at the first match when an id is given; the party list itself is not changed
        // here.
        boolean all = args.length == 1;
        int unitId = args.length > 1 ? Integer.parseInt(args[1]) : -1;
        for (int i = 0; i < this.actors.size(); i++) {
          BattleUnit unit;
          if ((unit = (BattleUnit)this.actors.elementAt(i)).unitId == unitId || all) {
            this.reserveActors.addElement(unit);
            if (!all) {
              return true;
            }
          }
        }
        return true;
      }
      case 9: {
        int id = Integer.parseInt(args[1]);
        int type = Integer.parseInt(args[2]);
        boolean wait = false;
        // Type -1 finishes and removes effect id; any other type adds an effect with optional
        // overlay, wait, colour and key arguments, where key defaults to 0xFFFFFF.
        if (type == -1) {
          for (int i = 0; i < this.effects.size(); i++) {
            Effect effect;
            if ((effect = (Effect)this.effects.elementAt(i)).id == id) {
              effect.finish();
              effect.release();
              this.effects.removeElementAt(i);
              break;
            }
          }
        } else {
          int argb = 0;
          int key = 16777215;
          boolean overlay = false;
          if (args.length > 3) {
            overlay = Integer.parseInt(args[3]) == 1;
          }
          if (args.length > 4) {
            wait = Integer.parseInt(args[4]) == 1;
          }
          if (args.length > 5) {
            argb = Integer.parseInt(args[5]);
          }
          if (args.length > 6) {
            key = Integer.parseInt(args[6]);
          }
          addEffect(id, type, overlay, wait, argb, key);
        }
        // With the wait flag, the break ends this run so the effect is seen before the next
        // command.
        if (!wait) {
          return true;
        }
        break;
      }
      case 10: {
        // The last argument decides hidden (ends with "1") or shown, and every argument between is
        // an evaluated actor id; "`10 3 4 1" hides actors 3 and 4.
        int count = args.length - 2;
        boolean hidden = args[args.length - 1].endsWith("1");
        for (int i = 0; i < count; i++) {
          getActor(evalInt(args[i + 1])).setHidden(hidden);
        }
        return true;
      }
      case 11:
        // Exactly six values follow; -2 keeps the current entry.
        for (int i = 0; i < 6; i++) {
          byte value;
          if ((value = (byte)Integer.parseInt(args[i + 1])) != -2) {
            this.hotkeyEvents[i] = value;
          }
        }
        return true;
      case 12:
        getActor(Integer.parseInt(args[1])).setSpeedLevel(Integer.parseInt(args[2]));
        break;
      case 18:
        // Positive values wait that many frames. Values of 0 or less are moved one lower into the
        // actor-wait form, so "-3" becomes -4 and tick then waits for actor 3's animation.
        this.waitTicks = (short)evalInt(args[1]);
        if (this.waitTicks <= 0) {
          this.waitTicks--;
        }
        break;
      case 19:
      case 22: {
        // Case (19) and default (22) test the innermost switch; a default always matches because
        // expected equals current.
        int matched = ((Integer)this.caseMatched.elementAt(this.switchDepth - 1)).intValue();
        if (matched == 0) {
          int current = this.switchValues.data[this.switchDepth - 1];
          int expected = current;
          if (code == 19) {
            expected = Integer.parseInt(args[1]);
          }
          if (current != expected) {
            // skip to the next branch or the end of this block, stepping over nested blocks
            int pos = 0;
            // On a failed case, the queue is scanned for the next break (24), case (19) or end
            // (23) at this level, and complete nested 49..23 blocks are stepped over.
            while (pos < this.commandQueue.items.size()) {
              int next;
              if ((next = GameUtils.parseBacktickValue(((String[])this.commandQueue.get(pos++))[0])) == 49) {
                int nested = 1;
                while (pos < this.commandQueue.items.size()) {
                  int inner;
                  if ((inner = GameUtils.parseBacktickValue(((String[])this.commandQueue.get(pos++))[0])) == 49) {
                    nested++;
                  }
                  if (inner == 23) {
                    nested--;
                  }
                  if (nested == 0) {
                    break;
                  }
                }
                continue;
              }
              if (next != 24 && next != 19 && next != 23) {
                continue;
              }
              // An end closes the block and is consumed; a case is left at the front (pos is
              // stepped back) so it is tested next; a break is consumed with the body before it.
              // Example: on "case 1" with value 2 and queue [A, 24, case 2, B], A and 24 are
              // dropped and "case 2" runs next.
              if (next == 23) {
                endSwitch();
              } else if (next == 19) {
                pos--;
              }
              for (int k = 0; k < pos; k++) {
                this.commandQueue.dequeue();
              }
              return true;
            }
            return true;
          }
          // Marks this level as matched; later case commands at this level then pass straight
          // through until a break or the end.
          this.caseMatched.setElementAt(new Integer(1), this.switchDepth - 1);
        }
        return true;
      }
      case 20:
        for (int i = 1; i < args.length; i++) {
          // Refreshes each listed actor, then the level as a whole.
          this.engine.levelScene.refreshActor(evalInt(args[i]));
        }
        this.engine.levelScene.refresh();
        return true;
      case 21: {
        // The last argument (1 or not) sets the active flag of every actor listed before it.
        boolean active = evalInt(args[args.length - 1]) == 1;
        int last = args.length - 1;
        for (int i = 1; i < last; i++) {
          getActor(evalInt(args[i])).active = active;
        }
        return true;
      }
      case 23:
        endSwitch();
        return true;
      case 24:
        // Break: discards commands up to this block's end (23), dropping whole nested blocks, and
        // then closes the block.
        while (this.commandQueue.items.size() > 0) {
          String[] next = (String[])this.commandQueue.dequeue();
          int nextCode;
          if ((nextCode = GameUtils.parseBacktickValue(next[0])) == 49) {
            int nested = 1;
            while (this.commandQueue.items.size() > 0) {
              int inner;
              if ((inner = GameUtils.parseBacktickValue(((String[])this.commandQueue.dequeue())[0])) == 49) {
                nested++;
              } else if (inner == 23) {
                nested--;
              }
              if (nested == 0) {
                break;
              }
            }
            continue;
          }
          if (nextCode == 23) {
            endSwitch();
            break;
          }
        }
        return true;
      case 26: {
        // Moves the unit from the reserve into the party, or creates a new unit when it is not in
        // the reserve, then sorts the party by ascending unitId with pairwise swaps.
        boolean found = false;
        int unitId = evalInt(args[1]);
        for (int i = 0; i < this.reserveActors.size(); i++) {
          if (((BattleUnit)this.reserveActors.elementAt(i)).unitId == unitId) {
            this.actors.addElement(this.reserveActors.elementAt(i));
            this.reserveActors.removeElementAt(i);
            found = true;
            break;
          }
        }
        if (!found) {
          this.actors.addElement(new BattleUnit(unitId, false));
        }
        if (this.actors.size() > 1) {
          int size = this.actors.size();
          for (int i = 0; i < size - 1; i++) {
            for (int j = i; j < size; j++) {
              BattleUnit first = (BattleUnit)this.actors.elementAt(i);
              BattleUnit second = (BattleUnit)this.actors.elementAt(j);
              if (first.unitId > second.unitId) {
                this.actors.setElementAt(first, j);
                this.actors.setElementAt(second, i);
              }
            }
          }
        }
        return true;
      }
      case 27:
        // With an id, removes the first party unit with that id; with no argument, empties the
        // party.
        if (args.length != 1) {
          int unitId = evalInt(args[1]);
          for (int i = 0; i < this.actors.size(); i++) {
            if (((BattleUnit)this.actors.elementAt(i)).unitId == unitId) {
              this.actors.removeElementAt(i);
              return true;
            }
          }
          return true;
        }
        this.actors.removeAllElements();
        return true;
      case 29: {
        // Arguments are (item id, amount) pairs; 5 elements give (5 - 1) >> 1 = 2 pairs, read from
        // args[1], args[2] and args[3], args[4].
        int pairs = args.length - 1 >> 1;
        for (int i = 0; i < pairs; i++) {
          int amount = evalInt(args[(i << 1) + 2]);
          int itemId = evalInt(args[(i << 1) + 1]);
          if (amount == 0) {
            // 0 removes everything that is not equipped
            MenuItem item;
            int excess;
            if ((excess = (item = ImageLoader.getItem(itemId)).quantity - item.equippedCount) <= 0) {
              continue;
            }
            // With quantity 5 and 2 equipped, amount 0 becomes -3, leaving only the equipped
            // copies.
            amount = -excess;
          }
          ImageLoader.changeStock(itemId, amount);
        }
        break;
      }
      case 31:
        // With no arguments, releases every script-loaded image; otherwise the last argument
        // (non-zero loads) applies to each name before it.
        if (args.length == 1) {
          setImageLoaded(null, false);
        } else {
          boolean load = Integer.parseInt(args[args.length - 1]) != 0;
          int last = args.length - 1;
          for (int i = 1; i < last; i++) {
            setImageLoaded(args[i], load);
          }
        }
        return true;
      case 32:
        getActor(Integer.parseInt(args[1])).setInternalScript(ImageLoader.getBehavior(args[2]));
        return true;
      case 33:
        this.engine.levelScene.cameraTarget = getActor(evalInt(args[1]));
        return true;
      case 34: {
        int targetX;
        int targetY;
        int speed;
        if (args.length == 4) {
          targetX = evalInt(args[1]);
          targetY = evalInt(args[2]);
          speed = Integer.parseInt(args[3]);
        } else {
          Actor actor = this.engine.levelScene.findActorById(evalInt(args[1]));
          targetX = actor.posX;
          targetY = actor.posY;
          speed = Integer.parseInt(args[2]);
        }
        // The speed argument is doubled for the pan; a speed of 3 pans at 6.
        int panSpeed = speed << 1;
        TileMap map = this.engine.levelScene.map;
        int oldX = map.scrollX;
        int oldY = map.scrollY;
        // let the map clamp the target scroll, then restore it and pan there
        map.setScroll(targetX, targetY);
        Level level = this.engine.levelScene;
        int newX = map.scrollX;
        int newY = map.scrollY;
        // A pan is only started when none is running; it also drops the camera target and raises
        // both counters, so scripts wait until the level ends the pan.
        if (!level.panning) {
          level.panning = true;
          level.panX = (short)newX;
          level.panY = (short)newY;
          level.panSpeed = (short)panSpeed;
          level.cameraTarget = null;
          level.engine.gameScene.activeCount++;
          level.engine.gameScene.blockCount++;
        }
        map.scrollX = oldX;
        map.scrollY = oldY;
        break;
      }
      case 35: {
        // The last argument picks a mode for every actor listed before it: -3 and -2 switch
        // pass-through on and off, -1 hides the speech bubble, and any other value shows the
        // bubble with that sequence played once.
        int mode = Integer.parseInt(args[args.length - 1]);
        int last = args.length - 1;
        for (int i = 1; i < last; i++) {
          Actor actor = getActor(Integer.parseInt(args[i]));
          switch (mode) {
            case -3:
            case -2:
              actor.passThrough = mode == -3;
              break;
            default:
              actor.showSpeechBubble(mode != -1);
              if (mode != -1) {
                actor.bubbleAnimation.setSequence(mode);
                actor.bubbleAnimation.setRepeat(1);
              }
              break;
          }
        }
        return true;
      }
      case 36:
        this.engine.levelScene.setMode((byte)Integer.parseInt(args[1]));
        return true;
      case 37:
        changeScene(Integer.parseInt(args[1]));
        return true;
      case 38:
        this.shaking = Integer.parseInt(args[1]) == 1;
        return true;
      case 39:
        // Stored so that changeScene plays this track again whenever the level scene is entered.
        this.mapMusicId = (short)Integer.parseInt(args[1]);
        playSound(this.mapMusicId);
        return true;
      case 40:
        changeScene(0);
        return true;
      case 41:
        // With no arguments, releases every script-loaded sprite; otherwise the last argument
        // (non-zero loads) applies to each sprite id before it.
        if (args.length == 1) {
          setSpriteLoaded(null, false);
        } else {
          boolean load = Integer.parseInt(args[args.length - 1]) != 0;
          int last = args.length - 1;
          for (int i = 1; i < last; i++) {
            setSpriteLoaded(args[i], load);
          }
        }
        return true;
      case 45: {
        // Sets tile args[4] at column args[2], row args[3] of layer args[1] (0 and 1 with an
        // attribute value from args[5], default 0; 2 writes the attribute grid).
        int attr = 0;
        if (args.length > 5) {
          attr = Integer.parseInt(args[5]);
        }
        TileMap map = this.engine.levelScene.map;
        int layer = Integer.parseInt(args[1]);
        int column = Integer.parseInt(args[2]);
        int row = Integer.parseInt(args[3]);
        int tile = Integer.parseInt(args[4]);
        // Cells are stored row-major; with mapCols 20, row 3, column 5 is cell 65.
        int cell = row * map.mapCols + column;
        switch (layer) {
          case 0:
            map.layer1[cell] = (byte)tile;
            map.layer1Flags[cell] = (byte)attr;
            break;
          case 1:
            map.layer2[cell] = (byte)tile;
            map.layer2Flags[cell] = (byte)attr;
            break;
          case 2:
            map.attributes[row * map.mapCols + column] = (byte)tile;
            break;
          default:
            break;
        }
        // redraw the tile if it is inside the visible buffer
        if (layer != 2 && column >= map.firstTileX && column <= map.firstTileX + map.viewTilesX && row >= map.firstTileY && row <= map.firstTileY + map.viewTilesY) {
          // Tiles are 16 pixels and the buffer wraps around; with firstTileX 10, drawOffsetX 8 and
          // bufferWidth 256, column 14 is drawn at x = (4 << 4) + 8 = 72.
          map.drawTile(row, column, ((column - map.firstTileX << 4) + map.drawOffsetX) % map.bufferWidth, ((row - map.firstTileY << 4) + map.drawOffsetY) % map.bufferHeight);
        }
        return true;
      }
      case 46:
        openShop(args);
        break;
      case 62: {
        Actor actor;
        if ((actor = getActor(Integer.parseInt(args[1]))) != null) {
          // Gives the actor a queue of action rows parsed from "a,b/c,d" text (rows split on '/',
          // fields on ','); argument 3 equal to 0 continues at once, otherwise the run ends here.
          ObjectQueue actions = new ObjectQueue();
          String[][] table = GameUtils.parseTable(args[2], '/', ',');
          for (int i = 0; i < table.length; i++) {
            actions.enqueue(table[i]);
          }
          actor.setScriptNode(actions);
        }
        if (args.length > 3 && Integer.parseInt(args[3]) == 0) {
          return true;
        }
        break;
      }
      case 63:
        // Revives every party unit and passes stats 2 and 4 into stats 1 and 3 through adjustStat,
        // the same pair of calls levelUpActor makes.
        for (int i = 0; i < this.actors.size(); i++) {
          BattleUnit unit;
          (unit = (BattleUnit)this.actors.elementAt(i)).dead = false;
          unit.adjustStat(1, unit.stats[2], true);
          unit.adjustStat(3, unit.stats[4], true);
        }
        return true;
      case 64: {
        Actor actor;
        if ((actor = getActor(Integer.parseInt(args[1]))) != null) {
          actor.commandList = GameUtils.parseTable(args[2], '/', ',');
        }
        return true;
      }
      case 67: {
        int recordId = Integer.parseInt(args[1]);
        boolean once = Integer.parseInt(args[2]) == 1;
        // A one-time record whose bit is already set counts as bought at once (lastChoice 1)
        // without showing the payment screen.
        if (once && GameUtils.getBit(this.billing.recordData, recordId)) {
          this.lastChoice = 1;
          return true;
        }
        PaySmsConfig config = this.billing;
        MidiPlayer player = Midlet.canvas.music;
        // The current mute state is kept in soundWasEnabled so tick can restore it after the
        // payment ends.
        config.soundWasEnabled = player.muted;
        player.setMuted(true);
        config.recordId = recordId;
        RpgGame game = Midlet.canvas.gameScene;
        // Both counters rise and are lowered in tick when the payment reports a result; returning
        // false stops the script until then.
        game.blockCount++;
        game.activeCount++;
        config.configLoaded = true;
        // The payment settings come from the MIDlet property named by a fixed prefix plus the
        // record id.
        config.decodeConfig(Midlet.getProperty(new StringBuffer().append("SMS-Billing-Code").append(config.recordId).toString()));
        config.paySms.doBwPay(Integer.parseInt(config.cpid), config.recordId, config.extraText, true, config.cpidState != -1 && config.counter >= config.cpidState);
        // The canvas is paused only if it was not paused already, and pending remembers that so
        // tick does not unpause a canvas paused by something else.
        config.pending = Midlet.canvas.isPaused();
        if (!config.pending) {
          Midlet.canvas.setPaused(true);
        }
        return false;
      }
      case 68: {
        // Argument 0 turns collision and activity on for every kind 2 actor of the level; any
        // other value turns both off.
        boolean enable = Integer.parseInt(args[1]) == 0;
        Vector list = this.engine.levelScene.actors;
        for (int i = 0; i < list.size(); i++) {
          Actor actor;
          if ((actor = (Actor)list.elementAt(i)).kind == 2) {
            actor.collidable = enable;
            actor.active = enable;
          }
        }
        return true;
      }
      case 69:
        this.engine.quit();
        break;
      case 70:
        startBattle(args);
        break;
      case 71: {
        // Levels up every party unit, or only the unit given in args[2], args[1] times;
        // levelUpActor stops adding levels at 99.
        int unitId = -1;
        if (args.length > 2) {
          unitId = Integer.parseInt(args[2]);
        }
        int times = Integer.parseInt(args[1]);
        for (int t = 0; t < times; t++) {
          for (int i = 0; i < this.actors.size(); i++) {
            BattleUnit unit = (BattleUnit)this.actors.elementAt(i);
            if (unitId == -1 || unit.unitId == unitId) {
              levelUpActor(unit, 0);
            }
          }
        }
        return true;
      }
      case 72: {
        // Teaches every following evaluated skill id to the unit, searching the party first and
        // then the reserve.
        int unitId = evalInt(args[1]);
        int count = args.length - 2;
        for (int i = 0; i < count; i++) {
          learnSkill(unitId, evalInt(args[i + 2]));
        }
        return true;
      }
      case 73: {
        int delay = 0;
        if (args.length > 2) {
          delay = Integer.parseInt(args[2]);
        }
        // A message that waits for input, shown after an optional delay from args[2].
        showDialog(-1, args[1], null, true, delay);
        break;
      }
      case 74:
      case 110:
        // Code 74 loads and code 110 saves; the slot defaults to 0.
        accessSave(args.length > 1 ? Integer.parseInt(args[1]) : 0, code == 74);
        return true;
      case 75:
        this.battleSupplyIds = null;
        if (args.length - 1 != 0) {
          this.battleSupplyIds = new short[args.length - 1];
          for (int i = 0; i < this.battleSupplyIds.length; i++) {
            this.battleSupplyIds[i] = (short)Integer.parseInt(args[i + 1]);
          }
        }
        return true;
      case 76:
        // Shows a message without a face or name; the break ends this run.
        showMessage(args[1]);
        break;
      case 77:
      case 122: {
        BattleUnit unit;
        // Code 77 equips and code 122 removes each listed skill item on the party unit; unknown
        // units are ignored.
        if ((unit = findPartyUnit(evalInt(args[1]))) != null) {
          for (int i = 0; i < args.length - 2; i++) {
            unit.setSkill(ImageLoader.getItem(evalInt(args[i + 2])), code == 77);
          }
        }
        return true;
      }
      case 79:
        // Three elements set an item data status; five elements set the value of the entry whose
        // fields are [actor, scene, value], and if that scene is the current one the live actor
        // gets the map effect at once.
        if (args.length == 3) {
          ItemData data = ImageLoader.getItemData(Integer.parseInt(args[1]));
          data.status = (byte)Integer.parseInt(args[2]);
        } else if (args.length == 5) {
          ItemData data = ImageLoader.getItemData(Integer.parseInt(args[1]));
          int actorId = Integer.parseInt(args[3]);
          int sceneId = Integer.parseInt(args[2]);
          for (int i = 0; i < data.entries.length; i++) {
            if (data.entries[i][1] == sceneId && data.entries[i][0] == actorId) {
              data.entries[i][2] = (short)Integer.parseInt(args[4]);
              Actor actor;
              if (data.entries[i][1] == this.engine.levelScene.sceneId && (actor = getActor(data.entries[i][0])) != null) {
                actor.setMapEffect((byte)data.entries[i][2]);
              }
              return true;
            }
          }
          return true;
        }
        return true;
      case 80: {
        Actor actor = getActor(Integer.parseInt(args[1]));
        // Marks the actor to step back; the break ends this run.
        actor.stepBackState = 1;
        break;
      }
      case 83: {
        Actor actor;
        (actor = getActor(evalInt(args[1]))).reset(evalInt(args[2]), evalInt(args[3]), (byte)evalInt(args[4]));
        if (this.engine.levelScene.cameraTarget != null && actor.typeId == this.engine.levelScene.cameraTarget.typeId) {
          this.engine.levelScene.map.setScroll(actor.posX, actor.posY);
          this.engine.levelScene.map.render();
        }
        return true;
      }
      case 85: {
        // Without ids, enables every spawn area; with ids, enables the listed typeIds and disables
        // all others, so "`85 2" leaves only area 2 live.
        boolean all = false;
        short[] ids = null;
        if (args.length == 1) {
          all = true;
        } else {
          ids = new short[args.length - 1];
          for (int i = 0; i < ids.length; i++) {
            ids[i] = (short)Integer.parseInt(args[i + 1]);
          }
        }
        Vector spawns;
        int size = (spawns = this.engine.levelScene.spawns).size();
        for (int i = 0; i < size; i++) {
          SpawnTemplate spawn = (SpawnTemplate)spawns.elementAt(i);
          if (!all) {
            boolean matched = false;
            for (int j = 0; j < ids.length; j++) {
              if (spawn.typeId == ids[j]) {
                matched = true;
                spawn.enabled = true;
                break;
              }
            }
            if (!matched) {
              spawn.enabled = false;
            }
          } else {
            spawn.enabled = true;
          }
        }
        return true;
      }
      case 86: {
        // Adds a trigger area: typeId, hit mode, x, y, width, height and the script table that
        // checkTrigger runs on entry.
        SpawnTemplate spawn = new SpawnTemplate();
        spawn.enabled = true;
        spawn.typeId = (byte)Integer.parseInt(args[1]);
        spawn.hitMode = (byte)Integer.parseInt(args[2]);
        spawn.posX = (short)Integer.parseInt(args[3]);
        spawn.posY = (short)Integer.parseInt(args[4]);
        spawn.width = (short)Integer.parseInt(args[5]);
        spawn.height = (short)Integer.parseInt(args[6]);
        spawn.scripts = GameUtils.parseTable(args[7], '/', ',');
        this.engine.levelScene.spawns.addElement(spawn);
        return true;
      }
      case 89: {
        Actor actor;
        (actor = getActor(evalInt(args[1]))).animation.setSequence(evalInt(args[2]));
        actor.animation.setRepeat(Integer.parseInt(args[3]));
        return true;
      }
      case 91:
        // Choice dialog: from args[4] on, even positions are copied as numbers and odd ones become
        // 1 or 0 from an evaluated condition, so "… 1 `13[2]" gives the mask [1, switches[2] != 0
        // ? 1 : 0].
        if (args.length > 3) {
          int count = args.length - 4;
          this.dialogBox.choiceMask = new byte[count];
          for (int i = 0; i < count; i++) {
            int value;
            if (i % 2 == 0) {
              value = Integer.parseInt(args[i + 4]);
            } else {
              value = evalInt(args[i + 4]) != 0 ? 1 : 0;
            }
            this.dialogBox.choiceMask[i] = (byte)value;
          }
        }
        showDialog(Integer.parseInt(args[1]), args[2], args[3], false, 0);
        break;
      case 92:
        // Sets centring and the repeatable flag (argument 0 means repeatable) and drops the old
        // message and line offsets so the next text is laid out again.
        this.dialogBox.centered = Integer.parseInt(args[1]) == 1;
        this.dialogBox.repeatable = Integer.parseInt(args[2]) == 0;
        this.dialogBox.lineOffsets = null;
        this.dialogBox.message = null;
        return true;
      case 93:
        this.dialogBox.forcedX = evalInt(args[1]);
        return true;
      case 94:
        this.dialogBox.forcedY = evalInt(args[1]);
        return true;
      case 95:
        this.dialogBox.anchoredY = evalInt(args[1]);
        return true;
      case 96:
        this.dialogBox.forcedWidth = evalInt(args[1]);
        return true;
      case 98: {
        int id = Integer.parseInt(args[1]);
        boolean wait = Integer.parseInt(args[2]) == 1;
        // Sends the effect with this id to state 7; with the wait flag, the effect becomes
        // blocking and both counters rise so the script waits for it.
        int i = 0;
        while (i < this.effects.size()) {
          Effect effect;
          if ((effect = (Effect)this.effects.elementAt(i)).id != id) {
            i++;
            continue;
          }
          effect.state = 7;
          if (wait) {
            effect.blocking = true;
            this.blockCount++;
            this.activeCount++;
          }
          break;
        }
        if (!wait) {
          return true;
        }
        break;
      }
      case 99: {
        int unitId = Integer.parseInt(args[1]);
        for (int i = 0; i < this.actors.size(); i++) {
          if (((BattleUnit)this.actors.elementAt(i)).unitId == unitId) {
            this.actors.removeElementAt(i);
            break;
          }
        }
        return true;
      }
      case 100: {
        // Screen tint or fade with effect id 49 unless args[6] gives one; when args[1] is the `69
        // token, the command only removes the effect whose id is in args[3].
        int id = 49;
        if (args.length > 6) {
          id = Integer.parseInt(args[6]);
        }
        if (GameUtils.parseBacktickValue(args[1]) == 69 && args.length > 3) {
          id = Integer.parseInt(args[3]);
        }
        for (int i = 0; i < this.effects.size(); i++) {
          Effect effect;
          if ((effect = (Effect)this.effects.elementAt(i)).id == id) {
            effect.release();
            this.effects.removeElementAt(i);
            break;
          }
        }
        if (GameUtils.parseBacktickValue(args[1]) != 69) {
          int kind = Integer.parseInt(args[1]);
          // The colour is built from red, green and blue parts, so 255, 128, 0 gives 0xFF8000.
          int color = Integer.parseInt(args[2]) << 16 | Integer.parseInt(args[3]) << 8 | Integer.parseInt(args[4]);
          byte speed = 15;
          if (args.length > 5) {
            // The speed is cut to a byte and kept within 1..15 (default 15); 200 becomes the byte
            // -56 and so ends as 1.
            if ((speed = (byte)Integer.parseInt(args[5])) <= 0) {
              speed = 1;
            } else if (speed > 15) {
              speed = 15;
            }
          }
          // Kind 0 adds a non-blocking type 4 effect below the overlay, while kinds 1 and 2 add
          // blocking overlay effects of types 2 and 3 with the chosen speed.
          switch (kind) {
            case 0:
              addEffect(id, 4, false, false, color, 0);
              break;
            case 1:
              addEffect(id, 2, true, true, color, 0).speed = speed;
              break;
            case 2:
              addEffect(id, 3, true, true, color, 0).speed = speed;
              break;
            default:
              break;
          }
        }
        break;
      }
      case 101: {
        BattleScreen battle = this.engine.battleScene;
        for (int i = 0; i < battle.units.size(); i++) {
          BattleUnit unit;
          // Revives fallen party units in the current battle that are not waiting for a refresh,
          // and clears battleOver so the fight can go on.
          if (!(unit = (BattleUnit)battle.units.elementAt(i)).needRefresh && unit.dead && !unit.isEnemy) {
            unit.adjustStat(1, unit.stats[2], true);
            unit.adjustStat(3, unit.stats[4], true);
            unit.needRefresh = false;
            unit.dead = false;
          }
        }
        battle.battleOver = false;
        break;
      }
      case 102: {
        BattleScreen battle = this.engine.battleScene;
        for (int i = 0; i < battle.units.size(); i++) {
          BattleUnit unit;
          // Defeats every enemy at once: each enemy's hp delta becomes its full stat 1 value, the
          // change is applied, action 9 is queued, and the battle is set to animate.
          if ((unit = (BattleUnit)battle.units.elementAt(i)).isEnemy) {
            unit.mpDelta = 0;
            unit.spDelta = 0;
            unit.hpDelta = 0;
            unit.hpDelta = -unit.stats[1];
            unit.flushDeltas();
            unit.enqueue(9, 0, 0);
            unit.adjustStat(1, 0, true);
            unit.dead = true;
          }
        }
        battle.animating = true;
        break;
      }
      case 103:
        // Raises blockCount and continues only if it reaches 0, which happens only when it was -1;
        // otherwise the script stays held until other code lowers the count.
        this.blockCount++;
        if (this.blockCount == 0) {
          return true;
        }
        return false;
      case 105: {
        Actor actor;
        (actor = getActor(Integer.parseInt(args[1]))).animation.release();
        // Reloads the actor's animation from the evaluated number turned into a resource name,
        // then updates the actor so the new frames take effect.
        actor.animation.load(Integer.toString(this.engine.gameScene.evalInt(args[2])));
        actor.update();
        break;
      }
      case 106: {
        Level level = this.engine.levelScene;
        String name = args[1];
        Integer.parseInt(args[2]);
        // Rebuilds the player from the given sprite name; the second argument is parsed but not
        // used.
        level.createPlayer(name);
        return true;
      }
      case 107:
        openMenu(args);
        break;
      case 108:
        // Script id stored on the battle screen as its reward event.
        this.engine.battleScene.rewardEvent = (short)Integer.parseInt(args[1]);
        return true;
      case 109:
        this.showHud = Integer.parseInt(args[1]) == 1;
        return true;
      case 113: {
        Level level;
        (level = this.engine.levelScene).freezeColor = args.length > 3
            ? Integer.parseInt(args[1]) << 16 | Integer.parseInt(args[2]) << 8 | Integer.parseInt(args[3])
            : -1;
        boolean all = true;
        // With no arguments, every actor is affected; otherwise, only actors with typeId -1 are,
        // unless args[4] is 1.
        if (args.length != 1) {
          all = args.length > 4 ? Integer.parseInt(args[4]) == 1 : false;
        }
        boolean restore = level.freezeColor == -1;
        for (int i = 0; i < level.actors.size(); i++) {
          Actor actor;
          if (((actor = (Actor)level.actors.elementAt(i)).typeId == -1 || all)
              && (!restore || actor.kind != 2 || actor.wanderRadius == 0)) {
            if (restore) {
              actor.active = actor.savedActive;
            } else {
              actor.savedActive = actor.active;
              actor.active = false;
            }
          }
        }
        break;
      }
      case 114: {
        int unitId = Integer.parseInt(args[1]);
        int count;
        short[] data;
        (data = new short[(count = args.length - 2) + 4])[1] = 3;
        BattleUnit unit;
        if ((unit = findPartyUnit(unitId)) != null) {
          for (int i = 0; i < count; i++) {
            data[i + 4] = (short)evalInt(args[i + 2]);
          }
          unit.applyAction(unit, new MenuItem(0, 1, "", "", 0, null, data), true);
        }
        return true;
      }
      case 115:
        this.menu.showMenuPage(2, true);
        break;
      case 116: {
        // The argument count picks the action: 0 clears all pictures, 1 removes one by id, 5 adds
        // a fixed label showing an evaluated number, and 8 to 11 add a label that moves to a
        // second position.
        int argc = args.length - 1;
        switch (argc) {
          case 0:
            clearPictures();
            break;
          case 1: {
            int id = Integer.parseInt(args[1]);
            for (int i = 0; i < this.pictures.size(); i++) {
              TextLabel label;
              if ((label = (TextLabel)this.pictures.elementAt(i)).index == id) {
                label.dispose();
                this.pictures.removeElementAt(i);
                return true;
              }
            }
            return true;
          }
          case 5: {
            if (this.pictures == null) {
              this.pictures = new Vector();
            }
            int x = evalInt(args[3]);
            int y = evalInt(args[4]);
            this.pictures.addElement(new TextLabel(evalInt(args[1]), Integer.toString(evalInt(args[2])), x, y, args[5], x,
                y, args[5], false, 0));
            break;
          }
          case 8:
          case 9:
          case 10:
          case 11: {
            if (this.pictures == null) {
              this.pictures = new Vector();
            }
            boolean moving = true;
            // args[9] turns movement off when it is 0, args[10] is parsed but ignored, and
            // args[11] is the step size in pixels per tick (default 1).
            if (args.length > 9) {
              moving = Integer.parseInt(args[9]) != 0;
            }
            if (args.length > 10) {
              Integer.parseInt(args[10]);
            }
            int speed = 1;
            if (args.length > 11) {
              speed = Integer.parseInt(args[11]);
            }
            this.pictures.addElement(new TextLabel(evalInt(args[1]), args[2], evalInt(args[3]), evalInt(args[4]), args[5], evalInt(args[6]),
                evalInt(args[7]), args[8], moving, speed));
            break;
          }
          default:
            break;
        }
        return true;
      }
      case 120:
        this.statIndex = (byte)evalInt(args[1]);
        break;
      case 121:
        // Opens menu state 34 with the slot id and, unless the menu closed at once, lists the
        // items whose frameIndices[1] is 4, sorted by key.
        this.menu.lastSlot = (short)Integer.parseInt(args[1]);
        this.menu.setState(34);
        this.menu.initScreen();
        if (!this.menu.isFinished()) {
          Vector items = new Vector();
          ImageLoader.collectItems(new short[] { 1 }, items);
          int i = 0;
          while (i < items.size()) {
            if (((MenuItem)items.elementAt(i)).frameIndices[1] != 4) {
              items.removeElementAt(i);
              continue;
            }
            i++;
          }
          GameUtils.sortByKey(items);
          this.menu.rightPanel2.setItems(items, true);
        }
        break;
      case 123:
        this.dialogBox.forcedLines = evalInt(args[1]);
        return true;
      // Code 125 does nothing and continues.
      case 125:
        return true;
      default:
        break;
    }
    // Codes that break, and unknown codes such as the 48 that closes an if block, end the current
    // run here.
    return false;
  }

  /**
   * Loads or releases a script image and keeps loadedImages in step; a null name releases them
   * all. A name the image loader cannot load is loaded as a sprite instead, and the image table
   * still records it. Always returns true.
   */
  private boolean setImageLoaded(String nameId, boolean load) {
    if (nameId == null) {
      Enumeration element = this.loadedImages.elements();
      while (element.hasMoreElements()) {
        ImageLoader.releaseImage((String)element.nextElement());
      }
      this.loadedImages.clear();
    } else {
      String existing = (String)this.loadedImages.get(nameId);
      if (load) {
        if (existing == null) {
          this.loadedImages.put(nameId, nameId);
          if (ImageLoader.loadImage(nameId) == null) {
            setSpriteLoaded(nameId, load);
          }
        }
      } else {
        ImageLoader.releaseImage(nameId);
        this.loadedImages.remove(nameId);
      }
    }
    return true;
  }

  /**
   * Shows text at once, with no face and no wait for input, after token expansion.
   */
  public final void showMessage(String message) {
    message = expandTokens(message);

    this.dialogBox.show(-1, message, null, false, true, 0);
  }

  // Replaces %%n (switch), ##n (item title), @@n (frame label) and AAn (string variable).
  private String expandTokens(String message) {
    // Each prefix is replaced again and again until none is left, so "Got %%3 gold" with
    // switches[3] = 50 becomes "Got 50 gold"; a number is required after every prefix.
    String[] prefixes = { "%%", "##", "@@", "AA" };

    for (int i = 0; i < prefixes.length; i++) {
      int idx;
      while ((idx = message.indexOf(prefixes[i])) != -1) {
        StringBuffer sb = new StringBuffer(message);
        String str = GameUtils.readNumber(sb, idx + 2);

        sb.delete(idx, idx + str.length() + 2);
        int index = Integer.parseInt(str);

        switch (i) {
          case 0:
            sb.insert(idx, this.switches[index]);
            break;
          case 1:
            sb.insert(idx, ImageLoader.getItem(index).title);
            break;
          case 2:
            sb.insert(idx, ImageLoader.getAnimation(index).name);
            break;
          case 3:
            sb.insert(idx, this.stringVars[index]);
            break;
          default:
            break;
        }
        message = sb.toString();
      }
    }

    return message;
  }

  /**
   * Expands tokens in both the text and the optional speaker name before handing them to the
   * dialog box.
   */
  public final void showDialog(int faceId, String message, String name, boolean waitInput, int delay) {
    message = expandTokens(message);
    if (name != null) {
      name = expandTokens(name);
    }
    this.dialogBox.show(faceId, message, name, waitInput, false, delay);
  }

  /**
   * Loads or releases sprite data and its frame image, keeping loadedSprites in step; a null value
   * releases all of them. Loading an id already in the table does nothing.
   */
  private void setSpriteLoaded(String value, boolean load) {
    if (value == null) {
      Enumeration element = this.loadedSprites.elements();
      while (element.hasMoreElements()) {
        String key = (String)element.nextElement();
        ImageLoader.releaseSpriteData(key);
        ImageLoader.releaseImage(GameUtils.resolveSpritePath(key));
      }
      this.loadedSprites.clear();
      return;
    }
    String existing = (String)this.loadedSprites.get(value);
    if (load) {
      if (existing == null) {
        this.loadedSprites.put(value, value);
        int id;
        // Ids 501..999 are loaded as a sprite bundle and others as plain sprite data; both then
        // load frames from the resolved sprite path.
        if ((id = Integer.parseInt(value)) > 500 && id < 1000) {
          ImageLoader.loadSpriteBundle(value);
        } else {
          ImageLoader.loadSpriteData(value);
        }
        ImageLoader.loadFrames(GameUtils.resolveSpritePath(value), true);
        return;
      }
    } else {
      ImageLoader.releaseSpriteData(value);
      ImageLoader.releaseImage(GameUtils.resolveSpritePath(value));
      this.loadedSprites.remove(value);
    }
  }

  /**
   * Executes one assignment line whose first token is a variable code. A line of four tokens
   * declares the size of the switch, flag or string table, indexed forms such as "`13 [ 2 + 1 ] =
   * 7" store into one element, and the scalar codes 30, 44, 87 and 112 are set directly.
   */
  private void parseLine(String line) {
    Vector set = new Vector();

    GameUtils.tokenize(line, " ", set);

    int a = GameUtils.parseBacktickValue((String)set.elementAt(0));
    String exp = null;
    if (a != -1) {
      int index = -1;
      switch (a) {
        case 13:
        case 28:
        case 104: {
          // declaration: allocate the array
          if (set.size() == 4) {
            String b = (String)set.elementAt(2);
            switch (a) {
              case 13:
                this.switches = new int[Integer.parseInt(b)];
                break;
              case 28:
                this.flags = new byte[(Integer.parseInt(b) + 7) / 8];
                break;
              case 104:
                this.stringVars = new String[Integer.parseInt(b)];
                for (int i = 0; i < this.stringVars.length; i++) {
                  this.stringVars[i] = "";
                }
                break;
              default:
                break;
            }
            break;
          }
          int idx;
          // Splits at the first '='; the left part must contain the bracketed index, and the right
          // part is the value expression.
          for (idx = 0; idx < line.length() && line.charAt(idx) != '='; idx++) {}
          String base = line.substring(0, idx);
          exp = line.substring(idx + 1, line.length());

          int nestingLevel = 0;
          boolean inBrackets = false;
          int bracketStart = 0;
          int bracketEnd = 0;
          // Finds the first outermost bracket pair, counting nesting so "[ `13 [ 1 ] ]" keeps the
          // inner reference inside the index expression.
          for (int i = 0; i < base.length(); i++) {
            switch (base.charAt(i)) {
              case '[':
                if (!inBrackets) {
                  bracketStart = i + 1;
                  inBrackets = true;
                }
                nestingLevel++;
                break;
              case ']':
                nestingLevel--;
                break;
              default:
                break;
            }
            if (nestingLevel == 0 && inBrackets) {
              bracketEnd = i;
              break;
            }
          }
          index = evalInt(base.substring(bracketStart, bracketEnd));
          break;
        }
        case 30:
        case 44:
        case 87:
        case 112: {
          int idx;
          for (idx = 0; idx < line.length() && line.charAt(idx) != '='; idx++) {}
          // The whole right side is evaluated once; coins and gold go through the clamping setters
          // in absolute mode.
          int value = evalInt(line.substring(idx + 1, line.length()));
          switch (a) {
            case 30:
              addCoins(value, true);
              return;
            case 44:
              this.lastChoice = value;
              break;
            case 87:
              addGold(value, true);
              return;
            case 112:
              GameUtils.lastTime = value;
              return;
            default:
              break;
          }
          return;
        }
        default:
          break;
      }

      if (index != -1) {
        if (a != 104) {
          int value = evalInt(exp);
          switch (a) {
            case 13:
              this.switches[index] = value;
              return;
            case 28:
              // Any non-zero value stores the flag as 1.
              if (value != 0) {
                value = 1;
              }
              GameUtils.setBit(this.flags, index, value);
              break;
            default:
              break;
          }
          return;
        }
        // String assignment: tokens are expanded and variable references resolved, and only the
        // first resulting token is stored, so the value cannot contain spaces.
        exp = expandTokens(exp);
        Vector vector = new Vector();
        GameUtils.tokenize(exp, " ", vector);
        resolveTokens(vector);
        this.stringVars[index] = (String)vector.elementAt(0);
      }
    }
  }

  /**
   * Runs one frame. A payment in progress takes over completely; otherwise the dialog, HUD slide
   * or menu input, shaking and effects, script queue, update freeze, current scene and moving
   * pictures are advanced in that order.
   */
  public final void tick() {
    this.frameDirty = false;

    PaySmsConfig config = this.billing;
    String[] data;
    if (config.configLoaded && (data = config.paySms.update()) != null && data[0] != null) {
      int value;
      // Counters are lowered to balance the increase in code 67, and a successful payment sets the
      // record bit and stores it, so a later "once" request is skipped.
      if ((value = Integer.parseInt(data[0])) == 2 || value == 3) {
        // payment finished: 2 = paid, 3 = cancelled
        RpgGame game = Midlet.canvas.gameScene;
        game.blockCount--;
        game.activeCount--;
        config.configLoaded = false;
        if (value == 2) {
          game.lastChoice = 1;
          config.counter++;
          GameUtils.setBit(config.recordData, config.recordId, 1);
          config.syncRecordStore(true);
        } else {
          game.lastChoice = 0;
        }
        // The canvas is only resumed when code 67 was the one that paused it.
        if (!config.pending) {
          Midlet.canvas.setPaused(false);
        }
        Midlet.canvas.music.setMuted(config.soundWasEnabled);
      }
      KeyState.clearKeys();
    }
    if (config.configLoaded) {
      return;
    }
    this.dialogBox.update();

    GameScreen gameScreen = this.menu;
    if (!gameScreen.active) {
      Level level;
      if (gameScreen.canvas.sceneIndex == 2 && (level = gameScreen.canvas.engine.levelScene).eventsActive) {
        // slide the HUD panel away when the player walks near the bottom edge
        if (!gameScreen.needsRedraw) {
          // The panel starts hiding when the player is more than 292 pixels below the top of the
          // view.
          boolean low = level.player.posY - level.map.scrollY > 292;
          if (low && gameScreen.panelHeight == 0) {
            gameScreen.needsRedraw = true;
            gameScreen.scrollOffset = 4;
          } else if (!low && gameScreen.panelHeight == 28) {
            gameScreen.needsRedraw = true;
            gameScreen.scrollOffset = -4;
          }
        }
        // The panel moves 4 pixels per tick between 0 and 28: from 0 it takes 4, 8 … 28, then
        // overshoots to 32 and is clamped back to 28, when the slide stops.
        if (gameScreen.needsRedraw) {
          gameScreen.panelHeight += gameScreen.scrollOffset;
          if (gameScreen.scrollOffset > 0) {
            if (gameScreen.panelHeight > 28) {
              gameScreen.needsRedraw = false;
              gameScreen.panelHeight = 28;
            }
          } else if (gameScreen.panelHeight < 0) {
            gameScreen.needsRedraw = false;
            gameScreen.panelHeight = 0;
          }
        }
      }
    } else if (gameScreen.canvas.dialogBox.isIdle() && gameScreen.canvas.blockCount == 1) {
      switch (gameScreen.state) {
        case 2:
          gameScreen.handleItemConfirm();
          break;
        case 3:
          // Pick-list state: key bits 1 and 2 move through frameTable, which holds pairs, so its
          // length / 2 is the number of entries; 16 or 32 confirms by the first value of the pair
          // and 64 returns to state 16.
          gameScreen.cursorSprite.advance();
          if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
              case 1:
                gameScreen.frameIndex--;
                if (gameScreen.frameIndex < 0) {
                  gameScreen.frameIndex = (byte)((gameScreen.frameTable.length >> 1) - 1);
                }
                break;
              case 2:
                gameScreen.frameIndex++;
                gameScreen.frameIndex %= gameScreen.frameTable.length >> 1;
                break;
              case 16:
              case 32:
                switch (gameScreen.frameTable[gameScreen.frameIndex << 1]) {
                  case 28:
                  case 32:
                    gameScreen.setState(17);
                    break;
                  case 34:
                    gameScreen.units[gameScreen.unitIndex].setSkill(ImageLoader.getItem(gameScreen.units[gameScreen.unitIndex].equipment[gameScreen.selectedSlotIndex]), false);
                    gameScreen.state = 16;
                    break;
                  default:
                    break;
                }
                break;
              case 64:
                gameScreen.state = 16;
                break;
              default:
                break;
            }
            KeyState.clearKeys();
          }
          break;
        case 6:
          // Main options: eight entries with wraparound. The confirmed entry's part offset 0 opens
          // the save slots (8), 1 opens sound settings (10), and any other value closes the menu
          // and leaves that value in lastChoice.
          gameScreen.uiSprites.advance();
          if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
              case 1:
                if (gameScreen.subState > 0) {
                  gameScreen.subState--;
                  break;
                }
                gameScreen.subState = 7;
                break;
              case 2:
                if (gameScreen.subState + 1 < 8) {
                  gameScreen.subState++;
                  break;
                }
                gameScreen.subState = 0;
                break;
              case 16:
              case 32: {
                short choice;
                switch (choice = gameScreen.uiSprites.getPartOffset(9, gameScreen.subState, 0)) {
                  case 0:
                    gameScreen.setState(8);
                    break;
                  case 1:
                    gameScreen.setState(10);
                    break;
                  default:
                    gameScreen.close();
                    gameScreen.canvas.lastChoice = choice;
                    break;
                }
                break;
              }
              case 64:
                gameScreen.close();
                break;
              default:
                break;
            }
            KeyState.clearKeys();
          }
          break;
        case 8:
        case 9:
          // Three slots with wraparound; confirming in state 8 saves to the focused slot, and in
          // state 9 it closes the menu and quits.
          gameScreen.cursorSprite.advance();
          if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
              case 1:
                if (--gameScreen.focusIndex < 0) {
                  gameScreen.focusIndex = 2;
                }
                break;
              case 2:
                if (++gameScreen.focusIndex >= 3) {
                  gameScreen.focusIndex = 0;
                }
                break;
              case 16:
              case 32:
                if (gameScreen.state == 8) {
                  gameScreen.canvas.accessSave(gameScreen.focusIndex, true);
                  gameScreen.setState(6);
                  break;
                }
                gameScreen.close();
                Midlet.canvas.quit();
                break;
              case 64:
                gameScreen.setState(6);
                break;
              default:
                break;
            }
            KeyState.clearKeys();
          }
          break;
        case 10:
          if (KeyState.getKeys() != 0) {
            // Key bits 4 and 8 change the volume by 10; volume 0 mutes and raising it unmutes. Key
            // 64 restores the volume and mute state stored earlier, while confirm keeps them and
            // stores the settings.
            MidiPlayer player = gameScreen.canvas.engine.music;
            switch (KeyState.getKeys()) {
              case 4:
                if (player.volume > 9) {
                  player.setVolume(player.volume - 10);
                  if (player.volume == 0) {
                    player.setMuted(true);
                  }
                }
                break;
              case 8:
                if (player.volume < 91) {
                  if (player.muted) {
                    player.setMuted(false);
                  }
                  player.setVolume(player.volume + 10);
                }
                break;
              case 16:
              case 32:
              case 64:
                if (KeyState.getKeys() == 64) {
                  player.setVolume(gameScreen.previousVolume);
                  player.setMuted(gameScreen.previousMuted);
                } else {
                  gameScreen.canvas.engine.overlay.persistSettings(true);
                }
                gameScreen.setState(6);
                break;
              default:
                break;
            }
            KeyState.clearKeys();
          }
          break;
        case 11:
        case 12:
        case 23:
          gameScreen.handleShopPurchase();
          break;
        case 13:
          gameScreen.uiSprites.advance();
          // Opening and closing animations: state 13 enters 15 when its sprite finishes, and state
          // 14 closes the menu.
          if (gameScreen.uiSprites.finished) {
            gameScreen.setState(15);
          }
          break;
        case 14:
          gameScreen.uiSprites.advance();
          if (gameScreen.uiSprites.finished) {
            gameScreen.close();
            gameScreen.active = false;
          }
          break;
        case 15:
          // Party menu of five entries; the confirmed entry's part offset selects state 16, 19, 22
          // or 32, and any other value closes the menu and leaves that value in lastChoice.
          gameScreen.uiSprites.advance();
          gameScreen.iconSprite.advance();
          gameScreen.badgeSprite.advance();
          if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
              case 4:
                if (gameScreen.partyMenuIndex > 0) {
                  gameScreen.partyMenuIndex--;
                } else {
                  gameScreen.partyMenuIndex = 4;
                }
                gameScreen.setState(15);
                break;
              case 8:
                if (gameScreen.partyMenuIndex + 1 < 5) {
                  gameScreen.partyMenuIndex++;
                } else {
                  gameScreen.partyMenuIndex = 0;
                }
                gameScreen.setState(15);
                break;
              case 16:
              case 32: {
                short choice;
                switch (choice = gameScreen.uiSprites.getPartOffset(38, 4 + gameScreen.partyMenuIndex, 0)) {
                  case 0:
                    gameScreen.setState(16);
                    break;
                  case 1:
                    gameScreen.setState(19);
                    break;
                  case 2:
                    gameScreen.setState(22);
                    break;
                  case 3:
                    gameScreen.setState(32);
                    break;
                  default:
                    gameScreen.close();
                    gameScreen.canvas.lastChoice = choice;
                    break;
                }
                break;
              }
              case 64:
                gameScreen.setState(14);
                break;
              default:
                break;
            }
            KeyState.clearKeys();
          }
          break;
        case 16:
          // Unit and slot view: bits 1 and 2 cycle units, 4 and 8 cycle skill slots (slot 0 uses
          // sprite sequence 2, others 3), and the header shows the subtitle of the item in the
          // slot when one is equipped.
          gameScreen.headerLabel.scroll();
          gameScreen.iconSprite.advance();
          gameScreen.badgeSprite.advance();
          gameScreen.uiSprites.advance();
          if (KeyState.getKeys() != 0) {
            byte previousUnit = gameScreen.unitIndex;
            switch (KeyState.getKeys()) {
              case 1:
                if (gameScreen.unitIndex > 0) {
                  gameScreen.unitIndex--;
                  break;
                }
                gameScreen.unitIndex = (byte)(gameScreen.units.length - 1);
                break;
              case 2:
                gameScreen.unitIndex++;
                gameScreen.unitIndex %= gameScreen.units.length;
                break;
              case 4:
              case 8: {
                if (KeyState.getKeys() == 4) {
                  if (gameScreen.selectedSlotIndex > 0) {
                    gameScreen.selectedSlotIndex--;
                  } else {
                    gameScreen.selectedSlotIndex = (short)(GameUtils.skillSlotCount - 1);
                  }
                } else {
                  gameScreen.selectedSlotIndex++;
                  gameScreen.selectedSlotIndex %= GameUtils.skillSlotCount;
                }
                gameScreen.uiSprites.setSequence(gameScreen.selectedSlotIndex == 0 ? 2 : 3);
                short slotItem;
                if ((slotItem = gameScreen.units[gameScreen.unitIndex].equipment[gameScreen.selectedSlotIndex]) >= 0) {
                  MenuItem item = ImageLoader.getItem(slotItem);
                  gameScreen.headerLabel.setText(item.subtitle);
                }
                break;
              }
              case 16:
              case 32:
                gameScreen.setState(3);
                break;
              case 64:
                gameScreen.setState(15);
                break;
              default:
                break;
            }
            short itemId;
            if (gameScreen.unitIndex != previousUnit && (itemId = gameScreen.units[gameScreen.unitIndex].equipment[gameScreen.selectedSlotIndex]) >= 0) {
              MenuItem item = ImageLoader.getItem(itemId);
              gameScreen.headerLabel.setText(item.subtitle);
            }
            KeyState.clearKeys();
          }
          break;
        case 17:
          gameScreen.updateTradeMenu();
          break;
        case 18:
          gameScreen.handleUnitConfirm();
          break;
        case 19:
          gameScreen.handleUnitTab();
          break;
        case 21:
          gameScreen.handleUpgradeConfirm();
          break;
        case 22:
          gameScreen.uiSprites.advance();
          gameScreen.iconSprite.advance();
          gameScreen.badgeSprite.advance();
          if (KeyState.getKeys() != 0) {
            short previousTab = gameScreen.tabIndex;
            switch (KeyState.getKeys()) {
              case 4:
                if (--gameScreen.tabIndex < 0) {
                  gameScreen.tabIndex = 2;
                }
                break;
              case 8:
                gameScreen.tabIndex++;
                gameScreen.tabIndex %= 3;
                break;
              case 16:
              case 32:
                // Tab 0, 1 or 2 opens state 24, 27 or 31, and changing tabs redraws the page.
                gameScreen.setState((new byte[] { 24, 27, 31 })[gameScreen.tabIndex]);
                break;
              case 64:
                gameScreen.setState(15);
                break;
              default:
                break;
            }
            KeyState.clearKeys();
            if (gameScreen.tabIndex != previousTab) {
              gameScreen.showMenuPage(gameScreen.tabIndex, true);
            }
          }
          break;
        case 24:
        case 27:
        case 31:
          gameScreen.handleRootMenu();
          break;
        case 25:
        case 28:
        case 30:
          gameScreen.handleItemOptions();
          break;
        case 26:
          gameScreen.handleFocusNav();
          break;
        case 29:
          gameScreen.handleItemTargets();
          break;
        case 32:
          gameScreen.handleQuestList();
          break;
        case 33:
          gameScreen.headerLabel.scroll();
          switch (gameScreen.textBox.handleKeys()) {
            case 1:
            case 2:
              gameScreen.setState(32);
              break;
            default:
              break;
          }
          break;
        case 34:
        case 35:
          gameScreen.handleMainMenu();
          break;
        case 36: {
          int result;
          if ((result = gameScreen.helpBox.handleKeys()) != 1 && result != 2) {
            break;
          }
          gameScreen.close();
          break;
        }
        default:
          break;
      }
    }
    // While a menu is open, shaking and effects are frozen; only effects made in the current scene
    // are updated, and finished ones are completed, released and removed without skipping the next
    // element.
    if (this.menu.isFinished()) {
      if (this.shaking) {
        this.shakeX = (byte)GameUtils.randomInt(4);
        this.shakeY = (byte)GameUtils.randomInt(4);
      }
      int i = 0;
      while (i < this.effects.size()) {
        Effect effect;
        if ((effect = (Effect)this.effects.elementAt(i)).sceneIndex == this.sceneIndex) {
          effect.update();
          if (effect.finished) {
            effect.finish();
            effect.release();
            this.effects.removeElementAt(i);
            continue;
          }
        }
        i++;
      }
    }

    this.busy = this.blockCount > 0;
    // positive: frames to wait; negative: wait until that actor's animation ends
    if (this.waitTicks != 0) {
      // With waitTicks -4, the wait ends once actor 3's animation reports finished.
      if (this.waitTicks > 0) {
        this.waitTicks--;
      } else if (this.engine.levelScene.findActorById(-this.waitTicks - 1).animation.finished) {
        this.waitTicks = 0;
      }
    }
    // The queue runs only with no block held and no wait pending.
    if (!this.busy && this.waitTicks == 0 && this.commandQueue.items.size() > 0) {
      this.refreshPending = false;
      runScript();
    }

    if (this.activeCount > 0 && !this.inActiveMode) {
      this.inActiveMode = true;
      Actor.updateEnabled = false;
    }
    if (this.activeCount == 0 && this.inActiveMode) {
      this.inActiveMode = false;
      Actor.updateEnabled = true;
    }

    // The scene is ticked only outside a scene switch and while no menu is open.
    if (this.sceneIndex != -1 && this.currentScene != null && !this.inSceneSwitch && this.menu != null && this.menu.isFinished()) {
      this.currentScene.tick();
    }
    if (this.pictures != null) {
      for (int i = this.pictures.size() - 1; i >= 0; i--) {
        TextLabel label = (TextLabel)this.pictures.elementAt(i);
        label.lineCount++;
        // move the label towards its anchor, at most "speed" pixels per axis
        if (!label.stationary && label.moving && label.lineCount > 0) {
          // Example: origin (0, 0), anchor (10, -3), speed 4 gives steps (4, -3), (4, 0), (2, 0)
          // and ends at the anchor on the third tick, where moving is cleared and the counters the
          // label holds are released.
          label.lineCount = 0;
          label.stepX = (short)(label.anchorX - label.originX);
          if (Math.abs(label.stepX) > label.speed) {
            label.stepX = (short)(label.speed * GameUtils.sign(label.stepX));
          }
          label.stepY = (short)(label.anchorY - label.originY);
          if (Math.abs(label.stepY) > label.speed) {
            label.stepY = (short)(label.speed * GameUtils.sign(label.stepY));
          }
          label.originX += label.stepX;
          label.originY += label.stepY;
          if (label.originX == label.anchorX && label.originY == label.anchorY) {
            if (label.moving) {
              label.moving = false;
              if (label.blocking) {
                Midlet.canvas.gameScene.blockCount--;
              }
              Midlet.canvas.gameScene.activeCount--;
            }
          }
        }
      }
    }
  }

  /**
   * Disposes every picture label and drops the list; safe to call when none exist.
   */
  private void clearPictures() {
    if (this.pictures == null) {
      return;
    }
    for (int i = this.pictures.size() - 1; i >= 0; i--)
      ((TextLabel)this.pictures.elementAt(i)).dispose();
    this.pictures = null;
  }

  /**
   * Draws one frame. A payment screen replaces everything; otherwise the order is scene, pictures
   * and under-dialog effects inside the shake translation, then HUD or menu, dialog and overlay
   * effects without it.
   */
  public final void paint(Graphics g) {
    PaySmsConfig config = this.billing;
    if (config.configLoaded) {
      config.paySms.paint(g);
    }
    if (config.configLoaded) {
      return;
    }

    if (this.shaking) g.translate(this.shakeX, this.shakeY);

    if (this.currentScene != null && !this.inSceneSwitch) {
      this.currentScene.paint(g);
    }
    if (this.pictures != null) {
      for (int i = 0; i < this.pictures.size(); i++) {
        TextLabel label = (TextLabel)this.pictures.elementAt(i);
        g.setClip(0, 0, 240, 320);
        g.drawImage(label.image, label.originX, label.originY, 20);
      }
    }

    renderEffects(g, false);

    // Undoes the shake so HUD and dialog stay still.
    if (this.shaking) g.translate(-g.getTranslateX(), -g.getTranslateY());

    if (this.showHud) {
      GameScreen screen = this.menu;
      if (!screen.active) {
        // Outside a menu, the small panel is drawn only on frames marked dirty, shifted down by
        // the current slide height.
        if (screen.canvas.frameDirty) {
          GameUtils.drawScene(g, screen.uiSprites, 19, 5, false, 120, 160 + screen.panelHeight);
        }
      } else {
        switch (screen.state) {
          case 2:
          case 3:
          case 16:
          case 17:
          case 18:
          case 19:
          case 21:
          case 22:
          case 23:
          case 24:
          case 25:
          case 26:
          case 27:
          case 28:
          case 29:
          case 30:
          case 31:
          case 32:
          case 33:
            screen.paint(g);
            break;
          case 5:
            break;
          case 6: {
            GameUtils.drawScene(g, screen.uiSprites, 9, 10);
            short[] bounds = GameUtils.boxBounds;
            GameUtils.getTileBounds(screen.uiSprites, 9, screen.subState, bounds);
            screen.uiSprites.drawAt(g, bounds[0], bounds[1]);
            break;
          }
          case 8:
          case 9: {
            GameUtils.drawScene(g, screen.uiSprites, 20, 5);
            short[] bounds = GameUtils.boxBounds;
            for (int i = 0; i < 3; i++) {
              GameUtils.getTileBounds(screen.uiSprites, 20, i, bounds);
              short left = bounds[0];
              short top = bounds[1];
              short width = bounds[2];
              short height = bounds[3];
              if (screen.focusIndex == i) {
                GameUtils.drawScene(g, screen.uiSprites, 21, 0, false, left, top);
                GameUtils.fillScreenBoundsScaled(screen.uiSprites, 21, 0, bounds, false);
                screen.cursorSprite.drawAt(g, left + bounds[0], top + bounds[1]);
              }
              // Slot names are centred in their boxes: box width 200 and text width 120 put the
              // text at left + 40.
              GameUtils.drawText(g, screen.saveNames[i], left + (width - screen.saveNameWidths[i] >> 1), top + (height - 18 >> 1));
            }
            break;
          }
          case 10: {
            GameUtils.drawScene(g, screen.uiSprites, 22, 4);
            short[] bounds = GameUtils.boxBounds;
            GameUtils.getTileBounds(screen.uiSprites, 22, 0, bounds);
            // Volume in steps of 10 picks the bar frame, so 70 shows frame 7.
            screen.volumeSprite.drawFrame(g, screen.canvas.engine.music.volume / 10, bounds[0], bounds[1]);
            break;
          }
          case 11:
          case 12: {
            GameUtils.drawScene(g, screen.uiSprites, 23, 6);
            short[] bounds = GameUtils.boxBounds;
            GameUtils.getTileBounds(screen.uiSprites, 23, 3, bounds);
            GameUtils.drawNumber(g, GameUtils.pointerSprite, bounds[0], bounds[1], screen.canvas.gold, false, true);
            screen.rightPanel.paint(g);
            if (screen.state == 12) {
              screen.paintAmountPanel(g);
            }
            break;
          }
          case 13:
          case 14:
          case 15:
            GameUtils.drawScene(g, screen.uiSprites, 38, 9);
            screen.uiSprites.drawAt(g, 120, 160);
            if (screen.state == 15) {
              screen.paint(g, 38);
            }
            break;
          case 34:
          case 35: {
            GameUtils.drawScene(g, screen.uiSprites, 26, 6);
            screen.rightPanel2.paint(g);
            short[] bounds = GameUtils.boxBounds;
            GameUtils.getTileBounds(screen.uiSprites, 26, 3, bounds);
            GameUtils.drawSpriteLabel(g, GameUtils.labelSprite, 5, screen.canvas.coins, bounds);
            if (screen.state == 35) {
              GameUtils.drawScene(g, screen.uiSprites, 13, 5);
              int cursorX = 0;
              int cursorY = 0;
              for (int i = 0; i < screen.units.length; i++) {
                GameUtils.getTileBounds(screen.uiSprites, 13, i, bounds);
                short x = bounds[0];
                short y = bounds[1];
                GameUtils.drawScene(g, screen.uiSprites, 14, 1, false, x, y);
                GameUtils.fillTileBounds(screen.uiSprites, 14, 0, bounds, false);
                int iconX = x + bounds[0];
                int iconY = y + bounds[1];
                screen.font.drawTile(g, iconX, iconY, screen.units[i].getLabelTile(0));
                if (i == screen.unitIndex) {
                  cursorX = iconX + bounds[2];
                  cursorY = iconY + (bounds[3] >> 1);
                }
              }
              screen.cursorSprite.drawAt(g, cursorX, cursorY);
            }
            break;
          }
          case 36:
            GameUtils.drawScene(g, screen.uiSprites, 27, 3);
            screen.helpBox.paint(g);
            break;
          default:
            break;
        }
      }
    }

    Dialog v1 = this.dialogBox;
    // The dialog is drawn while active or while not repeatable.
    if (v1.active || !v1.repeatable) {
      Sprite sprite = v1.game.menu.uiSprites;
      g.setClip(0, 0, 240, 320);

      // During the slide-in animation, only the panels are drawn, then overlay effects, and paint
      // returns without text.
      if (v1.visible && !v1.centered) {
        if (v1.slideIn) {
          if (v1.message.length() != 0) {
            GameUtils.drawPanel(g, !v1.timed && !v1.multiline ? 0 : 1, v1.slideX, v1.slideY, v1.slideWidth, v1.slideHeight);
          }
          if (v1.menu != null) {
            GameUtils.drawPanel(g, 1, v1.menu.itemOrigin[0] - 10, v1.menu.itemOrigin[1] - 10, v1.menu.itemOrigin[2] + 20 + 12 + 4, v1.scrollArrow[1]);
          }
          renderEffects(g, true);
          return;
        }
        if (v1.message.length() != 0) {
          if (!v1.timed && !v1.multiline) {
            GameUtils.drawScene(g, sprite, 0, 1);
          } else {
            GameUtils.drawPanel(g, !v1.timed && !v1.multiline ? 0 : 1, v1.left, v1.top, v1.boxWidth, v1.boxHeight);
          }
        }
      }
      int lineIndex = 0;
      short textWidth = 0;
      if (v1.icon != null) {
        short[] bounds = GameUtils.boxBounds;
        GameUtils.fillScreenBounds(sprite, 0, 1, bounds);
        v1.icon.drawFrame(g, 0, bounds[0], bounds[1]);
        GameUtils.fillScreenBounds(sprite, 0, 2, bounds);
        v1.icon.drawFrame(g, 1, bounds[0], bounds[1]);
      }

      int x2;
      int y2;
      // Plain dialogs take their text origin from the dialog sprite (or the box corner when
      // centred); timed and multi-line boxes start 9 pixels right of and 4 pixels below the box
      // corner.
      if (!v1.timed && !v1.multiline) {
        if (v1.centered) {
          x2 = v1.left;
          y2 = v1.top;
          textWidth = 0;
        } else {
          short[] bounds = GameUtils.boxBounds;
          GameUtils.getTileBounds(sprite, 0, 0, bounds);
          x2 = bounds[0];
          y2 = bounds[1];
          textWidth = bounds[2];
        }
      } else {
        x2 = v1.left + 9;
        y2 = v1.top + 4;
      }

      if (v1.menu != null) {
        GameUtils.drawPanel(g, 1, v1.menu.itemOrigin[0] - 10, v1.menu.itemOrigin[1] - 10, v1.menu.itemOrigin[2] + 20 + 12 + 4, v1.menu.itemOrigin[3] + 20);
        v1.menu.paint(g);
      }

      g.setColor(GameUtils.defaultTextColor);
      boolean bold = false;
      int m = 0;
      int k = x2;
      if (v1.timed || v1.multiline) {
        k += v1.lineOffsets[0];
      }
      int j = 0;
      // Text before previousPos belongs to earlier pages: it is walked so colours and line counts
      // stay right, but it is not drawn. Drawing stops once revealCount characters are shown,
      // which gives the typing effect.
      int charCount = v1.previousPos;
      // draws the revealed part of the message; \0-\9, \b, \c set colours, \d, \e draw icons, \f, \g toggle bold, \n breaks the line
      textLoop:
      for (; m < v1.textLength; m++) {
        char c;
        if ((c = v1.message.charAt(m)) == '\\') {
          char c2;
          if ((c2 = v1.message.charAt(m + 1)) >= '0' && c2 <= '9') {
            g.setColor(GameUtils.digitColors[c2 - 48]);
          } else {
            switch (c2) {
              case 'b':
              case 'c':
                g.setColor(c2 == 'b' ? GameUtils.highlightColor : GameUtils.defaultTextColor);
                break;
              case 'd':
                if (m >= v1.previousPos) {
                  g.drawImage(GameUtils.coinImage, k, y2 + 3, 20);
                  charCount++;
                  k += 12;
                  m++;
                  continue textLoop;
                }
                break;
              case 'e':
                if (m >= v1.previousPos) {
                  g.drawImage(GameUtils.gemImage, k, y2 + 3, 20);
                  charCount++;
                  k += 12;
                  m++;
                  continue textLoop;
                }
                break;
              case 'f':
              case 'g':
                bold = c2 == 'f';
                break;
              case 'n':
                j++;
                if (m >= v1.previousPos) {
                  lineIndex++;
                  if (lineIndex >= v1.lineCount) {
                    v1.revealing = false;
                    v1.textLength = m + 1;
                    continue textLoop;
                  }
                  k = x2;
                  if (v1.timed || v1.multiline) {
                    k += v1.lineOffsets[j];
                  }
                  y2 += 21;
                }
                break;
              default:
                break;
            }
          }
          // An escape pair at the current end extends textLength by one so its second character is
          // still inside the range read.
          if (m >= v1.textLength - 1) {
            v1.textLength++;
          }
          m++;
          // Backslash followed by a double quote draws the quote as a normal character; every
          // other escape pair is skipped.
          if (c2 != '"') {
            continue;
          }
          c = c2;
        }
        if (m >= v1.previousPos) {
          int endX;
          if (!v1.timed && !v1.multiline) {
            if (v1.centered) {
              if ((endX = v1.forcedWidth > 0 ? v1.forcedWidth : GameUtils.defaultDialogWidth) == -1) {
                endX = v1.boxWidth - 9;
              }
            } else {
              endX = textWidth;
            }
          } else {
            endX = v1.boxWidth - 9;
          }
          // Wraps before a character that would pass the right limit; once the page's line count
          // is used up, textLength is cut to this character so revealing stops here.
          if (k + GameUtils.charDisplayWidth(c) > endX + x2) {
            j++;
            lineIndex++;
            if (lineIndex >= v1.lineCount) {
              v1.revealing = false;
              v1.textLength = m;
              break;
            }
            k = x2;
            if (v1.timed || v1.multiline) {
              k += v1.lineOffsets[lineIndex];
            }
            y2 += 21;
          }
          k += GameUtils.drawChar(g, c, k, y2 + 1, bold);
          charCount++;
        }
        if (charCount >= v1.revealCount) {
          break;
        }
      }
      // Reaching the end of the message also ends revealing.
      if (v1.revealing && m >= v1.message.length()) {
        v1.revealing = false;
      }
      // The continue cursor appears once the text is fully revealed, except in timed boxes.
      if (!v1.revealing && !v1.timed) {
        if (v1.multiline) {
          v1.cursor.drawAt(g, v1.left + v1.boxWidth - 9, v1.top + v1.boxHeight - 4);
        } else if (v1.message.length() != 0) {
          short[] bounds = GameUtils.boxBounds;
          GameUtils.fillScreenBounds(sprite, 0, 0, bounds);
          v1.cursor.drawAt(g, bounds[0], bounds[1]);
        }
      }
    }

    renderEffects(g, true);
  }

  /**
   * Draws effects of the current scene whose overlay flag matches, in list order, so lower ids end
   * up underneath.
   */
  private void renderEffects(Graphics graphics, boolean isOverlay) {
    int count = this.effects.size();

    for (int i = 0; i < count; i++) {
      Effect effect;
      if ((effect = (Effect)this.effects.elementAt(i)).overlay == isOverlay && effect.sceneIndex == this.sceneIndex) {
        effect.paint(graphics);
      }
    }
  }

  private Actor getActor(int unitId) {
    return this.engine.levelScene.findActorById(unitId);
  }

  // Replaces variable references ("`code" tokens, optionally followed by [index]) with their values.
  private void resolveTokens(Vector tokens) {
    int i = tokens.size() - 1;
    int k = 0;
    while (i >= 0) {
      String token;
      if ((token = (String)tokens.elementAt(i)).equals("[")) {
        int code;
        switch (code = GameUtils.parseBacktickValue((String)tokens.elementAt(i - 1))) {
          case 10:
          case 13:
          case 14:
          case 28:
          case 29:
          case 67:
          case 71:
          case 79:
          case 112:
          case 117:
          case 118:
          case 119:
          case 124: {
            int count = 0;
            for (int n = i + 1; n < tokens.size() && !((String)tokens.elementAt(n)).equals("]"); n++) {
              count++;
            }
            if (count != 0) {
              // A one-token index is parsed directly and the "[", index and "]" tokens are
              // removed; longer indexes are evaluated as an expression after their tokens are
              // removed.
              if (count == 1) {
                k = Integer.parseInt((String)tokens.elementAt(i + 1));
                for (int n = 0; n < 3; n++) {
                  tokens.removeElementAt(i);
                }
              } else {
                Vector values = new Vector();
                for (int n = 0; n < count; n++) {
                  values.addElement(tokens.elementAt(i + 1 + n));
                }
                for (int n = count + 2; n > 0; n--) {
                  tokens.removeElementAt(i);
                }
                k = GameUtils.evaluateParenthesized(values);
              }
              int n = 0;
              boolean bool = true;
              switch (code) {
                // Indexed reads: 10 actor triggered, 13 switch, 14 script flag bit 0, 28 flag, 29
                // item quantity, 67 purchase bit, 71 level stat of a party unit (0 when absent),
                // 79 item data status, 112 last time and 124 actor animation finished; 117 and 119
                // give item title or subtitle, and 118 an animation name.
                case 10:
                  n = this.engine.levelScene.findActorById(k).isTriggered ? 1 : 0;
                  break;
                case 13:
                  n = this.switches[k];
                  break;
                case 14:
                  n = (ImageLoader.getScript(k).flags & 1) != 0 ? 1 : 0;
                  break;
                case 28:
                  n = GameUtils.getBit(this.flags, (short)k) ? 1 : 0;
                  break;
                case 29:
                  n = ImageLoader.getItem(k).quantity;
                  break;
                case 67:
                  n = GameUtils.getBit(this.billing.recordData, k) ? 1 : 0;
                  break;
                case 71: {
                  BattleUnit actor;
                  if ((actor = findPartyUnit(k)) != null) {
                    n = actor.stats[0];
                  }
                  break;
                }
                case 79:
                  n = ImageLoader.getItemData(k).status;
                  break;
                case 112:
                  n = GameUtils.lastTime;
                  break;
                case 117:
                case 119: {
                  MenuItem item = ImageLoader.getItem(k);
                  tokens.setElementAt(code == 117 ? item.title : item.subtitle, i - 1);
                  bool = false;
                  break;
                }
                case 118:
                  tokens.setElementAt(ImageLoader.getAnimation(k).name, i - 1);
                  bool = false;
                  break;
                case 124:
                  n = getActor(k).animation.finished ? 1 : 0;
                  break;
                default:
                  bool = false;
                  break;
              }
              if (bool) {
                tokens.setElementAt(Integer.toString(n), i - 1);
              }
              i = tokens.size() - 1;
            }
            continue;
          }
          case 16:
          case 72: {
            // two bracketed arguments: [id][field]
            int field = 0;
            for (int pass = 0; pass < 2; pass++) {
              int z = 0;
              int y = i + 1;
              while (y < tokens.size()) {
                if (!((String)tokens.elementAt(y)).equals("]")) {
                  z++;
                  y++;
                  continue;
                }
                if (z > 0) {
                  Vector values = new Vector();
                  for (int x = 0; x < z; x++) {
                    values.addElement(tokens.elementAt(x + i + 1));
                  }
                  for (int x = 0; x < z + 2; x++) {
                    tokens.removeElementAt(i);
                  }
                  if (pass == 0) {
                    k = GameUtils.evaluateParenthesized(values);
                  } else {
                    field = GameUtils.evaluateParenthesized(values);
                  }
                }
                break;
              }
            }
            boolean bool = true;
            int m = 0;
            // Code 72 gives 1 when party unit k knows skill id field; code 16 reads actor k's
            // field: 0 x, 1 y, 2 facing, 3 total duration of all frames of its current sequence.
            if (code != 16) {
              BattleUnit battleUnit = null;
              for (int y = 0; y < this.actors.size() && (battleUnit = (BattleUnit)this.actors.elementAt(y)).unitId != k; y++) {}
              int skillCount = battleUnit != null && battleUnit.unitId == k ? battleUnit.skills.size : 0;
              for (int y = 0; y < skillCount; y++) {
                if (battleUnit.skills.data[y] == field) {
                  m = 1;
                  break;
                }
              }
            } else {
              Actor actor1 = getActor(k);
              switch (field) {
                case 0:
                  m = actor1.posX;
                  break;
                case 1:
                  m = actor1.posY;
                  break;
                case 2:
                  m = getActor(k).facing;
                  break;
                case 3: {
                  short frames = actor1.animation.getFrameCount(actor1.animation.currentSequence);
                  for (int y = 0; y < frames; y++) {
                    m += actor1.animation.getFrameDuration(actor1.animation.currentSequence, actor1.animation.getSequenceFrame(actor1.animation.currentSequence, y));
                  }
                  break;
                }
                default:
                  bool = false;
                  break;
              }
            }
            if (bool) {
              tokens.setElementAt(Integer.toString(m), i - 1);
            }
            i = tokens.size() - 1;
            continue;
          }
          default:
            i--;
            continue;
        }
      }
      int v6 = 0;
      boolean v9 = true;
      int tokenCode;
      // Plain tokens: 15 a non-negative random number and 17 a signed one, 30 coins, 44
      // lastChoice, 65 and 66 the screen size 240 and 320, 71 the highest level stat in the party,
      // 78 scene id, 87 gold, 97 the constant 18, 112 last time and 120 statIndex.
      switch (tokenCode = GameUtils.parseBacktickValue(token)) {
        case 15:
        case 17:
          v6 = GameUtils.random.nextInt();
          if (tokenCode == 15) {
            v6 = Math.abs(v6);
          }
          break;
        case 30:
          v6 = this.coins;
          break;
        case 44:
          v6 = this.lastChoice;
          break;
        case 65:
          v6 = 240;
          break;
        case 66:
          v6 = 320;
          break;
        case 71:
          v6 = 0;
          for (int index = 0; index < this.actors.size(); index++) {
            int a;
            if ((a = ((BattleUnit)this.actors.elementAt(index)).stats[0]) > v6) {
              v6 = a;
            }
          }
          break;
        case 78:
          v6 = this.engine.levelScene.sceneId;
          break;
        case 87:
          v6 = this.gold;
          break;
        case 97:
          v6 = 18;
          break;
        case 112:
          v6 = GameUtils.lastTime;
          break;
        case 120:
          v6 = this.statIndex;
          break;
        default:
          v9 = false;
          break;
      }
      if (v9) {
        tokens.setElementAt(Integer.toString(v6), i);
      }
      i--;
    }
  }

  /**
   * Rebuilds the level for sceneId with the player at posX, posY. It clears effects and script
   * resources, reads the scene file in a fixed field order, keeps or rebuilds actors, spawns and
   * events, loads the map and tileset, and queues the scene's start scripts in front of the queue.
   */
  private void teleport(int sceneId, int posX, int posY, int direction) {
    this.engine.setLoading(true);
    for (int i = 0; i < this.effects.size(); i++) {
      ((Effect)this.effects.elementAt(i)).release();
    }
    this.showHud = true;
    this.effects.removeAllElements();
    setSpriteLoaded(null, false);
    setImageLoaded(null, false);

    this.shaking = false;

    this.engine.battleScene.rewardEvent = 0;

    Level v1 = this.engine.levelScene;
    // Spawn areas and map events are rebuilt only when the scene id changes; re-entering the same
    // scene skips their data and keeps the current lists.
    boolean sceneChanged = sceneId != v1.sceneId;
    v1.sceneId = sceneId;
    v1.eventsActive = false;
    v1.player.active = true;
    v1.player.setInternalScript(ImageLoader.getBehavior("manual"));
    v1.freezeColor = -1;
    v1.engine.gameScene.clearPictures();
    ImageLoader.clearTemp();

    if (sceneChanged) {
      v1.mapEvents.removeAllElements();
      v1.spawns.removeAllElements();
    }

    GameUtils.openResource(new StringBuffer().append("/scene/").append(v1.sceneId).append(".sce").toString());
    short tilesetId = GameUtils.readShort();
    short mapId = GameUtils.readShort();

    StringBuffer buf = new StringBuffer();
    buf.append("/mapdata/").append(mapId).append(".map");

    String path = buf.toString();
    buf.delete(0, buf.length());
    boolean mapChanged = true;

    // The map file is compared by path ending; the same map keeps its map-owned actors.
    if (v1.map.currentPath != null && path.endsWith(v1.map.currentPath)) {
      mapChanged = false;
    }

    // keep kind 0 actors, and map-owned ones when the map stays the same
    int i = 0;
    while (i < v1.actors.size()) {
      Actor character;
      if ((character = (Actor)v1.actors.elementAt(i)).kind == 0) {
        i++;
        continue;
      }
      if (!mapChanged && character.typeId == -1) {
        i++;
        continue;
      }
      character.dispose();
      v1.actors.removeElementAt(i);
    }

    System.gc();

    if (sceneChanged) {
      String str2;
      if ((str2 = GameUtils.readUtf()) != null) {
        String[][] grid = GameUtils.parseTable(str2, '/', ',');
        v1.spawnTable = new short[grid.length][];
        for (i = 0; i < grid.length; i++) {
          v1.spawnTable[i] = new short[grid[i].length];
          for (int j = 0; j < grid[i].length; j++) {
            v1.spawnTable[i][j] = (short)Integer.parseInt(grid[i][j]);
          }
        }
      } else {
        v1.spawnTable = null;
      }
    } else {
      GameUtils.skipBlock();
    }
    // Controls whether accessSave may save in this scene (1 allows it).
    v1.saveAllowed = GameUtils.readByte();

    String[][] scripts = GameUtils.readStringTable();

    byte actorCount = GameUtils.readByte();
    for (i = actorCount - 1; i >= 0; i--) {
      byte index = GameUtils.readByte();
      short x = GameUtils.readShort();
      short y = GameUtils.readShort();
      String[][] clips = GameUtils.readStringTable();
      byte kind = GameUtils.readByte();
      GameUtils.readUtf();
      byte actorDirection = GameUtils.readByte();
      byte speed = GameUtils.readByte();
      String name = GameUtils.readUtf();
      String[][] collideActions = GameUtils.readStringTable();

      ObjectQueue objQueue = null;
      if (collideActions != null) {
        objQueue = new ObjectQueue();
        for (int n = 0; n < collideActions.length; n++) {
          objQueue.enqueue(collideActions[n]);
        }
      }

      String scriptId = GameUtils.readUtf();
      byte layer = GameUtils.readByte();
      byte mode = GameUtils.readByte();
      GameUtils.readByte();

      // Kind 2 actors always get the chase behaviour, mode 1 and a random starting facing,
      // whatever the file says.
      if (kind == 2) {
        scriptId = "chase";
        mode = 1;
        actorDirection = (byte)GameUtils.randomInt(4);
      }

      Actor actor;
      (actor = new Actor(index, kind, speed, layer, name, ImageLoader.getBehavior(scriptId), objQueue, mode, clips)).reset(x, y, actorDirection);
      v1.actors.addElement(actor);
    }

    byte spawnCount = GameUtils.readByte();
    if (sceneChanged) {
      for (i = spawnCount - 1; i >= 0; i--) {
        SpawnTemplate spawn = new SpawnTemplate();
        spawn.enabled = true;
        spawn.typeId = GameUtils.readByte();
        spawn.hitMode = GameUtils.readByte();
        spawn.posX = GameUtils.readShort();
        spawn.posY = GameUtils.readShort();
        spawn.width = GameUtils.readShort();
        spawn.height = GameUtils.readShort();
        spawn.scripts = GameUtils.readStringTable();

        v1.spawns.addElement(spawn);
      }
    } else {
      // Each spawn's fixed part is 10 bytes (two bytes and four shorts), skipped before the block
      // that follows.
      GameUtils.skipBytes(spawnCount * 10);
      GameUtils.skipBlock();

      // Re-entering the same scene re-enables every existing spawn area.
      for (i = v1.spawns.size() - 1; i >= 0; i--) {
        ((SpawnTemplate)v1.spawns.elementAt(i)).enabled = true;
      }
    }

    byte count = GameUtils.readByte();
    if (sceneChanged) {
      for (i = count - 1; i >= 0; i--) {
        byte first = GameUtils.readByte();
        byte second = GameUtils.readByte();
        byte third = GameUtils.readByte();
        String eventScript = GameUtils.readUtf();
        v1.mapEvents.addElement(new MapEvent(first, third, second, (byte)0, eventScript));
      }
    } else {
      // Each map event starts with three bytes, skipped before the block that follows.
      GameUtils.skipBytes(count * 3);
      GameUtils.skipBlock();
    }

    GameUtils.closeResource();
    buf.append("mappic/").append(tilesetId);

    String tileset = buf.toString();

    TileMap v13 = v1.map;
    v13.scrollX = 0;
    v13.scrollY = 0;
    v13.centeredY = false;
    v13.centeredX = false;
    // The tileset is reloaded only when its path changes; a 256-pixel-wide tileset gives 256 / 16
    // = 16 tiles per row.
    if (v13.tilesetPath == null || !tileset.endsWith(v13.tilesetPath)) {
      if (v13.tilesetPath != null) {
        ImageLoader.releaseImage(v13.tilesetPath);
      }
      v13.tilesetPath = tileset;
      v13.tileset = ImageLoader.loadImage(v13.tilesetPath);
      v13.tilesPerRow = (short)(v13.tileset.getWidth() / 16);
    }

    v13.loadMap(path);

    // The camera follows the player again and is scrolled to the entry point before the first
    // render.
    v1.cameraTarget = v1.player;
    v1.player.reset(posX, posY, (byte)direction);
    v1.updateCamera();
    v1.map.setScroll(posX, posY);
    v1.map.render();

    // Scene start scripts go in front of anything still queued.
    v1.engine.gameScene.queueCommands(scripts, true);

    v1.refresh();

    this.menu.resetDefaults();
    this.engine.setLoading(false);
  }

  /**
   * Tokenises on spaces, replaces variable tokens and evaluates the rest; "`87 + 10" with gold 100
   * gives 110.
   */
  private int evalInt(String str) {
    Vector vector = new Vector();

    GameUtils.tokenize(str, " ", vector);

    resolveTokens(vector);
    return GameUtils.evaluateParenthesized(vector);
  }

  /**
   * Tests the actor's 16x16 box at x, y against the enabled spawn areas, newest first, and runs
   * the entered area's scripts at once. Returns true only if a command was executed, in which case
   * keys are cleared.
   */
  public final boolean checkTrigger(Actor actor, int x, int y) {
    String[][] array;
    Level level = this.engine.levelScene;

    found: {
      if (level.eventsActive && level.freezeColor == -1) {
        for (int i = level.spawns.size() - 1; i >= 0; i--) {
          SpawnTemplate spawn;
          if ((spawn = (SpawnTemplate)level.spawns.elementAt(i)).enabled) {
            boolean in = false;

            // Hit modes: 0 needs the box fully inside (points (1, 1) and (15, 15) of the box), 1
            // needs any overlap, 2 needs the centre point (8, 8).
            switch (spawn.hitMode) {
              case 0:
                if (GameUtils.isPointInRect(x + 1, y + 1, spawn.posX, spawn.posY, spawn.width, spawn.height)
                    && GameUtils.isPointInRect(x + 15, y + 15, spawn.posX, spawn.posY, spawn.width, spawn.height)) {
                  in = true;
                }
                break;
              case 1:
                if (GameUtils.rectOverlaps(x, y, 16, 16, spawn.posX, spawn.posY, spawn.width, spawn.height)) {
                  in = true;
                }
                break;
              case 2:
                if (GameUtils.isPointInRect(x + 8, y + 8, spawn.posX, spawn.posY, spawn.width, spawn.height)) {
                  in = true;
                }
                break;
              default:
                break;
            }

            if (in) {
              // fire only when entering a different area
              if (spawn.typeId != actor.lastSpawnId) {
                actor.lastSpawnId = (short)spawn.typeId;
                array = spawn.scripts;
                break found;
              }
              array = null;
              break found;
            }
          }
        }
      }
      actor.lastSpawnId = -1;
      array = null;
    }
    // A null script table makes queueCommands return false, so nothing runs.
    if (queueCommands(array, false)) {
      this.commandFired = false;

      runScript();

      if (this.commandFired) {
        KeyState.clearKeys();
        return true;
      }
    }
    return false;
  }

  /**
   * Raises a unit's level stat (stat 0) by one, up to 99, and returns false when it is already at
   * 99. Gains come from the levelUpGains row whose first value equals the unit's current stat 2,
   * and level rewards for this unit are granted afterwards.
   */
  public final boolean levelUpActor(BattleUnit actor, int amount) {
    if (actor.stats[0] + 1 > 99) {
      return false;
    }
    actor.adjustStat(0, 1, false);
    actor.adjustStat(14, -amount, true);

    int row = -1;
    for (int i = 0; i < GameUtils.levelUpGains.length; i++) {
      if (GameUtils.levelUpGains[i][0] == actor.getStat(2)) {
        row = i;
        break;
      }
    }
    // Row columns 1 and 2 are added to stats 2 and 4 as they are; columns 3 to 7 are scaled, so a
    // column 3 value of 2 adds 20 to stat 7 and a column 4 value of 2 adds 40 to stat 8.
    actor.adjustStat(2, GameUtils.levelUpGains[row][1], false);
    actor.adjustStat(4, GameUtils.levelUpGains[row][2], false);
    actor.adjustStat(1, actor.stats[2], true);
    actor.adjustStat(3, actor.stats[4], true);
    actor.adjustStat(7, GameUtils.levelUpGains[row][3] * 10, false);
    actor.adjustStat(8, GameUtils.levelUpGains[row][4] * 20, false);
    actor.adjustStat(9, GameUtils.levelUpGains[row][5] * 10, false);
    actor.adjustStat(10, GameUtils.levelUpGains[row][6] * 10, false);
    actor.adjustStat(12, GameUtils.levelUpGains[row][7] * 10, false);

    actor.dead = false;

    // rewards unlocked at the new level
    for (int i = 0; i < GameUtils.levelUpRewards.length; i++) {
      short[] entry = GameUtils.levelUpRewards[i];
      if (actor.stats[0] == entry[0] && actor.unitId == entry[2]) {
        MenuItem item;
        switch ((item = ImageLoader.getItem(entry[1])).kind) {
          case 2:
            learnSkill(actor.unitId, entry[1]);
            showDialog(-1, new StringBuffer().append(actor.name).append(GameUtils.scriptTable[4]).append(item.title).toString(), null,
                true, 0);
            break;
          default:
            ImageLoader.changeStock(entry[1], 1);
            showDialog(-1, new StringBuffer().append(GameUtils.scriptTable[2]).append(item.title).toString(), null, true, 0);
            break;
        }
      }
    }
    return true;
  }

  /**
   * Teaches the skill to the party unit with that id, or else to the reserve unit; an unknown id
   * does nothing.
   */
  private void learnSkill(int unitId, int skillId) {
    BattleUnit actor = findPartyUnit(unitId);

    MenuItem item = ImageLoader.getItem(skillId);

    if (actor != null) {
      actor.setSkill(item, true, true);
      return;
    }

    for (int i = 0; i < this.reserveActors.size(); i++) {
      BattleUnit b;
      if ((b = (BattleUnit)this.reserveActors.elementAt(i)).unitId == unitId) {
        b.setSkill(item, true, true);
        return;
      }
    }
  }

  /**
   * Sets up the battle from args (attack allowed, map id, active flag), adds the party in order
   * and then one new enemy unit for each remaining id, and enters the battle scene.
   */
  private void startBattle(String[] args) {
    this.engine.battleScene.allowAttack = Integer.parseInt(args[1]) == 1;
    this.engine.battleScene.mapId = (short)Integer.parseInt(args[2]);
    this.engine.battleScene.active = Integer.parseInt(args[3]) == 1;
    for (int i = 0; i < this.actors.size(); i++) {
      BattleUnit unit = (BattleUnit)this.actors.elementAt(i);
      this.engine.battleScene.addUnit(unit);
    }

    int extra = args.length - 4;
    for (int i = 0; i < extra; i++) {
      this.engine.battleScene.addUnit(new BattleUnit(Integer.parseInt(args[i + 4]), true));
    }

    changeScene(1);
  }

  /**
   * Builds the three slot labels: empty or missing records keep the default text, and saved slots
   * show their timestamp between the \f and \g bold markers that the dialog text drawing reads.
   * Any record store error leaves the labels read so far.
   */
  public static String[] loadSaveSlots() {
    String[] labels = new String[3];
    for (int i = 0; i < 3; i++) {
      labels[i] = GameUtils.scriptTable[29];
    }
    try {
      RecordStore recordStore = RecordStore.openRecordStore("rpg2_v2_record", false);
      int b = recordStore.getNumRecords();
      StringBuffer stringBuffer = new StringBuffer();
      for (int j = 0; j < b; j++) {
        byte[] array = recordStore.getRecord(j + 1);
        ByteArrayInputStream bais = new ByteArrayInputStream(array);
        DataInputStream dis = new DataInputStream(bais);
        if (dis.readByte() != 0) {
          labels[j] = stringBuffer.append("\\f").append(dis.readUTF()).append("\\g").toString();
          stringBuffer.delete(0, stringBuffer.length());
        }
      }
      recordStore.closeRecordStore();
    } catch (Exception exception) {}

    return labels;
  }

  /**
   * For items whose frameIndices[1] is 4, replaces "##0" with the value at index 4 + 2 * statIndex
   * + 1, so statIndex 2 reads index 9; other text is returned unchanged.
   */
  public final String translate(MenuItem item, String value) {
    if (item.frameIndices[1] == 4) {
      return GameUtils.replaceAll(value, "##0", Integer.toString(item.frameIndices[4 + 2 * this.statIndex + 1]));
    }
    return value;
  }

  /**
   * Returns the party unit with this id, searching from the end, or null.
   */
  private BattleUnit findPartyUnit(int unitId) {
    for (int i = this.actors.size() - 1; i >= 0; i--) {
      BattleUnit battleUnit = (BattleUnit)this.actors.elementAt(i);
      if (battleUnit.unitId == unitId) {
        return battleUnit;
      }
    }
    return null;
  }
}
