/*
 * Runs a turn-based battle between party and enemy units: show() loads the assets, sorts units by
 * stat 9 and lays out both sides, tick() advances the battle, paint() draws it, and hide()
 * releases it all. Turns come from actionQueue, which tick fills from the candidate list built by
 * refillQueue. An enemy at the front of the queue acts on its own, while a party unit at the front
 * becomes activeUnit and is driven by keys. Key handling depends on phase, which moves between the
 * command cursor, the skill and item lists, target choice and the shop, and each confirmed action
 * ends in runCommand on the unit. When one side has no living unit left, tick grants rewards or
 * handles the defeat once and queues commands on the game scene, whose blockCount this screen
 * raises and lowers around its animations.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * tick changes counts, queue, phase and effects; paint mostly reads them, advancing only
 * animFrame, frameCounter and each highlighted unit's bobFrame.
 */
public final class BattleScreen extends Scene {
    /**
     * Every unit of both sides, in the order paint draws them. tick removes enemies once their
     * defeat is processed and re-sorts the list by posY whenever needSort is set, so a unit's
     * position here is not its index field.
     */
    public Vector units = new Vector();
    /**
     * Living units per side. addUnit counts them, layoutUnits overwrites them with the full side
     * size, and tick adjusts them as units fall or recover. The battle loop runs only while both
     * are above zero.
     */
    private byte partyCount;
    private byte enemyCount;
    /**
     * Party unit whose command is being chosen. tick runs its automatic part (defeat handling,
     * enemy moves, handing turns to the party) only while this is null and nothing animates.
     */
    private BattleUnit activeUnit;
    /**
     * Recomputed near the end of every tick from running units and floating numbers. While it is
     * true, the automatic part of tick waits and blockHeld keeps one blockCount increment.
     */
    public boolean animating;
    public boolean battleOver;
    private int frameCounter;
    private int animFrame;
    /**
     * Input and drawing mode: 0 target choice or waiting, 1 skill list, 2 item menu, 3 shop menu
     * and amount picker, 4 command cursor, 5 reward list after a win. It changes through setPhase,
     * which also sets the title; tick writes 5 directly.
     */
    private byte phase;
    /**
     * Only meaningful in phase 3: true while the amount picker for shopItem is open instead of
     * shopMenu.
     */
    private boolean choosingAmount;
    /**
     * Cursor cell in the 3 by 4 command grid of handleCursor, with column 0 to 2 and row 0 to 3.
     */
    private byte cursorCol;
    private byte cursorRow;
    /**
     * Scratch list of candidate targets filled by collectUnits. selectUnits and handleActionInput
     * index into it and collectTargets copies from it, so its contents are valid only until the
     * next collectUnits call.
     */
    private Vector turnOrder;
    /**
     * First highlighted target. When it is non-null, phase 0 is choosing targets instead of
     * waiting for the confirm key, and paint shows this unit in the status panel instead of
     * activeUnit.
     */
    private BattleUnit selectedActor;
    /**
     * How many consecutive turnOrder entries are highlighted and later passed to collectTargets.
     */
    private byte selectCount;
    /**
     * When false, command 0 of the cursor only shows a dialog, and the end of the battle changes:
     * no "`103" is queued, and a defeat queues scene commands instead of running partyDefeatEvent.
     */
    public boolean allowAttack = true;
    /**
     * Id of the background picture under "mappic/". It must be set before show, and hide resets it
     * to -1 after releasing the picture.
     */
    public short mapId = -1;
    private Image backgroundImage;
    /**
     * When true, show adds one to the game scene's blockCount.
     */
    public boolean active;
    private Sprite leftButton;
    private Sprite rightButton;
    private Sprite layout;
    public Sprite actionAnim;
    /**
     * Frame of actionAnim whose commands runScript last ran; -1 makes the first frame run.
     */
    public short lastScriptPos;
    public boolean animPlaying;
    public boolean animCentered;
    private Image uiImage;
    private TileSet numberFont;
    private TileSet labelFont;
    private TileSet hintFont;
    private Image[] iconImages;
    private TileSet turnFont;
    /**
     * Set by layoutUnits; the next tick re-sorts units by posY and clears it.
     */
    public boolean needSort;
    /**
     * Floating numbers as int arrays. tick moves them, and paint draws them while the status panel
     * is visible.
     */
    public Vector effects;
    private int expReward;
    private int rewardGold;
    private int rewardCoins;
    /**
     * Items won from drop tables during this battle. They are added to stock and shown in dropList
     * on a victory.
     */
    private Vector droppedItems;
    private byte killCount;
    private int defeatedCost;
    /**
     * True while this screen holds one increment of the game scene's blockCount for its animation,
     * so tick adds and removes exactly one however long the animation lasts.
     */
    private boolean blockHeld;
    private String titleText;
    private short titleWidth;
    private ScrollList skillList;
    private GridMenu itemMenu;
    private GridMenu shopMenu;
    private ScrollList dropList;
    private MenuItem shopItem;
    /**
     * Quantity in the amount picker, kept between 1 and maxBuyAmount, where maxBuyAmount is 99
     * minus the quantity already held.
     */
    private short buyAmount;
    private short maxBuyAmount;
    /**
     * Counts 0 to 2 while a direction key is held in the picker; the amount changes only when it
     * reaches 1.
     */
    private byte inputTick;
    private boolean flashing;
    private int flashColor;
    /**
     * Cycles 0 to 3 while flashing. paint fills the screen with flashColor at 0 and 1 and draws
     * the background at 2 and 3.
     */
    private short flashTimer;
    private Effect effectSprite;
    /**
     * Upcoming turns. tick feeds it from queueCandidates up to seven entries, the front entry
     * acts, and discardFirst removes it after the action.
     */
    private ObjectQueue actionQueue;
    /**
     * Position in queueCandidates of the next unit to append; it wraps modulo the array length.
     */
    private byte nextQueueIndex;
    /**
     * Living units that have needRefresh set, in sortedUnits order, built by refillQueue.
     */
    private BattleUnit[] queueCandidates;
    /**
     * All units sorted by stat 9, highest first, built in show. refillQueue sets the entries of
     * defeated enemies to null.
     */
    private BattleUnit[] sortedUnits;
    private Sprite statusBar;
    /**
     * Set to 25 when a turn ends and counted down each tick; drawTopBar shifts the queue icons by
     * it.
     */
    private byte pauseTimer;
    /**
     * Cycles 0 to 3 each tick. A unit is appended to actionQueue only at 0, so the queue grows by
     * one every four ticks.
     */
    private byte blinkPhase;
    /**
     * Event run after the reward list is confirmed; 0 runs none.
     */
    public short rewardEvent;
    /**
     * Sum of stat 0 over party units while addUnit runs. The end of show turns it into an average,
     * which tick compares with an enemy's stat 0 before granting rewards.
     */
    private short avgPartyLevel;
    private TileSet unitFont;

    /**
     * Undoes show: releases each sprite, font, menu and image it loaded and resets counters and
     * flags, so another battle can be set up with addUnit and show. These fields are dereferenced
     * without null checks, so show must have run first.
     */
    public final void hide() {
        this.avgPartyLevel = 0;
        if (this.actionAnim != null) {
            this.actionAnim.release();
            this.actionAnim = null;
        }

        this.unitFont.release();
        this.unitFont = null;
        // The sprite data and frame images of sets "11" and "12" that show loaded are released
        // here under the same keys.
        ImageLoader.releaseSpriteData("11");
        ImageLoader.releaseImage("sprite/" + "11");
        ImageLoader.releaseSpriteData("12");
        ImageLoader.releaseImage("sprite/" + "12");
        this.statusBar.release();
        this.statusBar = null;
        this.leftButton.release();
        this.leftButton = null;
        this.rightButton.release();
        this.rightButton = null;
        this.layout.release();
        this.layout = null;
        this.turnFont.release();
        this.turnFont = null;

        // Releases "system/20" to "system/22", the three pictures that filled iconImages.
        for (int i = 0; i < 3; ++i) {
            ImageLoader.releaseImage("system/" + (i + 20));
        }

        this.iconImages = null;
        this.titleText = null;
        this.numberFont.release();
        this.numberFont = null;
        this.labelFont.release();
        this.labelFont = null;
        this.hintFont.release();
        this.hintFont = null;
        this.itemMenu.release();
        this.itemMenu = null;
        this.skillList.release();
        this.skillList = null;
        this.shopMenu.release();
        this.shopMenu = null;
        this.dropList.release();
        this.dropList = null;
        this.effects = null;
        this.turnOrder = null;
        this.sortedUnits = null;
        this.queueCandidates = null;
        this.droppedItems = null;
        this.rewardGold = 0;
        this.rewardCoins = 0;
        this.expReward = 0;
        this.killCount = 0;
        this.defeatedCost = 0;
        this.blockHeld = false;
        ImageLoader.releaseImage("system/" + 4);
        this.uiImage = null;
        // The picture key is built from mapId, so the picture is released before mapId is reset
        // below.
        ImageLoader.releaseImage("mappic/" + this.mapId);
        this.backgroundImage = null;
        this.mapId = -1;
        this.animFrame = 0;

        for (int i = 0; i < this.units.size(); ++i) {
            BattleUnit unit = (BattleUnit) this.units.elementAt(i);
            // units that levelled up get stats 1 and 3 refilled from stats 2 and 4
            if (unit.pendingLevelUp) {
                unit.adjustStat(1, unit.stats[2], true);
                unit.adjustStat(3, unit.stats[4], true);
                unit.pendingLevelUp = false;
            }
            // Every unit is released and the list is emptied afterwards, so units must be added
            // again with addUnit before the next show.
            unit.release();
        }

        this.units.removeAllElements();
        this.selectedActor = null;
        this.partyCount = 0;
        this.enemyCount = 0;
        this.battleOver = false;
        this.phase = 0;
        this.shopItem = null;
        if (this.effectSprite != null) {
            this.effectSprite.release();
            this.effectSprite = null;
        }

        this.actionQueue = null;

    }

