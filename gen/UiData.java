import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The UI scenes /cover.bin, /sysui.bin and /gameui.bin (panel and entry indices as GameScreens and
 * GameMain2 use them), the title-path images and the placeholder track.
 */
class UiData {
    /**
     * 24-bit RGB colours.
     */
    static final int BOX = 0x203048, EDGE = 0xC0A060, WHITE = 0xFFFFFF, GOLD = 0xFFE080, PAPER = 0xF0E8D0;
    /** Images of sysui and gameui: 0 the digit strip, 1 the portraits by character id. */
    static final String[] IMAGES = {"/u_num.png", "/u_face.png"};
    /**
     * Indices into IMAGES; frames() takes them as the image id.
     */
    static final int NUM = 0, FACE = 1;
    /** 3x5 glyphs of the digit strip: 0-9, '/', '+', '-', and the word MISS (13-16). */
    static final String[] GLYPHS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
            "101101111001001", "111100111001111", "111100111101111", "111001001010010", "111101111101111",
            "111101111001111", "001001010100100", "000010111010000", "000000111000000", "101111111101101",
            "111010010010111", "111100111001111", "111100111001111"};

    static void write() throws IOException {
        DataGen.png("/u_logo1.png", 160, 80, 0x803020);
        DataGen.png("/u_logo.png", 160, 80, 0x205080);
        DataGen.png("/u_x6@2008.png", 200, 16, 0x404040);
        BufferedImage confirm = new BufferedImage(80, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 80; x++) {
            for (int y = 0; y < 20; y++) {
                // Left half one colour, right half another, 40 pixels each.
                confirm.setRGB(x, y, x < 40 ? 0x208040 : 0x802020);
            }
        }
        DataGen.png("/u_confirm.png", confirm);
        DataGen.png("/u_loading.png", 120, 60, 0x306090);
        DataGen.png("/u_cg01.png", 200, 90, 0x604020);
        // One 8 x 12 cell per glyph. Each lit bit of the 3 x 5 pattern becomes a 2 x 2 block at (1
        // + 2 * column, 1 + 2 * row), leaving a one-pixel margin. For example, glyph 2, bit 4
        // (column 1, row 1) fills x 19-20, y 3-4. The strip is 8 * 17 = 136 pixels wide.
        BufferedImage digits = new BufferedImage(8 * GLYPHS.length, 12, BufferedImage.TYPE_INT_ARGB);
        for (int g = 0; g < GLYPHS.length; g++) {
            for (int i = 0; i < 15; i++) {
                if (GLYPHS[g].charAt(i) == '1') {
                    for (int p = 0; p < 4; p++) {
                        digits.setRGB(g * 8 + 1 + i % 3 * 2 + p % 2, 1 + i / 3 * 2 + p / 2, 0xFFFFFFFF);
                    }
                }
            }
        }
        DataGen.png("/u_num.png", digits);
        BufferedImage faces = new BufferedImage(120, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 40; y++) {
                // x / 40 picks one colour per 40-pixel portrait, ids 0 to 2.
                faces.setRGB(x, y, new int[]{0x3060C0, 0xC04080, 0x808030}[x / 40]);
            }
        }
        DataGen.png("/u_face.png", faces);
        // A silent MIDI file (one track that only ends, after a bar of rest) for track 1.
        DataGen.save("/music1.mid", new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0});
        cover();
        sysUi();
        gameUi();
    }

    static Panel box(Panel p, int x, int y, int w, int h) throws IOException {
        // Adds two entries: the fill, then an outline one pixel smaller so its right and bottom
        // edges stay inside the w x h area.
        return p.at(x, y, w, h).rect(BOX, true).at(x, y, w - 1, h - 1).rect(EDGE, false);
    }

    static void cover() throws IOException {
        String[] confirm = {"确定", "取消"};
        // Panels are indexed by their position in this list. blanks() pads entries so the named
        // ones land on the indices the comments give; in panel 1, for example, the rect, the title
        // and one blank put the grid at e3.
        DataGen.scene("/cover.bin", new String[0],
                // 0 title: the code writes its own prompt at (120, 290)
                new Panel(0).at(0, 0, 240, 320).rect(0x102030, true)
                        .at(0, 80, 240, 40).text(GOLD, GOLD, true, 2, 1, -1, "江南风云"),
                // 1 main menu: e3 takes GameScreens.coverFrames; counter 0 -> coverChoices
                new Panel(1).lists(new int[0], new int[]{0}).at(0, 0, 240, 320).rect(0x102030, true)
                        .at(0, 60, 240, 40).text(GOLD, GOLD, true, 2, 1, -1, "江南风云")
                        .blanks(1)
                        .at(84, 140, 0, 26).grid(WHITE, GOLD, 1, 0, 5, 0, new int[]{0, 1, 2, 9, 5},
                                "新游戏", "继续游戏", "版本信息", "音乐设置", "退出游戏"),
                // 2 help: the text is drawn over (5, 35, 230, 270); e5 the key labels
                box(new Panel(1).at(0, 0, 240, 320).rect(0, true), 5, 35, 230, 270).blanks(2)
                        .at(8, 302, 0, 16).grid(WHITE, WHITE, 2, 190, 1, -1, new int[]{0, 1}, confirm),
                // 3 version: e1 the text, e11 the key labels
                new Panel(1).at(20, 110, 200, 90).rect(BOX, true).at(30, 130, 180, 20).text(WHITE, WHITE, true, 2, 3, -1, "")
                        .at(20, 110, 199, 89).rect(EDGE, false).blanks(8).at(8, 302, 0, 16).grid(WHITE, WHITE, 2, 190, 1, -1, new int[]{0, 1}, confirm),
                // 4 music question: e1 the text, e3 the key labels
                new Panel(1).at(20, 110, 200, 90).rect(BOX, true).at(30, 130, 180, 20).text(WHITE, WHITE, true, 2, 3, -1, "")
                        .at(20, 110, 199, 89).rect(EDGE, false).at(8, 302, 0, 16).grid(WHITE, WHITE, 2, 190, 1, -1, new int[]{0, 1}, confirm));
    }

    static void sysUi() throws IOException {
        // Entry layout: e0 backdrop, e1-e13 blanks, e14-e16 portraits, e17-e22 numbers (two per
        // slot), e23-e46 bars (eight per slot), e47-e70 labels and outlines. The loops are split
        // so each kind gets consecutive indices across the slots.
        Panel party = new Panel(0).at(0, 0, 240, 320).rect(BOX, true).blanks(13);
        for (int s = 0; s < 3; s++) {
            party.at(8, 8 + 74 * s, 40, 40).frames(FACE, 0, 0, 1, -1, 0);
        }
        for (int s = 0; s < 3; s++) {
            // Slots are 74 pixels apart, so y is 8, 82 and 156.
            int y = 8 + 74 * s;
            party.at(104, y + 44, 8, 12).frames(NUM, 0, 0, 9, -1).at(104, y + 14, 8, 12).frames(NUM, 0, 0, 9, -1);
        }
        for (int s = 0; s < 3; s++) {
            int y = 8 + 74 * s;
            for (int k = 0; k < 4; k++) {
                // Four 2-pixel strips make each 8-pixel bar, inside the 9-pixel outline drawn at y
                // + 45.
                party.at(56, y + 46 + 2 * k, 42, 2).rect(0x2060FF - 0x100000 * k, true);
            }
            for (int k = 0; k < 4; k++) {
                // Red steps from 0xFF3030 at k = 0 to 0x9F3030 at k = 3.
                party.at(56, y + 16 + 2 * k, 42, 2).rect(0xFF3030 - 0x200000 * k, true);
            }
        }
        for (int s = 0; s < 3; s++) {
            int y = 8 + 74 * s;
            // blanks(4) pads each slot to eight entries: two texts, two outlines, four blanks.
            party.at(56, y, 40, 14).text(WHITE, WHITE, true, 0, 1, -1, "生命")
                    .at(56, y + 30, 40, 14).text(WHITE, WHITE, true, 0, 1, -1, "内力")
                    .at(55, y + 15, 43, 9).rect(EDGE, false).at(55, y + 45, 43, 9).rect(EDGE, false).blanks(4);
        }
        // Counters 0 and 1 of panel 8 pick one of these labels for each soft key.
        String[] keys = {"返回", "确定", "取消", "购买", "卸下"};
        DataGen.scene("/sysui.bin", IMAGES,
                // 0 character menu: party, arms, items, books
                box(new Panel(1).lists(new int[0], new int[]{0}), 160, 232, 80, 84)
                        .at(170, 238, 60, 18).text(WHITE, GOLD, true, 0, 4, 0, "人物", "装备", "物品", "秘籍"),
                // 1 dialogue box: e6 two lines of script text
                new Panel(0).at(0, 263, 240, 57).rect(PAPER, true).at(0, 263, 239, 56).rect(EDGE, false).blanks(4)
                        .at(8, 266, 228, 25).text(0, 0, true, 0, 2, -1, "", ""),
                // 2 party summary
                party,
                // 3 map subtitle
                new Panel(0).blanks(4).at(0, 0, 240, 18).rect(0, true)
                        .at(4, 0, 232, 18).text(WHITE, WHITE, true, 0, 1, -1, ""),
                // 4 fade: covers the screen from the top left by frame 10
                new Panel(0).cycle(10, false).at(0, 0, 240, 320).clip(0, 10, 24, 32).rect(0, true),
                // 5 tip / timed note
                new Panel(0).at(10, 140, 220, 40).rect(PAPER, true).at(10, 140, 219, 39).rect(EDGE, false).blanks(3)
                        .at(10, 146, 220, 28).text(0, 0, true, 2, 1, -1, ""),
                // 6 picture frame
                new Panel(0),
                // 7 message box, also the backdrop of the game menus
                box(new Panel(1).lists(new int[0], new int[]{0}), 8, 48, 224, 250).blanks(3)
                        .at(18, 56, 204, 18).text(WHITE, WHITE, true, 0, 12, 0, ""),
                // 8 soft-key labels chosen by counters 0 and 1
                new Panel(2).at(0, 300, 240, 20).rect(0, true)
                        .at(4, 300, 80, 20).text(WHITE, WHITE, true, 0, 1, 0, keys)
                        .at(156, 300, 80, 20).text(WHITE, WHITE, true, 1, 1, 1, keys),
                // 9 system menu labels
                new Panel(2).at(0, 300, 240, 20).rect(0, true)
                        .at(4, 300, 80, 20).text(WHITE, WHITE, true, 0, 1, 0, "确定", "返回")
                        .at(156, 300, 80, 20).text(WHITE, WHITE, true, 1, 1, 1, "确定", "返回"));
    }

    static void gameUi() throws IOException {
        int[] none = new int[0], ud = {0};
        // e0: three name rows starting at (20, 100).
        Panel party = new Panel(0).at(20, 100, 80, 40).text(WHITE, WHITE, true, 0, 3, -1, "", "", "");
        for (int s = 0; s < 3; s++) {
            // Slot s has its blue bar at y 124 + 40s and its red bar 12 pixels above it; these two
            // rects per slot are e1-e6.
            party.at(110, 124 + 40 * s, 42, 4).rect(0x2060FF, true).at(110, 112 + 40 * s, 42, 4).rect(0xFF3030, true);
        }
        // The last two three-row texts hold empty strings and have zero width.
        party.at(160, 94, 40, 40).text(WHITE, WHITE, true, 0, 3, -1, "生命", "生命", "生命")
                .at(160, 106, 40, 40).text(WHITE, WHITE, true, 0, 3, -1, "内力", "内力", "内力")
                .at(0, 0, 0, 40).text(WHITE, WHITE, true, 0, 3, -1, "", "", "")
                .at(0, 0, 0, 40).text(WHITE, WHITE, true, 0, 3, -1, "", "", "");
        DataGen.scene("/gameui.bin", IMAGES,
                // 0 tabs: a row steps by h, so h is the tab width and the row centre is y + h / 2
                new Panel(1).at(0, 0, 240, 24).rect(0x303850, true)
                        .at(0, -18, 60, 60).text(WHITE, GOLD, false, 2, 4, 0, "人物", "装备", "物品", "秘籍"),
                // 1 unit view: e7 portrait, e11 level, e12 MP, e13 HP, e16/e17 previous/next
                new Panel(1).at(0, 44, 240, 276).rect(BOX, true)
                        .at(56, 50, 40, 16).text(WHITE, WHITE, true, 0, 1, -1, "等级")
                        .at(56, 98, 40, 16).text(WHITE, WHITE, true, 0, 1, -1, "内力")
                        .at(56, 74, 40, 16).text(WHITE, WHITE, true, 0, 1, -1, "生命").blanks(3)
                        .at(8, 52, 40, 40).frames(FACE, 0, 0, 1, -1, 0).blanks(3)
                        .at(100, 52, 8, 12).frames(NUM, 0, 0, 3, -1)
                        .at(100, 100, 8, 12).frames(NUM, 0, 0, 9, -1)
                        .at(100, 76, 8, 12).frames(NUM, 0, 0, 9, -1).blanks(2)
                        .at(2, 120, 12, 16).text(GOLD, GOLD, true, 0, 1, -1, "<")
                        .at(228, 120, 12, 16).text(GOLD, GOLD, true, 0, 1, -1, ">"),
                // 2 unit stats: e2 attack, e3 defence, e4 luck, e5 dodge
                new Panel(1).at(0, 148, 240, 148).rect(BOX, true)
                        .at(8, 152, 60, 20).text(WHITE, WHITE, true, 0, 4, -1, "攻击", "防御", "幸运", "闪避")
                        .at(80, 156, 8, 12).frames(NUM, 0, 0, 9, -1)
                        .at(80, 176, 8, 12).frames(NUM, 0, 0, 5, -1)
                        .at(80, 196, 8, 12).frames(NUM, 0, 0, 5, -1)
                        .at(80, 216, 8, 12).frames(NUM, 0, 0, 5, -1),
                // 3 arms worn in the four slots
                new Panel(1).lists(none, ud).at(0, 148, 240, 148).rect(BOX, true)
                        .at(70, 152, 160, 20).text(WHITE, GOLD, true, 0, 4, 0, "", "", "", "")
                        .at(8, 152, 60, 20).text(WHITE, WHITE, true, 0, 4, -1, "武器", "护甲", "头饰", "饰品"),
                // 4 martial skills
                new Panel(1).lists(none, ud).at(0, 148, 240, 148).rect(BOX, true)
                        .at(8, 152, 60, 20).text(WHITE, WHITE, true, 0, 1, -1, "武功")
                        .at(70, 152, 160, 20).text(WHITE, GOLD, true, 0, 6, 0, ""),
                // 5 experience / silver caption and number
                new Panel(1).at(0, 24, 240, 20).rect(0x202838, true)
                        .at(4, 24, 50, 20).text(WHITE, WHITE, true, 0, 1, 0, "经验", "银两").blanks(10)
                        .at(60, 28, 8, 12).frames(NUM, 0, 0, 13, -1),
                // 6 popup menu: e0 box of two rows, e10 the third row, e16 the labels
                new Panel(1).at(150, 148, 84, 50).rect(0x405078, true).blanks(9).at(150, 196, 84, 26).rect(0x405078, true).blanks(5)
                        .at(156, 152, 70, 22).text(WHITE, GOLD, true, 0, 3, 0, "", ""),
                // 7 bag list: e30 names, e31 counts, e32/e33 more above/below, e34 non-empty
                new Panel(2).lists(none, ud).at(0, 44, 240, 252).rect(BOX, true).blanks(29)
                        .at(10, 52, 150, 20).text(WHITE, GOLD, true, 0, 11, 0, "")
                        .at(160, 52, 70, 20).text(WHITE, GOLD, true, 1, 11, 0, "")
                        .at(226, 46, 12, 14).text(GOLD, GOLD, true, 0, 1, -1, "↑")
                        .at(226, 278, 12, 14).text(GOLD, GOLD, true, 0, 1, -1, "↓").blanks(1),
                // 8 quantity: e0 the name, e3 unit price, e5 count, e7 total
                new Panel(1).at(30, 106, 180, 20).text(GOLD, GOLD, true, 2, 1, -1, "")
                        .at(30, 106, 180, 20).text(GOLD, GOLD, true, 2, 0, -1, "")
                        .at(30, 130, 50, 22).text(WHITE, WHITE, true, 0, 3, -1, "单价", "数量", "总价")
                        .at(90, 135, 8, 12).frames(NUM, 0, 0, 5, -1).blanks(1)
                        .at(90, 157, 8, 12).frames(NUM, 0, 0, 5, -1).blanks(1)
                        .at(90, 179, 8, 12).frames(NUM, 0, 0, 6, -1),
                // 9 system menu
                box(new Panel(1).lists(none, ud), 60, 100, 120, 100)
                        .at(70, 106, 100, 22).text(WHITE, GOLD, true, 2, 4, 0, "返回游戏", "音乐开关", "读取进度", "回主菜单"),
                // 10 shop welcome / member picker
                new Panel(1).lists(none, ud).at(30, 110, 180, 22).text(GOLD, GOLD, true, 2, 1, -1, "")
                        .at(30, 140, 180, 22).text(WHITE, GOLD, true, 2, 3, 0, ""),
                // 11 arms comparison: e1 attack high, e2 attack low, e3 defence, e4 luck, e5 dodge
                new Panel(0).at(40, 100, 60, 22).text(WHITE, WHITE, true, 0, 5, -1, "攻击上", "攻击下", "防御", "幸运", "闪避")
                        .at(110, 105, 8, 12).frames(NUM, 0, 0, 6, -1)
                        .at(110, 127, 8, 12).frames(NUM, 0, 0, 6, -1)
                        .at(110, 149, 8, 12).frames(NUM, 0, 0, 6, -1)
                        .at(110, 171, 8, 12).frames(NUM, 0, 0, 6, -1)
                        .at(110, 193, 8, 12).frames(NUM, 0, 0, 6, -1),
                // 12 the party after a medicine: e0 names, e1-e6 MP/HP bars, e7-e10 row labels
                party);
    }
}
