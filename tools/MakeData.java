/*
 * MakeData: writes every data file the game reads, from the readable content below.
 *
 *     java tools/MakeData.java        (from the repository root; Java 17)
 *
 * Output: src/main/resources/** and the JAD template src/main/jad/rpg2.jad.
 * Readers: /bin/cfg.par GameCanvas.initGame; /bin/help.bin and /news MenuScreen.show;
 * /scene/N.sce RpgGame.teleport; /mapdata/N.map TileMap.loadMap; /sprite/N.sp3 SpriteData;
 * /bin/item.dat, unit.dat, quest.dat, script.dat and "/K.png" images: ImageLoader (its top
 * comment); /music/N.mid MidiPlayer; JAD properties Midlet.getProperty, PaySmsConfig.decodeConfig.
 * Files read through GameUtils.openResource are XOR 77 (cfg.par, .sce, .map, the tables);
 * help.bin, /news, .sp3, PNG and MIDI are plain.
 * Scripts use the game's script language: rows end with ';', cells are split by spaces,
 * "..." holds spaces, expressions have no spaces.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeData {
    static final Path RES = Path.of("src/main/resources");
    static int files;

    public static void main(String[] args) throws IOException {
        cfg();
        help();
        news();
        tables();
        scenes();
        sprites();
        images();
        music();
        jad();
        System.out.println("MakeData: " + files + " files written");
    }

    // ------------------------------------------------------------------ output helpers

    /** Big-endian writer in GameUtils' encoding; xor = every byte ^ 77. */
    static final class Bin {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final boolean xor;
        Bin(boolean xor) { this.xor = xor; }
        /**
         * XOR comes before the mask, so negative values and values above 255 both reduce to their
         * low byte; s(-40) writes 0xFF 0xD8.
         */
        Bin b(int v) { out.write((xor ? v ^ 77 : v) & 255); return this; }
        /**
         * Big-endian: s(300) writes 0x01 0x2C. Bits above 16 are dropped.
         */
        Bin s(int v) { return b(v >> 8).b(v); }
        /**
         * i(0xFFFF00) writes 0x00 0xFF 0xFF 0x00.
         */
        Bin i(int v) { return s(v >> 16).s(v); }
        /** short byte-length, then UTF-8; null or "" is length 0 (read back as null) */
        Bin u(String t) {
            byte[] d = t == null ? new byte[0] : t.getBytes(StandardCharsets.UTF_8);
            // The length is a short and counts UTF-8 bytes, three per Chinese character, not
            // chars. A string over 65535 bytes cannot be stored.
            s(d.length);
            for (byte x : d) b(x);
            return this;
        }
        void save(String path) throws IOException { write(path, out.toByteArray()); }
    }

    static void write(String path, byte[] data) throws IOException {
        // Keys are absolute resource paths. The leading '/' is dropped before resolving under RES,
        // so a key without it would lose its first character.
        Path p = RES.resolve(path.substring(1));
        Files.createDirectories(p.getParent());
        Files.write(p, data);
        // Counts files for the summary line in main. jad() writes outside RES and counts its own
        // file.
        files++;
    }

    /** A script: drops the line breaks and indentation of a text block. */
    static String sc(String text) { return text.strip().replaceAll("\\s*\\n\\s*", ""); }

    // ------------------------------------------------------------------ /bin/cfg.par

    static void cfg() throws IOException {
        Bin o = new Bin(true);
        o.b(40);                 // b0 ticks a timed message (`73) stays
        o.b(0).b(0);             // b1, b2 unused
        o.b(6);                  // b3 script run when the party is wiped out (battle arg 1 = 1)
        o.b(7);                  // b4 script of the battle "special attack" command
        o.b(8);                  // b5 script run on too little gold / coins
        // formula indices come in pairs: BattleUnit reads the first of a pair when the attacker's
        // isEnemy is set (RpgGame.startBattle), and the second for the party
        o.b(0).b(0);             // b6, b7 hit formula index: enemy, party
        o.b(0).b(0);             // b8, b9 unused
        o.b(1);                  // b10 title effect type (1 = opening curtains)
        o.b(0);                  // b11 start value of `112
        o.b(1).b(1);             // b12, b13 damage formula index: enemy, party
        o.b(3).b(2);             // b14, b15 critical formula index: enemy, party
        o.b(2);                  // b16 default actor speed index of `3 (1,2,4,8,16 px per step)
        o.b(0);                  // b17 default actor mode of `3
        o.b(0);                  // b18 unused
        // battle formation: first unit x,y; step inside a column; column step; 5th slot step
        for (int v : new int[] {50, 140, 10, 40, -40, 20, 10, 40}) o.s(v);
        // formulas: \0-\8 target stats, \10-\18 attacker stats, \21 random >= 0, \23 item value
        String[] formulas = {
            "\\21%100-10",        // 0 hit: 90 %
            "\\10-\\1+\\21%5",    // 1 damage: attack - defence + 0..4
            "\\21%10-8",          // 2 party critical: 20 %
            "-1",                 // 3 enemy critical: never
            "\\10*2-\\1",         // 4 spell damage
        };
        // The formula count is one byte. Indices b6-b15 above point into this array, so reordering
        // formulas changes which one hit, damage and critical use.
        o.b(formulas.length);
        for (String f : formulas) o.u(f);
        o.i(0xFFFF00).i(0xFFFFFF).i(0x000000);   // highlight \b, default text, outline
        o.i(0).i(0);                                // unused
        for (int c : new int[] {0xFFFFFF, 0xFF4040, 0x40FF40, 0x4080FF, 0xFFFF40,
                0x40FFFF, 0xFF40FF, 0xFF9020, 0xA0A0A0, 0x000000}) o.i(c);   // \0..\9
        String[] slots = {"武器", "护甲", "头盔", "饰品"};   // equipment slots (903 frame 2 boxes 0-3)
        o.b(slots.length);
        for (String t : slots) o.u(t);
        o.b(0).b(0).b(0).b(0);   // unused
        o.b(0);                  // sprite alias groups: none
        String[] tips = {
            "按1键打开系统菜单，按3键查看队伍。",
            "宝箱里可能藏着任务需要的东西。",
            "强化师能用强化石提升能力，每次收取5个宝石。",
        };
        o.b(tips.length);
        for (String t : tips) o.u(t);
        // growth per level: class, +maxHP, +maxMP, +attack/10, +defence/20, +speed/10, +st10/10, +st12/10
        int[][] growth = {{1, 30, 5, 1, 0, 1, 0, 1}, {2, 24, 8, 1, 0, 1, 1, 0}};
        o.b(growth.length);
        // Growth values are single bytes (0-255); the level rewards below are shorts.
        for (int[] row : growth) for (int v : row) o.b(v);
        // level rewards: level, item (a spell is learned, anything else is given), unit
        int[][] rewards = {{2, 1, 1}, {3, 15, 0}};
        o.b(rewards.length);
        for (int[] row : rewards) for (int v : row) o.s(v);
        // The count is one byte. UI holds 46 texts read by position, so new texts go at the end.
        o.b(UI.length);
        for (String t : UI) o.u(t);
        o.b(0);                  // id list: none
        o.save("/bin/cfg.par");
    }

    /** GameUtils.scriptTable: UI texts, by the index the code reads. */
    static final String[] UI = {
        "法术升级成功！", "装备完毕。", "获得了", "得到金钱", "学会了",              // 0-4
        "购买了", "升级了！", "获得经验", "全军覆没……", "法力不足！",              // 5-9
        "没有可用的法术！", "无法使用！", "确定", "取消", "等级不够，无法装备！",   // 10-14
        "职业不符，无法装备！", "物品已达上限！", "金钱不足！", "没有可用的道具！", "已经装备了！", // 15-19
        "返回", "此物品无法出售！", "卖出", "个", "怒气不足！",                    // 20-24
        "读取失败！", "存档成功！", "此处无法存档！", "宝石不足！", "空档",        // 25-29
        "发动攻击", "使用法术：", "使用道具：", "开启音乐？左软键开 右软键关", "读取此进度？", // 30-34
        "购买", "此存档为空！", "存档", "读档", "道具",                            // 35-39
        "补给", "法术", "？？？", "任务完成", "任务进行中",                        // 40-44
        "获得奖励",                                                                // 45
    };

    // ------------------------------------------------------------------ /bin/help.bin, /news

    static void help() throws IOException {
        // "\\n" puts a literal backslash and n into the file, not a newline byte. The file holds
        // two strings: the help text, then the about text.
        new Bin(false)
            .u("【操作】\\n方向键：行走、选择\\n5键/确定：对话、调查、确认\\n左软键：队伍菜单\\n右软键：系统菜单\\n"
                + "1键：系统菜单　3键：队伍菜单\\n7键：帮助　9键：返回标题\\n【提示】\\n走到人物身上按确定键交谈。"
                + "村子北门通往野外，野外有怪物出没。\\n【战斗】\\n确定键：攻击或选择指令\\n"
                + "上：必杀　左：法术\\n下：道具　右：补给\\n右软键：返回上一步")
            .u("【关于】\\nRPG2 测试版\\n占位美术与音乐。\\n最小的示例世界：新手村、野外、\\n两名英雄与一个任务。")
            .save("/bin/help.bin");
    }

    static void news() throws IOException {
        String[][] entries = {
            {"新作预告：更多冒险即将登场！", "http://localhost:8080/news/1", "news1"},
            {"精品游戏推荐，下载免费。", "http://localhost:8080/news/2", "news2"},
            {"访问游戏中心，获取更多游戏。", "http://localhost:8080/news/3", "news3"},
        };
        Bin o = new Bin(false).b(entries.length);
        for (String[] e : entries) o.u(e[0]).u(e[1]).u(e[2]);
        o.save("/news");
        // Writes /news1.png to /news3.png, matching the image keys "news1"-"news3". i * 0x202000
        // steps only red and green; for example, i=1 gives 0x5070A0.
        for (int i = 1; i <= 3; i++) png("/news" + i, 60, 40, 0x3050A0 + i * 0x202000);
    }

    // ------------------------------------------------------------------ ImageLoader tables

    /* Items and spells, id = index (ImageLoader /bin/item.dat):
     * kind (0 equipment, 1 consumable, 2 spell, 3 key item), title, subtitle, price,
     * iconBounds, frameIndices (arrays as "n n n").
     * equipment  frameIndices: icon, large icon, slot, class (-1 any), level, sellable, then (stat, +n) pairs
     * consumable frameIndices: icon, target (1 ally, 2 fallen ally, 4 `121 enhancement), 0, targets,
     *            then per effect (0 HP, amount, 0, formula or -1); for target 4: (stat, +n) pairs
     * spell      frameIndices: icon, target (0 enemy, 1 ally), targets, power, level, cost in MP (1)
     *            or SP (0), cost, formula (-1: power), next level (-1 none), 0
     *            iconBounds: animation sprite (-1: the unit's own), shown, divisor
     * key item   frameIndices: icon, script run by "use", 0 (not sellable), 0
     * stats: 0 maxHP, 1 maxMP, 2 attack, 3 defence, 4 dodge, 5 critical, 6 speed, 7 accuracy */
    static final Object[][] ITEMS = {
        {2, "攻击", "普通攻击。", 0, "-1 1 1", "0 0 1 10 0 1 0 -1 -1 0"},              // 0 enemies: plain attack
        {1, "金创药", "恢复100点体力。", 50, "21 1 1", "2 1 0 1 0 100 0 -1"},           // 1
        {1, "还魂丹", "复活倒下的同伴，恢复80点体力。", 200, "21 1 1", "3 2 0 1 0 80 0 -1"}, // 2
        {1, "强化石", "在强化师处使用，能力提升##0点。", 100, "21 1 1", "4 4 0 1 0 50 1 20 2 10"}, // 3
        {3, "古玉佩", "村长遗失的玉佩。", 0, "-1 0 1", "5 9 0 0"},                     // 4 key item
        {0, "铁剑", "攻击+15", 100, "-1 0 1", "0 0 0 -1 1 1 2 15"},                    // 5 weapon
        {0, "布衣", "防御+8", 80, "-1 0 1", "1 1 1 -1 1 1 3 8"},                       // 6 armour
        {0, "头巾", "防御+3 体力上限+20", 60, "-1 0 1", "1 2 2 -1 1 1 3 3 0 20"},       // 7 helmet
        {0, "护身符", "2级可用。法力上限+10 速度+5", 150, "-1 0 1", "1 3 3 -1 2 1 1 10 6 5"}, // 8 accessory, level 2
        {0, "木杖", "林月如专用。攻击+8 法力上限+15", 120, "-1 0 1", "0 4 0 2 1 1 2 8 1 15"}, // 9 weapon, class 2
        {2, "剑气", "以剑气攻击一名敌人。", 0, "20 1 1", "6 0 1 40 1 1 6 4 11 0"},      // 10 -> 11
        {2, "剑气·贰", "以剑气攻击全部敌人。", 300, "20 1 1", "6 0 3 60 1 1 10 4 -1 0"}, // 11
        {2, "回春术", "恢复一名同伴80点体力。", 0, "21 1 1", "7 1 1 80 1 1 6 -1 13 0"},  // 12 -> 13
        {2, "回春术·贰", "恢复全体同伴120点体力。", 300, "21 1 1", "7 1 3 120 1 1 10 -1 -1 0"}, // 13
        {2, "狼牙", "野狼的撕咬。", 0, "-1 1 1", "6 0 1 30 1 0 20 1 -1 0"},             // 14 enemy spell
        {2, "火球", "火球攻击一名敌人。", 0, "20 1 1", "6 0 1 50 1 1 8 4 -1 0"},        // 15 learned at level 3
    };

    /* Unit templates, id = index (/bin/unit.dat): name; attributes = battle sprite, portrait image,
     * class, turn icon (sprite 3 sequence), then stats: level, HP, maxHP, MP, maxMP, SP, maxSP,
     * attack, defence, speed, critical, accuracy, dodge, gold, exp/10, gems (rewards of enemies);
     * frameXs = name tile in system/1; skillIds = spells (enemies: 0 = plain attack); drops (item, %). */
    static final Object[][] UNITS = {
        {"李逍遥", "7 200 1 1 1 320 320 40 40 0 100 60 20 50 10 90 10 0 0 0", "0", "10", ""},
        {"林月如", "8 201 2 2 1 260 260 70 70 0 100 48 15 60 10 90 10 0 0 0", "1", "12", ""},
        {"野狼", "30 202 0 3 1 150 150 10 10 0 100 45 10 40 5 80 5 30 1 1", "2", "0 14", "1 50"},
        {"山贼头目", "31 203 0 4 3 450 450 30 30 0 100 65 20 45 10 80 10 120 12 5", "3", "0 10", "5 100 2 50"},
    };

    static void tables() throws IOException {
        // The item count is a short. An item's id is its position in ITEMS, and scripts, spell
        // "next level" values and UNITS skill lists refer to items by that id.
        Bin o = new Bin(true).s(ITEMS.length);
        for (Object[] it : ITEMS)
            o.b((Integer) it[0]).u((String) it[1]).u((String) it[2]).i((Integer) it[3])
                .u(arr((String) it[4])).u(arr((String) it[5]));
        o.save("/bin/item.dat");

        o = new Bin(true).s(UNITS.length);
        for (Object[] u : UNITS)
            o.u((String) u[0]).u(arr((String) u[1])).u(arr((String) u[2])).u(arr((String) u[3])).u(arr((String) u[4]));
        o.save("/bin/unit.dat");

        // quests: name, text, label, rows {actor, scene, state of the mark above the actor},
        // priority (1 not yet given: "？？？", cannot be opened; 3 active, 2 done), visible (1 list 0, 0 list 1)
        o = new Bin(true).s(2);
        o.u("寻找古玉佩").u("村长的古玉佩落在村东的宝箱里，帮他找回来吧。").u("委托人：村长");
        // Row count 2, then actor 1 in scene 1 with state 1, and actor 4 in scene 1 with state 0.
        o.s(2).s(1).s(1).s(1).s(4).s(1).s(0);
        o.b(1).b(1);
        o.u("击退山贼").u("山贼头目在野外拦路抢劫，击退他。").u("委托人：无");   // 1: the ambush in the field
        // Quest 1 has no rows.
        o.s(0);
        o.b(1).b(0);
        o.save("/bin/quest.dat");

        o = new Bin(true).s(SCRIPTS.length);
        for (String s : SCRIPTS) o.b(0).u(sc(s));
        o.save("/bin/script.dat");
    }

    /**
     * Appends the ';' that ends a row for the game's row parser. An empty list becomes null,
     * written as length 0, as for units without drops.
     */
    static String arr(String numbers) { return numbers.isEmpty() ? null : numbers + ";"; }

    /* Common events, id = index (/bin/script.dat). `13[0..1] are scratch switches,
     * `28[1] chest opened, `28[2] ambush done. */
    static final String[] SCRIPTS = {
        // 0 new game: variables, party of two, starting items and gear, money, keys 1 3 7 9 LSK RSK,
        //   battle supplies, HUD, player sprite, to the village
        """
        `1 `13[20];`1 `28[64];`1 `104[4];
        `27;`26 0;`26 1;
        `29 1 3 2 1 3 2 5 1 6 1 9 1;
        `77 0 5 6;`77 1 9;
        `1 `87=500;`1 `30=20;
        `11 2 3 4 5 3 2;
        `75 1 2;
        `109 1;
        `106 100 0;
        `6 1 112 240 0;
        `37 2;
        """,
        // 1 after a load: keys and battle supplies are not saved
        """
        `11 2 3 4 5 3 2;`75 1 2;`109 1;
        """,
        // 2 system menu (key 1, RSK); rows: save, volume, help, title, quit
        """
        `1 `44=-1;`107 0;
        `49 `44;`19 2;`107 2;`24;`19 3;`7 5;`24;`19 4;`69;`24;`23;
        """,
        // 3 party menu (key 3, LSK): equipment, spells, items, quests
        "`107 1;",
        // 4 help (key 7)
        "`107 2;",
        // 5 back to the title (key 9)
        """
        `91 -1 "要返回标题画面吗？" "返回标题|继续游戏";`47 `44=0;`40;`48;
        """,
        // 6 party wiped out (cfg b3): revive by SMS (billing 0) or back to the title
        """
        `91 -1 "队伍全灭了……\\n用短信购买复活？" "复活|返回标题";
        `1 `13[0]=0;
        `47 `44=0;`67 0 0;`1 `13[0]=`44;`48;
        `47 `13[0]=1;`101;`73 "全员复活！";`48;
        `47 `13[0]=0;`40;`4;`48;
        """,
        // 7 battle special attack (cfg b4): defeat every enemy, bought by SMS (billing 3)
        """
        `91 -1 "必杀：消灭全部敌人。\\n用短信购买一次必杀？" "购买|取消";
        `47 `44=0;`67 3 0;`47 `44=1;`102;`73 "必杀发动！";`48;`48;
        """,
        // 8 too little money (cfg b5); `44 = 0 gold (shops), 1 gems (enhancement): SMS billing 1 / 2
        """
        `1 `13[1]=`44;
        `47 `13[1]=0;`91 -1 "金钱不足。\\n用短信购买20000金钱？" "购买|取消";
        `47 `44=0;`67 1 0;`47 `44=1;`1 `87=`87+20000;`73 "得到20000金钱！";`48;`48;`48;
        `47 `13[1]=1;`91 -1 "宝石不足。\\n用短信购买100宝石？" "购买|取消";
        `47 `44=0;`67 2 0;`47 `44=1;`1 `30=`30+100;`73 "得到100宝石！";`48;`48;`48;
        """,
        // 9 "use" of the key item 古玉佩
        "`0 -1 \"古玉佩散发着淡淡的光芒。\";",
        // 10 after winning the ambush (`108 10); `108 0 keeps it from the field's later battles
        "`79 1 2;`0 -1 \"山贼头目：好汉饶命，\\n我再也不敢了！\";`108 0;",
    };

    // ------------------------------------------------------------------ scenes and maps

    /* Map characters: tile of mappic/<tileset> (index + 1 is stored) and walk attribute. */
    static final String TILES = ".#=G";                 // ground, wall, path, gate
    static final int[] ATTR = {0, 255, 0, 0};           // 255 = wall

    static final String[] VILLAGE = {
        "######GGG######", "#.....===.....#", "#.....===.....#", "#.##..===..##.#",
        "#.##..===..##.#", "#.....===.....#", "#..=========..#", "#.....===.....#",
        "#.....===.....#", "#.....===.....#", "#.....===.....#", "#.##..===..##.#",
        "#.##..===..##.#", "#..=========..#", "#.....===.....#", "#.....===.....#",
        "#.....===.....#", "#.............#", "#.............#", "###############",
    };

    static String[] field() {
        List<String> rows = new ArrayList<>();
        rows.add("####################");
        rows.add("#..................#");
        rows.add("#..##..........##..#");
        rows.add("#..##..........##..#");
        rows.add("#......======......#");
        for (int r = 5; r < 29; r++)
            rows.add(r % 6 == 2 ? "#.##.....==.....##.#" : "#........==........#");
        rows.add("#########GG#########");
        return rows.toArray(new String[0]);
    }

    static void map(int id, String[] rows) throws IOException {
        // Every row must be as wide as row 0: a shorter row throws in charAt, and a longer one is
        // cut.
        int cols = rows[0].length(), n = cols * rows.length;
        Bin o = new Bin(true).i(cols).i(rows.length).b(2);
        byte[] tiles = new byte[n], attrs = new byte[n];
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < cols; c++) {
                // A character missing from TILES gives -1, and ATTR[-1] then throws, so an unknown
                // map character stops the run.
                int t = TILES.indexOf(rows[r].charAt(c));
                // Stored one higher than the TILES index, so a map cell never holds tile 0.
                tiles[r * cols + c] = (byte) (t + 1);
                attrs[r * cols + c] = (byte) ATTR[t];
            }
        // Three row-major planes of n bytes each, in this order: tiles, transforms (all 0), walk
        // attributes.
        for (byte t : tiles) o.b(t);
        for (int k = 0; k < n; k++) o.b(0);     // transforms
        for (byte a : attrs) o.b(a);
        o.s(0);                                  // decorations
        o.save("/mapdata/" + id + ".map");
    }

    /** Actor: id, x, y (pixels), talk script, kind (1 NPC, 2 chasing enemy), facing, sprite, behaviour, speed index. */
    record Npc(int id, int x, int y, String talk, int kind, int dir, String sprite, String behaviour, int speed) {}
    /** Trigger region: id, test (2 = player centre inside), x, y, w, h, script. */
    record Region(int id, int test, int x, int y, int w, int h, String script) {}

    static void scene(int id, int tileset, int map, String encounters, int save, String enter,
                      Npc[] npcs, Region[] regions, String[] events) throws IOException {
        // Field order must match the reader. A null encounter string writes length 0.
        Bin o = new Bin(true).s(tileset).s(map).u(encounters).b(save).u(sc(enter));
        o.b(npcs.length);
        // The fixed fields between the actor's own values go out as 0 or as null strings of length
        // 0.
        for (Npc a : npcs)
            o.b(a.id).s(a.x).s(a.y).u(sc(a.talk)).b(a.kind).u(null).b(a.dir).b(0)
                .u(a.sprite).u(null).u(a.behaviour).b(a.speed).b(0).b(0);
        o.b(regions.length);
        for (Region r : regions)
            o.b(r.id).b(r.test).s(r.x).s(r.y).s(r.w).s(r.h).u(sc(r.script));
        o.b(events.length);
        // Event ids start at 1. A script calls event i+1 with `7 -(i+1); actor 4's "`7 -1;" runs
        // the chest event.
        for (int i = 0; i < events.length; i++) o.b(i + 1).b(0).b(0).u(sc(events[i]));   // `7 -(i+1)
        o.save("/scene/" + id + ".sce");
    }

    static void scenes() throws IOException {
        // VILLAGE is 15 x 20 cells of 16 px (240 x 320). Its gate, row 0 columns 6-8, spans x
        // 96-144, which is the north gate region of scene 1.
        map(1, VILLAGE);
        // field() is 20 x 30 cells (320 x 480). Its gate, row 29 columns 9-10, spans x 144-176, y
        // 464-480, the south exit region of scene 2. Each teleport lands clear of the other
        // scene's exit (field y 432, village y 32).
        map(2, field());
        // scene 1 village: saving allowed, music 2
        scene(1, 1, 1, null, 1, "`39 2;`5 1;", new Npc[] {
            new Npc(1, 48, 96, """
                `49 `79[0];
                `19 1;`91 106 "村长：我的古玉佩落在了\\n村东的宝箱里。\\n你愿意帮我找回来吗？" "愿意|再想想";
                  `47 `44=0;`79 0 3;`79 0 1 1 0;`79 0 1 4 2;
                    `0 106 "村长：太好了！\\n宝箱就在村子东边，\\n打开它就能找到玉佩。\\n找到后请拿来给我。";`48;
                  `47 `44=1;`0 106 "村长：想好了再来找我。";`48;`24;
                `19 3;`0 106 "村长：宝箱就在村子东边。";`24;
                `19 2;`0 106 "村长：谢谢你找回了古玉佩！";`24;
                `23;
                """, 1, 2, "102", "still", 0),
            new Npc(2, 176, 96, "`0 -1 \"店主：欢迎光临！\";`46 1 2 3 5 6 7 8 9;", 1, 2, "103", "still", 0),
            new Npc(3, 48, 208, """
                `91 -1 "强化师：用强化石提升能力，\\n每次收取5个\\e。\\n强化哪一项？" "体力上限|法力上限|攻击";
                `120 `44;`121 5;
                """, 1, 2, "104", "still", 0),
            new Npc(4, 192, 208, "`7 -1;", 1, 2, "105", "still", 0),
        }, new Region[] {
            new Region(1, 2, 96, 0, 48, 16, "`6 2 144 432 0;"),          // north gate -> field
        }, new String[] {
            // event 1: the chest (actor 4) gives the key item and moves the quest on
            """
            `49 `28[1];
            `19 0;`1 `28[1]=1;`29 4 1;`73 "得到了##4！";`79 0 2;`79 0 1 4 0;`24;
            `19 1;`0 -1 "宝箱是空的。";`24;
            `23;
            """,
        });
        // scene 2 field: no saving, music 3, two wolves when the chasing enemy touches the player
        scene(2, 2, 2, "100,2,2/", 0, "`39 3;`5 1;", new Npc[] {
            new Npc(10, 160, 224, "", 2, 2, "101", "chase", 1),
        }, new Region[] {
            new Region(1, 2, 16, 96, 288, 32, """
                `47 `28[2]=0;`1 `28[2]=1;`0 -1 "山贼头目：站住！把钱交出来！";`79 1 3;`108 10;`70 1 3 1 3;`48;
                """),                                                    // scripted battle, once
            new Region(2, 2, 144, 464, 32, 16, "`6 1 112 32 2;"),        // south exit -> village
            new Region(3, 2, 144, 400, 32, 32, "`73 \"北边有山贼出没，小心！\";"),   // sign on the path
        }, new String[0]);
    }

    // ------------------------------------------------------------------ sprites (.sp3 + sheet)

    /** A sprite: rects are w x h regions at the sheet origin; frames; sequences. */
    static final class Spr {
        final int id, color;
        final List<int[]> rects = new ArrayList<>();
        final List<List<int[]>[]> frames = new ArrayList<>();   // {header, parts, boxes, points}
        final List<int[]> seqs = new ArrayList<>();
        Spr(int id, int color) { this.id = id; this.color = color; }

        /**
         * Parts share a rect when width and height match. Every rect sits at the sheet origin, so
         * the sheet only needs to be as large as the biggest rect, and all parts show its single
         * colour.
         */
        int rect(int w, int h) {
            for (int k = 0; k < rects.size(); k++)
                if (rects.get(k)[0] == w && rects.get(k)[1] == h) return k;
            rects.add(new int[] {w, h});
            return rects.size() - 1;
        }

        /**
         * Adds a frame. Tokens: "bS:x,y,w,h" box of style S; "dN" N empty boxes (style 9);
         * "pT:x,y" point of type T; "r:x,y,w,h" part (a w x h region of the sheet);
         * "o:x,y,w,h" outline (4 parts); "h:a,b,c,d" header (b-a = height above the feet).
         * Coordinates are screen pixels (stored relative to the centre 120,160) unless the
         * spec starts with "@" (stored as written).
         */
        @SuppressWarnings("unchecked")
        Spr f(String spec) {
            List<int[]>[] fr = new List[] {new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()};
            // The default header {0,16,0,0} gives 16 pixels above the feet. Only an "h:" token
            // replaces it.
            fr[0].add(new int[] {0, 16, 0, 0});
            boolean rel = spec.startsWith("@");
            // Without "@", a box at screen x 24 is stored as -96 (24 - 120).
            int dx = rel ? 0 : 120, dy = rel ? 0 : 160;
            for (String t : spec.replace("@", "").trim().split("\\s+")) {
                if (t.isEmpty()) continue;
                char k = t.charAt(0);
                if (k == 'd') {
                    // Empty style-9 boxes only shift the indices of later boxes: in 902 frame 0,
                    // "b9 d2 b5" makes the panel box 3.
                    for (int n = Integer.parseInt(t.substring(1)); n > 0; n--) fr[2].add(new int[] {9, 0, 0, 0, 0});
                    continue;
                }
                String[] kv = t.split(":");
                String[] v = kv[1].split(",");
                int[] n = new int[v.length];
                for (int j = 0; j < v.length; j++) n[j] = Integer.parseInt(v[j]);
                switch (k) {
                    case 'b' -> fr[2].add(new int[] {Integer.parseInt(kv[0].substring(1)), n[0] - dx, n[1] - dy, n[2], n[3]});
                    case 'p' -> fr[3].add(new int[] {Integer.parseInt(kv[0].substring(1)), n[0] - dx, n[1] - dy});
                    case 'r' -> fr[1].add(new int[] {rect(n[2], n[3]), n[0] - dx, n[1] - dy, 0});
                    case 'o' -> {
                        // Four 2-pixel strips: top, bottom, left, right. Both horizontal strips
                        // share one rect, as do both vertical ones.
                        int x = n[0] - dx, y = n[1] - dy, w = n[2], h = n[3];
                        fr[1].add(new int[] {rect(w, 2), x, y, 0});
                        fr[1].add(new int[] {rect(w, 2), x, y + h - 2, 0});
                        fr[1].add(new int[] {rect(2, h), x, y, 0});
                        fr[1].add(new int[] {rect(2, h), x + w - 2, y, 0});
                    }
                    // save writes the header value by value, so an "h:" token needs exactly four
                    // numbers, like the default.
                    case 'h' -> fr[0].set(0, n);
                    default -> throw new IllegalArgumentException(t);
                }
            }
            frames.add(fr);
            return this;
        }

        /** Adds a sequence: frame, ticks, frame, ticks, ... */
        Spr s(int... frameTicks) { seqs.add(frameTicks); return this; }

        void save() throws IOException {
            Bin o = new Bin(false).i(0).b(0).b(0);
            o.i(rects.size());
            int w = 1, h = 1;
            for (int[] r : rects) {
                o.s(0).s(0).s(r[0]).s(r[1]);
                w = Math.max(w, r[0]);
                h = Math.max(h, r[1]);
            }
            o.i(frames.size());
            for (List<int[]>[] fr : frames) {
                // Per frame: counts of parts, boxes and points, then the header, parts (rect, x,
                // y, 0), boxes (style, x, y, w, h) and points (type, x, y), every value a short.
                o.i(fr[1].size()).i(fr[2].size()).i(fr[3].size());
                for (int v : fr[0].get(0)) o.s(v);
                for (int k = 1; k < 4; k++) for (int[] e : fr[k]) for (int v : e) o.s(v);
            }
            o.i(seqs.size());
            for (int[] s : seqs) {
                // The count is frameTicks.length / 2, so a sequence must have an even number of
                // values; a trailing odd value would still be written.
                o.i(s.length / 2).b(0).i(0);
                for (int v : s) o.s(v);
            }
            o.save("/sprite/" + id + ".sp3");
            // The sheet is at least 8 x 8, even for sprites whose frames are all empty.
            png("/sprite/" + id, Math.max(w, 8), Math.max(h, 8), color);
        }
    }

    static final List<Spr> SPRITES = new ArrayList<>();

    static Spr spr(int id, int color) {
        Spr s = new Spr(id, color);
        SPRITES.add(s);
        return s;
    }

    /** A map character: 0-3 standing up/right/down/left, 4-7 walking; a knob shows the facing. */
    static void walker(int id, int color) {
        Spr s = spr(id, color);
        String[] knob = {"r:6,0,4,2", "r:14,6,2,4", "r:6,14,4,2", "r:0,6,2,4"};
        for (int walk = 0; walk < 2; walk++)
            for (int d = 0; d < 4; d++)
                s.f("@ h:0,16,0,0 r:2," + (2 - walk) + ",12,12 " + knob[d]);
        for (int d = 0; d < 4; d++) s.s(d, 10);
        // Walking sequence 4+d alternates walk frame 4+d with standing frame d, 4 ticks each.
        for (int d = 0; d < 4; d++) s.s(4 + d, 4, d, 4);
    }

    /** A battle unit: frame 0 idle (box = HP gauge, p0 numbers, p1 hit sparks), 1 step,
     *  2 swing, 3 hit (one box = hit moment), 4 hurt, 5 down. */
    static void fighter(int id, int color) {
        // Frame and sequence numbers are positions in this chain, so their order is what callers
        // select by.
        spr(id, color)
            .f("@ b9:-13,-40,26,4 p0:0,-36 p1:-6,-24 r:-12,-32,24,32")
            .f("@ r:-12,-34,24,32").f("@ r:-16,-32,24,32").f("@ b9:-20,-32,16,32 r:-20,-30,28,30")
            .f("@ r:-10,-30,24,30").f("@ r:-16,-12,32,12")
            .s(0, 10)                           // 0 idle
            .s(1, 3, 1, 3, 1, 3, 1, 2)          // 1 step in (entries 1, 2 move; ends on entry 3)
            .s(2, 3, 3, 3, 2, 3)                // 2 attack
            .s(2, 4, 1, 4)                      // 3 cast
            .s(4, 4, 4, 4)                      // 4 hurt
            .s(5, 10)                           // 5 down
            .s(2, 3, 3, 3, 2, 3);               // 6 spell without its own animation
    }

    static void sprites() throws IOException {
        // 905 loading screen: box0 tip text (its style 9 = no Effect), box1 percent, box2 bar; panels from 3
        spr(905, 0x3060C0).f("b9:24,226,192,40 b9:24,272,192,10 b9:20,288,200,8 b5:10,216,220,90").s(0, 1);

        // 902 title menu
        Spr m = spr(902, 0xC0A040);
        m.f("b9:10,150,220,20 d2 b5:5,130,230,60");                                   // 0 sound prompt
        m.f("b9:40,90,160,30 b9:40,130,160,30 b9:40,170,160,30 d2 b5:25,75,190,140");   // 1 save slots
        m.f("@ b7:0,0,160,30 p0:-12,8");                                               // 2 slot mark, p0 cursor
        m.f("b9:30,150,180,20 d2 b5:20,135,200,50");                                   // 3 load confirm
        m.f("b9:76,155,90,10 d4 b5:60,140,120,40");                                    // 4 volume (sprite 13)
        m.f("b9:24,40,180,240 b9:210,40,12,240 d1 b5:14,30,212,260");                  // 5 help: text, scroll bar
        m.f("b9:24,40,180,240 b9:210,40,12,240 d1 b5:14,30,212,260");                  // 6 about
        m.f("b9:20,20,200,100 b9:20,130,188,120 b9:212,130,12,120 b9:20,260,200,18 b9:20,284,200,6 d4"
            + " b5:10,10,220,300 p0:12,70 p0:228,70");                                 // 7 news: image, text, scroll, marquee, bar
        m.f("b2:170,296,60,20").f("b2:10,296,60,20");                                  // 8, 9 news soft key
        // Page marks sit at x 100, 115 and 130.
        for (int i = 0; i < 3; i++) m.f("b4:" + (100 + 15 * i) + ",302,10,10");          // 10-12 news page mark
        StringBuilder menu = new StringBuilder("d4 p17:20,60 p-1:0,0 p17:190,60");
        // After d4 the seven entries are boxes 4-10, 28 px apart, from y 96 to 264.
        for (int i = 0; i < 7; i++) menu.append(" b2:70,").append(96 + 28 * i).append(",100,22");
        m.f(menu.toString());                                                          // 13 menu: side panels, 7 entries
        int[] actions = {0, 1, 2, 3, 4, 6, 5};   // new game, load, volume, help, about, more games, exit
        for (int i = 0; i < 7; i++)
            m.f("b" + actions[i] + ":0,0,0,0 b7:66," + (94 + 28 * i) + ",108,26");      // 14-20 selected entry
        m.s(13, 10);                                                                   // intro, played once

        Spr vol = spr(13, 0xFFFF80);                                                   // volume 0-10 as a bar
        for (int i = 0; i <= 10; i++) vol.f("@ r:0,0," + (8 * i + 8) + ",10");
        vol.s(0, 1);
        spr(14, 0x806040).f("@ r:-44,-16,40,12").s(0, 1);                             // title corner mark
        spr(15, 0xFFFFFF).f("@ r:-6,-6,6,12").f("@ r:0,-6,6,12").s(0, 8).s(1, 8);       // news arrows
        spr(17, 0x604020).f("@ r:0,0,30,200").f("@ r:0,0,30,200").s(0, 10).s(1, 10);    // title side panels

        // 903 in-game layouts (GameScreen, dialog, HUD)
        Spr u = spr(903, 0xFFE040);
        u.f("b9:40,200,160,66 b5:30,192,180,82 p0:194,262 p0:40,150 p0:40,150");     // 0 dialog: text, panel
        u.f("b9:150,6,80,12 b9:150,20,80,12 d2 b5:0,0,240,36");                        // 1 menu header: gold, gems
        u.f("b1:16,50,26,26 b1:16,82,26,26 b1:16,114,26,26 b1:16,146,26,26 d1 b9:140,46,64,64"
            + " b9:150,114,40,12 d2 b9:140,130,37,13 b9:10,250,220,64 b5:0,36,240,284 p0:6,40 p0:234,40"); // 2 equipment
        u.f("@");                                                                      // 3 portrait frame
        u.f("b9:60,178,80,10 b9:150,180,60,6 b9:60,192,80,10 b9:150,194,60,6 b9:60,210,70,10 b9:150,210,70,10"
            + " b9:60,224,70,10 b9:150,224,70,10 b9:60,238,70,10 b9:150,238,70,10 b9:60,164,80,10"
            + " b9:150,166,60,6");                                                     // 4 stats on the equipment page
        u.f("b9:60,50,150,100 b9:214,50,12,100");                                      // 5 gear list
        u.f("b9:20,40,60,16 b9:90,40,60,16 b9:160,40,60,16 b9:20,62,190,150 b9:214,62,12,150 b9:20,218,200,40"
            + " b5:0,36,240,284 p0:8,48 p0:232,48");                                   // 6 items: tabs, grid
        u.f("b9:20,40,60,20 b9:90,40,60,20 b9:160,40,60,20 b9:20,66,190,150 b9:214,66,12,150 b9:20,222,200,40"
            + " b5:0,36,240,284");                                                     // 7 spells: heroes, list
        u.f("@");                                                                      // 8 hero tab
        StringBuilder sys = new StringBuilder();
        int[] sysActions = {0, 1, 2, 3, 4, 9, 9, 9};   // save, volume, help, title, quit (script 2), close
        for (int i = 0; i < 8; i++) sys.append("b").append(sysActions[i]).append(":60,").append(70 + 24 * i).append(",120,20 ");
        // Boxes 0-7 carry the action styles, "d2" fills boxes 8-9, the panel is box 10, and the
        // eight buttons are boxes 11-18.
        for (int i = 0; i < 8; i++) sys.append(i == 0 ? "d2 b5:50,62,140,200" : "").append(" b2:60,").append(70 + 24 * i).append(",120,20");
        u.f(sys.toString());                                              // 9 system menu
        u.f("b9:30,40,80,16 b9:130,40,80,16 b5:0,36,240,284 p0:8,48 p0:232,48");        // 10 quests: two lists
        u.f("b9:20,62,190,200 b9:214,62,12,200 b5:14,58,218,210");                     // 11 quest list
        u.f("b9:20,84,190,180 b9:214,84,12,180 b9:20,62,200,18 b5:14,58,218,210");     // 12 quest text
        u.f("b9:60,90,120,34 b9:60,130,120,34 b9:60,170,120,34 d2 b5:50,80,140,134");  // 13 choose a hero
        u.f("@ b9:4,10,37,13 b2:0,0,120,34");                                          // 14 hero row
        u.f("b9:30,100,180,40 b9:30,144,180,36 b9:30,186,180,10 d2 b5:20,90,200,120"); // 15 spell upgrade
        u.f("b9:40,80,160,44 b9:40,128,160,44 b9:40,176,160,44 d1 b5:30,70,180,160");  // 16 item targets
        u.f("@ b9:4,4,37,13 b9:60,4,90,10 b9:60,16,90,4 b9:60,22,90,10 b9:60,34,90,4 b2:0,0,160,44"); // 17 target row
        StringBuilder st = new StringBuilder("b9:40,60,37,13");
        for (int i = 0; i < 8; i++) st.append(" b9:40,").append(80 + 14 * i).append(",150,10");
        u.f(st + " d2 b5:30,50,180,200");                                              // 18 stat changes
        u.f("@ d5 b2:-120,132,240,28");                                                // 19 HUD (slides down)
        u.f("b9:40,90,160,32 b9:40,130,160,32 b9:40,170,160,32 d2 b5:30,80,180,134");  // 20 save slots
        u.f("@ b7:0,0,160,32 p0:-12,16");                                              // 21 slot mark
        u.f("b9:76,155,90,10 d3 b5:60,140,120,40");                                    // 22 volume
        u.f("b9:20,60,190,160 b9:214,60,12,160 b9:20,226,200,40 b9:150,40,80,12 d2 b5:10,30,220,250"); // 23 shop
        u.f("b9:30,120,180,18 d2 b9:30,150,180,10 b9:100,170,80,10 d2 b5:20,110,200,80");   // 24 amount
        u.f("b9:150,120,70,22 b9:150,146,70,22 b5:144,114,82,60");                     // 25 option popup
        u.f("d3 b9:150,40,80,10 d2 b5:10,30,220,250");                                 // 26 enhancement store
        u.f("b9:20,40,186,250 b9:210,40,12,250 d1 b5:10,30,220,270");                  // 27 help
        for (int i = 0; i < 5; i++) u.f("@ b2:0,0,70,22").f("@ b7:0,0,70,22");         // 28-37 option buttons
        StringBuilder party = new StringBuilder("d4 b0:0,0,0,0 b1:0,0,0,0 b2:0,0,0,0 b3:0,0,0,0 b9:0,0,0,0");
        for (int i = 0; i < 5; i++) party.append(" b2:").append(12 + 44 * i).append(",140,40,40");
        u.f(party + " p0:6,160 p0:234,160");                                           // 38 party menu: 5 options
        u.f("@ o:0,0,120,20").f("@ o:0,0,26,26").f("@ o:0,0,60,16").f("@ o:0,0,60,20").f("@ o:0,0,80,16"); // 39-43 marks
        u.f("@");                                                                      // 44 open / close
        for (int i = 0; i < 5; i++) u.f("o:" + (10 + 44 * i) + ",138,44,44");          // 45-49 party option mark
        // Sequences 0-6 show the mark frames 39-43 (two sequences each for 39 and 40). Sequences 7
        // and 8 show the empty frame 44.
        u.s(39, 10).s(39, 10).s(40, 10).s(40, 10).s(41, 10).s(42, 10).s(43, 10)        // 0-6
            .s(44, 2, 44, 2).s(44, 2, 44, 2);                                          // 7 open, 8 close
        for (int i = 0; i < 5; i++) u.s(45 + i, 10);                                   // 9-13

        // 901 battle layout
        spr(901, 0x40C0FF)
            .f("b5:0,250,240,70").f("b5:0,250,240,70")                                 // 0 hero panel, 1 enemy panel
            .f("b9:170,258,60,10 b9:170,276,60,10 b9:170,294,60,10 b9:96,302,37,13"
                + " p0:100,262 p0:100,280 p0:100,298 p0:40,316")                        // 2 hero: HP MP SP, portrait
            .f("b9:170,266,60,10 p0:100,270 p0:40,316")                                // 3 enemy: HP, portrait
            .f("b9:20,2,200,22 b9:10,26,220,20 b5:0,0,240,24")                         // 4 title, turn queue
            .f("b9:20,60,180,90 b9:204,60,12,90 b9:20,155,200,36 b9:20,196,10,10 b9:40,196,80,10 d2 b5:10,50,220,170") // 5 spells
            .f("b9:20,60,190,100 b9:206,60,12,100 b9:20,165,200,36 d2 b5:10,50,220,160")   // 6 items
            .f("b9:20,60,190,100 b9:206,60,12,100 b9:20,165,200,36 b9:150,40,60,10 d2 b5:10,34,220,176") // 7 supplies
            .f("b9:30,200,180,18 b9:60,222,120,10 b9:100,240,60,10 d4 b5:20,190,200,70")   // 8 amount
            .f("b9:30,40,180,18 b9:30,200,160,80 b9:196,200,12,80 b5:20,30,200,260")      // 9 rewards
            .s(0, 1);

        // small sprites
        spr(0, 0xFFFFFF).f("@ r:-10,-4,8,8").f("@ r:-12,-4,8,8").s(0, 4, 1, 4);        // menu cursor
        Spr cross = spr(1, 0xFF8040).f("d2 b2:80,112,80,120 p0:200,300");                // battle commands
        int[][] at = {{120, 125}, {120, 155}, {150, 185}, {120, 215}, {90, 185}};    // special, attack, supplies, items, spells
        // Each command rect is 24 x 20, centred on its point: {120,125} gives r:108,115.
        for (int[] a : at) cross.f("r:" + (a[0] - 12) + "," + (a[1] - 10) + ",24,20 p0:200,300");
        // Sequences 0-4 show frames 1-5; the base frame 0 has no sequence of its own.
        for (int i = 1; i <= 5; i++) cross.s(i, 10);
        spr(2, 0x80FF80).f("@ r:-20,-8,40,16").f("@ r:-16,-6,32,12").s(0, 10).s(1, 10); // command hint
        Spr bar = spr(3, 0xC0C0C0).f("@ r:-120,0,120,4");                              // turn bar, unit icons
        // Turn icons 1-4 are 14, 16, 18 and 20 px wide.
        for (int i = 1; i <= 4; i++) bar.f("@ r:-20,0," + (12 + 2 * i) + ",18");
        for (int i = 0; i <= 4; i++) bar.s(i, 10);
        spr(4, 0xFFFFFF).f("@ r:-8,-4,6,8").f("@ r:2,-4,6,8").s(0, 10).s(1, 10);       // page arrows
        spr(5, 0xFFFFFF).f("@ r:-4,-4,8,8").f("@").s(0, 6, 1, 6);                       // dialog "more" mark
        spr(6, 0xFFFFFF).f("@ r:3,4,10,8").f("@ r:6,2,4,10").f("@ r:4,4,8,8")         // bubble, !, ?
            .s(1, 8, 2, 8).s(0, 10).s(1, 10).s(2, 10);                                 // 1 = "can talk"
        spr(10, 0xFF4040).f("@ r:-12,-20,24,4").f("@ r:-8,-20,16,4").f("@ r:-4,-20,8,4").s(0, 3, 1, 3, 2, 3); // fading gauge
        spr(11, 0x80C0FF).f("@ r:-8,-40,16,16").f("@ r:-12,-44,24,24").f("@ r:-4,-36,8,8").s(0, 2, 1, 2, 2, 2); // cast
        spr(12, 0xFFFFFF).f("@ r:-4,-4,8,8").f("@ r:-6,-6,12,12").f("@ r:-2,-2,4,4").s(0, 2, 1, 2, 2, 2);     // hit
        spr(16, 0xFFFF00).f("@ b9:0,0,20,20").f("@ o:0,0,20,20").s(1, 10);             // grid cell, cursor
        // spell animations; point types are BattleScreen.runScript commands: 20-28 a backdrop Effect, 29 its end
        spr(20, 0xA0E0FF).f("@ r:-8,-8,16,16 p22:0,0").f("@ b9:-20,-20,40,40 r:-20,-20,40,40").f("@ r:-8,-8,16,16 p29:0,0")
            .s(0, 3, 1, 3, 2, 3);                                                      // spell: red pulse
        spr(21, 0x80FF80).f("@ r:-6,-6,12,12 p25:0,0").f("@ b9:-14,-14,28,28 r:-14,-14,28,28").f("@ r:-6,-6,12,12 p29:0,0")
            .s(0, 3, 1, 3, 2, 3);                                                      // healing: green pulse
        fighter(7, 0xE04040);
        fighter(8, 0xE080C0);
        fighter(30, 0x808080);
        fighter(31, 0x806030);
        walker(100, 0xFF2020);    // player
        walker(101, 0x303030);    // chasing enemy
        walker(102, 0x2040FF);    // elder
        spr(106, 0x2040FF).f("@ r:0,0,40,40").f("@").s(0, 1);   // elder's face (`0 106): frame 0 face, frame 1 (name plate) empty
        walker(103, 0x20C0C0);    // shopkeeper
        walker(104, 0xC020C0);    // enhancer
        walker(105, 0xA06010);    // chest
        // Saving happens only after every sprite is defined; each save writes the .sp3 and its
        // sheet PNG.
        for (Spr s : SPRITES) s.save();
    }

    // ------------------------------------------------------------------ images

    static void png(String key, int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        write(key + ".png", out.toByteArray());
    }

    static void images() throws IOException {
        // key, width, height, colour: one colour each, sized by the TileSets that cut them
        Object[][] list = {
            {"system/0", 88, 10, 0xFFFFFF},    // 11 digit glyphs 0-9 %
            {"system/1", 148, 52, 0x60A0FF},   // 37x13 name labels, 16
            {"system/3", 8, 8, 0x203040},      // panel tile
            {"system/4", 10, 10, 0xFFFF00},    // target arrow
            {"system/5", 11, 11, 0x40FFFF},    // gem icon
            {"system/6", 120, 10, 0xFFFFFF},   // 15 damage digits
            {"system/7", 96, 10, 0x80FF80},    // 12 hint digits
            {"system/8", 8, 8, 0xC0C0C0},      // 2x2 frame corners
            {"system/9", 8, 8, 0xFFFFFF},      // list cursor
            {"system/10", 112, 12, 0xFFC040},  // 14 big digits
            {"system/11", 11, 11, 0xFFD700},   // coin icon
            {"system/12", 104, 10, 0xFFFFFF},  // 13 digits + - /
            {"system/13", 48, 12, 0x808080},   // 4 scroll bar tiles
            {"system/14", 104, 10, 0xE0E0E0},  // 13 digits + - /
            {"system/15", 80, 10, 0xFFFF80},   // 10 digits
            {"system/17", 68, 34, 0x40C040},   // 17x17 item icons, 8
            {"system/18", 104, 52, 0x40A0A0},  // 26x26 gear icons, 8
            {"system/19", 10, 20, 0x8080FF},   // MP / SP icons
            {"system/20", 60, 6, 0xFF3030},    // HP bar
            {"system/21", 60, 6, 0x3060FF},    // MP bar
            {"system/22", 60, 6, 0xFFA000},    // SP bar
            {"system/23", 60, 6, 0x30FF30},    // EXP bar
            {"system/24", 48, 16, 0xFFFF00},   // 3 marks above characters
            {"system/25", 200, 8, 0x40E040},   // loading bar (shown 100 + percent wide)
            {"system/26", 8, 8, 0xA08060},     // 2x2 panel corners
            {"0", 240, 320, 0x183048},         // title background
            {"200", 48, 48, 0xE04040},         // portraits
            {"201", 48, 48, 0xE080C0},
            {"202", 48, 48, 0x808080},
            {"203", 48, 48, 0x806030},
            {"mappic/3", 240, 320, 0x304020},  // battle backgrounds: ambush, chasing enemies
            {"mappic/1000", 240, 320, 0x203050},
        };
        // Widths are cell size times count: system/0 is 11 glyphs of 8 px (88), system/1 is 4 x 4
        // labels of 37 x 13 (148 x 52), and system/17 is 4 x 2 icons of 17 px (68 x 34).
        for (Object[] i : list) png("/" + i[0], (Integer) i[1], (Integer) i[2], (Integer) i[3]);
        tileset("/mappic/1", 0x40A040, 0x707070, 0xC0A060, 0x805020);   // village: grass, wall, path, gate
        tileset("/mappic/2", 0x308030, 0x205020, 0xA09050, 0x805020);   // field
    }

    /** Tileset: one plain 16x16 tile per map character (TILES). */
    static void tileset(String key, int... rgb) throws IOException {
        BufferedImage img = new BufferedImage(16 * rgb.length, 16, BufferedImage.TYPE_INT_RGB);
        // Column x takes colour x/16, so the colour arguments follow the order of TILES.
        for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, rgb[x / 16]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        write(key + ".png", out.toByteArray());
    }

    // ------------------------------------------------------------------ music (MIDI format 0)

    static void music() throws IOException {
        midi(0, 0, 120, "60 64 67 72 67 64 60 -");          // title: piano
        midi(1, 48, 180, "57 60 64 57 60 64 65 64");        // battle: strings
        midi(2, 73, 100, "67 69 72 69 67 64 62 60");        // village: flute
        midi(3, 24, 110, "55 59 62 59 57 60 64 60");        // field: guitar
    }

    /** Writes /music/id.mid: one track, program prog, quarter notes ("-" = rest) at bpm. */
    static void midi(int id, int prog, int bpm, String notes) throws IOException {
        Bin t = new Bin(false);
        // Microseconds per quarter note. 120 bpm gives 500000 (0x07A120), which fits the three
        // bytes of the tempo event.
        int tempo = 60000000 / bpm;
        t.b(0).b(0xFF).b(0x51).b(3).b(tempo >> 16).b(tempo >> 8).b(tempo);
        t.b(0).b(0xC0).b(prog);
        int rest = 0;
        for (String n : notes.split(" ")) {
            // A rest only adds to the delta of the next event. A trailing rest delays
            // end-of-track, so the title tune ends with a quarter of silence.
            if (n.equals("-")) { rest += 96; continue; }
            int k = Integer.parseInt(n);
            // Note on, channel 0, velocity 96, after any pending rest. The matching note off
            // follows one quarter later with velocity 0.
            delta(t, rest).b(0x90).b(k).b(96);
            delta(t, 96).b(0x80).b(k).b(0);
            rest = 0;
        }
        delta(t, rest).b(0xFF).b(0x2F).b(0);
        byte[] track = t.out.toByteArray();
        Bin f = new Bin(false);
        for (char c : "MThd".toCharArray()) f.b(c);
        // Header: 6 data bytes, format 0, one track, 96 ticks per quarter note. That makes every
        // 96-tick delta below exactly one quarter note.
        f.i(6).s(0).s(1).s(96);
        for (char c : "MTrk".toCharArray()) f.b(c);
        // The chunk length must be the exact byte count of the track, which is why the track is
        // built completely before the file header.
        f.i(track.length);
        // Copies the track straight into the stream, past b(). f has no XOR, so this equals
        // writing the bytes one by one.
        f.out.write(track, 0, track.length);
        f.save("/music/" + id + ".mid");
    }

    static Bin delta(Bin t, int v) {
        // Variable-length delta, seven bits per byte, with the high bit set on every byte but the
        // last. At most two bytes are written, so only deltas 0-16383 come out right; 192 (two
        // rests) becomes 0x81 0x40.
        if (v >= 128) t.b(0x80 | v >> 7);
        return t.b(v & 127);
    }

    // ------------------------------------------------------------------ JAD

    static void jad() throws IOException {
        String[] billing = {
            "100", "复活全体同伴。信息费1元（不含通信费）。",
            "200", "购买20000金钱。信息费2元（不含通信费）。",
            "200", "购买100宝石。信息费2元（不含通信费）。",
            "100", "使用一次必杀。信息费1元（不含通信费）。",
        };
        StringBuilder j = new StringBuilder("""
            MIDlet-1: ${midlet.name},,Engine.Midlet
            MIDlet-Name: ${midlet.name}
            MIDlet-Vendor: ${midlet.vendor}
            MIDlet-Version: ${midlet.version}
            MIDlet-Jar-URL: rpg2.jar
            MIDlet-Jar-Size: ${jar.size}
            MicroEdition-Profile: MIDP-2.0
            MicroEdition-Configuration: CLDC-1.1
            WAPURL: http://localhost:8080/games
            GameCenterUrl: http://localhost:8080/gamecenter
            """);
        // encode("2102", "") is 5 plain bytes padded to 6, giving 8 characters with one '='.
        j.append("bw_cpid: ").append(encode("2102", "")).append('\n');
        // Code i is the billing number scripts pass to `67: 0 revive (script 6), 1 gold and 2 gems
        // (script 8), 3 special attack (script 7).
        for (int i = 0; i < billing.length / 2; i++)
            j.append("SMS-Billing-Code").append(i).append(": ").append(encode(billing[2 * i], billing[2 * i + 1])).append('\n');
        // Written outside RES, so write() is not used and the file is counted here.
        Path p = Path.of("src/main/jad/rpg2.jad");
        Files.createDirectories(p.getParent());
        Files.writeString(p, j.toString());
        files++;
    }

    /**
     * The inverse of PaySmsConfig.decodeConfig: bytes {length of code, code (ASCII),
     * text (UTF-16LE)}, each byte after the first XORed with a key that starts as byte 0 and
     * becomes rotateRight(key) ^ plain byte; then 3 bytes (little-endian) to 4 characters
     * of 0-9 A-Z a-z + /, least significant first, '=' for padding.
     */
    static String encode(String code, String text) {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The code length is a single byte, so a code over 255 characters would wrap.
        plain.write(code.length());
        for (char c : code.toCharArray()) plain.write(c);
        // Text goes as UTF-16LE, low byte first. The code above is written one byte per char, so
        // it must stay ASCII.
        for (char c : text.toCharArray()) { plain.write(c & 255); plain.write(c >> 8); }
        byte[] p = plain.toByteArray();
        // Pads the plain bytes to a multiple of 3 with zero bytes, which are never XORed. For
        // bw_cpid the plain text is 5 bytes (length 4, then "2102"), so pad is 1 and the result is
        // 8 characters ending in one '='.
        int pad = (3 - p.length % 3) % 3;
        byte[] e = new byte[p.length + pad];
        // The first byte, the code length, is stored as is and seeds the key. Each later byte is
        // XORed with the current key before the key absorbs that plain byte, so a decoder rebuilds
        // the same key sequence from what it has already decrypted.
        int key = p[0] & 255;
        e[0] = p[0];
        for (int i = 1; i < p.length; i++) {
            int v = p[i] & 255;
            e[i] = (byte) (v ^ key);
            // Rotates the 8-bit key right by one (0x01 becomes 0x80, 0x81 becomes 0xC0). The & 255
            // drops the bits shifted above bit 7.
            key = (((key >>> 1) | (key << 7)) & 255) ^ v;
        }
        String abc = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < e.length; i += 3) {
            // Packs the three bytes little-endian, so the first byte fills the lowest six bits of
            // the group's first character. Each group's four characters are emitted least
            // significant first.
            int bits = (e[i] & 255) | (e[i + 1] & 255) << 8 | (e[i + 2] & 255) << 16;
            for (int k = 0; k < 4; k++) s.append(abc.charAt(bits >> 6 * k & 63));
        }
        // The overwritten characters carry only bits of the zero pad bytes. With pad 1 the last
        // character is bits 18-23, all from the third byte; with pad 2 the last two cover bits
        // 12-23.
        for (int k = 0; k < pad; k++) s.setCharAt(s.length() - 1 - k, '=');
        return s.toString();
    }
}