    /**
     * The width is measured once here so drawTopBar can centre the text every frame without
     * measuring it again. A null title hides the text and stores width 0.
     */
    public final void setTitle(String title) {
        this.titleText = title;
        this.titleWidth = title == null ? 0 : (short) GameUtils.measureTextWidth(title);
    }

    /**
     * Requires mapId and the units from addUnit to be set beforehand. Loads sprites, fonts and
     * images, builds the menus from layout boxes, sorts the units by stat 9, starts the turn queue
     * and places both sides.
     */
    public final void show() {
        if (this.active) {
            ++this.engine.gameScene.blockCount;
        }

        // Starting with animating true makes the first tick skip the automatic part; the flag is
        // recomputed after the units' first update.
        this.animating = true;
        this.unitFont = new TileSet("system/1", 37, 13);
        this.leftButton = new Sprite();
        this.leftButton.load("1");
        this.rightButton = new Sprite();
        this.rightButton.load("2");
        this.statusBar = new Sprite();
        this.statusBar.load("3");
        this.layout = new Sprite();
        this.layout.load("901");
        ImageLoader.loadSpriteData("11");
        ImageLoader.loadFrames("sprite/11", true);
        ImageLoader.loadSpriteData("12");
        ImageLoader.loadFrames("sprite/12", true);
        ImageLoader.loadSpriteData("11");
        ImageLoader.loadSpriteData("12");
        this.actionQueue = new ObjectQueue();
        // Each menu takes its bounds from boxes of one layout group: parts 0 to 2 of group 5 here,
        // group 6 for itemMenu, parts 1 and 2 of group 9 for dropList, and group 7 for shopMenu.
        // paint draws the same groups behind each menu.
        short[][] commandBounds = new short[3][4];
        byte[] parts = new byte[]{0, 1, 2};

        short i;
        for (i = 0; i < 3; ++i) {
            GameUtils.getTileBounds(this.layout, 5, parts[i], commandBounds[i]);
        }

        this.skillList = new ScrollList(commandBounds[0], commandBounds[1], commandBounds[2], false);
        short[][] menuBounds = new short[3][4];
        parts[0] = 0;
        parts[1] = 1;
        parts[2] = 2;

        for (i = 0; i < 3; ++i) {
            GameUtils.getTileBounds(this.layout, 6, parts[i], menuBounds[i]);
        }

        this.itemMenu = new GridMenu(menuBounds[0], menuBounds[1], menuBounds[2]);
        short[][] dropBounds = new short[2][4];
        parts[0] = 1;
        parts[1] = 2;

        for (i = 0; i < 2; ++i) {
            GameUtils.getTileBounds(this.layout, 9, parts[i], dropBounds[i]);
        }

        // dropList gets no third box; drawRewards moves its top edge to wherever the reward text
        // ends.
        this.dropList = new ScrollList(dropBounds[0], dropBounds[1], null, true);
        short[][] skillBounds = new short[3][4];
        parts[0] = 0;
        parts[1] = 1;
        parts[2] = 2;

        for (i = 0; i < 3; ++i) {
            GameUtils.getTileBounds(this.layout, 7, parts[i], skillBounds[i]);
        }

        this.shopMenu = new GridMenu(skillBounds[0], skillBounds[1], skillBounds[2]);
        this.shopMenu.showDetails = false;
        // shopMenu lists one item per id in the game scene's battleSupplyIds, in that order.
        short[] spawnIds = this.engine.gameScene.battleSupplyIds;
        Vector items = new Vector();

        for (short j = 0; j < spawnIds.length; ++j) {
            items.addElement(ImageLoader.getItem(spawnIds[j]));
        }

        this.shopMenu.setItems(items);
        this.effects = new Vector();
        this.droppedItems = new Vector();
        // The right button takes the offset stored in point 0 (columns 1 and 2) of the left
        // button's current frame; paint adds the screen centre 120,160 to it.
        this.rightButton.posX = this.leftButton
                .getPartData(this.leftButton.getSequenceFrame(this.leftButton.currentSequence,
                        this.leftButton.currentFrame), 0, 1);
        this.rightButton.posY = this.leftButton
                .getPartData(this.leftButton.getSequenceFrame(this.leftButton.currentSequence,
                        this.leftButton.currentFrame), 0, 2);
        this.turnOrder = new Vector();
        this.uiImage = ImageLoader.loadImage("system/" + 4);
        this.backgroundImage = ImageLoader.loadImage("mappic/" + this.mapId);
        this.labelFont = new TileSet("system/6", -15, -1);
        this.hintFont = new TileSet("system/7", -12, -1);
        this.numberFont = new TileSet("system/10", -14, -1);
        this.iconImages = new Image[3];

        for (int j = 0; j < 3; ++j) {
            this.iconImages[j] = ImageLoader.loadImage("system/" + (j + 20));
        }

        this.turnFont = new TileSet("system/19", -1, -2);
        // Every unit is entered into this screen and copied into sortedUnits before the sort
        // below.
        this.sortedUnits = new BattleUnit[this.units.size()];
        for (int j = 0; j < this.units.size(); ++j) {
            BattleUnit unit;
            (unit = (BattleUnit) this.units.elementAt(j)).enter(this);
            this.sortedUnits[j] = unit;
        }

        // order by stat 9, highest first
        for (int j = 0; j < this.sortedUnits.length - 1; ++j) {
            // Exchange sort on stat 9: stat 9 values 5, 9, 7 become 9, 5, 7 after the first pass
            // and 9, 7, 5 after the second.
            for (int k = j + 1; k < this.sortedUnits.length; ++k) {
                if (this.sortedUnits[j].stats[9] < this.sortedUnits[k].stats[9]) {
                    BattleUnit swap = this.sortedUnits[j];
                    this.sortedUnits[j] = this.sortedUnits[k];
                    this.sortedUnits[k] = swap;
                }
            }
        }
        // refillQueue uses the counts from addUnit; layoutUnits then overwrites partyCount and
        // enemyCount with the full size of each side.
        this.refillQueue();
        this.layoutUnits(true);
        this.layoutUnits(false);
        // Turns the stat 0 sum into an integer average over partyCount as just counted by
        // layoutUnits, which includes defeated party units: 12, 15 and 16 give 43 / 3 = 14. At
        // least one party unit is needed, or this division throws.
        this.avgPartyLevel /= this.partyCount;

    }

    /**
     * Rebuilds the turn candidates after units fall or recover. It does nothing while either side
     * has no living unit.
     */
    private void refillQueue() {
        if (this.partyCount <= 0 || this.enemyCount <= 0) {
            return;
        }
        this.blinkPhase = 0;
        // remember the first queued unit that is still able to act
        BattleUnit current = null;
        int i;
        // The empty loop stops on the first queued unit that is alive and needs a refresh. With an
        // empty queue, current stays null.
        if (this.actionQueue.items.size() > 0) {
            for (i = 0; i < this.actionQueue.items.size()
                    && ((current = (BattleUnit) this.actionQueue.get(i)).dead
                    || !current.needRefresh); ++i) {
            }
        }

        // The queue is emptied here and refilled by tick, one unit at a time, from the new
        // candidates.
        this.actionQueue.clear();
        this.queueCandidates = new BattleUnit[this.partyCount + this.enemyCount];
        i = 0;

        int j;
        BattleUnit unit;
        // Walks sortedUnits in stat 9 order. Defeated enemies are dropped from it for good,
        // defeated party units stay so they can be queued again once alive, and only living units
        // with needRefresh become candidates.
        for (j = 0; j < this.sortedUnits.length; ++j) {
            if (this.sortedUnits[j] != null) {
                if ((unit = this.sortedUnits[j]).dead) {
                    if (unit.isEnemy) {
                        this.sortedUnits[j] = null;
                    }
                } else if (unit.needRefresh) {
                    this.queueCandidates[i++] = unit;
                }
            }
        }

        // Feeding restarts at the unit that was at the front, so its turn keeps its place.
        // Example: an old queue of B, C with candidates A, B, C gives nextQueueIndex 1, so B is
        // appended first.
        if (current != null) {
            for (j = 0; j < this.queueCandidates.length; ++j) {
                if (this.queueCandidates[j] == current) {
                    this.nextQueueIndex = (byte) j;
                    break;
                }
            }
        } else {
            this.nextQueueIndex = 0;
        }
    }

