/*
 * Runs the title screens as a small state machine. show() loads the sprites, the help texts, the
 * save-slot labels and, if present, the news entries. tick() reads keys and changes screens
 * through setState(), and paint() draws whatever the current state needs from the same fields
 * (cursor, row, index, pos, animFrame). hide() releases what show() loaded, so show() must run
 * before tick() or paint(). tick() does nothing while the dialog box is busy. The stored volume is
 * read on the first show() and written when the volume screen is confirmed.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MenuScreen extends Scene {

    private static final byte STATE_LOGO         = 0x0;
    private static final byte STATE_MAIN_MENU    = 0x1;
    private static final byte STATE_VOLUME       = 0x2;
    private static final byte STATE_GLOSSARY     = 0x3;
    private static final byte STATE_HELP         = 0x4;
    private static final byte STATE_SAVE_SELECT  = 0x5;
    /**
     * State 0x6 has no named constant: it plays sequence 0 of mainMenu once and then switches to
     * the main menu.
     */
    private static final byte STATE_NEWS         = 0x7;

    private Sprite mainMenu;

    /**
     * Part indexes inside sequence 13 of mainMenu, whose part data gives the panel sprite name and
     * the panel offsets from the screen centre.
     */
    private final static byte LEFT_PANEL_SEQ  = 0x0;
    private final static byte RIGHT_PANEL_SEQ = 0x1;

    private Sprite leftPanel;
    private Sprite rightPanel;
    private Sprite overlay;
    private Sprite leftButton, rightButton;

    private byte state;
    /**
     * Frame of mainMenu last checked for shaking in state 0x6; show() sets it to -1 so the first
     * frame always differs.
     */
    private short lastFrame;
    /**
     * Main menu option, 0 to 6, wrapping in both directions.
     */
    private int cursor;
    /**
     * Counts 0 to 5 in the save screen; halved, it nudges the cursor image by 0 to 2 pixels.
     */
    private byte animFrame;
    private Effect sprite;
    private Image background;
    /**
     * True until a game is started or a save is loaded successfully, so neither can happen twice
     * from one show().
     */
    private boolean secondInit;
    private Marquee marquee;
    private String[] contents;
    private Image[] images;
    /**
     * Current news entry, 0 to 2.
     */
    private byte index;
    /**
     * Width in pixels of the news progress bar; it grows by 2 each tick.
     */
    private short pos;
    private ScrollText scroll, scroll1;
    private ScrollText newsScroll;
    private String[] saves;
    private Sprite volumeSprite;
    /**
     * Selected save slot, 0 to 2.
     */
    private byte row;
    private Image cursorImage;

    public GameCanvas gameCanvas;
    /**
     * True while the confirmation prompt for the chosen slot is open; it then takes every key.
     */
    private boolean showSave;
    /**
     * Volume and mute flag saved on entering the volume screen, so cancelling can restore them.
     */
    private byte previousVolume;
    private boolean previousMuted;
    /**
     * Set when the news screen is reached from menu action 5; leaving that screen then quits.
     */
    private boolean exit;
    /**
     * Static, so it stays false across later show() calls; only the first show() reads the stored
     * volume and shows the logo state.
     */
    public static boolean firstLaunch = true;

    public final void paint(Graphics g) {
        // The whole 240x320 screen is cleared before every state draws.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x0);
        g.fillRect(0, 0, 240, 320);
        int x, y;
        x = y = 0;
        short[] box = GameUtils.boxBounds;
        switch (state) {
        case STATE_LOGO:
            GameUtils.drawScene(g, mainMenu, 0, 3);
            g.setColor(GameUtils.defaultTextColor);
            GameUtils.getTileBounds(mainMenu, 0, 0, box);
            String tmp = GameUtils.scriptTable[33];
            // Centres the text in the tile: box width 200 and text width 80 give x = box[0] + 60.
            x = box[0] + ((box[2] - GameUtils.measureTextWidth(tmp)) >> 1);
            y = box[1];
            GameUtils.drawText(g, tmp, x, y);
            break;
        case STATE_MAIN_MENU:
            drawBackground(g);
            GameUtils.drawScene(g, mainMenu, 13, 4);
            // Highlights the option at cursor; tick() reads the action from the same sequence
            // index, 14 + cursor.
            GameUtils.drawScene(g, mainMenu, cursor + 14, 1);
            leftPanel.draw(g);
            rightPanel.draw(g);
            overlay.drawAt(g, 240, 320);
            break;
        case STATE_VOLUME:
            drawBackground(g);
            GameUtils.drawScene(g, mainMenu, 4, 5);
            GameUtils.getTileBounds(mainMenu, 4, 0, box);
            // A volume of 0 to 100 picks frame 0 to 10, so 50 draws frame 5.
            volumeSprite.drawFrame(g, Midlet.canvas.music.volume / 10, box[0], box[1]);
            break;
        case STATE_GLOSSARY:
            drawBackground(g);
            GameUtils.drawScene(g, mainMenu, 5, 3);
            scroll.paint(g);
            break;
        case STATE_HELP:
            drawBackground(g);
            GameUtils.drawScene(g, mainMenu, 6, 3);
            scroll1.paint(g);
            break;
        case STATE_SAVE_SELECT: {
            drawBackground(g);
            GameUtils.drawScene(g, mainMenu, 1, 5);
            // The box of slot row is taken first, and its origin is kept in baseX and baseY
            // because the next calls overwrite box.
            GameUtils.getTileBounds(mainMenu, 1, 0 + row, box);
            int baseX = box[0];
            int baseY = box[1];
            GameUtils.drawScene(g, mainMenu, 2, 0, false, box[0], box[1]);
            GameUtils.fillScreenBoundsScaled(mainMenu, 2, 0, box, false);
            // Anchor 0x14 is Graphics.TOP | Graphics.LEFT; animFrame >> 1 moves the cursor
            // diagonally by 0, 1 or 2 pixels.
            g.drawImage(cursorImage, baseX + box[0] + (animFrame >> 1), baseY
                    + box[1] + (animFrame >> 1), 0x14);
            // This local index hides the news index field and always equals i.
            int index = 0;
            for (int i = 0; i < 3; i++) {
                GameUtils.getTileBounds(mainMenu, 1, i, box);
                x = box[0]
                        + ((box[2] - GameUtils.measureTextWidth(saves[index])) >> 1);
                // Centres an 18-pixel text line: a slot height of 40 puts y 11 pixels below the
                // slot top.
                y = box[1] + ((box[3] - 18) >> 1);
                GameUtils.drawText(g, saves[index], x, y);
                index++;
            }
            if (showSave) {
                GameUtils.drawScene(g, mainMenu, 3, 3);
                GameUtils.getTileBounds(mainMenu, 3, 0, box);
                String str = GameUtils.scriptTable[34];
                x = box[0] + ((box[2] - GameUtils.measureTextWidth(str)) >> 1);
                y = box[1];
                GameUtils.drawText(g, str, x, y);
            }
        }
            break;
        case 0x6:
            drawBackground(g);
            mainMenu.drawAt(g, 120, 160);
            break;
        case STATE_NEWS:
            GameUtils.drawScene(g, mainMenu, 7, 9);
            if (images[index] != null) {
                GameUtils.getTileBounds(mainMenu, 7, 0, box);
                // Pictures are clipped to tile 0 of sequence 7 and centred in it with anchor 0x3
                // (HCENTER | VCENTER); missing images are skipped.
                g.setClip(box[0], box[1], box[2], box[3]);
                g.drawImage(images[index], box[0] + (box[2] >> 1), box[1]
                        + (box[3] >> 1), 0x3);
            }
            newsScroll.paint(g);
            marquee.paint(g);
            GameUtils
                    .drawScene(g, mainMenu, exit ? 8 : 9, 0);
            GameUtils.getTileBounds(mainMenu, 7, 4, box);
            g.setColor(0xFF0000);
            g.drawRect(box[0], box[1], box[2], box[3]);
            // The outline is the full bar tile, and the fill grows with pos until tick() resets it
            // at the tile width minus 3.
            g.fillRect(box[0] + 2, box[1] + 2, pos, box[3] - 3);
            GameUtils.fillScreenBounds(mainMenu, 7, 0, box);
            leftButton.drawAt(g, box[0], box[1]);
            GameUtils.fillScreenBounds(mainMenu, 7, 1, box);
            rightButton.drawAt(g, box[0], box[1]);
            // Sequences 10 to 12 belong to news entries 0 to 2.
            GameUtils.drawScene(g, mainMenu, 10 + index, 0);
            break;
        }
    }

    private void drawBackground(Graphics g) {
        // Anchor 0x3 centres the background on the screen centre (120, 160).
        g.drawImage(background, 120, 160, 0x3);
        if (sprite != null) {
            sprite.paint(g);
        }
    }

    public final void show() {
        lastFrame = -1;
        secondInit = true;
        mainMenu = new Sprite();
        mainMenu.load("902");
        overlay = new Sprite();
        overlay.load("14");
        leftButton = new Sprite();
        leftButton.load("15");
        rightButton = new Sprite();
        rightButton.load("15");
        rightButton.setSequence(1);
        // Part 0 of sequence 13 holds the panel sprite name and its x and y offsets. Part 1 holds
        // the effect id, and part 2 holds the right panel offsets.
        int id = mainMenu.getPartData(13, LEFT_PANEL_SEQ, 0);
        String name = Integer.toString(id);
        leftPanel = new Sprite();
        leftPanel.load(name);
        rightPanel = new Sprite();
        rightPanel.load(name);
        leftPanel.posX = (short) (120 + mainMenu.getPartData(13, LEFT_PANEL_SEQ,
                1));
        leftPanel.posY = (short) (160 + mainMenu.getPartData(13, LEFT_PANEL_SEQ,
                2));
        rightPanel.setSequence(LEFT_PANEL_SEQ);
        leftPanel.setRepeat(-1);
        rightPanel.posX = (short) (120 + mainMenu.getPartData(13,
                2, 1));
        rightPanel.posY = (short) (160 + mainMenu.getPartData(13,
                2, 2));
        rightPanel.setSequence(RIGHT_PANEL_SEQ);
        rightPanel.setRepeat(-1);
        // An effect id of -1 means no effect: sprite stays null, and drawBackground() and tick()
        // skip it.
        if (mainMenu.getPartData(13, 1, 0) != -1) {
            sprite = new Effect((byte) -1, 0, mainMenu.getPartData(13, 1, 0),
                    false, false, 0, 0);
            Effect effect = sprite;
            int x = 120 + mainMenu.getPartData(13, 1, 1);
            int y = 160 + mainMenu.getPartData(13, 1, 2);
            effect.posX = (short) x;
            effect.posY = (short) y;
        }
        background = ImageLoader.loadImage("0");

        // The help file is read with the XOR mode off, and the mode is switched back on only after
        // the resource is closed.
        GameUtils.setXorEnabled(false);

        GameUtils.openResource("/bin/help.bin");
        String[] help = new String[2];
        help[0] = GameUtils.readUtf();
        help[1] = GameUtils.readUtf();
        GameUtils.closeResource();

        GameUtils.setXorEnabled(true);

        // scroll takes its text area from tiles 0 and 1 of sequence 5 and is painted in the
        // glossary state; scroll1 uses sequence 6 and the help state.
        short[][] helpBoxes = new short[2][4];
        byte[] helpTiles = new byte[] { 0, 1 };
        for (int i = 0; i < 2; i++) {
            GameUtils.getTileBounds(mainMenu, 5, helpTiles[i],
                    helpBoxes[i]);
        }
        scroll = new ScrollText(helpBoxes[0], helpBoxes[1]);
        short[][] glossaryBoxes = new short[2][4];
        helpTiles[0] = 0;
        helpTiles[1] = 1;
        for (int i = 0; i < 2; i++) {
            GameUtils.getTileBounds(mainMenu, 6, helpTiles[i],
                    glossaryBoxes[i]);
        }
        scroll1 = new ScrollText(glossaryBoxes[0], glossaryBoxes[1]);
        scroll.setText(help[0]);
        scroll1.setText(help[1]);
        volumeSprite = new Sprite();
        volumeSprite.load("13");
        // A slot label ending with scriptTable[29] cannot be chosen in the save screen; tick()
        // shows a dialog for it instead.
        saves = RpgGame.loadSaveSlots();
        cursor = 0;
        boolean hasSave = false;
        for (int i = 0; i < saves.length; i++) {
            if (!saves[i].endsWith(GameUtils.scriptTable[29])) {
                hasSave = true;
                break;
            }
        }
        // The cursor starts on option 1 when at least one slot label lacks that ending, and on
        // option 0 otherwise.
        if (hasSave) {
            cursor = 1;
        }
        cursorImage = ImageLoader.loadImage("system/9");
        // The first launch loads the stored volume and waits in the logo state; later shows play
        // the state 0x6 animation straight away.
        if (firstLaunch) {
            persistSettings(false);
            setState(STATE_LOGO);
            firstLaunch = false;
        } else {
            setState(6);
        }
        // Without a /news resource, newsScroll stays null, and setState(STATE_NEWS) then either
        // quits or shows a dialog and stays on the main menu.
        if (!GameUtils.openResource("/news")) {
            return;
        }
        index = 0;
        // News text uses tiles 1 and 2 of sequence 7, the marquee uses tile 3, and the progress
        // bar uses tile 4.
        short[][] newsPoses = new short[2][4];
        helpTiles[0] = 1;
        helpTiles[1] = 2;
        for (int i = 0; i < 2; i++) {
            GameUtils.getTileBounds(mainMenu, 7, helpTiles[i],
                    newsPoses[i]);
        }
        newsScroll = new ScrollText(newsPoses[0], newsPoses[1]);
        short[] tmp = new short[4];
        GameUtils.getTileBounds(mainMenu, 7, 3, tmp);
        marquee = new Marquee(tmp, false, 40);
        marquee.setText("温馨提示:下载游戏免费");
        contents = new String[6];
        images = new Image[3];

        GameUtils.setXorEnabled(false);

        // each news entry holds three strings: text, link and image name
        int count = GameUtils.readByte();
        // Only the first three entries are used below, so the file must hold at least three; any
        // further entries are read and ignored.
        String[] newsStrings = new String[count * 3];
        for (int n2 = 0; n2 < newsStrings.length; n2++) {
            newsStrings[n2] = GameUtils.readUtf();
        }
        GameUtils.closeResource();
        for (int i = 0; i < 3; i++) {
            String string = newsStrings[3 * i + 2];
            // contents keeps pairs: entry i has its text at 2i and its link at 2i + 1, so entry 1
            // fills contents[2] and contents[3].
            contents[i << 1] = newsStrings[3 * i];
            contents[(i << 1) + 1] = newsStrings[3 * i + 1];
            Image image;
            if (string != null) {
                // Any name containing ".png" loses its last four characters, and ".png" is then
                // added back, so both "a" and "a.png" load "/a.png".
                if (string.indexOf(".png") != -1) {
                    string = string
                            .substring(0, string.length() - ".png".length());
                }
                try {
                    image = Image.createImage("/" + string + ".png");
                    images[i] = image;
                } catch (Exception e) {
                }
            }
        }
        newsScroll.setText(contents[0]);
    }

    public final void hide() {
        mainMenu.release();
        mainMenu = null;
        overlay.release();
        overlay = null;
        marquee = null;
        leftButton.release();
        leftButton = null;
        rightButton.release();
        rightButton = null;
        leftPanel.release();
        leftPanel = null;
        rightPanel.release();
        rightPanel = null;
        if (sprite != null) {
            sprite.release();
            sprite = null;
        }
        ImageLoader.releaseImage("0");
        background = null;
        scroll.dispose();
        scroll = null;
        scroll1.dispose();
        scroll1 = null;
        volumeSprite.release();
        volumeSprite = null;
        saves = null;
        ImageLoader.releaseImage("system/9");
        cursorImage = null;
        // The news objects exist only when /news was found, so they are released only then.
        if (newsScroll != null) {
            newsScroll.dispose();
            newsScroll = null;
            images = null;
            contents = null;
        }
    }

    /**
     * A request for the current state returns at once, so entry work such as the volume snapshot
     * does not run again.
     */
    private void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = (byte) newState;
        switch (state) {
        case 0x6:
            mainMenu.setSequence(0);
            mainMenu.setRepeat(1);
            return;
        case STATE_VOLUME:
            previousMuted = gameCanvas.music.muted;
            // A muted player is remembered as volume 0.
            previousVolume = gameCanvas.music.muted ? 0 : (byte) gameCanvas.music.volume;
            return;
        case STATE_NEWS:
            index = 0;
            if (newsScroll == null) {
                // Without news, the exit route quits the MIDlet. Otherwise state is set straight
                // to the main menu, bypassing setState's entry work.
                if (exit) {
                    PaySmsConfig.instance = null;
                    Midlet.quit();
                    return;
                } else {
                    gameCanvas.gameScene.showDialog(-1, "╮(╯_╰)╭", null, true, 0);
                    state = STATE_MAIN_MENU;
                    return;
                }
            }
            // Each entry into the news screen restarts at entry 0 with an empty progress bar.
            newsScroll.setText(contents[0]);
            pos = 0;
            return;
        default:
            return;
        }
    }

    public final void tick() {
        // Every state pauses while a dialog is open, including animations and the news timer.
        if (!gameCanvas.gameScene.dialogBox.isIdle()) {
            return;
        }
        if (sprite != null) {
            sprite.update();
        }
        switch (state) {
        case STATE_LOGO: {
            // result 2 means no choice yet: key 32 keeps sound on and key 64 mutes it, which also
            // forces the volume to 0.
            int result = 2;
            switch (KeyState.getKeys()) {
            case 32:
                result = 0;
                break;
            case 64:
                result = 1;
                break;
            }
            if (result == 2) {
                return;
            }
            gameCanvas.music.setMuted(result != 0);
            if (gameCanvas.music.muted) {
                gameCanvas.music.setVolume(0);
            } else {
                // Turning sound on from a volume of 0 raises it to 10, so the choice is audible.
                if (gameCanvas.music.volume == 0) {
                    gameCanvas.music.setVolume(10);
                }
            }
            gameCanvas.gameScene.playSound(0);
            setState(6);
            KeyState.clearKeys();
            return;
        }
        case STATE_MAIN_MENU: {
            // The panels and overlay animate every tick, even when no key is pressed.
            leftPanel.advance();
            rightPanel.advance();
            overlay.advance();
            if (!(KeyState.getKeys() != 0)) {
                return;
            }
            switch (KeyState.getKeys()) {
            // Keys 1 and 4 move back and keys 2 and 8 move forward over the 7 options: back from 0
            // gives 6, and forward from 6 gives 0.
            case 1:
            case 4:
                cursor--;
                if (cursor < 0) {
                    cursor = 6;
                }
                break;
            case 2:
            case 8:
                cursor++;
                cursor %= 7;
                break;
            case 16: {
                Sprite sprite = mainMenu;
                int sequenceIndex = 14 + cursor;
                // The action comes from the part data of sequence 14 + cursor rather than from the
                // cursor itself, so the option order is set by the sprite data.
                switch (sprite.getPartOffset(sequenceIndex, 0, 0)) {
                case 0x0:
                    // Action 0 queues the start commands only while secondInit is still true.
                    if (secondInit) {
                        secondInit = false;
                        ImageLoader.initTables();
                        ImageLoader.initScripts();
                        String[] arr = new String[] { "`7", "0" };
                        gameCanvas.gameScene.queueCommands(arr, false);
                    }
                    break;
                case 0x1:
                    row = 0;
                    setState(STATE_SAVE_SELECT);
                    break;
                case 0x2:
                    setState(STATE_VOLUME);
                    break;
                case 0x3:
                    setState(STATE_GLOSSARY);
                    break;
                case 0x4:
                    setState(STATE_HELP);
                    break;
                case 0x6:
                case 0x7:
                    // WAPURL is used when it is set and non-empty, and GameCenterUrl otherwise. A
                    // failed platformRequest is ignored, and the game quits only when WAPEXIT is
                    // present.
                    String urlProperty = Midlet.getProperty("WAPURL");
                    if (urlProperty == null || (urlProperty.length() <= 0)) {
                        urlProperty = Midlet.getProperty("GameCenterUrl");
                    }
                    try {
                        MIDlet midlet = (MIDlet) Midlet.instance;
                        midlet.platformRequest(urlProperty);
                    } catch (Exception e) {
                    }
                    if (Midlet.getProperty("WAPEXIT") != null) {
                        gameCanvas.self.quit();
                    }
                    break;
                case 0x5:
                    // Action 5 opens the news with exit set, so leaving the news ends the game.
                    exit = true;
                    setState(STATE_NEWS);
                    break;
                }
                break;
            }
            // Key 64 opens the news with exit cleared, so leaving returns to the main menu.
            case 64:
                exit = false;
                setState(STATE_NEWS);
                break;
            }
            KeyState.clearKeys();
            return;
        }
        case STATE_VOLUME: {
            MidiPlayer midiPlayer = gameCanvas.music;
            if (KeyState.getKeys() == 0) {
                return;
            }
            switch (KeyState.getKeys()) {
            case 4:
                // The volume moves in steps of 10 within 0 to 100. Going down needs at least 10
                // and mutes at 0; going up needs at most 90 and unmutes first, so 90 becomes 100
                // and 100 stays.
                if (midiPlayer.volume > 9) {
                    midiPlayer.setVolume(midiPlayer.volume - 10);
                    if (midiPlayer.volume == 0) {
                        midiPlayer.setMuted(true);
                    }
                }
                break;
            case 8:
                if (midiPlayer.volume < 91) {
                    if (midiPlayer.muted) {
                        midiPlayer.setMuted(false);
                    }
                    midiPlayer.setVolume(midiPlayer.volume + 10);
                }
                break;
            case 16:
            case 32:
            case 64:
                // back restores the previous volume, confirm stores the new one
                if (KeyState.getKeys() == 64) {
                    midiPlayer.setVolume(previousVolume);
                    midiPlayer.setMuted(previousMuted);
                } else {
                    // Keys 16 and 32 keep the new volume and write it to the record store.
                    persistSettings(true);
                }
                setState(STATE_MAIN_MENU);
                break;
            }
            KeyState.clearKeys();
            return;
        }
        case STATE_GLOSSARY: {
            // handleKeys() returns 1 or 2 to leave the text screen and 0 to stay.
            switch (scroll.handleKeys()) {
            case 1:
            case 2:
                setState(STATE_MAIN_MENU);
                return;
            case 0:
                return;
            }
            return;
        }
        case STATE_HELP: {
            switch (scroll1.handleKeys()) {
            case 1:
            case 2:
                setState(STATE_MAIN_MENU);
                return;
            case 0:
                return;
            }
            return;
        }
        case STATE_SAVE_SELECT: {
            if (showSave) {
                if (KeyState.getKeys() == 0) {
                    return;
                }
                switch (KeyState.getKeys()) {
                default:
                    break;
                case 16:
                case 32:
                    // A slot is loaded only while no game has started. On failure the dialog
                    // scriptTable[25] appears and secondInit stays true; either way the prompt
                    // closes.
                    if (secondInit) {
                        if (!gameCanvas.gameScene.accessSave(row, false)) {
                            gameCanvas.gameScene.showDialog(-1,
                                    GameUtils.scriptTable[25], null, true, 0);
                        } else {
                            secondInit = false;
                        }
                    }
                    showSave = false;
                    break;
                case 64:
                    showSave = false;
                    break;
                }
                KeyState.clearKeys();
                return;
            }
            // The cursor animation runs only while the prompt is closed.
            animFrame++;
            animFrame %= 0x6;
            if (KeyState.getKeys() == 0) {
                return;
            }
            switch (KeyState.getKeys()) {
            // Keys 1 and 2 move over the 3 slots and wrap: up from 0 gives 2.
            case 1:
                row--;
                if (row < 0) {
                    row = 2;
                }
                break;
            case 2:
                row++;
                row %= 3;
                break;
            case 16:
            case 32:
                if (saves[row].endsWith(GameUtils.scriptTable[29])) {
                    gameCanvas.gameScene.showDialog(-1, GameUtils.scriptTable[36],
                            null, true, 0);
                } else {
                    showSave = true;
                }
                break;
            case 64:
                setState(STATE_MAIN_MENU);
                break;
            }
            KeyState.clearKeys();
            return;
        }
        case 0x6: {
            mainMenu.advance();
            // When the one-shot sequence ends, the main menu takes over.
            if (mainMenu.finished) {
                setState(STATE_MAIN_MENU);
                return;
            }
            // Part data is checked once per new frame. When the frame has points, part 0 of that
            // frame turns screen shaking on if its value is 1 and off otherwise.
            if (lastFrame != mainMenu.currentFrame) {
                lastFrame = mainMenu.currentFrame;
                if (mainMenu.getPointCount() > 0) {
                    gameCanvas.gameScene.shaking = mainMenu
                            .getPartData(mainMenu.getFrameId(), 0, 0x0) == 0x1;
                }
            }
            return;
        }
        case STATE_NEWS: {
            leftButton.advance();
            rightButton.advance();
            marquee.scroll();
            // Each entry is shown until pos reaches the bar width minus 3. With a width of 63, the
            // 30th tick makes pos 60 and moves to the next entry, wrapping after entry 2.
            pos += 2;
            short[] arrs = GameUtils.boxBounds;
            GameUtils.getTileBounds(mainMenu, 7, 4, arrs);
            if (pos >= arrs[2] - 3) {
                pos = 0;
                index += 1;
                index %= 3;
                newsScroll.setText(contents[index << 1]);
            }
            // handleKeys() returning 1 opens the current entry's link and quits. Returning 2 quits
            // on the exit route and returns to the main menu otherwise.
            switch (newsScroll.handleKeys()) {
            case 1:
                try {
                    MIDlet midlet = (MIDlet) Midlet.instance;
                    midlet.platformRequest(contents[(index << 1) + 1]);
                    gameCanvas.quit();
                } catch (Exception e) {
                }
                if (exit) {
                    gameCanvas.quit();
                }
                break;
            case 2:
                if (exit) {
                    gameCanvas.quit();
                } else {
                    setState(STATE_MAIN_MENU);
                }
                break;
            }
            if (KeyState.getKeys() == 0) {
                return;
            }
            // Keys 4 and 8 cycle the entries by hand and restart the bar; the text is reset only
            // if the entry actually changed.
            byte previousIndex = index;
            switch (KeyState.getKeys()) {
            case 4:
                index--;
                if (index < 0) {
                    index = 2;
                }
                pos = 0;
                break;
            case 8:
                index++;
                index %= 3;
                pos = 0;
                break;
            }
            KeyState.clearKeys();
            if (previousIndex != index) {
                newsScroll.setText(contents[index << 1]);
            }
        }
        }
    }

    /**
     * With save true, the volume is written as one byte to record 1 of the "syscfg" store. With
     * save false, that byte is read back, or the volume is set to 50 when the store has no
     * records. Any exception ends the call without change.
     */
    public final void persistSettings(boolean save) {
        if (save) {
            byte[] bytes;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(
                    byteArrayOutputStream);
            try {
                int volume = gameCanvas.music.volume;
                dataOutputStream.writeByte(volume);
                RecordStore recordStore;
                if ((recordStore = RecordStore.openRecordStore("syscfg", true))
                        .getNumRecords() == 0) {
                    bytes = null;
                    recordStore.addRecord(bytes, 0, 0);
                }
                bytes = byteArrayOutputStream.toByteArray();
                int recordId = 1;
                byte[] bytesCopy = byteArrayOutputStream.toByteArray();
                int offset = 0;
                int length = bytesCopy.length;
                recordStore.setRecord(recordId, bytes, offset, length);
                recordStore.closeRecordStore();
                dataOutputStream.close();
                byteArrayOutputStream.close();
                return;
            } catch (Exception e) {
                return;
            }
        }
        try {
            RecordStore recordStore;
            if ((recordStore = RecordStore.openRecordStore("syscfg", true))
                    .getNumRecords() == 0) {
                gameCanvas.music.setVolume(50);
            } else {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
                        recordStore.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(
                        byteArrayInputStream);
                gameCanvas.music.setVolume(dataInputStream.readByte());
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            recordStore.closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

}
