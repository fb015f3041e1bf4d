/*
 * Runs a multi-page in-game menu as a state machine keyed by the short field state: party
 * equipment, inventory use and selling, skill upgrades, a two-page quest log, a shop, and a
 * one-off item-use page. initScreen builds the panels, sprites and party snapshot for the state
 * that is current when it runs. setState then moves between pages, first tearing down what the old
 * state owned and then preparing the new one. Each frame the handle methods read KeyState, act on
 * the focused panel item and change state, and paint draws whatever the current state shows. close
 * releases everything, undoes the counters initScreen raised and returns state to 7.
 */
package unnamed;

import Engine.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Item grid for the shop list (state 11), built in initScreen and driven by
     * handleShopPurchase; its currentItem is the item being bought in state 12.
     */
    public GridMenu rightPanel;
    /**
     * Item grid for the state 34/35 flow, where a chosen item is applied to one unit for a price
     * of 5 coins.
     */
    public GridMenu rightPanel2;
    /**
     * Skill list of the unit at unitCursor, refilled by showUnitList whenever that cursor changes.
     */
    ScrollList listPanel;
    /**
     * Inventory grid for the current tab; its currentItem is the item that states 18 and 23 to 31
     * inspect, use, equip or sell.
     */
    private GridMenu itemPanel;
    /**
     * Quest list whose entries come from fillQuestList for page menuCursor.
     */
    private ScrollList optionList;
    ScrollText textBox;
    /**
     * Quest picked in handleQuestList; setState(33) reads its text and label, so it must be set
     * before that transition.
     */
    private ItemData selectedQuest;
    /**
     * Recreated with different bounds on entering 16, 23, 33 and 21 and in the shop; each painting
     * state uses whichever instance was built last, so those states must be reached through the
     * path that builds it.
     */
    Marquee headerLabel;
    /**
     * Only built by handleUnitTab just before state 21, which is the only state that paints or
     * scrolls it.
     */
    private Marquee footerLabel;
    /**
     * Equipment candidates for the selected slot, filled when state 17 is entered.
     */
    private GridMenu tradePanel;
    ScrollText helpBox;
    public Sprite uiSprites;
    Sprite cursorSprite;
    Sprite iconSprite;
    Sprite badgeSprite;
    Sprite volumeSprite;
    /**
     * Snapshot of music volume taken on entering state 10; recorded as 0 when the music is muted.
     */
    byte previousVolume;
    boolean previousMuted;
    RpgGame canvas;
    boolean active;
    /**
     * 7 is also the value close restores, and initScreen treats it through its default branch,
     * building the full party menu.
     */
    short state = 7;
    short subState;
    short focusIndex;
    short partyMenuIndex;
    short selectedSlotIndex;
    short tabIndex;
    /**
     * Unit whose skills are listed in states 19 and 21, kept apart from unitIndex so the equipment
     * pages keep their own selection.
     */
    private short unitCursor;
    /**
     * Quest page, always 0 or 1: handleQuestList wraps it both ways and fillQuestList shows
     * visible entries for 0 and the rest for 1.
     */
    private short menuCursor;
    /**
     * Party snapshot copied from canvas.actors in initScreen; in state 34 only actors whose stat 2
     * is non-zero are copied.
     */
    BattleUnit[] units;
    /**
     * Targets of the item being used in state 29, either all dead or all living units; set on
     * entering 29 and cleared when leaving it.
     */
    private BattleUnit[] visibleUnits;
    private Image[] unitIcons;
    /**
     * Index into units, or into visibleUnits while in state 29; byte-sized, so wrapping is done by
     * hand in the key handlers.
     */
    byte unitIndex;
    TileSet font;
    private Image[] roleIcons;
    public boolean needsRedraw;
    short panelHeight;
    byte scrollOffset;
    /**
     * Pairs of sprite frames, one pair per option: entry 2*i is option i drawn normally and 2*i+1
     * is it highlighted, so there are length/2 options.
     */
    byte[] frameTable;
    /**
     * Selected option in frameTable, kept between 0 and frameTable.length/2 - 1 by
     * handleItemOptions.
     */
    byte frameIndex;
    /**
     * Groups of four per stat bar: index of the current value in stats, index of the maximum,
     * label tile and bar tile in scene 4. The first group {1,2,0,1} draws stats[1] out of
     * stats[2]; the third uses expThresholds[stats[0]] as its maximum.
     */
    private int[] slotLayout;
    /**
     * Pairs of stats index and scene-4 tile; {11,4} draws stats[11] at tile 4, and the six pairs
     * give six plain numbers.
     */
    private int[] bottomLayout;
    /**
     * Maps tabIndex to the scene-6 tile where the tab highlight is drawn.
     */
    private byte[] tabOrder;
    /**
     * Eight values filled by tryApplyItem: first the unit's stats before a trial equip, then after
     * it succeeds the change in each one, which paintStats draws.
     */
    private int[] statBuffer;
    /**
     * stats index feeding each of the eight statBuffer slots; slot 0 reads stats[2] and slot 7
     * reads stats[9].
     */
    private byte[] statIndexMap;
    /**
     * Frames left before state 29 returns to 27 after an item is used; while non-zero,
     * handleItemTargets ignores keys and only counts down.
     */
    private byte delayTimer;
    String[] saveNames;
    short[] saveNameWidths;
    /**
     * Quantity in the buy or sell panel; starts at 1 and the key handlers keep it between 1 and
     * the maximum for the mode.
     */
    private short amount;
    /**
     * 1 when a purchase record marks the chosen shop item as one-only; amount keys are then
     * ignored and buying clears the record's flag bit.
     */
    private byte ownedFlag;
    private short ownedSlot;
    /**
     * Throttles held amount keys: counts modulo 3 and steps the amount only when it reaches 1, so
     * consecutive direction calls step on the first call and every third after; any other call
     * resets it to 0.
     */
    private byte repeatCounter;
    /**
     * Total shown in the amount panel: amount * value when buying, amount * (value / 5) when
     * selling. Selling 3 of an item worth 12 gives 3 * 2 = 6.
     */
    private int cost;
    /**
     * Vector of short[3] records of item id, flag bit slot and limit flag, where a limit flag of 0
     * means only one may be bought; scanned from the end so the last record for an item wins.
     */
    public Vector purchaseRecords;
    /**
     * Flag bit set in canvas.flags whenever an item is used in state 35.
     */
    public short lastSlot;

    public final void resetDefaults() {
        this.panelHeight = 28;
        this.scrollOffset = (byte) -4;
        this.needsRedraw = true;
    }

    /**
     * Loads the shared UI sprite before anything else, since initScreen and every paint path read
     * tiles and sequences from uiSprites.
     */
    public GameScreen(RpgGame rpgGame) {
        this.uiSprites = new Sprite();
        this.uiSprites.load("903");
        canvas = rpgGame;
        resetDefaults();
    }

    /**
     * state still holds the old value through both switches and is assigned only at the end, so
     * the first switch frees what the old page owned, e.g. visibleUnits when leaving 29. Cases 23
     * and 29 can return early; the teardown has then already run but state keeps its old value.
     */
    public final void setState(int newState) {
        switch (state) {
            case 22:
                this.uiSprites.resetFrame();
                break;
            case 29:
                this.visibleUnits = null;
                break;
            default:
                break;
        }
        switch (newState) {
            case 3:
                // An empty slot gets a single option (frames 28 and 29); an occupied slot gets two
                // options.
                if (this.units[unitIndex].equipment[selectedSlotIndex] == -1) {
                    this.frameTable = new byte[]{28, 29};
                    frameIndex = 0;
                    break;
                }
                this.frameTable = new byte[]{32, 33, 34, 35};
                frameIndex = 0;
                break;
            case 6:
                this.uiSprites.setSequence(1);
                break;
            case 8:
            case 9: {
                saveNames = RpgGame.loadSaveSlots();
                int count = saveNames.length;
                saveNameWidths = new short[count];
                for (int i = 0; i < count; i++) {
                    saveNameWidths[i] = (short) (GameUtils.measureTextWidth(saveNames[i]));
                }
                break;
            }
            case 10:
                previousVolume = (byte) canvas.engine.music.volume;
                previousMuted = canvas.engine.music.muted;
                if (previousMuted) {
                    previousVolume = 0;
                }
                break;
            case 13:
                setAnimation(7, newState);
                break;
            case 14:
                this.setAnimation(8, newState);
                break;
            case 15:
                this.setAnimation(9 + partyMenuIndex, newState);
                break;
            case 16: {
                // Slot 0 uses highlight sequence 2 and every other slot sequence 3.
                uiSprites.setSequence(selectedSlotIndex == 0 ? 2 : 3);
                short[] bounds = new short[4];
                GameUtils.getTileBounds(uiSprites, 2, 10, bounds);
                // Shift the box 18 pixels down and shorten it by 18 so the marquee sits under the
                // item title that paint draws at the top of tile 10.
                bounds[1] += 18;
                bounds[3] -= 18;
                headerLabel = new Marquee(bounds);
                short itemId;
                if ((itemId = units[unitIndex].equipment[selectedSlotIndex]) >= 0) {
                    MenuItem item = ImageLoader.getItem(itemId);
                    headerLabel.setText(item.subtitle);
                }
                break;
            }
            case 17: {
                Vector vector = new Vector();
                // Only category 0 items are candidates for the equipment slot.
                short[] categories = {0};
                ImageLoader.collectItems(categories, vector);
                if (vector.size() > 0) {
                    int i = 0;
                    while (i < vector.size()) {
                        MenuItem item;
                        // Keep an item only if it fits this slot, has at least one copy not
                        // already equipped, has no requirement in entry 3 or one equal to the
                        // unit's stat 2, and has no requirement in entry 4 or one at most
                        // stats[0]. Removing an element leaves i unchanged, so the shifted next
                        // element is tested too.
                        if ((item = (MenuItem) vector.elementAt(i)).frameIndices[2] == selectedSlotIndex
                                && item.quantity - item.equippedCount > 0
                                && (item.frameIndices[3] < 0 || item.frameIndices[3] == this.units[unitIndex].getStat(2))
                                && (item.frameIndices[4] <= 0 || item.frameIndices[4] <= this.units[unitIndex].stats[0])) {
                            i++;
                            continue;
                        }
                        vector.removeElementAt(i);
                    }
                }
                if (vector.size() > 0) {
                    GameUtils.sortByKey(vector);
                    this.tradePanel.setItems(vector);
                    break;
                }
                // With no candidate left the grid is reset rather than given an empty vector.
                this.tradePanel.reset(true);
                break;
            }
            case 19:
                this.uiSprites.setSequence(5);
                showUnitList(this.unitCursor, false);
                break;
            case 22:
                this.uiSprites.setSequence(4);
                showMenuPage(this.tabIndex, true);
                break;
            case 23: {
                boolean canSell = true;
                MenuItem currentMenuItem = (MenuItem) this.itemPanel.currentItem;
                // Only kind 0 items are checked: they must be marked sellable in entry 5 and have
                // a free copy, so 3 owned with 3 equipped is refused. Every other kind passes.
                if (currentMenuItem.kind == 0) canSell = currentMenuItem.frameIndices[5] == 1 && currentMenuItem.quantity > currentMenuItem.equippedCount;

                if (canSell) {
                    short[] tilePos = new short[4];
                    GameUtils.getTileBounds(this.uiSprites, 24, 0, tilePos);
                    this.headerLabel = new Marquee(tilePos, true, 48);
                    this.headerLabel.setText(GameUtils.scriptTable[22] + currentMenuItem.title);
                    amount = (short) 1;
                    // The sell price is one fifth of value with integer division, so a value of 14
                    // sells for 2 per copy.
                    cost = currentMenuItem.value / 5;
                    break;
                }
                this.canvas.showMessage(GameUtils.scriptTable[21]);
                // Refused sales return before state is assigned, so the inventory page stays
                // active behind the message.
                return;
            }
            case 25:
                this.frameTable = new byte[]{28, 29, 30, 31};
                this.frameIndex = 0;
                break;
            case 26:
                this.unitIndex = 0;
                break;
            case 28:
            case 30:
                this.frameTable = new byte[]{36, 37, 30, 31};
                this.frameIndex = 0;
                if (this.state == 28) {
                    this.assignSlots((MenuItem) this.itemPanel.currentItem, 0, this.visibleUnits);
                }
                break;
            case 29: {
                this.unitIndex = 0;
                int count = 0;

                for (int i = 0; i < this.units.length; ++i) {
                    if (this.units[i].dead) {
                        ++count;
                    }
                }

                MenuItem item = (MenuItem) this.itemPanel.currentItem;
                boolean wantDead = true;
                // Entry 1 equal to 2 targets dead units; any other value targets living ones, so
                // with 4 units and 1 dead a normal item gets 3 targets.
                if (item.frameIndices[1] != 2) {
                    count = this.units.length - count;
                    wantDead = false;
                }

                // With no target the state change is abandoned and only a message is shown.
                if (count == 0) {
                    this.canvas.showMessage(GameUtils.scriptTable[11]);
                    return;
                }

                this.visibleUnits = new BattleUnit[count];
                int pos = 0;

                for (int i = 0; i < this.units.length; ++i) {
                    if (this.units[i].dead == wantDead) {
                        this.visibleUnits[pos++] = this.units[i];
                    }
                }

                // Highlight as many targets as the item allows, starting from the first.
                this.assignSlots((MenuItem) this.itemPanel.currentItem, 0, this.visibleUnits);
                break;
            }
            case 32:
                this.uiSprites.setSequence(6);
                this.fillQuestList(this.menuCursor);
                break;
            case 33: {
                this.textBox.setText(selectedQuest.text);
                short[] rect = new short[4];
                GameUtils.getTileBounds(this.uiSprites, 12, 2, rect);
                this.headerLabel = new Marquee(rect);
                this.headerLabel.setText(selectedQuest.label);
                break;
            }
            default:
                break;
        }

        state = (short) newState;
    }

    /**
     * 按分类加载物品到物品面板
     */
    public final void showMenuPage(int page, boolean resetList) {
        Vector items = new Vector();
        short[] categories = {0, 1, 3};
        // page must be 0, 1 or 2, which pick categories 0, 1 and 3; any other value overruns
        // categories.
        ImageLoader.collectItems(new short[]{categories[page]}, items);
        GameUtils.sortByKey(items);
        this.itemPanel.setItems(items, resetList);
    }

    /**
     * Builds one entry per ItemData, keeping those whose visible flag matches the page, and
     * selects the first entry with status 2 or, failing that, the last one with status 3.
     */
    private void fillQuestList(int page) {
        Vector items = new Vector();
        ItemData[] allItems = ImageLoader.itemData;
        StringBuffer buffer = new StringBuffer();
        int selected = -1;
        boolean foundLearned = false;

        for (int j = 0; j < allItems.length; ++j) {
            String str;
            // Entries with status other than 2 or 3 show a fixed placeholder text instead of their
            // name.
            if (allItems[j].status != 2 && allItems[j].status != 3) {
                str = GameUtils.scriptTable[42];
            } else {
                str = buffer.append("\\f").append(allItems[j].name).append("\\g").toString();
                // The buffer is emptied after each use so it can be reused for the next name.
                buffer.delete(0, str.length());
            }
            int mark = -1;
            // The single extra value carries 1 for status 2, 0 for status 3 and -1 otherwise.
            if (allItems[j].status == 2) {
                mark = 1;
            } else if (allItems[j].status == 3) {
                mark = 0;
            }
            short[] arr = {(short) mark};
            MenuItem entry = new MenuItem(j, 0, str, "", 0, null, arr);
            // Parsed as (page == 0) == visible: page 0 lists visible entries and page 1 the rest.
            if (page == 0 == allItems[j].visible) {
                items.addElement(entry);
                if (!foundLearned) {
                    boolean match = false;
                    // Status 2 sets foundLearned and falls through to mark a match, which stops
                    // the search; status 3 only marks a match, so a later status-2 entry still
                    // replaces it. For statuses 3, 3, 2, 3 the selection ends on the third entry.
                    switch (allItems[j].status) {
                        case 2:
                            foundLearned = true;
                        case 3:
                            match = true;
                            break;
                        default:
                            break;
                    }
                    if (match) {
                        selected = items.size() - 1;
                    }
                }
            }
        }

        // Defaults to the first entry when nothing matched, including when the list is empty.
        if (selected == -1) {
            selected = 0;
        }

        this.optionList.setItems(items);
        this.optionList.setSelectedIndex(selected);
    }

    /**
     * 显示角色的技能列表
     */
    private void showUnitList(int unitIndex, boolean resetList) {
        Vector vector = new Vector();
        // 角色的技能数量
        int count = units[unitIndex].skills.size;
        for (int i = 0; i < count; ++i) {
            // 添加角色技能到列表
            vector.addElement(ImageLoader.getItem(units[unitIndex].skills.data[i]));
        }

        this.listPanel.setItems(vector, resetList);
    }

    private void setAnimation(int sequence, int nextState) {
        uiSprites.setSequence(sequence);
        // State 15 loops its sequence (repeat -1); states 13 and 14 play theirs once.
        uiSprites.setRepeat(nextState == 15 ? -1 : 1);
    }

    /**
     * 初始化当前状态的界面资源
     */
    public final void initScreen() {
        // Every cursor is reset so a reopened menu always starts on the first unit, slot, tab and
        // page.
        this.unitIndex = 0;
        this.partyMenuIndex = 0;
        this.selectedSlotIndex = 0;
        this.tabIndex = 0;
        // 同伴光标
        this.unitCursor = 0;
        this.menuCursor = 0;
        this.subState = 0;
        this.focusIndex = 0;
        this.active = true;
        // These two counters are raised here and lowered in close; every path out must pass
        // through close to keep them balanced, which the empty case of state 34 does.
        ++canvas.blockCount;
        ++canvas.activeCount;
        this.cursorSprite = new Sprite();
        this.cursorSprite.load("0");
        this.iconSprite = new Sprite();
        this.iconSprite.load("4");
        this.badgeSprite = new Sprite();
        this.badgeSprite.load("4");
        this.badgeSprite.setSequence(1);

        // The branch depends on the state set before this call: 6, 11, 34 and 36 build only what
        // their page needs, and every other value builds the full party menu.
        switch (this.state) {
            case 6:
                this.volumeSprite = new Sprite();
                this.volumeSprite.load("13");
                return;
            case 11: {
                short[][] bounds = new short[3][4];
                byte[] indices = {0, 1, 2};
                for (int i = 0; i < 3; i++) {
                    GameUtils.getTileBounds(this.uiSprites, 23, indices[i], bounds[i]);
                }
                rightPanel = new GridMenu(bounds[0], bounds[1], bounds[2]);
                rightPanel.formatter = canvas;
                rightPanel.showDetails = false;
                return;
            }
            case 34: {
                short[][] bounds = new short[3][4];
                byte[] indices = {0, 1, 2};
                for (int i = 0; i < 3; i++) {
                    GameUtils.getTileBounds(this.uiSprites, 23, indices[i], bounds[i]);
                }
                rightPanel2 = new GridMenu(bounds[0], bounds[1], bounds[2]);
                rightPanel2.formatter = canvas;
                Vector vector = new Vector();
                for (int i = 0; i < canvas.actors.size(); i++) {
                    BattleUnit unit;
                    if ((unit = (BattleUnit) canvas.actors.elementAt(i)).getStat(2) != 0) {
                        vector.addElement(unit);
                    }
                }
                // With no eligible unit the screen shows a notice and closes itself at once.
                if (vector.size() == 0) {
                    canvas.showDialog(-1, "没有使用道具对象", null, true, 0);
                    close();
                    return;
                }
                this.units = new BattleUnit[vector.size()];
                for (int i = 0; i < vector.size(); i++) {
                    this.units[i] = (BattleUnit) vector.elementAt(i);
                }
                this.font = new TileSet("system/1", 37, 13);
                return;
            }
            case 36: {
                // XOR is switched off only while the help text is read and switched back on right
                // after.
                GameUtils.setXorEnabled(false);
                GameUtils.openResource("/bin/help.bin");
                String str = GameUtils.readUtf();
                GameUtils.closeResource();
                GameUtils.setXorEnabled(true);
                short[][] bounds = new short[2][4];
                GameUtils.getTileBounds(this.uiSprites, 27, 0, bounds[0]);
                GameUtils.getTileBounds(this.uiSprites, 27, 1, bounds[1]);
                this.helpBox = new ScrollText(bounds[0], bounds[1]);
                this.helpBox.setText(str);
                return;
            }
            default: {
                // 属性栏
                this.statBuffer = new int[8];
                // 属性栏布局索引
                this.slotLayout = new int[]{1, 2, 0, 1, 3, 4, 2, 3, 14, 0, 10, 11};
                // 属性栏布局索引
                this.bottomLayout = new int[]{11, 4, 10, 5, 7, 6, 12, 7, 8, 8, 9, 9};
                // 子页面标签帧
                this.tabOrder = new byte[]{0, 1, 2};
                this.statIndexMap = new byte[]{2, 4, 7, 8, 11, 12, 10, 9};
                this.units = new BattleUnit[canvas.actors.size()];
                this.unitIcons = new Image[this.units.length];

                for (int i = 0; i < this.units.length; ++i) {
                    this.units[i] = (BattleUnit) canvas.actors.elementAt(i);
                    // Each unit's portrait is loaded by the decimal text of its stat 1; close
                    // releases it by the same name.
                    this.unitIcons[i] = ImageLoader.loadImage(Integer.toString(this.units[i].getStat(1)));
                }

                this.font = new TileSet("system/1", 37, 13);// 生成文字
                String[] iconNames = new String[]{"system/20", "system/21", "system/23"};
                this.roleIcons = new Image[3];
                for (int i = 0; i < 3; ++i) {
                    this.roleIcons[i] = ImageLoader.loadImage(iconNames[i]);
                }

                // 初始化
                short[][] stats = new short[3][4];
                byte[] indices = new byte[]{3, 4, 5};

                for (int i = 0; i < 3; ++i) {
                    GameUtils.getTileBounds(this.uiSprites, 7, indices[i], stats[i]);
                }

                this.listPanel = new ScrollList(stats[0], stats[1], stats[2], false);
                short[][] itemStats = new short[3][4];
                // indices is reused for each panel; only the entries a loop reads are rewritten.
                indices[0] = 3;
                indices[1] = 4;
                indices[2] = 5;

                for (int i = 0; i < 3; ++i) {
                    GameUtils.getTileBounds(this.uiSprites, 6, indices[i], itemStats[i]);
                }

                this.itemPanel = new GridMenu(itemStats[0], itemStats[1], itemStats[2]);
                this.itemPanel.formatter = canvas;
                short[][] optionStats = new short[2][4];
                indices[0] = 0;
                indices[1] = 1;

                for (int i = 0; i < 2; ++i) {
                    GameUtils.getTileBounds(this.uiSprites, 11, indices[i], optionStats[i]);
                }

                optionList = new ScrollList(optionStats[0], optionStats[1], null, false);
                short[][] textStats = new short[2][4];
                indices[0] = 0;
                indices[1] = 1;

                for (int i = 0; i < 2; ++i) {
                    GameUtils.getTileBounds(this.uiSprites, 12, indices[i], textStats[i]);
                }

                this.textBox = new ScrollText(textStats[0], textStats[1]);
                short[][] tradeStats = new short[3][4];
                indices[0] = 0;
                indices[1] = 1;

                // Only the first two bounds come from scene 5; the third, detail box, comes from
                // tile 10 of scene 2.
                for (int i = 0; i < 2; ++i) {
                    GameUtils.getTileBounds(this.uiSprites, 5, indices[i], tradeStats[i]);
                }

                GameUtils.getTileBounds(this.uiSprites, 2, 10, tradeStats[2]);
                this.tradePanel = new GridMenu(tradeStats[0], tradeStats[1], tradeStats[2]);
                return;
            }
        }
    }

    /**
     * Releases every panel, sprite and image initScreen or setState may have created, checking
     * each for null since each state builds a different subset, then marks the screen inactive and
     * returns state to 7.
     */
    final void close() {
        this.slotLayout = null;
        this.bottomLayout = null;
        this.tabOrder = null;
        this.statIndexMap = null;
        this.active = false;
        --canvas.blockCount;
        --canvas.activeCount;
        this.state = 7;
        if (this.itemPanel != null) {
            this.itemPanel.release();
            this.itemPanel = null;
        }

        if (this.roleIcons != null) {
            String[] iconNames = new String[]{"system/20", "system/21", "system/23"};

            for (int i = 0; i < 3; ++i) {
                ImageLoader.releaseImage(iconNames[i]);
            }

            this.roleIcons = null;
        }

        if (this.tradePanel != null) {
            this.tradePanel.release();
            this.tradePanel = null;
        }

        this.selectedQuest = null;
        // Portrait release reads units to rebuild the names, so units must still be set here; it
        // is cleared only afterwards.
        if (this.unitIcons != null) {
            for (int i = 0; i < this.units.length; ++i) {
                ImageLoader.releaseImage(Integer.toString(this.units[i].getStat(1)));
            }

            this.unitIcons = null;
        }

        if (this.cursorSprite != null) {
            this.cursorSprite.release();
            this.cursorSprite = null;
            this.iconSprite.release();
            this.iconSprite = null;
            this.badgeSprite.release();
            this.badgeSprite = null;
        }

        this.units = null;
        if (this.listPanel != null) {
            this.listPanel.release();
            this.listPanel = null;
        }

        this.frameTable = null;
        if (this.font != null) {
            this.font.release();
            this.font = null;
        }

        if (this.rightPanel != null) {
            this.rightPanel.release();
            this.rightPanel = null;
        }

        if (this.rightPanel2 != null) {
            this.rightPanel2.release();
            this.rightPanel2 = null;
        }

        if (this.textBox != null) {
            this.textBox.dispose();
            this.textBox = null;
        }

        if (this.optionList != null) {
            this.optionList.release();
            this.optionList = null;
        }

        if (this.helpBox != null) {
            this.helpBox.dispose();
            this.helpBox = null;
        }

        this.headerLabel = null;
        this.footerLabel = null;
        // lastChoice goes back to -1 so a later event does not see the menu's last choice.
        canvas.lastChoice = -1;
        if (this.volumeSprite != null) {
            this.volumeSprite.release();
            this.volumeSprite = null;
        }

        this.purchaseRecords = null;
    }

    public final boolean isFinished() {
        return !this.active;
    }

    final void updateTradeMenu() {
        // handleKey 2 acts on the highlighted candidate and 3 backs out to the slot page.
        switch (tradePanel.handleKey()) {
            case 2:
                if (this.tradePanel.currentItem != null) {
                    // A successful trial equip moves to state 2, which shows the stat changes; on
                    // failure tryApplyItem has already shown why.
                    if (this.tryApplyItem((MenuItem) this.tradePanel.currentItem)) {
                        this.setState(2);
                    }
                    return;
                }
                break;
            case 3:
                this.setState(16);
                break;
            default:
                break;
        }
    }

    final void handleItemConfirm() {
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                // Codes 16 and 32 equip the previewed item for real and return to the slot page;
                // 64 returns to the candidate list.
                case 16:
                case 32: {
                    MenuItem tradeSelection = (MenuItem) this.tradePanel.currentItem;
                    this.units[unitIndex].setSkill(tradeSelection, true);
                    this.canvas.showMessage(tradeSelection.title + GameUtils.scriptTable[1]);
                    this.setState(16);
                    break;
                }
                case 64:
                    this.setState(17);
                    break;
                default:
                    break;
            }

            KeyState.clearKeys();
        }
    }

    final void handleUnitConfirm() {
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                case 16:
                case 32: {
                    MenuItem tradeSelection = (MenuItem) this.itemPanel.currentItem;
                    this.units[unitIndex].setSkill(tradeSelection, true);
                    this.canvas.showMessage(tradeSelection.title + GameUtils.scriptTable[1]);
                    // After equipping, the inventory page reloads category 0 without resetting its
                    // list position.
                    this.setState(24);
                    this.showMenuPage(0, false);
                    break;
                }
                case 64:
                    // Assigned directly, not through setState, so unitIndex keeps its value
                    // instead of being reset to 0.
                    this.state = 26;
                    break;
                default:
                    break;
            }

            KeyState.clearKeys();
        }
    }

    final void handleFocusNav() {
        // Codes 1 and 2 move unitIndex back and forward, wrapping at both ends.
        this.cursorSprite.advance();
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                case 1:
                    --this.unitIndex;
                    if (this.unitIndex < 0) {
                        this.unitIndex = (byte) (this.units.length - 1);
                    }
                    break;
                case 2:
                    ++this.unitIndex;
                    this.unitIndex %= this.units.length;
                    break;
                case 16:
                case 32:
                    // A successful trial goes to state 18 to show the stat changes; a failure
                    // returns straight to the inventory.
                    if (this.tryApplyItem((MenuItem) this.itemPanel.currentItem)) {
                        this.setState(18);
                        break;
                    }
                    // Direct assignment skips both switches in setState, so nothing is torn down
                    // or rebuilt.
                    this.state = 24;
                    break;
                case 64:
                    this.state = 24;
                    break;
                default:
                    break;
            }

            KeyState.clearKeys();
        }
    }

    final void handleItemTargets() {
        if (this.delayTimer == 0) {
            this.cursorSprite.advance();
            if (KeyState.getKeys() != 0) {
                switch (KeyState.getKeys()) {
                    case 1:
                        // Moving the cursor re-highlights targets starting at the new unit, so for
                        // a single-target item the highlight follows the cursor.
                        if (--this.unitIndex < 0) {
                            this.unitIndex = (byte) (this.visibleUnits.length - 1);
                        }

                        this.assignSlots((MenuItem) this.itemPanel.currentItem, this.unitIndex, this.visibleUnits);
                        break;
                    case 2:
                        ++this.unitIndex;
                        this.unitIndex %= this.visibleUnits.length;
                        this.assignSlots((MenuItem) this.itemPanel.currentItem, this.unitIndex, this.visibleUnits);
                        break;
                    case 16:
                    case 32: {
                        boolean usable = false;
                        MenuItem item = (MenuItem) this.itemPanel.currentItem;

                        // Usable only when at least one highlighted target can use the item.
                        for (int i = 0; i < this.visibleUnits.length; ++i) {
                            if (this.visibleUnits[i].highlighted && this.visibleUnits[i].canUse(item)) {
                                usable = true;
                                break;
                            }
                        }

                        // For items whose entry 1 is not 3, effect records start at index 4 and
                        // repeat every 4 entries; any record whose first value is 2 blocks use.
                        if (usable && item.frameIndices[1] != 3) {
                            short[] effects = item.frameIndices;

                            for (int i = 4; i < effects.length; i += 4) {
                                if (effects[i] == 2) {
                                    usable = false;
                                    break;
                                }
                            }
                        }

                        if (usable) {
                            for (int i = 0; i < this.visibleUnits.length; ++i) {
                                if (this.visibleUnits[i] != null && this.visibleUnits[i].highlighted) {
                                    this.visibleUnits[i].applyAction(this.visibleUnits[i], item, true);
                                }
                            }

                            // One copy is spent per use no matter how many targets were affected.
                            ImageLoader.changeStock(item.id, -1);
                            if (item.quantity <= 0) {
                                this.itemPanel.removeItem(item.id);
                            }

                            // Keys are ignored for the next 15 calls, then the page returns to
                            // state 27.
                            this.delayTimer = 15;
                            if (item.frameIndices[1] == 3) {
                                String[] statNames = new String[]{"血上限", "蓝上限", "攻击", "防御", "闪避", "暴击", "速度", "命中"};
                                StringBuffer buffer = new StringBuffer();

                                // Type 3 items list pairs of stat index and amount from index 4;
                                // entries 4 and 5 of 2 and 10 print statNames[2] followed by +10,
                                // with pairs joined by '|'.
                                for (int i = 4; i < item.frameIndices.length; i += 2) {
                                    buffer.append(statNames[item.frameIndices[i]]).append('+').append(item.frameIndices[i + 1]);
                                    if (i + 2 < item.frameIndices.length) {
                                        buffer.append('|');
                                    }
                                }

                                this.canvas.showMessage(buffer.toString());
                            }
                            break;
                        }
                        // Any block above, including no usable target, ends here with a dialog and
                        // no change to stock.
                        this.canvas.showDialog(-1, GameUtils.scriptTable[11], null, true, 0);
                        break;
                    }
                    case 64:
                        this.state = 27;
                        break;
                    default:
                        break;
                }

                KeyState.clearKeys();
            }
        } else if (--this.delayTimer <= 0) {
            this.setState(27);
        }
    }

    /**
     * Trial-equips item on the current unit to measure its effect: snapshots eight stats and the
     * stats[1] and stats[3] values, equips, stores each stat's change in statBuffer, then puts the
     * old item back (or unequips when the slot was empty) and restores the two saved values.
     * Returns true only when setSkill returned 0.
     */
    private boolean tryApplyItem(MenuItem item) {
        BattleUnit unit = this.units[this.unitIndex];
        // Slot contents read before the trial, -1 when empty, so the previous item can be
        // re-equipped afterwards.
        short equipped = unit.equipment[item.frameIndices[2]];

        for (int i = 0; i < 8; ++i) {
            this.statBuffer[i] = unit.stats[this.statIndexMap[i]];
        }

        int hp = unit.stats[1];
        int mp = unit.stats[3];
        int result;
        if ((result = unit.setSkill(item, true)) == 0) {
            for (int i = 0; i < this.statBuffer.length; ++i) {
                this.statBuffer[i] = unit.stats[this.statIndexMap[i]] - this.statBuffer[i];
            }

            if (equipped != -1) {
                unit.setSkill(ImageLoader.getItem(equipped), true);
            } else {
                unit.setSkill(item, false);
            }

            unit.adjustStat(1, hp, true);
            unit.adjustStat(3, mp, true);
            return true;
        }
        // Result codes 1 to 3 show script messages 14, 15 and 19 in that order; other non-zero
        // codes fail without a message.
        if (result > 0 && result < 4) {
            int[] messageIds = new int[]{14, 15, 19};
            this.canvas.showDialog(-1, GameUtils.scriptTable[messageIds[result - 1]], null, true, 0);
        }

        return false;
    }

    final void handleQuestList() {
        this.uiSprites.advance();
        this.iconSprite.advance();
        this.badgeSprite.advance();
        switch (this.optionList.handleKey()) {
            case 0:
                // With no list action, codes 4 and 8 switch between the two quest pages, wrapping
                // both ways.
                switch (KeyState.getKeys()) {
                    case 4:
                        if (this.menuCursor > 0) {
                            --this.menuCursor;
                        } else {
                            this.menuCursor = 1;
                        }

                        this.fillQuestList(this.menuCursor);
                        KeyState.clearKeys();
                        return;
                    case 8:
                        ++this.menuCursor;
                        this.menuCursor %= 2;
                        this.fillQuestList(this.menuCursor);
                        KeyState.clearKeys();
                        return;
                    default:
                        return;
                }
            case 2: {
                MenuItem selected = (MenuItem) this.optionList.currentItem;
                // Entries whose status is 1 do not open a detail page.
                if (ImageLoader.getItemData(selected.id).status != 1) {
                    this.selectedQuest = ImageLoader.getItemData(selected.id);
                    this.setState(33);
                }
                return;
            }
            case 3:
                this.setState(15);
                return;
            default:
                break;
        }
    }

    /**
     * Upgrades the listed skill to the item named in its entry 8 once the player confirms,
     * charging that item's value in gold.
     */
    final void handleUpgradeConfirm() {
        this.headerLabel.scroll();
        this.footerLabel.scroll();
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                case 16:
                case 32: {
                    MenuItem current = (MenuItem) this.listPanel.currentItem;
                    MenuItem upgrade = ImageLoader.getItem(current.frameIndices[8]);
                    // Too little gold runs the shortage event instead; blockCount is lowered first
                    // and the upgrade is not applied.
                    if (this.canvas.gold < upgrade.value) {
                        --this.canvas.blockCount;
                        this.canvas.queueCommands(new String[]{"`103"}, true);
                        this.canvas.lastChoice = 0;
                        this.canvas.runEvent(GameUtils.insufficientFundsEvent);
                        break;
                    }
                    BattleUnit unit = this.units[this.unitCursor];

                    // The skill is found by id among the unit's skills; its slot is replaced in
                    // place so the list keeps its order.
                    for (int i = 0; i < unit.skills.size; ++i) {
                        if (ImageLoader.getItem(unit.skills.data[i]).id == current.id) {
                            MenuItem next = ImageLoader.getItem(current.frameIndices[8]);
                            // stats[1] and stats[3] are saved around the swap and restored, so
                            // removing and adding the skill does not change those current values.
                            int hp = unit.stats[1];
                            int mp = unit.stats[3];
                            unit.setSkill(current, false, false);
                            unit.setSkill(next, true, false);
                            unit.adjustStat(1, hp, true);
                            unit.adjustStat(3, mp, true);
                            unit.skills.data[i] = next.id;
                            break;
                        }
                    }

                    this.canvas.showDialog(-1, GameUtils.scriptTable[0], null, true, 0);
                    // Re-entering 19 refreshes the list from skills.data, which already holds the
                    // new id; gold is charged afterwards.
                    this.setState(19);
                    this.canvas.addGold(-upgrade.value, false);
                    break;
                }
                case 64:
                    this.state = 19;
                    break;
                default:
                    break;
            }

            KeyState.clearKeys();
        }
    }

    final void handleUnitTab() {
        this.uiSprites.advance();
        switch (this.listPanel.handleKey()) {
            case 0:
                // With no list action, codes 4 and 8 move unitCursor between units with
                // wrap-around and reload its skill list.
                if (KeyState.getKeys() != 0) {
                    switch (KeyState.getKeys()) {
                        case 4:
                            if (unitCursor > 0) {
                                --unitCursor;
                            } else {
                                unitCursor = (short) (this.units.length - 1);
                            }

                            this.showUnitList(unitCursor, true);
                            break;
                        case 8:
                            ++unitCursor;
                            unitCursor %= this.units.length;
                            this.showUnitList(unitCursor, true);
                            break;
                        default:
                            break;
                    }

                    KeyState.clearKeys();
                }
                break;
            case 1:
                return;
            case 2: {
                MenuItem skill = (MenuItem) this.listPanel.currentItem;
                // An entry 8 of -1 means no higher skill exists and only a message is shown.
                if (skill.frameIndices[8] != -1) {
                    MenuItem next = ImageLoader.getItem(skill.frameIndices[8]);
                    short[] bounds = new short[4];
                    GameUtils.getTileBounds(this.uiSprites, 15, 0, bounds);
                    // Same 18-pixel shift as the equipment detail, keeping the marquee under the
                    // title drawn at the top of tile 0.
                    bounds[1] += 18;
                    bounds[3] -= 18;
                    this.headerLabel = new Marquee(bounds);
                    StringBuffer buffer;
                    (buffer = new StringBuffer()).append(skill.title).append(" \\b升至\\c ").append(next.title);
                    this.headerLabel.setText(buffer.toString());
                    short[] costBounds = new short[4];
                    GameUtils.getTileBounds(this.uiSprites, 15, 1, costBounds);
                    this.footerLabel = new Marquee(costBounds);
                    this.footerLabel.setText(next.subtitle);
                    this.setState(21);
                    return;
                }
                this.canvas.showMessage("法术已达最高级");
                return;
            }
            case 3:
                this.setState(15);
                return;
            default:
                break;
        }
    }

    final void handleRootMenu() {
        switch (this.itemPanel.handleKey()) {
            case 2:
                if (this.itemPanel.currentItem != null) {
                    // The confirmed item opens an option menu that depends on the tab: 25 for
                    // equipment, 28 for usable items and 30 for the third category.
                    switch (this.tabIndex) {
                        case 0:
                            this.setState(25);
                            return;
                        case 1:
                            this.setState(28);
                            return;
                        case 2:
                            this.setState(30);
                            break;
                        default:
                            break;
                    }

                    return;
                }
                break;
            case 3:
                this.setState(22);
                break;
            default:
                break;
        }
    }

    // 从 start 开始依次标记可被选中的角色，数量由物品限定
    private static void assignSlots(MenuItem item, int start, BattleUnit[] targets) {
        int limit;
        if ((limit = item.frameIndices[3]) <= 0) {
            limit = targets.length;
        }

        int marked = 0;

        for (int i = 0; i < targets.length; ++i) {
            targets[start].highlighted = marked++ < limit;
            ++start;
            start %= targets.length;
        }
    }

    final void handleMainMenu() {
        // State 35 picks the unit for the chosen item; otherwise the item list of state 34 is
        // active.
        if (this.state == 35) {
            this.cursorSprite.advance();
            if (KeyState.getKeys() != 0) {
                switch (KeyState.getKeys()) {
                    case 1:
                        if (--this.unitIndex < 0) {
                            this.unitIndex = (byte) (this.units.length - 1);
                        }
                        break;
                    case 2:
                        ++this.unitIndex;
                        this.unitIndex %= this.units.length;
                        break;
                    case 16:
                    case 32: {
                        // Using an item costs 5 coins; too few coins runs the shortage event and
                        // queues a follow-up message.
                        if (canvas.coins < 5) {
                            --this.canvas.blockCount;
                            this.canvas.queueCommands(new String[]{"`103"}, true);
                            this.canvas.lastChoice = 1;
                            this.canvas.runEvent(GameUtils.insufficientFundsEvent);
                            this.canvas.queueCommands(new String[]{"`73", GameUtils.scriptTable[28]}, true);
                            break;
                        }
                        MenuItem item = (MenuItem) this.rightPanel2.currentItem;
                        ImageLoader.changeStock(item.id, -1);
                        // Records the use by setting flag bit lastSlot.
                        GameUtils.setBit(this.canvas.flags, this.lastSlot, 1);
                        if (item.quantity <= 0) {
                            this.rightPanel2.removeItem(item.id);
                        }

                        this.canvas.addCoins(-5, false);
                        this.units[this.unitIndex].applyAction(this.units[this.unitIndex], item, true);
                        String[] statNames = new String[]{"血上限", "蓝上限", "攻击", "防御", "闪避", "暴击", "速度", "命中"};
                        StringBuffer buffer = new StringBuffer();
                        // Only one stat pair is reported, picked by the scene's statIndex:
                        // statIndex 1 reads entries 6 and 7.
                        int statPos = 4 + 2 * Midlet.canvas.gameScene.statIndex;
                        buffer.append(statNames[item.frameIndices[statPos]]).append('+').append(item.frameIndices[statPos + 1]);
                        this.canvas.showMessage(buffer.toString());
                    }
                    // 使用成功后返回道具列表
                    case 64:
                        this.setState(34);
                        break;
                    default:
                        break;
                }

                KeyState.clearKeys();
            }
        } else {
            switch (this.rightPanel2.handleKey()) {
                case 2:
                    if (this.rightPanel2.currentItem != null) {
                        this.setState(35);
                        return;
                    }
                    break;
                case 3:
                    this.close();
                    break;
                default:
                    break;
            }
        }
    }

    final void handleShopPurchase() {
        if (this.state == 11) {
            switch (this.rightPanel.handleKey()) {
                case 2: {
                    MenuItem item;
                    if ((item = (MenuItem) this.rightPanel.currentItem) != null) {
                        // Items already held 99 times cannot be bought.
                        if (item.quantity < 99) {
                            short[] bounds = new short[4];
                            GameUtils.getTileBounds(this.uiSprites, 24, 0, bounds);
                            this.headerLabel = new Marquee(bounds, true, 48);
                            this.headerLabel.setText(GameUtils.scriptTable[35] + item.title);
                            this.setState(12);
                            this.amount = (short) 1;
                            this.cost = item.value;
                            // ownedFlag is cleared first so an item without a record allows any
                            // amount.
                            this.ownedFlag = 0;
                            if (this.purchaseRecords != null) {
                                for (int i = this.purchaseRecords.size() - 1; i >= 0; --i) {
                                    short[] record;
                                    // Records are scanned from the end, so the most recent record
                                    // for the item decides its limit.
                                    if ((record = (short[]) this.purchaseRecords.elementAt(i))[0] == item.id) {
                                        this.ownedFlag = (byte) (record[2] == 0 ? 1 : 0);
                                        this.ownedSlot = record[1];
                                        if (this.ownedFlag == 1) {
                                            this.canvas.showMessage(item.title + "只能购入一个");
                                        }
                                        return;
                                    }
                                }
                            }
                            return;
                        }
                        this.canvas.showMessage(GameUtils.scriptTable[16]);
                        return;
                    }
                    break;
                }
                case 3:
                    this.close();
                    break;
                default:
                    break;
            }
            return;
        }
        // From here on the screen is in the amount panel: state 12 for buying, otherwise selling
        // from the inventory.
        this.headerLabel.scroll();
        if (KeyState.getKeys() != 0) {
            MenuItem item;
            int maxAmount;
            if (this.state == 12) {
                item = (MenuItem) this.rightPanel.currentItem;
                // Buying is capped so held quantity never exceeds 99; selling is capped at the
                // copies not equipped.
                maxAmount = 99 - item.quantity;
            } else {
                item = (MenuItem) this.itemPanel.currentItem;
                maxAmount = item.quantity - item.equippedCount;
            }

            switch (KeyState.getKeys()) {
                case 1:
                case 2:
                case 4:
                case 8:
                    if (this.ownedFlag == 0) {
                        this.repeatCounter = (byte) (++this.repeatCounter % 3);
                        if (this.repeatCounter == 1) {
                            switch (KeyState.getKeys()) {
                                // Code 1 adds one, 2 removes one, 4 removes ten only while above
                                // 10, and 8 adds ten only when that stays within the maximum. With
                                // a maximum of 25, 15 rises to 25 but 16 stays.
                                case 1:
                                    if (this.amount < maxAmount) {
                                        ++this.amount;
                                    }
                                    break;
                                case 2:
                                    if (this.amount > 1) {
                                        --this.amount;
                                    }
                                    break;
                                case 4:
                                    if (this.amount > 10) {
                                        this.amount -= 10;
                                    }
                                    break;
                                case 8:
                                    if (this.amount < maxAmount - 9) {
                                        this.amount += 10;
                                    }
                                    break;
                                default:
                                    break;
                            }

                            // The total is recomputed after each step with the buy or sell price
                            // per copy.
                            this.cost = this.amount * (item.value / (this.state == 12 ? 1 : 5));
                        }
                    }

                    return;
                case 16:
                case 32:
                case 64:
                    if (this.state == 12) {
                        boolean backToList = true;
                        // Code 64 leaves without buying; the other two attempt the purchase.
                        if (KeyState.getKeys() != 64) {
                            if (this.cost > this.canvas.gold) {
                                --this.canvas.blockCount;
                                this.canvas.queueCommands(new String[]{"`103"}, true);
                                this.canvas.lastChoice = 0;
                                this.canvas.runEvent(GameUtils.insufficientFundsEvent);
                                this.canvas.queueCommands(new String[]{"`73", GameUtils.scriptTable[17]}, true);
                                // When gold is short the panel stays open so the amount can be
                                // lowered.
                                backToList = false;
                            } else {
                                ImageLoader.changeStock(item.id, this.amount);
                                this.canvas.addGold(-this.cost, false);
                                // Buying a one-only item clears its flag bit and removes it from
                                // the shop list.
                                if (this.ownedFlag == 1) {
                                    GameUtils.setBit(this.canvas.flags, this.ownedSlot, 0);
                                    this.rightPanel.removeItem(item.id);
                                }

                                StringBuffer buffer;
                                (buffer = new StringBuffer()).append(GameUtils.scriptTable[5]).append(item.title).append(this.amount).append(GameUtils.scriptTable[23]);
                                this.canvas.showDialog(-1, buffer.toString(), null, true, 0);
                            }
                        }

                        if (backToList) {
                            // Assigned directly, so the shop list stays as it was.
                            this.state = 11;
                        }
                        break;
                    }
                    if (KeyState.getKeys() != 64) {
                        ImageLoader.changeStock(item.id, -this.amount);
                        // Earnings use the same value / 5 per copy that the sell total shows.
                        int earned = item.value / 5 * this.amount;
                        this.canvas.addGold(earned, false);
                        StringBuffer buffer;
                        (buffer = new StringBuffer()).append(GameUtils.scriptTable[22]).append(item.title).append(this.amount).append("个\\n").append(GameUtils.scriptTable[3]).append(earned).append("\\d");
                        this.canvas.showDialog(-1, buffer.toString(), null, true, 0);
                        // An item with no free copies left drops out of the inventory grid.
                        if (item.quantity - item.equippedCount <= 0) {
                            this.itemPanel.removeItem(item.id);
                        }
                    }

                    // Returns to the page of the current tab: 24, 27 or 31 for tabs 0, 1 and 2.
                    this.setState((new byte[]{24, 27, 31})[this.tabIndex]);
                    break;
                default:
                    break;
            }

            KeyState.clearKeys();
        }

        // Reached whenever the direction branch did not return, so the key throttle starts over.
        this.repeatCounter = 0;
    }

    /***
     * 物品操作选项菜单的按键处理
     */
    final void handleItemOptions() {
        this.cursorSprite.advance();
        if (KeyState.getKeys() != 0) {
            switch (KeyState.getKeys()) {
                // Codes 1 and 2 step through the options, wrapping at both ends.
                case 1:
                    if (--frameIndex < 0) {
                        // 每个选项占两帧
                        frameIndex = (byte) ((frameTable.length >> 1) - 1);
                    }
                    break;
                case 2:
                    if (++this.frameIndex >= this.frameTable.length >> 1) {
                        this.frameIndex = 0;
                    }
                    break;
                // 按下确认键，确认游戏中选择
                case 16:
                case 32:
                    // 不同的界面，执行不同的操作
                    switch (this.state) {
                        // In each option menu option 0 performs the page's main action and the
                        // other option leads to the selling panel.
                        case 25:
                            this.setState(frameIndex == 0 ? 26 : 23);
                            break;
                        case 28:
                            this.setState(frameIndex == 0 ? 29 : 23);
                            break;
                        case 30: {
                            MenuItem item = (MenuItem) this.itemPanel.currentItem;
                            if (this.frameIndex == 0) {
                                // Entry 1 holds an event id; a non-zero id runs that event after
                                // lowering blockCount, and 0 shows the not-usable message.
                                if (item.frameIndices[1] != 0) {
                                    --this.canvas.blockCount;
                                    this.canvas.queueCommands(new String[]{"`103"}, true);
                                    this.canvas.runEvent(item.frameIndices[1]);
                                } else {
                                    this.canvas.showMessage(GameUtils.scriptTable[11]);
                                }

                                this.setState(31);
                                break;
                            }
                            // Entry 2 of 0 marks the item as unsellable.
                            if (item.frameIndices[2] == 0) {
                                this.canvas.showMessage(GameUtils.scriptTable[21]);
                                this.setState(31);
                                break;
                            }
                            this.setState(23);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 64:
                    // Assigned directly, closing the option menu without going through setState.
                    this.state = 24;
                    break;
                default:
                    break;
            }

            KeyState.clearKeys();
        }
    }

    /**
     * Draws the two small sprites at tiles 0 and 1 of the given scene; boxBounds is a shared
     * scratch array, so each position is read right after it is filled.
     */
    final void paint(Graphics g, int sceneId) {
        short[] stats = GameUtils.boxBounds;
        GameUtils.fillScreenBounds(this.uiSprites, sceneId, 0, stats);
        this.iconSprite.drawAt(g, stats[0], stats[1]);
        GameUtils.fillScreenBounds(this.uiSprites, sceneId, 1, stats);
        this.badgeSprite.drawAt(g, stats[0], stats[1]);
    }

    /**
     * Draws one tile per option, with each option's highlighted frame when it is selected, and
     * puts the cursor 5 pixels inside that tile's right edge at half its height. A tile at x 100,
     * y 50, width 40, height 20 puts the cursor at 135, 60.
     */
    private void paintFrameMenu(Graphics g) {
        GameUtils.drawScene(g, this.uiSprites, 25, 2);
        int count = this.frameTable.length >> 1;
        int cursorX = 0;
        int cursorY = 0;
        short[] stats = GameUtils.boxBounds;

        for (int i = 0; i < count; ++i) {
            GameUtils.getTileBounds(this.uiSprites, 25, i, stats);
            GameUtils.drawScene(g, this.uiSprites, this.frameTable[(i << 1) + (this.frameIndex == i ? 1 : 0)], 0, false, stats[0], stats[1]);
            if (this.frameIndex == i) {
                cursorX = stats[0] + stats[2] - 5;
                cursorY = stats[1] + (stats[3] >> 1);
            }
        }

        this.cursorSprite.drawAt(g, cursorX, cursorY);
    }

    /**
     * Shows the unit's name and the eight stat changes from the last successful tryApplyItem, each
     * number placed at its tile's right edge.
     */
    private void paintStats(Graphics g) {
        short[] stats = GameUtils.boxBounds;
        GameUtils.drawScene(g, this.uiSprites, 18, 11);
        GameUtils.getTileBounds(this.uiSprites, 18, 0, stats);
        this.font.drawTile(g, stats[0], stats[1], this.units[this.unitIndex].getStat(0));

        for (int i1 = 0; i1 < 8; ++i1) {
            GameUtils.getTileBounds(this.uiSprites, 18, i1 + 1, stats);
            GameUtils.drawNumber(g, GameUtils.labelSprite, stats[0] + stats[2], stats[1], this.statBuffer[i1], true, false);
        }
    }

    /**
     * Gold and coins are drawn on every page, then the body depends on state.
     */
    final void paint(Graphics g) {
        GameUtils.drawScene(g, uiSprites, 1, 4);
        short[] stats = GameUtils.boxBounds;
        GameUtils.getTileBounds(uiSprites, 1, 0, stats);
        GameUtils.drawNumber(g, GameUtils.pointerSprite, stats[0], stats[1], canvas.gold, false, true);
        GameUtils.getTileBounds(uiSprites, 1, 1, stats);
        GameUtils.drawNumber(g, GameUtils.pointerSprite, stats[0], stats[1], canvas.coins, false, true);

        switch (this.state) {
            case 2:
            case 3:
            case 16:
            case 17: {
                GameUtils.drawScene(g, uiSprites, 2, 11);
                paint(g, 2);
                GameUtils.getTileBounds(uiSprites, 2, 5, stats);
                g.setClip(stats[0], stats[1], stats[2], stats[3]);
                // Anchor 3 combines Graphics.HCENTER and VCENTER, centring the portrait in its
                // clipped tile.
                g.drawImage(this.unitIcons[this.unitIndex], stats[0] + (stats[2] >> 1), stats[1] + (stats[3] >> 1), 3);
                GameUtils.drawScene(g, uiSprites, 3, 0, false, stats[0], stats[1]);
                GameUtils.getTileBounds(uiSprites, 2, 9, stats);
                g.setClip(stats[0], stats[1], stats[2], stats[3]);
                // Shift binds looser than minus, so this centres the name: (width - tileWidth) / 2
                // from the tile's left edge.
                this.font.drawTile(g, stats[0] + (stats[2] - font.tileWidth >> 1), stats[1] + (stats[3] - font.tileHeight >> 1), units[unitIndex].getStat(0));

                for (int i1 = 0; i1 < GameUtils.skillSlotCount; ++i1) {
                    GameUtils.getTileBounds(uiSprites, 2, i1, stats);
                    short partOffset = uiSprites.getPartOffset(2, i1, 0);
                    if (units[unitIndex].equipment[i1] != -1) {
                        MenuItem slotItem = ImageLoader.getItem(this.units[this.unitIndex].equipment[i1]);
                        g.setClip(stats[0], stats[1], stats[2], stats[3]);
                        // Slots whose part offset is 1 draw the large icon from entry 1; others
                        // draw the small icon from entry 0.
                        GameUtils.drawSpriteIfVisible(g, stats[0], stats[1], slotItem.frameIndices[partOffset == 1 ? 1 : 0], partOffset == 1 ? GameUtils.largeIconSprite : GameUtils.itemIconSprite);
                    }
                }

                // The clip is reset to the full 240 by 320 area before the highlight so earlier
                // slot clips do not cut it off.
                g.setClip(0, 0, 240, 320);
                GameUtils.getTileBounds(uiSprites, 2, 0 + this.selectedSlotIndex, stats);
                this.uiSprites.drawAt(g, stats[0], stats[1]);
                g.setClip(0, 0, 240, 320);
                GameUtils.getTileBounds(uiSprites, 2, 6, stats);
                GameUtils.drawNumber(g, GameUtils.labelSprite, stats[0], stats[1], this.units[this.unitIndex].stats[0], false, true);
                switch (this.state) {
                    case 2:
                    case 17:
                        this.tradePanel.paint(g);
                        if (this.state == 2) {
                            this.paintStats(g);
                            return;
                        }
                        break;
                    case 3:
                    case 16: {
                        GameUtils.drawScene(g, uiSprites, 4, 12);
                        BattleUnit unit = this.units[this.unitIndex];

                        for (int i = 0; i < 3; i++) {
                            int base = i << 2;
                            GameUtils.getTileBounds(this.uiSprites, 4, this.slotLayout[base + 3], stats);
                            int current = unit.stats[this.slotLayout[base]];
                            int max;
                            if (i == 2) {
                                // The third bar's maximum comes from the threshold table indexed
                                // by the stat in slot 1 of its group rather than from stats.
                                max = GameUtils.expThresholds[unit.stats[this.slotLayout[base + 1]]];
                            } else {
                                max = unit.stats[this.slotLayout[base + 1]];
                            }

                            GameUtils.drawClippedImage(g, this.roleIcons[i], stats[0], stats[1], current, max, stats[2]);
                            GameUtils.getTileBounds(this.uiSprites, 4, this.slotLayout[base + 2], stats);
                            GameUtils.drawSpriteLabel(g, GameUtils.labelSprite, current, max, stats);
                        }

                        int count = this.bottomLayout.length >> 1;
                        for (int i = 0; i < count; i++) {
                            int pos = i << 1;
                            GameUtils.getTileBounds(this.uiSprites, 4, this.bottomLayout[pos + 1], stats);
                            GameUtils.drawNumber(g, GameUtils.buttonSprite, stats[0] + stats[2], stats[1], unit.stats[this.bottomLayout[pos]], false, false);
                        }

                        GameUtils.getTileBounds(this.uiSprites, 2, 10, stats);
                        short itemId;
                        // The item title and marquee appear only when the selected slot holds an
                        // item.
                        if ((itemId = this.units[this.unitIndex].equipment[this.selectedSlotIndex]) >= 0) {
                            GameUtils.drawText(g, ImageLoader.getItem(itemId).title, stats[0], stats[1]);
                            this.headerLabel.paint(g);
                        }

                        if (3 == this.state) {
                            this.paintFrameMenu(g);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 18:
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
                this.paint(g, 6);
                GameUtils.drawScene(g, this.uiSprites, 6, 6);
                this.itemPanel.paint(g);
                GameUtils.getTileBounds(this.uiSprites, 6, this.tabOrder[this.tabIndex], stats);
                this.uiSprites.drawAt(g, stats[0], stats[1]);
                switch (this.state) {
                    case 18:
                        this.paintStats(g);
                        return;
                    case 23:
                        this.paintAmountPanel(g);
                        return;
                    case 25:
                    case 28:
                    case 30:
                        this.paintFrameMenu(g);
                        return;
                    case 26: {
                        GameUtils.drawScene(g, this.uiSprites, 13, 5);
                        int cursorX = 0;
                        int cursorY = 0;

                        for (int i = 0; i < this.units.length; ++i) {
                            GameUtils.getTileBounds(this.uiSprites, 13, i, stats);
                            short x = stats[0];
                            short y = stats[1];
                            GameUtils.drawScene(g, this.uiSprites, 14, 1, false, x, y);
                            // fillTileBounds gives offsets inside the entry tile, so they are
                            // added to the entry's own position.
                            GameUtils.fillTileBounds(this.uiSprites, 14, 0, stats, false);
                            int nameX = x + stats[0];
                            int nameY = y + stats[1];
                            this.font.drawTile(g, nameX, nameY, this.units[i].getStat(0));
                            if (i == this.unitIndex) {
                                cursorX = nameX + stats[2];
                                cursorY = nameY + (stats[3] >> 1);
                            }
                        }

                        this.cursorSprite.drawAt(g, cursorX, cursorY);
                        return;
                    }
                    case 29:
                        GameUtils.drawScene(g, this.uiSprites, 16, 4);
                        for (int i = 0; i < this.visibleUnits.length; i++) {
                            GameUtils.getTileBounds(this.uiSprites, 16, i, stats);
                            short x = stats[0];
                            short y = stats[1];
                            GameUtils.drawScene(g, this.uiSprites, 17, 5, false, x, y);
                            GameUtils.fillTileBounds(this.uiSprites, 17, 0, stats, false);
                            this.font.drawTile(g, x + stats[0], y + stats[1], this.visibleUnits[i].getStat(0));
                            if (this.visibleUnits[i].highlighted) {
                                this.cursorSprite.drawAt(g, x + stats[0] + stats[2], y + stats[1] + (stats[3] >> 1));
                            }
                            GameUtils.fillTileBounds(this.uiSprites, 17, 2, stats, false);
                            // Each target shows two bars: stats[1] out of stats[2] and stats[3]
                            // out of stats[4].
                            GameUtils.drawClippedImage(g, this.roleIcons[0], stats[0] + x, stats[1] + y, this.visibleUnits[i].stats[1], this.visibleUnits[i].stats[2], stats[2]);
                            GameUtils.fillTileBounds(this.uiSprites, 17, 1, stats, false);
                            // Offsets become screen positions here because drawSpriteLabel takes
                            // the box without separate x and y.
                            stats[0] += x;
                            stats[1] += y;
                            GameUtils.drawSpriteLabel(g, GameUtils.labelSprite, this.visibleUnits[i].stats[1], this.visibleUnits[i].stats[2], stats);
                            GameUtils.fillTileBounds(this.uiSprites, 17, 4, stats, false);
                            GameUtils.drawClippedImage(g, this.roleIcons[1], stats[0] + x, stats[1] + y, this.visibleUnits[i].stats[3], this.visibleUnits[i].stats[4], stats[2]);
                            GameUtils.fillTileBounds(this.uiSprites, 17, 3, stats, false);
                            stats[0] += x;
                            stats[1] += y;
                            GameUtils.drawSpriteLabel(g, GameUtils.labelSprite, this.visibleUnits[i].stats[3], this.visibleUnits[i].stats[4], stats);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 19:
            case 21:
                GameUtils.drawScene(g, this.uiSprites, 7, 6);
                this.listPanel.paint(g);

                for (int i = 0; i < this.units.length; ++i) {
                    GameUtils.getTileBounds(this.uiSprites, 7, i, stats);
                    this.uiSprites.drawFrame(g, 8, stats[0], stats[1]);
                    this.font.drawTile(g, stats[0] + (stats[2] - this.font.tileWidth >> 1), stats[1] + (stats[3] - this.font.tileHeight >> 1), this.units[i].getStat(0));
                }

                GameUtils.getTileBounds(this.uiSprites, 7, 0 + this.unitCursor, stats);
                this.uiSprites.drawAt(g, stats[0], stats[1]);
                if (this.state == 21) {
                    GameUtils.drawScene(g, this.uiSprites, 15, 5);
                    GameUtils.getTileBounds(this.uiSprites, 15, 0, stats);
                    GameUtils.drawText(g, "法术升级", stats[0] + (stats[2] - GameUtils.measureTextWidth("法术升级") >> 1), stats[1]);
                    this.headerLabel.paint(g);
                    this.footerLabel.paint(g);
                    // Upgrade cost is the value of the skill named in entry 8 of the highlighted
                    // skill.
                    MenuItem next = ImageLoader.getItem(((MenuItem) this.listPanel.currentItem).frameIndices[8]);
                    GameUtils.getTileBounds(this.uiSprites, 15, 2, stats);
                    GameUtils.drawNumber(g, GameUtils.pointerSprite, stats[0] + stats[2], stats[1], next.value, false, false);
                    return;
                }
                break;
            case 32:
            case 33:
                GameUtils.drawScene(g, this.uiSprites, 10, 2);
                this.paint(g, 10);
                if (this.state == 32) {
                    GameUtils.drawScene(g, this.uiSprites, 11, 2);
                    this.optionList.paint(g);
                } else {
                    GameUtils.drawScene(g, this.uiSprites, 12, 3);
                    this.textBox.paint(g);
                    this.headerLabel.paint(g);
                }

                // The page marker follows menuCursor in both the list and the detail view.
                GameUtils.getTileBounds(this.uiSprites, 10, this.menuCursor == 0 ? 0 : 1, stats);
                this.uiSprites.drawAt(g, stats[0], stats[1]);
                break;
            default:
                break;
        }
    }

    final void paintAmountPanel(Graphics g) {
        short[] stats = GameUtils.boxBounds;
        GameUtils.drawScene(g, this.uiSprites, 24, 7);
        this.headerLabel.paint(g);
        GameUtils.getTileBounds(this.uiSprites, 24, 3, stats);
        // Centres the amount: a 60-pixel box and a 20-pixel number put it 20 pixels in.
        GameUtils.drawNumber(g, GameUtils.labelSprite, stats[0] + (stats[2] - GameUtils.getNumberWidth(GameUtils.labelSprite, this.amount) >> 1), stats[1], this.amount, false, true);
        GameUtils.getTileBounds(this.uiSprites, 24, 4, stats);
        GameUtils.drawNumber(g, GameUtils.labelSprite, stats[0], stats[1], this.cost, false, true);
    }
}