    /**
     * Places one side's units on a zig-zag grid of slots and stores that side's unit count.
     * Enemies start at frameX and grow rightward (dir 1); party units start at 240 minus frameX
     * and grow leftward, mirroring them across the 240-pixel-wide screen.
     */
    private void layoutUnits(boolean enemySide) {
        int startX = enemySide ? GameUtils.frameX : 240 - GameUtils.frameX;
        short startY = GameUtils.frameY;
        int posX = 0;
        int posY = 0;
        int dir = enemySide ? 1 : -1;
        Vector slots = new Vector();
        int count = 0;

        // Defeated units are counted as well, so they keep their slots.
        for (int i = 0; i < this.units.size(); i++) {
            if (((BattleUnit) this.units.elementAt(i)).isEnemy == enemySide) {
                ++count;
            }
        }

        // At least three slots are made so the one- and two-unit orders below can use slots 0 to
        // 2.
        int slotCount = count;
        if (count < 3) {
            slotCount = 3;
        }

        BattleUnit unit;
        for (int i = 0; i < slotCount; i++) {
            // Slots come in groups of five. Slot 0 sits at the column start, slots 1 and 2 each
            // step by scrollX and scrollY, slot 3 moves the column start by cursorX and sits
            // cursorY below startY, and slot 4 steps by targetX and targetY. The next group's slot
            // 0 shifts the start by scrollX again and returns to startY.
            switch (i % 5) {
                case 0:
                    if (i != 0) {
                        startX += GameUtils.scrollX * dir;
                    }
                    posX = startX;
                    posY = startY;
                    break;
                case 1:
                case 2:
                    posX += GameUtils.scrollX * dir;
                    posY += GameUtils.scrollY;
                    break;
                case 3:
                    posX = startX += GameUtils.cursorX * dir;
                    posY = startY + GameUtils.cursorY;
                    break;
                case 4:
                    posX += GameUtils.targetX * dir;
                    posY += GameUtils.targetY;
                default:
                    break;
            }

            slots.addElement(new int[] { posX, posY });
        }

        int[] slotA;
        int[] slotB;
        // Exchange sort on y, so slot 0 is the topmost slot afterwards.
        for (int i = 0; i < slots.size() - 1; i++) {
            for (int j = i + 1; j < slots.size(); j++) {
                slotA = (int[]) slots.elementAt(i);
                slotB = (int[]) slots.elementAt(j);
                if (slotA[1] > slotB[1]) {
                    slots.setElementAt(slotB, i);
                    slots.setElementAt(slotA, j);
                }
            }
        }

        byte[] order;
        // Chooses which sorted slots the first units take. One unit takes slot 1 and two units
        // take slots 0 and 2. Three or more party units take 1, 0 and 2; with three or more
        // enemies only the first one is listed.
        switch (count) {
            case 1:
                order = new byte[] { 1 };
                break;
            case 2:
                order = new byte[] { 0, 2 };
                break;
            default:
                order = (enemySide ? new byte[] { 0 } : new byte[] { 1, 0, 2 });
        }

        byte[] positions = order;
        int placed = 0;

        for (int i = 0; i < this.units.size(); i++) {
            if ((unit = (BattleUnit) this.units.elementAt(i)).isEnemy == enemySide) {
                // Units beyond the order list take the slot matching their own placement number.
                // Example: four party units take slots 1, 0, 2 and 3, and three enemies take slots
                // 0, 1 and 2.
                if (placed < positions.length) {
                    slotA = (int[]) slots.elementAt(positions[placed]);
                } else {
                    slotA = (int[]) slots.elementAt(placed);
                }

                unit.posX = (short) slotA[0];
                unit.posY = (short) slotA[1];
                ++placed;
            }
        }

        if (enemySide) {
            this.enemyCount = (byte) placed;
        } else {

            this.partyCount = (byte) placed;
        }

        // Units have moved, so the next tick re-sorts the draw order.
        this.needSort = true;
    }

    /**
     * Must be called before show. index is the list size at the time of adding and works as an
     * identifier: units are later removed and re-sorted, so it does not stay equal to the list
     * position. A defeated unit is not counted toward either side.
     */
    public final void addUnit(BattleUnit unit) {
        unit.index = this.units.size();
        if (!unit.dead) {
            if (unit.isEnemy) {
                ++this.enemyCount;
            } else {
                ++this.partyCount;
            }
        }

        this.units.addElement(unit);
        if (!unit.isEnemy) {
            // Stat 0 of every party unit, defeated or not, goes into the sum that show averages.
            this.avgPartyLevel += (short) unit.stats[0];
        }

    }

    /**
     * Discards the list's old contents and fills it with the units of the given side whose dead
     * flag equals defeated, in the current units order. Returns whether any were found.
     */
    private boolean collectUnits(Vector list, boolean enemySide, boolean defeated) {
        list.removeAllElements();

        for (int i = 0; i < this.units.size(); ++i) {
            BattleUnit unit;
            if ((unit = (BattleUnit) this.units.elementAt(i)).isEnemy == enemySide && unit.dead == defeated) {
                list.addElement(unit);
            }
        }

        return list.size() > 0;
    }

    /**
     * Chooses a living unit of one side by passing over skip living units and returning the next
     * one's index. Example: skip 2 with living A, B, C: A and B bring skip down to 0, and C is
     * returned. The result is -1 if the side has too few living units.
     */
    private int pickUnitIndex(boolean enemySide) {
        int skip = GameUtils.randomInt(enemySide ? this.enemyCount : this.partyCount);

        for (int i = 0; i < this.units.size(); ++i) {
            BattleUnit unit;
            if ((unit = (BattleUnit) this.units.elementAt(i)).isEnemy == enemySide && !unit.dead
                    && skip-- <= 0) {
                return unit.index;
            }
        }

        return -1;
    }

    /**
     * Removes every highlight except from living units whose index is -3.
     */
    private void clearSelection() {
        for (int i = 0; i < this.units.size(); ++i) {
            BattleUnit unit;
            if (-3 == (unit = (BattleUnit) this.units.elementAt(i)).index) {
                if (!unit.dead) {
                    unit.highlighted = true;
                }
            } else {
                unit.highlighted = false;
            }
        }

    }

    /**
     * Highlights count entries of turnOrder starting at startIndex and wrapping past the end; the
     * first becomes selectedActor and supplies the title. Example: three entries, count 2 and
     * start 2 highlight entries 2 and 0. turnOrder must not be empty, since elementAt throws on an
     * empty Vector.
     */
    private void selectUnits(int count, int startIndex) {
        this.selectCount = (byte) count;

        for (int i = 0; i < count; ++i) {
            BattleUnit unit = (BattleUnit) this.turnOrder.elementAt(startIndex++);
            if (i == 0) {
                this.selectedActor = unit;
            }

            unit.highlighted = true;
            startIndex %= this.turnOrder.size();
        }

        this.setTitle(this.selectedActor.name);
    }

    /**
     * Copies up to count entries of turnOrder into list, starting at startIndex and wrapping, but
     * stops once it is back at the start so no unit is added twice. Example: three entries, count
     * 5 and start 1 give entries 1, 2 and 0.
     */
    private void collectTargets(Vector list, int count, int startIndex) {
        list.removeAllElements();
        int first = startIndex;

        for (int i = 0; i < count; ++i) {
            list.addElement(this.turnOrder.elementAt(startIndex++));
            if ((startIndex %= this.turnOrder.size()) == first) {
                break;
            }
        }

    }

    /**
     * Phase 2: a result of 2 confirms the highlighted item and a result of 3 backs out to the
     * command cursor.
     */
    private void handleItemMenu() {
        int result;
        if ((result = this.itemMenu.handleKey()) == 2) {
            // Confirming an empty cell counts as backing out.
            if (this.itemMenu.currentItem == null) {
                result = 3;
            } else {
                MenuItem item;
                // frameIndices[1] picks the targets: 0 living enemies, 1 living party units, 2
                // defeated party units. Any other value keeps turnOrder as it was.
                switch ((item = (MenuItem) this.itemMenu.currentItem).frameIndices[1]) {
                    case 0:
                        this.collectUnits(this.turnOrder, true, false);
                        break;
                    case 1:
                        this.collectUnits(this.turnOrder, false, false);
                        break;
                    case 2:
                        this.collectUnits(this.turnOrder, false, true);
                }

                if (this.turnOrder.size() > 0) {
                    int count;
                    // frameIndices[3] is the number of targets; 0 or less selects everyone in
                    // turnOrder.
                    if ((count = item.frameIndices[3]) <= 0) {
                        count = this.turnOrder.size();
                    }

                    this.selectUnits(count, 0);
                    this.setPhase((byte) 0);
                } else {
                    // When no target is possible, a dialog appears and the item menu stays open.
                    this.engine.gameScene.showDialog(-1, GameUtils.scriptTable[11], null, true, 0);
                    this.setPhase((byte) 2);
                }
            }
        }

        if (result == 3) {
            this.setPhase((byte) 4);
        }

    }

    /**
     * Phase 1: checks the chosen skill's cost, fills turnOrder with its targets and moves to
     * target choice; a result of 3 returns to the command cursor.
     */
    private void handleSkillMenu() {
        switch (this.skillList.handleKey()) {
            case 2:
                MenuItem item;
                // If frameIndices[5] is 1, the cost in frameIndices[6] is charged against stat 3,
                // otherwise against stat 5. A cost above that pool shows message 9 or 24 and keeps
                // the list open; for example, a cost of 8 against a pool of 5 is refused.
                boolean usesStat3 = (item = (MenuItem) this.skillList.currentItem).frameIndices[5] == 1;
                if (item.frameIndices[6] > (usesStat3 ? this.activeUnit.stats[3] : this.activeUnit.stats[5])) {
                    this.engine.gameScene.showDialog(-1, GameUtils.scriptTable[usesStat3 ? 9 : 24], null, true, 0);
                    return;
                }

                // Skills use only target types 0 (living enemies) and 1 (living party units).
                // Their target count comes from frameIndices[2], where items use frameIndices[3].
                switch (item.frameIndices[1]) {
                    case 0:
                        this.collectUnits(this.turnOrder, true, false);
                        break;
                    case 1:
                        this.collectUnits(this.turnOrder, false, false);
                }

                int count;
                if ((count = item.frameIndices[2]) <= 0) {
                    count = this.turnOrder.size();
                }

                this.selectUnits(count, 0);
                this.setPhase((byte) 0);
                break;
            case 3:
                this.setPhase((byte) 4);
        }

    }

