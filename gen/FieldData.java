import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The field: /z (the dialog lines of script command 5), the maps "/m"+id and their tiles, the
 * party's sprites "/a", each map's objects "/s"+id, and the scripts /r.bin. Maps 0 and 1 are the
 * town's outskirts and streets, map 3 the paid one behind the east gate of map 1.
 */
class FieldData {
    /** Tiles of /u_tiles.png: '.' grass, '#' wall, '=' road, '~' water. */
    static final String TILES = ".#=~";
    /**
     * One flag per tile of TILES, in the same order: '#' and '~' block, '.' and '=' do not. Every
     * map writes this same table.
     */
    static final boolean[] WALLS = {false, true, false, true};
    /** Kinds of object (ActorMotion) and the party's size, which comes first in motions. */
    static final int PERSON = 0, TRIGGER = 1, SAVE = 2, ENEMY = 3, PARTY = 3;
    /** Facings: the standing animations. */
    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;
    /** Object ids (ActorMotion.id): scripts find, hide and show objects by them; 0 are passers-by. */
    static final int PASSER = 0, ELDER = 1, TIENIU = 2, EVENT = 5, BANDIT = 6, GUARD = 10, MASTER = 17;
    /** The blocks of /r.bin, in file order. */
    static final int OPENING = 0, TALK_ELDER = 1, REWARD = 2, SHOP = 3, TALK_TIENIU = 4, AMBUSH = 5,
            TO_TOWN = 6, TO_OUTSKIRTS = 7, TO_PALACE = 8, FROM_PALACE = 9, STORY = 10, TALK_GUARD = 11,
            INN = 12, MUSIC = 13, FORTUNE = 14, STRANGER = 15, NOTICE = 16, TRAVELLER = 17,
            TALK_MASTER = 18, EUNUCH = 19;
    /** Script flags: 0 and 1 are set by command 75 (its argument is also the flag it sets). */
    static final int FLAGS = 32, F_CHOICE = 2, F_TMP = 3, F_WIN = 4, F_INDEX = 5, F_RANDOM = 6, F_LUCK = 7,
            F_UNLOCK = 8, F_VALUE = 9, F_LEVEL = 10, F_ANSWER = 11, F_PAID = 12, F_PAID2 = 13, F_CODE = 14,
            F_ITEM = 15, F_SLOT = 16, F_MET = 17, F_VISITS = 18;
    /** Rules of -1 and operators of -7. */
    static final int EQ = 10, NE = 11, ADD = 6;
    /** Motion indices the scripts use directly, set as the maps are built. */
    static int mBandit, mGuard, mMaster;
    /** The lines of /z, for command 5. */
    static final String[] LINES = {"老者：年轻人，城外山贼横行。", "老者：老朽的盘缠都被抢了。",
            "老者：你们肯帮老朽讨个公道吗？"};

    /**
     * scripts() must stay after the three maps. Its blocks read mBandit, mGuard and mMaster, which
     * stay 0 until outskirts() and town() set them.
     */
    static void write() throws IOException {
        DataGen.Bin z = new DataGen.Bin();
        z.writeShort(LINES.length);
        for (String line : LINES) {
            z.writeUTF(line);
        }
        z.save("/z");
        images();
        party();
        outskirts();
        town();
        palace();
        scripts();
    }