    /**
     * Phase 4: moves the cursor among five commands laid out in a cross and runs the chosen one.
     * leftButton.currentSequence holds the selected command and is read later by handleActionInput
     * and paint.
     */
    private void handleCursor() {
        this.leftButton.advance();
        this.rightButton.advance();
        int dx = 0;
        int dy = 0;
        byte rightSequence = 0;
        int fallbackCol = 1;
        int fallbackRow = 1;

        short sequence = -1;
        // Keys 1, 2, 4 and 8 move up, down, left and right. Each key also sets the fallback cell,
        // and the sequence that goes with it, used when the move lands on an empty grid cell.
        switch (KeyState.getKeys()) {
            case 1:
                dy = -1;
                sequence = 1;
                fallbackCol = 1;
                fallbackRow = 1;
                break;
            case 2:
                dy = 1;
                sequence = 3;
                fallbackCol = 1;
                fallbackRow = 3;
                break;
            case 4:
                dx = -1;
                sequence = 4;
                fallbackCol = 0;
                fallbackRow = 2;
                break;
            case 8:
                dx = 1;
                sequence = 2;
                fallbackCol = 2;
                fallbackRow = 2;
                break;
            case 16:
            case 32:
                // Keys 16 and 32 run the command under the cursor.
                switch (this.leftButton.currentSequence) {
                    case 0:
                        if (!this.allowAttack) {
                            // 无法使用必杀
                            this.engine.gameScene.showDialog(-1, "\u65E0\u6CD5\u4F7F\u7528\u5FC5\u6740", null, true, 0);
                        } else {
                            // Command 0 hands control back to the game scene: activeUnit is
                            // dropped, blockCount is decremented, "`103" is queued and
                            // specialAttackEvent runs.
                            this.activeUnit = null;
                            this.setPhase((byte) 0);
                            --this.engine.gameScene.blockCount;
                            this.engine.gameScene.queueCommands(new String[] { "`103" }, true);
                            this.engine.gameScene.runEvent(GameUtils.specialAttackEvent);
                            this.rightButton.setSequence(0);
                        }
                        break;
                    case 1:
                        // Command 1 targets exactly one living enemy, starting with the first one
                        // in the list.
                        this.collectUnits(this.turnOrder, true, false);
                        this.selectUnits(1, 0);
                        this.setPhase((byte) 0);
                        break;
                    case 2:
                        // Command 2 opens the shop menu in phase 3.
                        this.setPhase((byte) 3);
                        break;
                    case 3: {
                        Vector items = new Vector();
                        // Command 3 collects the items for id list {1} and drops type-3 entries.
                        // It checks for an empty list before dropping type-4 entries, so a list of
                        // only type-4 entries opens an empty menu, where handleItemMenu treats a
                        // confirm as backing out.
                        ImageLoader.collectItems(new short[] { 1 }, items);

                        int i = 0;
                        while (i < items.size()) {
                            // After a removal the index is not advanced, so the element that
                            // shifted into this spot is still checked.
                            if (((MenuItem) items.elementAt(i)).frameIndices[1] == 3) {
                                items.removeElementAt(i);
                                continue;
                            }
                            i++;
                        }

                        if (items.size() <= 0) {
                            this.engine.gameScene.showDialog(-1, GameUtils.scriptTable[18], null, true, 0);
                        } else {
                            int j = 0;
                            while (j < items.size()) {
                                if (((MenuItem) items.elementAt(j)).frameIndices[1] == 4) {
                                    items.removeElementAt(j);
                                    continue;
                                }
                                j++;
                            }

                            GameUtils.sortByKey(items);
                            this.itemMenu.setItems(items);
                            this.setPhase((byte) 2);
                        }
                        break;
                    }
                    case 4: {
                        // Command 4 lists the active unit's skills minus those of type 2; the i--
                        // after each removal keeps the loop on the element that moved into the
                        // freed spot.
                        if (this.activeUnit.skills.size <= 0) {
                            this.engine.gameScene.showDialog(-1, GameUtils.scriptTable[10], null, true, 0);
                        } else {
                            Vector skills = new Vector();
                            ImageLoader.collectItems(this.activeUnit.skills, skills);

                            for (int i = 0; i < skills.size(); i++) {
                                if (((MenuItem) skills.elementAt(i)).frameIndices[1] == 2) {
                                    skills.removeElementAt(i--);
                                }
                            }

                            // With no usable skill left, message 11 is shown and phase 2 opens.
                            if (skills.size() <= 0) {
                                this.engine.gameScene.showDialog(-1, GameUtils.scriptTable[11], null, true, 0);
                                this.setPhase((byte) 2);
                            } else {
                                this.skillList.reset(true);
                                this.skillList.setItems(skills);
                                this.setPhase((byte) 1);
                            }
                        }
                    }
                }

                // The confirm key is consumed so the new phase does not see it again on the next
                // tick.
                KeyState.clearKeys();
                break;
            case 64:
                // Key 64 returns to phase 0 without a target, where key 16 opens this cursor
                // again.
                this.activeUnit.highlighted = true;
                this.setPhase((byte) 0);
                this.rightButton.setSequence(0);
        }

        // Moves wrap around: column 0 to 2 and row 0 to 3.
        if (dx != 0 || dy != 0) {
            this.cursorCol += (byte) dx;
            if (this.cursorCol < 0) {
                this.cursorCol = 2;
            }

            if (this.cursorCol > 2) {
                this.cursorCol = 0;
            }

            this.cursorRow += (byte) dy;
            if (this.cursorRow < 0) {
                this.cursorRow = 3;
            }

            if (this.cursorRow > 3) {
                this.cursorRow = 0;
            }

            if (this.cursorCol == 0 && this.cursorRow == 0) {
                this.leftButton.setSequence(1);
            }

            // menu grid: -1 marks an empty cell, otherwise the button sequence
            short[][] grid;
            // As (column, row), the cells are: top (1,0) command 0, centre (1,1) command 1, right
            // (2,2) command 2, bottom (1,3) command 3, left (0,2) command 4. A move into an empty
            // cell snaps to the key's fallback: from the centre, down reaches empty (1,2) and
            // snaps to (1,3), command 3, and right reaches empty (2,1) and snaps to (2,2), command
            // 2.
            if ((grid = new short[][] { { -1, 0, -1 }, { -1, 1, -1 }, { 4, -1, 2 }, { -1, 3, -1 }})[this.cursorRow][this.cursorCol] != -1) {
                sequence = grid[this.cursorRow][this.cursorCol];
            } else {
                this.cursorCol = (byte) fallbackCol;
                this.cursorRow = (byte) fallbackRow;
            }

            this.leftButton.setSequence(sequence);
            // The right button shows sequence 1 while command 0 is selected and sequence 0
            // otherwise.
            rightSequence = (byte) (this.leftButton.currentSequence == 0 ? 1 : 0);
            if (this.rightButton.currentSequence != rightSequence) {
                this.rightButton.setSequence(rightSequence);
            }

            KeyState.clearKeys();
        }

    }

    /**
     * Phase 0 with targets highlighted: moves the selection through turnOrder or confirms it. The
     * current position is found from selectedActor and is 0 if that unit is not in the list.
     */
    private void handleActionInput() {
        int index = 0;

        for (int i = 0; i < this.turnOrder.size(); ++i) {
            if (((BattleUnit) this.turnOrder.elementAt(i)).equals(this.selectedActor)) {
                index = i;
                break;
            }
        }

        switch (KeyState.getKeys()) {
            // Keys 1 and 2 step back or forward by one with wraparound and highlight selectCount
            // entries from the new position. Example: with four entries at position 0, key 1 moves
            // to 3.
            case 1:
            case 2:
                this.clearSelection();
                if (0 < this.turnOrder.size()) {
                    if (KeyState.getKeys() == 1) {
                        if (--index < 0) {
                            index = this.turnOrder.size() - 1;
                        }
                    } else {
                        ++index;
                        index %= this.turnOrder.size();
                    }
                }

                this.selectUnits(this.selectCount, index);
                return;
            case 16:
                // Confirm copies the highlighted run into the active unit's group, then acts
                // according to the command under the cursor.
                this.collectTargets(this.activeUnit.group, this.selectCount, index);
                switch (this.leftButton.currentSequence) {
                    case 1:
                    case 4:
                        this.clearSelection();
                        this.selectedActor = null;
                        // Attack runs command 1, and a skill runs command 2 with the skill id.
                        // Both remove the unit from the front of the queue, start the 25-tick icon
                        // slide and end the turn.
                        if (this.leftButton.currentSequence == 1) {
                            this.activeUnit.runCommand(1, 0);
                        } else {
                            this.activeUnit.runCommand(2, ((MenuItem) this.skillList.currentItem).id);
                        }

                        this.actionQueue.discardFirst();
                        this.pauseTimer = 25;
                        this.activeUnit = null;
                        return;
                    case 3: {
                        MenuItem item = (MenuItem) this.itemMenu.currentItem;
                        int usable = 0;
                        // Items of type 0 are always usable; other items need at least one target
                        // whose canUse accepts the item.
                        if (item.frameIndices[1] != 0) {
                            for (int i = 0; i < this.activeUnit.group.size(); ++i) {
                                if (((BattleUnit) this.activeUnit.group.elementAt(i)).canUse(item)) {
                                    usable = 1;
                                    break;
                                }
                            }
                        } else {
                            usable = 1;
                        }

                        this.clearSelection();
                        if (usable != 0) {
                            this.selectedActor = null;
                            this.activeUnit.runCommand(3, item.id);
                            // Only items with a non-zero frameIndices[2] use up the turn.
                            // Otherwise the unit stays at the front of the queue and tick hands it
                            // control again.
                            if (item.frameIndices[2] != 0) {
                                this.actionQueue.discardFirst();
                                this.pauseTimer = 25;
                            }

                            this.activeUnit = null;
                            return;
                        }

                        // If no target can use the item, the group is emptied, a message is shown
                        // and the item menu returns.
                        this.activeUnit.group.removeAllElements();
                        this.engine.gameScene.showDialog(-1, GameUtils.scriptTable[11], null, true, 0);
                        this.setPhase((byte) 2);
                        return;
                    }
                    default:
                        return;
                }
            case 64:
                // Key 64 drops the selection and returns to the command cursor.
                this.clearSelection();
                this.selectedActor = null;
                this.setPhase((byte) 4);
                this.setTitle(this.activeUnit.name);
                return;
            default:
                break;
        }
    }

    /**
     * Ignores a request for the current phase; otherwise switches and sets the title from the
     * script table. Phase 0 keeps the current title, and phase 4 needs activeUnit to be set.
     */
    private void setPhase(byte newPhase) {
        if (this.phase == newPhase) {
            return;
        }

        this.phase = newPhase;
        switch (this.phase) {
            case 0:
                return;
            case 1:
                this.setTitle(GameUtils.scriptTable[41]);
                break;
            case 2:
                this.setTitle(GameUtils.scriptTable[39]);
                break;
            case 3:
                this.setTitle(GameUtils.scriptTable[40]);
                break;
            case 4:
                this.setTitle(this.activeUnit.name);
        }

    }

    /**
     * One logic step. It feeds the turn queue, runs timers and advances sprites, then either runs
     * the automatic part (which returns early) or the current phase's key handling. Last come unit
     * updates, the action script, effects, flash, floating numbers, the blockCount hold and the
     * draw-order sort.
     */
    public final void tick() {
        this.statusBar.advance();
        // Appends the next candidate while fewer than seven are queued. Candidates are taken
        // round-robin, so the queue previews turns in stat 9 order. Example: with three candidates
        // and nextQueueIndex 2, the third is appended and the index wraps to 0.
        if (this.blinkPhase == 0 && this.actionQueue.items.size() < 7) {
            this.actionQueue.enqueue(this.queueCandidates[this.nextQueueIndex++]);
            this.nextQueueIndex = (byte) (this.nextQueueIndex % this.queueCandidates.length);
        }

        if (this.pauseTimer > 0) {
            --this.pauseTimer;
        }

        ++this.blinkPhase;
        this.blinkPhase = (byte) (this.blinkPhase % 4);

        for (int i = 0; i < this.units.size(); ++i) {
            BattleUnit unit = (BattleUnit) this.units.elementAt(i);
            unit.sprite.advance();
            unit.turnIcon.advance();

            // Finished effect sprites are released and removed; j advances only when nothing was
            // removed.
            int j = 0;
            while (j < unit.effectSprites.size()) {
                Sprite sprite;
                (sprite = (Sprite) unit.effectSprites.elementAt(j)).advance();
                if (sprite.finished) {
                    ((Sprite) unit.effectSprites.elementAt(j)).release();
                    unit.effectSprites.removeElementAt(j);
                    continue;
                }
                j++;
            }
        }

        // While the game scene is in active mode, battle logic and input pause; only the sprite
        // animation above runs.
        if (this.engine.gameScene.inActiveMode) {
            return;
        }

        // Automatic part: runs only between turns and after animations have ended.
        if (this.activeUnit == null && !this.animating) {
            int changed = 0;

            int i = 0;
            while (i < this.units.size()) {
                BattleUnit unit;
                // A defeated unit whose needRefresh is still set is handled once, because the flag
                // is cleared here. Enemies pay rewards and drops and leave the list; party units
                // play action 5 and stay.
                if ((unit = (BattleUnit) this.units.elementAt(i)).needRefresh && unit.dead) {
                    unit.needRefresh = false;
                    if (unit.isEnemy) {
                        // rewards only count while stat 0 is at most 10 below avgPartyLevel
                        if (this.avgPartyLevel - unit.stats[0] < 11) {
                            this.expReward += unit.stats[14] * 10;
                            this.rewardGold += unit.stats[13];
                            this.rewardCoins += unit.stats[15];
                            ++this.killCount;
                            this.defeatedCost += (short) unit.stats[0];
                        }

                        // drop table holds pairs of item id and chance in percent
                        for (int k = 0; unit.dropTable != null
                                && k < unit.dropTable.length; k += 2) {
                            if (GameUtils.randomInt(100) < unit.dropTable[k + 1]) {
                                this.droppedItems.addElement(ImageLoader.getItem(unit.dropTable[k]));
                            }
                        }

                        unit.release();
                        --this.enemyCount;
                        // removeElementAt shifts the remaining units down, so i is not advanced.
                        this.units.removeElementAt(i);
                        changed = 1;
                        continue;
                    }

                    unit.setAction((byte) 5);
                    --this.partyCount;
                    unit.needRefresh = false;
                    changed = 1;
                }

                // A living unit whose flag is off, such as a revived party member, is counted back
                // in; party units are also set to action 0.
                if (!unit.needRefresh && !unit.dead) {
                    unit.needRefresh = true;
                    if (!unit.isEnemy) {
                        unit.setAction((byte) 0);
                        ++this.partyCount;
                        changed = 1;
                    }
                }
                i++;
            }

            // The counts changed, so the candidates and the queue are rebuilt.
            if (changed != 0) {
                this.refillQueue();
            }

            // Waits until the game scene's waitTicks has run out.
            if (this.engine.gameScene.waitTicks == 0) {
                if (this.partyCount > 0 && this.enemyCount > 0) {
                    if (this.actionQueue.items.size() > 0) {
                        BattleUnit front = (BattleUnit) this.actionQueue.get(0);
                        if (front.isEnemy) {
                            // enemy turn: cycle through its item list, 0 means a plain attack
                            int command = 1;
                            int itemId = 0;
                            int targetIndex = -1;
                            MenuItem item = null;
                            boolean targetEnemySide = false;
                            // skills.data holds item ids used in turn through skillIndex. For
                            // example, data {0, 7} attacks, then uses item 7, then attacks again.
                            // An item of type 0 aims at a random party unit and type 1 at a random
                            // unit on the enemy side.
                            if (front.skills.size != 0) {
                                itemId = front.skills.data[front.skillIndex];
                                front.skillIndex += 1;
                                front.skillIndex %= front.skills.size;
                                if (itemId > 0) {
                                    command = 2;
                                    item = ImageLoader.getItem(itemId);
                                    switch (item.frameIndices[1]) {
                                        case 0:
                                            targetIndex = this.pickUnitIndex(false);
                                            break;
                                        case 1:
                                            targetEnemySide = true;
                                            targetIndex = this.pickUnitIndex(true);
                                    }
                                }
                            }

                            if (itemId == 0) {
                                targetIndex = this.pickUnitIndex(false);
                            }

                            front.group.removeAllElements();
                            // An item's frameIndices[2] is its target count, with 0 or less
                            // meaning the whole side; a plain attack hits one unit.
                            short targetCount = command == 2 ? item.frameIndices[2] : 1;
                            this.collectUnits(this.turnOrder, targetEnemySide, false);
                            int start = -1;

                            // The random target's index field is located in turnOrder, so
                            // collectTargets starts from it and takes the following units in
                            // wrapping order.
                            for (int k = 0; k < this.turnOrder.size(); k++) {
                                if (((BattleUnit) this.turnOrder.elementAt(k)).index == targetIndex) {
                                    start = k;
                                    break;
                                }
                            }

                            if (targetCount <= 0) {
                                targetCount = (short) (targetEnemySide ? this.enemyCount : this.partyCount);
                            }

                            this.collectTargets(front.group, targetCount, start);
                            front.runCommand(command, itemId);
                            // Setting animating holds the automatic part until the action's
                            // animation has finished.
                            this.animating = true;
                            this.actionQueue.discardFirst();
                            this.pauseTimer = 25;
                        } else {
                            // A party unit at the front gets control; phase 0 then waits for key
                            // 16 to open the command cursor.
                            this.activeUnit = front;
                            this.activeUnit.highlighted = true;
                            this.setTitle(front.name);
                        }
                    }

                    this.frameCounter = 0;
                } else {
                    // One side has no living unit left; the outcome is handled once, guarded by
                    // battleOver.
                    if (!this.battleOver) {
                        this.battleOver = true;
                        this.setTitle(null);
                        --this.engine.gameScene.blockCount;
                        if (this.allowAttack) {
                            this.engine.gameScene.queueCommands(new String[] { "`103" }, true);
                        }

                        if (this.partyCount == 0) {
                            if (this.allowAttack) {
                                this.engine.gameScene.runEvent(GameUtils.partyDefeatEvent);
                            } else {
                                this.engine.gameScene.queueCommands(new String[] { "`9", "9", "1", "1", "1" },
                                        true);
                                this.engine.gameScene.queueCommands(new String[] { "`37", String.valueOf(2) },
                                        true);
                            }

                            this.engine.gameScene.queueCommands(
                                    new String[] { "`73", GameUtils.scriptTable[8] }, true);
                        } else {
                            // Victory: drops go into stock, gold and coins are paid, and each
                            // living party unit gains expReward through stat 14.
                            String levelUpCommand = "`76";

                            for (int k = 0; k < this.droppedItems.size(); ++k) {
                                ImageLoader.changeStock(((MenuItem) this.droppedItems.elementAt(k)).id, 1);
                            }

                            this.engine.gameScene.addGold(this.rewardGold, false);
                            this.engine.gameScene.addCoins(this.rewardCoins, false);
                            if (this.droppedItems.size() > 0) {
                                this.dropList.setItems(this.droppedItems);
                            }

                            int money;
                            if ((money = this.expReward) > 0) {
                                for (int k = 0; k < this.units.size(); ++k) {
                                    BattleUnit unit;
                                    if (!(unit = (BattleUnit) this.units.elementAt(k)).isEnemy
                                            && !unit.dead) {
                                        unit.adjustStat(14, money, false);
                                        int oldLevel = unit.stats[0];

                                        int cost;
                                        // Levels are raised as long as getExpToNextLevel returns 0
                                        // or less, so one large reward can raise several levels;
                                        // the queued message shows the level before and after.
                                        while ((cost = GameUtils.getExpToNextLevel(unit)) <= 0) {
                                            if (this.engine.gameScene.levelUpActor(unit, cost)) {
                                                unit.pendingLevelUp = true;
                                            }
                                        }

                                        if (unit.pendingLevelUp) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append(unit.name).append(GameUtils.scriptTable[6])
                                                    .append("\\n").append(oldLevel).append(" \u2192 ")
                                                    .append(unit.stats[0]);
                                            this.engine.gameScene.queueCommands(
                                                    new String[] { levelUpCommand, buffer.toString() }, true);
                                        }
                                    }
                                }
                            }
                        }

                        // lastChoice records the outcome for the game scene: 1 after a win and 0
                        // after a defeat.
                        this.engine.gameScene.lastChoice = this.partyCount > 0 ? 1 : 0;
                    } else {
                        // After a win, the reward list opens in phase 5. Confirming it (result 2)
                        // gives back blockCount, runs rewardEvent if it is set and queues the
                        // closing commands.
                        if (this.partyCount != 0) {
                            if (this.phase == 0) {
                                this.phase = 5;
                            }

                            if (this.phase == 5 && this.dropList.handleKey() == 2) {
                                --this.engine.gameScene.blockCount;
                                if (this.rewardEvent != 0) {
                                    this.engine.gameScene.runEvent(this.rewardEvent);
                                }

                                this.engine.gameScene.queueCommands(new String[] { "`9", "9", "1", "1", "1" },
                                        true);
                                this.engine.gameScene.queueCommands(new String[] { "`37", String.valueOf(2) },
                                        true);
                            }
                        }

                    }
                }
            }

            return;
        }