    /**
     * The tile strip and the sprite strips: 8 cells of 16x24 in animation order, a dark mark showing
     * the facing (none from behind) and, on the walking cells, dark feet.
     */
    static void images() throws IOException {
        BufferedImage tiles = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        // Same order as TILES. x / 16 picks the colour, so tile k covers x 16k to 16k+15.
        int[] colours = {0x5A9A40, 0x606060, 0xC8B070, 0x3060A0};
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 16; y++) {
                tiles.setRGB(x, y, colours[x / 16]);
            }
        }
        DataGen.png("/u_tiles.png", tiles);
        String[] names = {"/u_hero.png", "/u_girl.png", "/u_tieniu.png", "/u_man.png", "/u_bandit.png",
                "/u_wolf.png", "/u_official.png"};
        int[] bodies = {0x2050C0, 0xD04080, 0x807020, 0x909090, 0xA02020, 0x705030, 0x6020A0};
        // names and bodies run in parallel: index s pairs a file with its body colour.
        for (int s = 0; s < names.length; s++) {
            BufferedImage sheet = new BufferedImage(128, 24, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 128; x++) {
                // cell % 4 is the facing and cells 4-7 are the walking ones, so cell 6 is walking
                // left.
                int cell = x / 16, cx = x % 16, facing = cell % 4;
                for (int y = 0; y < 24; y++) {
                    // The mark covers rows 4-7: x 4-11 facing down, x 0-4 facing left, x 11-15
                    // facing right, and nothing facing up.
                    boolean mark = y >= 4 && y < 8 && facing != UP
                            && (facing == DOWN ? cx >= 4 && cx < 12 : facing == LEFT ? cx < 5 : cx >= 11);
                    // Walking cells only: rows 20-23 are dark on x 0-5 and 10-15, leaving a gap
                    // between the feet.
                    boolean feet = cell >= 4 && y >= 20 && (cx < 6 || cx >= 10);
                    sheet.setRGB(x, y, mark || feet ? 0x101010 : bodies[s]);
                }
            }
            DataGen.png(names[s], sheet);
        }
        // The save point gets a strip of the same 128x24 size, because object() gives every look
        // the same walker record.
        DataGen.png("/u_save.png", 128, 24, 0xF0C020);
    }

    /** A sheet record (SpriteSheet.read) of a 16x24 walker: standing cells 0-3, walking 4-7 with 0-3. */
    static void walker(DataGen.Bin b, String image) throws IOException {
        b.writeUTF(image);
        // The 8 matches the eight animation tables written below.
        b.shorts(16, 24, 8);
        for (int a = 0; a < 8; a++) {
            if (a < 4) {
                b.table(a);
            } else {
                // A walking animation alternates its own cell with the standing cell of the same
                // facing: animation 5 shows cells 5 and 1.
                b.table(a, a - 4);
            }
        }
    }

    /** "/a" (TeamManager.load(String, boolean)): the party's sheets by character id, then valueTable. */
    static void party() throws IOException {
        DataGen.Bin a = new DataGen.Bin();
        // PARTY sheets follow, one per character id. Commands 34-36 use id 2 for 铁牛, the third
        // sheet.
        a.writeShort(PARTY);
        walker(a, "/u_hero.png");
        walker(a, "/u_girl.png");
        walker(a, "/u_tieniu.png");
        // Written as raw bytes, so each value must lie in -128..127.
        byte[] values = {3, 10, 100};
        a.writeShort(values.length);
        a.write(values);
        a.save("/a");
    }

    /**
     * One map: "/m"+id (Hud.load) from rows of tile characters, and "/s"+id
     * (TeamManager.load(String, int)): sheets, entry points, objects.
     */
    static class Field {
        /**
         * Each distinct look is held once, in first-use order. Its position here is the sheet
         * index objects refer to.
         */
        final List<String> sheets = new ArrayList<>();
        /**
         * Buffered because /s puts each count before its records, and the counts are known only at
         * save().
         */
        final DataGen.Bin entries = new DataGen.Bin(), objects = new DataGen.Bin();
        int entryCount, objectCount;

        /**
         * rows[0] sets the width, so every row must have its length. Every character must be one
         * of TILES, because indexOf gives -1 otherwise. Map 0 is 20x24 tiles, 320x384 pixels at 16
         * per tile.
         */
        Field(int id, String... rows) throws IOException {
            DataGen.Bin m = new DataGen.Bin();
            m.writeUTF("/u_tiles.png");
            m.shorts(rows[0].length(), rows.length);
            for (String row : rows) {
                for (char c : row.toCharArray()) {
                    m.writeByte(TILES.indexOf(c));
                }
            }
            m.writeShort(WALLS.length);
            for (boolean wall : WALLS) {
                m.writeBoolean(wall);
            }
            m.save("/m" + id);
        }

        /** Entry point n (getPosition, command 37's posId): where the leader's feet go. */
        Field entry(int x, int y) throws IOException {
            entries.shorts(x, y);
            entryCount++;
            return this;
        }

        /** An object; look is an image of images() or null (unseen). Returns its motion index. */
        int object(int id, String look, int x, int y, int facing, boolean active, int kind, int event)
                throws IOException {
            // A null look gives -1. Later objects reuse a look's first index, so every u_man.png
            // on map 1 shares one sheet.
            int sheet = look == null ? -1 : sheets.indexOf(look);
            if (look != null && sheet < 0) {
                sheet = sheets.size();
                sheets.add(look);
            }
            objects.shorts(id, sheet, x, y, facing);
            objects.writeBoolean(active);
            objects.shorts(kind, event);
            // Indices start after the PARTY party motions, so a map's first object is 3. Inserting
            // an object shifts every later index, the m fields included.
            return PARTY + objectCount++;
        }

        /**
         * Call only after the last entry() and object(); the buffers are copied as they stand.
         */
        void save(int id) throws IOException {
            DataGen.Bin s = new DataGen.Bin();
            s.writeShort(sheets.size());
            for (String look : sheets) {
                walker(s, look);
            }
            s.writeShort(entryCount);
            s.write(entries.bytes());
            s.writeShort(objectCount);
            s.write(objects.bytes());
            s.save("/s" + id);
        }
    }

    /** Map 0, outside the town: the new game starts at entry 0; the north gate leads to map 1. */
    static void outskirts() throws IOException {
        Field f = new Field(0,
                "########==##########",
                "#.......==.........#",
                "#..~~~..==.........#",
                "#..~~~..==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==...####..#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.##......#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "#.......==.........#",
                "####################");
        // Entry 0, the new-game start, is on the road at tile column 9, row 13. Entry 1, at row 3
        // just inside the north gate, is where door(0, 1, DOWN) returns the party.
        f.entry(144, 216).entry(144, 56);
        // On the road under the gap in row 0, at tile (9, 1).
        f.object(8, null, 144, 16, UP, true, TRIGGER, TO_TOWN);
        f.object(ELDER, "/u_man.png", 112, 200, RIGHT, true, PERSON, TALK_ELDER);
        f.object(TIENIU, "/u_tieniu.png", 240, 88, LEFT, true, PERSON, TALK_TIENIU);
        f.object(3, "/u_man.png", 48, 88, DOWN, true, PERSON, SHOP);
        f.object(4, "/u_save.png", 176, 120, DOWN, true, SAVE, -1);
        // On the road at row 18. The bandit below it, at row 22, starts inactive until AMBUSH
        // places him.
        f.object(EVENT, null, 144, 296, UP, true, TRIGGER, AMBUSH);
        // The sixth object, so mBandit is 3 + 6 = 9.
        mBandit = f.object(BANDIT, "/u_bandit.png", 144, 360, UP, false, PERSON, -1);
        f.object(7, "/u_wolf.png", 272, 200, LEFT, true, ENEMY, 1);
        f.save(0);
    }

    /** Map 1, the town: people for every kind of script; the south gate back, the east gate to map 3. */
    static void town() throws IOException {
        Field f = new Field(1,
                "####################",
                "#..................#",
                "#..................#",
                "#..................#",
                "#..................#",
                "#....~~~~..........#",
                "#....~~~~..........#",
                "#..................#",
                "#.........==========",
                "#.........==========",
                "#.........==.......#",
                "#.........==.......#",
                "#.........==.......#",
                "#.........==.......#",
                "#.........==.......#",
                "#.........==.......#",
                "#.........==.......#",
                "#.........==.......#",
                "#.........==.......#",
                "##########==########");
        // Entry 0 is just inside the south gate (column 11, row 17), for door(1, 0, UP). Entry 1
        // is just inside the east gate (column 17, row 9), for door(1, 1, LEFT).
        f.entry(176, 280).entry(280, 152);
        f.object(8, null, 176, 312, DOWN, true, TRIGGER, TO_OUTSKIRTS);
        // Tile (19, 9), the gap where the road meets the east wall.
        f.object(8, null, 312, 152, RIGHT, true, TRIGGER, TO_PALACE);
        f.object(9, "/u_man.png", 48, 200, RIGHT, true, PERSON, STORY);
        // The fourth object, so mGuard is 3 + 3 = 6.
        mGuard = f.object(GUARD, "/u_official.png", 120, 120, DOWN, true, PERSON, TALK_GUARD);
        f.object(11, "/u_man.png", 272, 200, LEFT, true, PERSON, INN);
        f.object(12, "/u_man.png", 48, 40, DOWN, true, PERSON, MUSIC);
        f.object(13, "/u_man.png", 240, 40, DOWN, true, PERSON, FORTUNE);
        f.object(14, "/u_bandit.png", 272, 280, LEFT, true, PERSON, STRANGER);
        f.object(15, "/u_man.png", 208, 200, DOWN, true, PERSON, NOTICE);
        f.object(16, "/u_man.png", 48, 280, RIGHT, true, PERSON, TRAVELLER);
        // The eleventh object, so mMaster is 3 + 10 = 13.
        mMaster = f.object(MASTER, "/u_official.png", 112, 40, DOWN, true, PERSON, TALK_MASTER);
        // Passers-by keep id PASSER (0), so command 47 removes both at once.
        f.object(PASSER, "/u_man.png", 200, 248, LEFT, true, PERSON, -1);
        f.object(PASSER, "/u_man.png", 232, 248, RIGHT, true, PERSON, -1);
        f.save(1);
    }

    /** Map 3, the paid one: command 37 asks for payment before it opens. */
    static void palace() throws IOException {
        Field f = new Field(3,
                "###############",
                "#.............#",
                "#.............#",
                "#...=======...#",
                "#...=.....=...#",
                "#...=.....=...#",
                "#...=======...#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#......=......#",
                "#######=#######");
        // Column 7, row 17, just above the gap in the bottom wall; door(3, 0, UP) lands here.
        f.entry(120, 280);
        // Tile (7, 19), the gap in the bottom wall. FROM_PALACE returns to map 1's east entry
        // facing left.
        f.object(8, null, 120, 312, DOWN, true, TRIGGER, FROM_PALACE);
        f.object(18, "/u_official.png", 120, 120, DOWN, true, PERSON, EUNUCH);
        f.save(3);
    }

    /** A flag as an argument of -1 or -7 (type 10: its value is read). */
    static class Flag {
        final int index;

        Flag(int index) {
            this.index = index;
        }
    }

    /**
     * Wrapping makes arg() write type 10, which reads the flag's value. A bare flag constant is
     * type 17, the index as a plain number. So f(F_MET) compares the flag, while c(72, F_MET) only
     * names it.
     */
    static Flag f(int index) {
        return new Flag(index);
    }

    /**
     * One block of /r.bin (ScriptRunner.loadBlock): s16 command count, then per command s16 code,
     * s8 argument count and the arguments, each s8 type + value: 17 a number (s16), 10 a flag
     * (s16 index), 13 a string (s16 length + UTF-16 chars).
     */
    static class Block {
        final DataGen.Bin b = new DataGen.Bin();
        int count;

        /** A game command (GameMain2.handleCommand), or a runner one (negative code). */
        Block c(int code, Object... args) throws IOException {
            b.writeShort(code);
            b.writeByte(args.length);
            for (Object arg : args) {
                arg(arg);
            }
            // This count becomes the block's s16 header; every c(), when() and end() adds one.
            count++;
            return this;
        }

        void arg(Object arg) throws IOException {
            if (arg instanceof String) {
                b.writeByte(13);
                // The length counts chars, not bytes: writeChars writes two bytes per char, so
                // "天宇" is length 2 and 4 bytes.
                b.writeShort(((String) arg).length());
                b.writeChars((String) arg);
            } else if (arg instanceof Flag) {
                b.writeByte(10);
                b.writeShort(((Flag) arg).index);
            } else {
                b.writeByte(17);
                // Anything else must be an Integer, or the cast throws; the value keeps its low 16
                // bits.
                b.writeShort((Integer) arg);
            }
        }

        /** -1: goes on when every clause (value, rule, value) holds, else skips the next skip commands. */
        Block when(int skip, Object... clauses) throws IOException {
            b.writeShort(-1);
            // clauses must come in threes, or indexing clauses[i + 1] throws. The count byte is
            // clauses.length / 3.
            b.writeByte(clauses.length / 3);
            for (int i = 0; i < clauses.length; i += 3) {
                arg(clauses[i]);
                // The rule is a bare byte, not a typed argument like the two values.
                b.writeByte((Integer) clauses[i + 1]);
                arg(clauses[i + 2]);
            }
            // skip counts commands, not bytes: when(2, ...) guards exactly the next two c() or
            // end() calls. Adding a line inside a guarded run means raising skip.
            b.writeShort(skip);
            count++;
            return this;
        }

        /** -3: the end, back to the caller or out of the script. Every block ends with it. */
        Block end() throws IOException {
            return c(-3);
        }
    }

    static Block block() {
        return new Block();
    }

    /**
     * /r.bin: s16 flag count + initial flags, s16 block count, an s32 offset per block (block b
     * starts offset bytes after the end of its own offset), then the blocks.
     */
    static void scripts() throws IOException {
        // This order is the block numbering. It must match OPENING to EUNUCH, which object events
        // and -2 use. The four door() calls are TO_TOWN, TO_OUTSKIRTS, TO_PALACE and FROM_PALACE.
        Block[] blocks = {opening(), elder(), reward(), shop(), tieniu(), ambush(), door(1, 0, UP),
                door(0, 1, DOWN), door(3, 0, UP), door(1, 1, LEFT), story(), guard(), inn(), music(), fortune(),
                stranger(), notice(), traveller(), master(), eunuch()};
        DataGen.Bin r = new DataGen.Bin();
        r.writeShort(FLAGS);
        // All FLAGS flags start at 0, so F_MET reads 0 before the first talk with the old man.
        r.write(new byte[FLAGS]);
        r.writeShort(blocks.length);
        int start = 0;
        for (int i = 0; i < blocks.length; i++) {
            // Offset i covers the n-1-i offsets still to come plus every earlier block, each 2
            // count bytes plus its commands. With three blocks of 10, 20 and any bytes, the
            // offsets are 8, 16 and 34.
            r.writeInt(start + 4 * (blocks.length - 1 - i));
            start += 2 + blocks[i].b.size();
        }
        for (Block block : blocks) {
            // This s16 is the 2 bytes per block that the offsets above allow for.
            r.writeShort(block.count);
            r.write(block.b.bytes());
        }
        r.save("/r.bin");
    }

    /** Block 0, a new game: the screen fades in, a banner between black bars, a few words, a step. */
    static Block opening() throws IOException {
        return block()
                .c(7)                                               // fade in
                .c(62, 32, 0, 0)                                    // letterbox in, 320 / 32 steps
                .c(64, "乾隆年间，江南。|一对少年男女来到扬州城外。", 12) // banner, 12 frames a line
                .c(1, 24)                                           // wait
                .c(63, 32, 0, 0)                                    // letterbox out
                .c(2, "天宇：婉儿，前面就是扬州城了。", 0, 0)           // text, speaker 0, colour 0
                .c(2, "婉儿：听说城外常有山贼出没，小心为上。", 1, 0)
                .c(60, 0, 16, 4, 3)                                 // 天宇 walks 16 up at 4
                .c(30)                                              // wait for the move
                .c(68, "先在城外打听打听，再进城。")                     // the key-7 hint
                .c(3, "按7键可查看任务提示", 0, 20)                     // note, colour 0, 20 frames
                .end();
    }

    /** The old man: a dialog with a choice, then a reward, a skill and a new hint. */
    static Block elder() throws IOException {
        // When F_MET is 1 only the short line and end() run; otherwise both are skipped and the
        // dialog follows. c(72, F_MET) sets the flag further down.
        return block()
                .when(2, f(F_MET), EQ, 1)                           // met before:
                .c(2, "老者：山贼就藏在城南，千万小心。", 9, 0)
                .end()
                .c(5, 0, 2, 1)                                      // dialog, /z lines 0-2, with a choice
                .c(38, F_CHOICE)                                    // flag = the choice
                .when(2, f(F_CHOICE), EQ, 1)                        // said no:
                .c(2, "老者：唉，那就算了。", 9, 0)
                .end()
                .c(72, F_MET)                                       // flag = 1
                .c(-7, F_VISITS, f(F_VISITS), ADD, 1)               // visits = visits + 1
                .c(-2, REWARD)                                      // call the reward block
                .c(16, 0, 61, F_ITEM)                               // 天宇 learns skill 61 (upgrade of 60)
                .when(1, f(F_ITEM), EQ, 0)
                .c(3, "天宇的内功心法升为二重", 0, 20)
                .c(68, "老者说山贼藏在城南，去看看。")
                .end();
    }

    /** Called: 100 silver and 10 experience for everyone, each with a note. */
    static Block reward() throws IOException {
        return block()
                .c(54, 0, 100, F_TMP)                               // gain 100 silver
                .c(15, 4, 10)                                       // everyone 10 experience
                .end();
    }

    static Block shop() throws IOException {
        return block()
                .c(2, "掌柜：客官，小店的药最是灵验。", 9, 0)
                .c(20, 1, 1)                                        // shop: items, shelf itemLists[2]
                .end();
    }

    /** 铁牛 asks the hero's level, then joins; his figure on the map goes. */
    static Block tieniu() throws IOException {
        // Command 10 must come before the speaker-11 line, which shows the level it stores.
        // Command 11 hides by object id (TIENIU), not by motion index.
        return block()
                .c(10, F_LEVEL, 0)                                  // flag = 天宇's level (and levelValue)
                .c(2, "铁牛：你这小子几级了？", 2, 0)
                .c(2, "天宇：在下已是", 11, 0)                        // speaker 11 adds the level
                .c(2, "铁牛：俺叫铁牛，跟你们走一遭！", 2, 0)
                .c(34, 2)                                           // 铁牛 joins
                .c(11, TIENIU)                                      // hide his map figure
                .end();
    }

    /** The trigger south of the start: a bandit steps out, a scripted battle, and he runs off. */
    static Block ambush() throws IOException {
        // Commands 18, 46, 45 and 41 find the bandit through F_INDEX, which 42 fills from his id;
        // 53 uses his motion index mBandit. The unlock bit 2 set near the end is the one fortune()
        // reads with command 43.
        return block()
                .c(11, EVENT)                                       // this trigger goes
                .c(42, F_INDEX, BANDIT)                             // flag = the bandit's index
                .c(18, F_INDEX, UP, 144, 360)                       // place him (by flag), active
                .c(53, mBandit)                                     // view on him
                .c(2, "山贼：此路是我开！", 9, 0)
                .c(46, F_INDEX, 24, 4, 3)                           // he walks 24 up at 4 (by flag)
                .c(30)
                .c(61)                                              // flash
                .c(31, 0, F_WIN)                                    // battle, stage 0
                .c(45, F_INDEX, DOWN)                               // he turns, stops (by flag)
                .c(41, DOWN, F_INDEX, 8)                            // 8 frames, then he is gone
                .c(44, 0, 2)                                        // unlock bit 2
                .c(51, 0)                                           // progress 1
                .end();
    }

    /** A gate: command 70 sets where command 37 goes. */
    static Block door(int map, int entry, int facing) throws IOException {
        // Command 37 goes where 70 last pointed, so 70 must come first.
        return block()
                .c(70, map, entry, facing)
                .c(37)                                              // change map
                .end();
    }

    static Block story() throws IOException {
        return block()
                .c(2, "说书人：诸位客官，且听我说一段。", 9, 0)
                .c(71, 0, "乾隆下江南，一路微服私访。")                   // picture /u_cg01.png
                .c(69, "江南风云||天宇|婉儿|铁牛||谢谢观赏", 3, 8)          // credits, pause every 3 lines
                .end();
    }

    /** The guard: fades, places and moves by index, a wait for a key. */
    static Block guard() throws IOException {
        // Commands 49, 4, 59 and 66 take mGuard, the motion index; 12 takes GUARD, the object id.
        // The last 49 returns him to (120, 120), where town() placed him.
        return block()
                .c(2, "守卫：城里不许乱跑！", 9, 0)
                .c(6)                                               // fade out
                .c(49, mGuard, DOWN, 152, 120)                      // place him
                .c(7)                                               // fade in
                .c(4, mGuard, 120, 168, 4, 4, 1, 0)                 // to (120, 168), x speed negated
                .c(30)
                .c(59, mGuard, UP, 0)                               // face up, stop
                .c(66, DOWN, mGuard, 6)                             // 6 frames, then he is gone
                .c(12, GUARD)                                       // show him again
                .c(29)                                              // wait for a key
                .c(49, mGuard, DOWN, 120, 120)
                .end();
    }

    static Block inn() throws IOException {
        // The line and the save run only when command 54 leaves 0 in F_TMP; otherwise both are
        // skipped to end().
        return block()
                .c(54, 1, 20, F_TMP)                                // pay 20 silver
                .when(2, f(F_TMP), EQ, 0)
                .c(2, "掌柜：客官歇歇脚，行程替你记下了。", 9, 0)
                .c(74)                                              // save
                .end();
    }

    /**
     * The guard covers 75 1 and its end(), so any answer but 0 falls through to 75 0.
     */
    static Block music() throws IOException {
        return block()
                .c(13, F_ANSWER, "乐师：要听一曲吗？")                     // yes/no
                .when(2, f(F_ANSWER), EQ, 0)
                .c(75, 1)                                           // music on
                .end()
                .c(75, 0)                                           // music off
                .end();
    }

    /** Random and compared flags, an unlock bit, a table value, level and experience in text. */
    static Block fortune() throws IOException {
        // The two when(1, ...) checks are exclusive, so exactly one fortune line runs. Command 10
        // must come before the speaker-12 line.
        return block()
                .c(55, F_RANDOM)                                    // flag = 0..99
                .c(56, F_RANDOM, 0, 50, F_LUCK)                     // 0 if 0 <= it < 50
                .when(1, f(F_LUCK), EQ, 0)
                .c(2, "算命先生：上上签！", 9, 0)
                .when(1, f(F_LUCK), NE, 0)
                .c(2, "算命先生：下下签……", 9, 0)
                .c(43, F_UNLOCK, 2)                                 // flag = unlock bit 2
                .when(1, f(F_UNLOCK), EQ, 1)
                .c(2, "算命先生：你已为民除害。", 9, 0)
                .c(9, F_VALUE, 1)                                   // flag = valueTable[1]
                .c(10, F_LEVEL, 0)                                  // 天宇's level and experience
                .c(2, "算命先生：你的经验已有", 12, 0)                    // speaker 12 adds experience
                .end();
    }

    /** The paid offers; with billing unpaid none of them pays out. */
    static Block stranger() throws IOException {
        // F_PAID2 serves both questions; 39 and 40 each read it right after their own 13.
        return block()
                .c(25, F_PAID, "神秘人：传你一招妙手空空")                  // paid prompt
                .c(13, F_PAID2, "神秘人：学妙手空空吗？#")                 // yes/no with the price
                .c(39, F_PAID2)                                     // reward A if yes and paid
                .c(13, F_PAID2, "神秘人：学御扇飞行吗？#")
                .c(40, F_PAID2)                                     // reward B if yes and paid
                .c(77, F_CODE, 1)                                   // platform check
                .c(65, 1)                                           // rewardA = false
                .end();
    }

    static Block notice() throws IOException {
        // The guard covers only command 73.
        return block()
                .c(13, F_ANSWER, "差役：访问更多精彩内容？")
                .when(1, f(F_ANSWER), EQ, 0)
                .c(73, 1)                                           // the publisher page, the game quits
                .end();
    }

    static Block traveller() throws IOException {
        return block()
                .c(13, F_ANSWER, "旅人：要回到标题画面吗？")
                .when(1, f(F_ANSWER), EQ, 0)
                .c(19)                                              // back to the title
                .end();
    }

    /** The master tries the party: squad and member commands. */
    static Block master() throws IOException {
        // Command 42 must fill F_INDEX from MASTER's id before 32 uses it. Commands 67 and 50 take
        // the motion index mMaster instead.
        return block()
                .c(2, "师父：让我看看你们的功夫。", 9, 0)
                .c(48)                                              // members rested
                .c(52, 0, 1, 1, 1, 1, 1, 1, 1)                      // 天宇's bonuses
                .c(14, 1, 4)                                        // slot table: 1 -> 4
                .c(57, 0, 1, F_SLOT)                                // flag = slot value of 1
                .c(58, 1, 2, 6)                                     // type table: 2 -> 6
                .c(8, 1)                                            // chapter 1
                .c(35, 2)                                           // 铁牛 leaves
                .c(36, 2)                                           // and joins (no refresh)
                .c(33)                                              // nothing
                .c(76, F_TMP)                                       // flag = 1
                .c(47)                                              // passers-by (id 0) go
                .c(42, F_INDEX, MASTER)
                .c(67, DOWN, mMaster, 6)                            // 6 frames, then he is gone
                .c(12, MASTER)                                      // back
                .c(32, F_INDEX)                                     // gone (by flag)
                .c(1, 6)                                            // wait
                .c(50, mMaster)                                     // still gone (by index)
                .c(12, MASTER)
                .c(3, "师父：去吧。", 0, 20)
                .end();
    }

    static Block eunuch() throws IOException {
        return block()
                .c(2, "太监：皇宫重地，闲人免进！", 9, 0)
                .end();
    }
}