        // Keys are read only during a party turn and while no dialog is running.
        if (this.activeUnit != null && this.engine.gameScene.dialogBox.isIdle()) {
            phaseInput:
            switch (this.phase) {
                case 0:
                    if (KeyState.getKeys() != 0) {
                        if (this.selectedActor != null) {
                            this.handleActionInput();
                            KeyState.clearKeys();
                        } else {
                            // Without a target, key 16 opens the command cursor on its centre
                            // cell, command 1; any other key is discarded.
                            if (KeyState.getKeys() == 16) {
                                this.setPhase((byte) 4);
                                this.cursorCol = 1;
                                this.cursorRow = 1;
                                this.activeUnit.highlighted = false;
                                this.leftButton.setSequence(1);
                            }

                            KeyState.clearKeys();
                        }
                    }
                    break;
                case 1:
                    this.handleSkillMenu();
                    break;
                case 2:
                    this.handleItemMenu();
                    break;
                case 3:
                    if (this.choosingAmount) {
                        switch (KeyState.getKeys()) {
                            case 1:
                            case 2:
                            case 4:
                            case 8:
                                // held direction keys change the amount every third tick
                                this.inputTick = (byte) (this.inputTick + 1);
                                this.inputTick = (byte) (this.inputTick % 3);
                                if (this.inputTick == 1) {
                                    switch (KeyState.getKeys()) {
                                        // Up and down change the amount by one. Left subtracts ten
                                        // only above 10, and right adds ten only while the amount
                                        // is below the maximum minus 9, so the amount stays
                                        // between 1 and the maximum. Example with a maximum of 95:
                                        // 85 goes to 95, while 86 stays.
                                        case 1:
                                            if (this.buyAmount < this.maxBuyAmount) {
                                                this.buyAmount = (short) (this.buyAmount + 1);
                                            }
                                            break;
                                        case 2:
                                            if (this.buyAmount > 1) {
                                                this.buyAmount = (short) (this.buyAmount - 1);
                                            }
                                            break;
                                        case 4:
                                            if (this.buyAmount > 10) {
                                                this.buyAmount = (short) (this.buyAmount - 10);
                                            }
                                            break;
                                        case 8:
                                            if (this.buyAmount < this.maxBuyAmount - 9) {
                                                this.buyAmount += 10;
                                            }
                                    }
                                }
                                break phaseInput;
                            case 16:
                            case 32:
                                // The purchase costs buyAmount times value. On success, stock and
                                // gold are updated, a message is shown and the picker closes.
                                // Otherwise blockCount is decremented and insufficientFundsEvent
                                // runs with message 17 queued.
                                if (this.engine.gameScene.gold >= this.buyAmount
                                        * this.shopItem.value) {
                                    ImageLoader.changeStock(this.shopItem.id, this.buyAmount);
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append(GameUtils.scriptTable[2]);
                                    buffer.append(this.shopItem.title);
                                    buffer.append(this.buyAmount);
                                    buffer.append(GameUtils.scriptTable[23]);
                                    this.engine.gameScene.showDialog(-1, buffer.toString(), null, true,
                                            0);
                                    this.engine.gameScene.addGold(
                                            -this.buyAmount * this.shopItem.value, false);
                                    this.choosingAmount = false;
                                } else {
                                    this.engine.gameScene.blockCount--;
                                    this.engine.gameScene.queueCommands(new String[] { "`103" }, true);
                                    this.engine.gameScene.lastChoice = 0;
                                    this.engine.gameScene.runEvent(GameUtils.insufficientFundsEvent);
                                    this.engine.gameScene.queueCommands(
                                            new String[] { "`73", GameUtils.scriptTable[17] }, true);
                                }
                                break;
                            case 64:
                                this.choosingAmount = false;
                        }

                        // Reached for every key except held directions.
                        this.inputTick = 0;
                        KeyState.clearKeys();
                    } else {
                        int result = this.shopMenu.handleKey();
                        if (2 == result) {
                            if (this.shopMenu.currentItem == null) {
                                result = 3;
                            } else {
                                this.shopItem = (MenuItem) this.shopMenu.currentItem;
                                // Stock is capped at 99: the picker allows at most 99 minus the
                                // quantity held, so holding 96 gives a maximum of 3. At 99,
                                // message 16 is shown instead.
                                if (this.shopItem.quantity < 99) {
                                    this.choosingAmount = true;
                                    this.maxBuyAmount = (short) (99 - this.shopItem.quantity);
                                    this.buyAmount = 1;
                                } else {
                                    this.engine.gameScene.showDialog(-1, GameUtils.scriptTable[16], null,
                                            true, 0);
                                }
                            }
                        }

                        // Backing out, or confirming an empty cell, returns to the command cursor.
                        if (3 == result) {
                            this.shopItem = null;
                            this.setPhase((byte) 4);
                        }
                    }
                    break;
                case 4:
                    this.handleCursor();
            }
        }

        // animating is rebuilt from scratch each tick: it becomes true if any unit reports running
        // after its update or any floating number remains.
        this.animating = false;

        for (int i = 0; i < this.units.size(); ++i) {
            BattleUnit unit;
            (unit = (BattleUnit) this.units.elementAt(i)).update();
            if (unit.running) {
                this.animating = true;
            }
        }

        // runScript applies the commands of each new frame of the action script once.
        if (this.animPlaying) {
            this.actionAnim.advance();
            this.runScript(this.actionAnim);
        }

        if (this.effectSprite != null) {
            this.effectSprite.update();
        }

        if (this.flashing) {
            ++this.flashTimer;
            this.flashTimer = (short) (this.flashTimer % 4);
        }

        // floating numbers: [value, type, variant, x, y, rise speed, x speed]
        if (this.effects.size() != 0) {
            // Each number moves sideways by its x speed while its rise speed drops by 2 per tick,
            // giving an arc. A y of 100 with speed 10 becomes 92, then 86, 82, 80, 80, 82 and so
            // on, until y passes 320 and the number is removed.
            int i = 0;
            while (i < this.effects.size()) {
                int[] effect = (int[]) this.effects.elementAt(i);
                effect[3] += effect[6];
                effect[5] -= 2;
                effect[4] -= effect[5];
                if (effect[4] > 320) {
                    this.effects.removeElementAt(i);
                    continue;
                }
                i++;
            }

            this.animating = true;
        }

        // Takes or gives back the single blockCount increment only when animating changes, so this
        // screen's share of the count is never more than one.
        if (this.animating && !this.blockHeld) {
            this.blockHeld = true;
            this.engine.gameScene.blockCount++;
        }

        if (!this.animating && this.blockHeld) {
            this.blockHeld = false;
            this.engine.gameScene.blockCount--;
        }

        if (this.needSort) {
            this.needSort = false;

            // Exchange sort on posY, so paint draws the upper units first and the lower ones on
            // top of them.
            for (int i = 0; i < this.units.size() - 1; ++i) {
                for (int j = i; j < this.units.size(); ++j) {
                    BattleUnit upper = (BattleUnit) this.units.elementAt(i);
                    BattleUnit lower = (BattleUnit) this.units.elementAt(j);
                    if (upper.posY > lower.posY) {
                        this.units.setElementAt(upper, j);
                        this.units.setElementAt(lower, i);
                    }
                }
            }
        }

    }

    /**
     * Loads an action script sprite that plays once; lastScriptPos -1 makes runScript handle its
     * first frame. animPlaying and animCentered are not set here.
     */
    public final void startActionAnim(String script) {
        this.actionAnim = new Sprite();
        this.actionAnim.load(script);
        this.actionAnim.setRepeat(1);
        this.lastScriptPos = -1;
    }

    /**
     * Runs the commands attached to the script's current frame, once per frame; column 0 of each
     * point is a command code.
     */
    public final void runScript(Sprite script) {
        if (this.lastScriptPos == script.currentFrame) {
            return;
        }
        this.lastScriptPos = script.currentFrame;
        int cmdCount;
        if ((cmdCount = script.getPointCount()) > 0) {
            short frameId = script.getFrameId();

            for (int i = 0; i < cmdCount; ++i) {
                short command;
                // Codes 20 to 28 start a new Effect with that code, replacing any running one, and
                // 29 ends it. Codes 1 and 9 turn the game scene's shaking on and off, 10 to 12
                // start a flash in one of three colours, and 19 stops the flash.
                if ((command = script.getPartData(frameId, i, 0)) > 19 && command < 29) {
                    if (this.effectSprite != null) {
                        this.effectSprite.release();
                        this.effectSprite = null;
                    }

                    this.effectSprite = new Effect((byte) 0, 0, command, false, false, 0, 0);
                } else {
                    switch (command) {
                        case 1:
                            this.engine.gameScene.shaking = true;
                            break;
                        case 9:
                            this.engine.gameScene.shaking = false;
                            break;
                        case 10:
                            this.flashColor = 16711680;
                            this.flashing = true;
                            break;
                        case 11:
                            this.flashColor = 16777215;
                            this.flashing = true;
                            break;
                        case 12:
                            this.flashColor = 0;
                            this.flashing = true;
                            break;
                        case 19:
                            this.flashing = false;
                            this.flashTimer = 0;
                            break;
                        case 29:
                            if (this.effectSprite != null) {
                                this.effectSprite.release();
                                this.effectSprite = null;
                            }
                    }
                }
            }
        }

    }

    /**
     * Phase 1 screen: the top bar, the skill list, a tile for the cost type of the highlighted
     * skill, and its cost in frameIndices[6] beside the pool it draws on.
     */
    private void drawSkillInfo(Graphics g) {
        GameUtils.drawScene(g, this.layout, 4, 2);
        this.drawTopBar(g);
        GameUtils.drawScene(g, this.layout, 5, 7);
        this.skillList.paint(g);
        MenuItem item = (MenuItem) this.skillList.currentItem;
        short[] bounds = GameUtils.boxBounds;
        GameUtils.getTileBounds(this.layout, 5, 3, bounds);
        this.turnFont.drawTile(g, bounds[0], bounds[1], item.frameIndices[5] == 0 ? 1 : 0);
        GameUtils.getTileBounds(this.layout, 5, 4, bounds);
        GameUtils.drawSpriteLabel(g, GameUtils.buttonSprite, item.frameIndices[6],
                this.activeUnit.stats[item.frameIndices[5] == 0 ? 5 : 3], bounds);
    }

    /**
     * The title is centred in box 0 of layout group 4. x is the left edge plus half the spare
     * width, so a 200-wide box with an 80-wide title gives an offset of 60; y centres a 20-pixel
     * line.
     */
    private void drawTopBar(Graphics g) {
        short[] bounds = GameUtils.boxBounds;
        if (this.titleText != null) {
            GameUtils.getTileBounds(this.layout, 4, 0, bounds);
            g.setColor(GameUtils.defaultTextColor);
            GameUtils.drawText(g, this.titleText, bounds[0] + (bounds[2] - this.titleWidth >> 1),
                    bounds[1] + (bounds[3] - 20 >> 1));
        }

        GameUtils.getTileBounds(this.layout, 4, 1, bounds);
        if (bounds != null && this.statusBar != null) {
            if (this.partyCount > 0 && this.enemyCount > 0) {
                // queue icons run leftwards from the right edge, offset by the pause timer
                int x = bounds[0] + bounds[2] - this.pauseTimer;

                for (int i = 0; i < this.actionQueue.items.size(); ++i) {
                    ((BattleUnit) this.actionQueue.get(i)).turnIcon.drawAt(g, x, bounds[1]);
                    x -= 25;
                }

                this.statusBar.drawAt(g, bounds[0] + bounds[2],
                        bounds[1]);
            }
        }
    }

    /**
     * Phase 5 screen, stacked downward from box 0 of layout group 9: a header, then one row per
     * living unit with its label tile and expReward. A money header follows, with a gold line
     * (coinImage) and a coin line (gemImage) when non-zero, and finally the drop list moved to
     * where the text ends.
     */
    private void drawRewards(Graphics g) {
        GameUtils.drawScene(g, this.layout, 9, 3);
        g.setColor(GameUtils.defaultTextColor);
        short[] bounds = GameUtils.boxBounds;
        GameUtils.getTileBounds(this.layout, 9, 0, bounds);
        GameUtils.drawText(g, GameUtils.scriptTable[7], bounds[0], bounds[1]);
        bounds[1] += 18;

        for (int i = 0; i < this.units.size(); ++i) {
            BattleUnit unit;
            if (!(unit = (BattleUnit) this.units.elementAt(i)).dead) {
                this.unitFont.drawTile(g, bounds[0], bounds[1], unit.getLabelTile(0));
                int x = bounds[0] + this.unitFont.tileWidth;
                int y = bounds[1] + (this.unitFont.tileHeight - 7 >> 1);
                GameUtils.drawNumber(g, GameUtils.labelSprite, x, y, this.expReward,
                        false, true);
                bounds[1] += this.unitFont.tileHeight;
            }
        }

        GameUtils.drawText(g, GameUtils.scriptTable[45], bounds[0], bounds[1]);
        bounds[1] += 18;
        if (this.rewardGold > 0) {
            int x = bounds[0];
            // Anchor 20 is TOP|LEFT in MIDP Graphics.
            g.drawImage(GameUtils.coinImage, x, bounds[1], 20);
            x += 13;
            int y = bounds[1] + 11 - 7;
            GameUtils.drawNumber(g, GameUtils.labelSprite, x, y, this.rewardGold, false, true);
            bounds[1] += 13;
        }

        if (this.rewardCoins > 0) {
            int x = bounds[0];
            g.drawImage(GameUtils.gemImage, x, bounds[1], 20);
            x += 13;
            int y = bounds[1] + 11 - 7;
            GameUtils.drawNumber(g, GameUtils.labelSprite, x, y, this.rewardCoins, false, true);
            bounds[1] += 13;
        }

        if (this.droppedItems.size() > 0) {
            this.dropList.itemOrigin[1] = bounds[1];
            this.dropList.frameBounds[1] = bounds[1];
            this.dropList.paint(g);
        }
    }


    /**
     * Draw order: background or flash, units, the centred action script, the effect, the status
     * panel with floating numbers (hidden in phases 1 to 3), then the current phase's menu.
     */
    public final void paint(Graphics g) {
        int frame = ++this.animFrame;
        this.animFrame = frame % 4;
        g.setClip(0, 0, 240, 320);
        // The flash colour fills the screen while flashTimer is 0 or 1.
        if (this.flashing && this.flashTimer >> 1 == 0) {
            g.setColor(this.flashColor);
            g.fillRect(0, 0, 240, 320);
        } else {
            g.drawImage(this.backgroundImage, 0, 0, 20);
        }

        for (int i = 0; i < this.units.size(); ++i) {
            BattleUnit unit;
            // With showGauge off, only enemies are drawn, and only their gaugeSprite.
            if (!(unit = (BattleUnit) this.units.elementAt(i)).showGauge) {
                if (unit.isEnemy) {
                    unit.gaugeSprite.drawAt(g, unit.posX, unit.posY);
                }
            } else {
                unit.sprite.drawAt(g, unit.posX, unit.posY);
                if (unit.isEnemy) {
                    g.setClip(0, 0, 240, 320);
                    g.setColor(16711680);
                    // The enemy bar is stat 1 scaled to gaugeWidth over stat 2, so 30 of 120 with
                    // width 40 gives 10 pixels; stat 2 must not be 0.
                    int fill = unit.stats[1] * unit.gaugeWidth / unit.stats[2];
                    g.fillRect(unit.gaugeX + unit.posX,
                            unit.gaugeY + unit.posY, fill, unit.gaugeHeight);
                    g.setColor(0);
                    g.drawRect(unit.gaugeX + unit.posX, unit.gaugeY + unit.posY,
                            unit.gaugeWidth, unit.gaugeHeight);
                }

                if (unit.highlighted) {
                    // bobFrame cycles 0 to 7, and shifting it right by 2 moves the marker down one
                    // pixel for four frames out of eight. Anchor 33 is HCENTER|BOTTOM.
                    ++unit.bobFrame;
                    unit.bobFrame %= 8;
                    g.setClip(0, 0, 240, 320);
                    g.drawImage(unit.screen.uiImage, unit.posX + unit.barX,
                            unit.posY + unit.barY + (unit.bobFrame >> 2), 33);
                }

                if (unit.showOverlay) {
                    // showOverlay draws this screen's actionAnim at the unit's position.
                    unit.screen.actionAnim.drawAt(g, unit.posX, unit.posY);
                }

                for (int j = 0; j < unit.effectSprites.size(); ++j) {
                    ((Sprite) unit.effectSprites.elementAt(j)).draw(g);
                }
            }
        }

        if (this.animPlaying && this.animCentered) {
            this.actionAnim.drawAt(g, 112, 152);
        }

        if (this.effectSprite != null) {
            this.effectSprite.paint(g);
        }
        if (this.phase != 2 && this.phase != 3 && this.phase != 1) {
            GameUtils.drawScene(g, this.layout, 4, 2);
            // The panel shows the highlighted target if there is one, otherwise the active unit.
            // Enemies use group 1 and panel 3; party units use group 0 and panel 2, with two extra
            // bars and a label tile.
            BattleUnit shown = this.activeUnit;
            if (this.selectedActor != null) {
                shown = this.selectedActor;
            }

            int panel = 4;
            g.setClip(0, 0, 240, 320);
            short[] bounds = GameUtils.boxBounds;
            if (shown != null) {
                int portraitPart;
                if (shown.isEnemy) {
                    GameUtils.drawScene(g, this.layout, 1, 0);
                    panel = 3;
                    portraitPart = 1;
                } else {

                    GameUtils.drawScene(g, this.layout, 0, 0);
                    panel = 2;
                    portraitPart = 3;
                }

                GameUtils.fillScreenBounds(this.layout, panel, portraitPart, bounds);
                g.drawImage(shown.icon, bounds[0], bounds[1], 33);
                this.layout.drawFrame(g, panel, 120, 160);
            }

            this.drawTopBar(g);
            if (shown != null) {
                GameUtils.fillScreenBounds(this.layout, panel, 0, bounds);
                // The bars pass the stat pairs (1,2), (3,4) and (5,6) with the image width to
                // drawClippedImage.
                GameUtils.drawClippedImage(g, this.iconImages[0], bounds[0], bounds[1],
                        shown.stats[1], shown.stats[2], this.iconImages[0].getWidth());
                GameUtils.getTileBounds(this.layout, panel, 0, bounds);
                GameUtils.drawSpriteLabel(g, GameUtils.buttonSprite, shown.stats[1],
                        shown.stats[2], bounds);
                if (panel == 2) {
                    GameUtils.fillScreenBounds(this.layout, panel, 1, bounds);
                    GameUtils.drawClippedImage(g, this.iconImages[1], bounds[0], bounds[1],
                            shown.stats[3], shown.stats[4], this.iconImages[1].getWidth());
                    GameUtils.getTileBounds(this.layout, 2, 1, bounds);
                    GameUtils.drawSpriteLabel(g, GameUtils.buttonSprite, shown.stats[3],
                            shown.stats[4], bounds);
                    GameUtils.fillScreenBounds(this.layout, panel, 2, bounds);
                    GameUtils.drawClippedImage(g, this.iconImages[2], bounds[0], bounds[1],
                            shown.stats[5], shown.stats[6], this.iconImages[2].getWidth());
                    GameUtils.getTileBounds(this.layout, 2, 2, bounds);
                    GameUtils.drawSpriteLabel(g, GameUtils.buttonSprite, shown.stats[5],
                            shown.stats[6], bounds);
                    GameUtils.getTileBounds(this.layout, 2, 3, bounds);
                    this.unitFont.drawTile(g, bounds[0], bounds[1],
                            shown.getLabelTile(0));
                }
            }

            if (this.effects.size() != 0) {
                g.setClip(0, 0, 240, 320);

                for (int i = 0; i < this.effects.size(); ++i) {
                    int[] effect = (int[]) this.effects.elementAt(i);
                    // Type 0 uses numberFont with kind 3 when the variant is 1, otherwise
                    // labelFont with kind 0; type 1 uses hintFont with kind 1, and type 2
                    // numberFont with kind 2. Numbers moving right (x speed of 0 or more) draw
                    // forward; the others are laid out leftwards from their x.
                    switch (effect[1]) {
                        case 0:
                            if (effect[2] == 1) {
                                drawNumber(g, this.numberFont, effect[0], effect[3],
                                        effect[4], 3, effect[6] >= 0);
                            } else {
                                drawNumber(g, this.labelFont, effect[0], effect[3],
                                        effect[4], 0, effect[6] >= 0);
                            }
                            break;
                        case 1:
                            drawNumber(g, this.hintFont, effect[0], effect[3], effect[4], 1,
                                    effect[6] >= 0);
                            break;
                        case 2:
                            drawNumber(g, this.numberFont, effect[0], effect[3], effect[4], 2,
                                    effect[6] >= 0);
                    }
                }
            }
        }

        switch (this.phase) {
            case 1:
                this.drawSkillInfo(g);
                break;
            case 2:
                GameUtils.drawScene(g, this.layout, 6, 5);
                this.itemMenu.paint(g);
                break;
            case 3: {
                GameUtils.drawScene(g, this.layout, 7, 6);
                this.shopMenu.paint(g);
                short[] bounds = GameUtils.boxBounds;
                GameUtils.getTileBounds(this.layout, 7, 3, bounds);
                GameUtils.drawNumber(g, GameUtils.buttonSprite, bounds[0], bounds[1],
                        this.engine.gameScene.gold, false, true);
                // In the picker, boxes 7 onward of group 8 are drawn as panels before the frame.
                // Box 0 holds the centred prompt with the item title, box 1 the amount over the
                // maximum, and box 2 the total price.
                if (this.choosingAmount) {
                    short partCount = this.layout.getBoxCount(8);

                    for (int i = 7; i < partCount; ++i) {
                        GameUtils.getTileBounds(this.layout, 8, i, bounds);
                        GameUtils
                                .drawPanel(g, this.layout.getPartOffset(8, i, 0),
                                        bounds[0], bounds[1], bounds[2], bounds[3]);
                    }

                    this.layout.drawFrame(g, 8, 120, 160);
                    StringBuffer buffer = new StringBuffer();
                    GameUtils.getTileBounds(this.layout, 8, 0, bounds);
                    buffer.append(GameUtils.scriptTable[35]).append(this.shopItem.title);
                    String text = buffer.toString();
                    GameUtils.drawText(g, text, bounds[0] + (bounds[2] - GameUtils.measureTextWidth(text) >> 1),
                            bounds[1]);
                    GameUtils.getTileBounds(this.layout, 8, 1, bounds);
                    GameUtils.drawSpriteLabel(g, GameUtils.buttonSprite, this.buyAmount,
                            this.maxBuyAmount, bounds);
                    GameUtils.getTileBounds(this.layout, 8, 2, bounds);
                    GameUtils.drawNumber(g, GameUtils.buttonSprite, bounds[0], bounds[1],
                            this.shopItem.value * this.buyAmount, false, true);
                }
                break;
            }
            case 4:
                GameUtils.drawScene(g, this.leftButton, 0, 2);
                this.leftButton.drawAt(g, 120, 160);
                this.rightButton.drawAt(g, this.rightButton.posX + 120,
                        this.rightButton.posY + 160);
                break;
            case 5:
                this.drawRewards(g);
                break;
            default:
                break;
        }


        // Counts painted frames; tick resets it to 0 after each automatic step that finds both
        // sides alive.
        ++this.frameCounter;
    }

    /**
     * Builds a tile list: for a non-zero value, a sign tile and the digits, followed by tiles 12
     * and 13 for kind 3. A zero draws tiles 12, 13 and 14 with kind 0, tiles 12 and 13 with kind
     * 3, and nothing otherwise. Example: -45 with kind 3 gives 11, 4, 5, 12, 13.
     */
    private static void drawNumber(Graphics g, TileSet font, int value, int x, int y, int kind, boolean forward) {
        int magnitude = Math.abs(value);
        String digits = Integer.toString(magnitude);
        int length = 0;
        if (value != 0) {
            length = digits.length() + 1;
        } else if (kind == 0) {
            length += 3;
        }

        if (kind == 3) {
            length += 2;
        }

        if (length == 0) {
            return;
        }

        // tiles 0-9 are digits, 10 and 11 the sign, 12 to 14 extra glyphs
        byte[] glyphs = new byte[length];
        int pos = 0;
        if (value != 0) {
            ++pos;
            glyphs[0] = (byte) (value < 0 ? 11 : 10);

            for (int i = 0; i < digits.length(); ++i) {
                // Subtracting 48 turns a character '0' to '9' into tile 0 to 9.
                glyphs[pos++] = (byte) (digits.charAt(i) - 48);
            }
        }

        if (kind == 3) {
            glyphs[pos++] = 12;
            glyphs[pos] = 13;
        } else if (value == 0 && kind == 0) {
            glyphs[pos++] = 12;
            glyphs[pos++] = 13;
            glyphs[pos] = 14;
        }

        int step = 1;
        if (!forward) {
            step = -1;

        }

        // Forward draws left to right from x. Otherwise the list is drawn from its last tile
        // stepping left, so it still reads left to right but ends at x. Example: tiles 10, 4, 5
        // with tile width 8 at x 100 put 5 at 100, 4 at 92 and the sign at 84.
        for (int i = 0; i < glyphs.length; ++i) {
            font.drawTile(g, x, y, forward ? glyphs[i]
                    : glyphs[glyphs.length - (i + 1)]);
            x += font.tileWidth * step;
        }

    }
}
