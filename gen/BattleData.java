import java.io.IOException;

/**
 * The battle scene's data: /battle.bin (panel and entry indices as BattleScene and the EntryPanel
 * battle methods use them) and its placeholder images. The field is y 0-205, the window y 206-241,
 * the party y 242-319.
 */
class BattleData {
    static final int BOX = UiData.BOX, EDGE = UiData.EDGE, WHITE = UiData.WHITE, GOLD = UiData.GOLD;
    /** Images of battle.bin: 0 the digit strip, 1 the marker over the acting ally or the target. */
    static final int NUM = 0, MARK = 1;

    /**
     * The four images are single-colour placeholders; only u_mark.png is among the scene's images
     * below.
     */
    static void write() throws IOException {
        DataGen.png("/u_bat_bg1.png", 240, 206, 0x284028);
        DataGen.png("/u_bat_bg2.png", 240, 206, 0x403028);
        DataGen.png("/u_buff.png", 12, 12, 0x40E040);
        DataGen.png("/u_mark.png", 18, 9, 0xFFE040);
        // 0 overlay: e0-7 popup anchors (allies 0-2, enemies 3-7), e8-15 markers
        Panel overlay = new Panel(0).blanks(8);
        // The markers take e8-15 because blanks(8) already filled e0-7 with the anchors.
        for (int i = 0; i < 8; i++) {
            overlay.at(0, 0, 18, 9).image(MARK, 0, 0, 18, 9);
        }
        // 1 popups: sign and up to 4 digits, rising 10 pixels from the anchor
        Panel popup = new Panel(0).cycle(10, false);
        // One popup per anchor slot, eight in all, matching the overlay's e0-7.
        for (int i = 0; i < 8; i++) {
            popup.at(0, 0, 8, 12).move(0, 5, 0, 0, 0, -2).frames(NUM, 0, 0, 5, -1);
        }
        // 2 party: e0 backdrop; ally i uses e1+10i: +0 name, +1/+5 captions, +2/+6 MP/HP bars,
        // +3/+7 MP/HP "a/b", +8 level, +9 its caption
        Panel party = new Panel(0).at(0, 206, 240, 114).rect(BOX, true);
        // Each pass adds exactly ten entries, the blank included, which keeps ally i at e1+10i.
        // Ally 2 ends at e30. The columns start at x 0, 80 and 160.
        for (int i = 0; i < 3; i++) {
            int x = 80 * i;
            party.at(x + 4, 244, 46, 14).text(WHITE, WHITE, true, 0, 1, -1, "")
                    .at(x + 4, 282, 14, 14).text(WHITE, WHITE, true, 0, 1, -1, "内")
                    .at(x + 20, 286, 42, 5).rect(0x3070FF, true)
                    .at(x + 20, 293, 8, 12).frames(NUM, 0, 0, 9, -1)
                    .blanks(1)
                    .at(x + 4, 256, 14, 14).text(WHITE, WHITE, true, 0, 1, -1, "血")
                    .at(x + 20, 260, 42, 5).rect(0xFF3030, true)
                    .at(x + 20, 267, 8, 12).frames(NUM, 0, 0, 9, -1)
                    .at(x + 52, 245, 8, 12).frames(NUM, 0, 0, 2, -1)
                    .at(x + 66, 244, 14, 14).text(WHITE, WHITE, true, 0, 1, -1, "级");
        }
        // These two outlines come after the loop, as e31 and e32, so they leave the ally numbering
        // alone. The first frames the window (y 206-241) and the second the party (y 242-318).
        party.at(0, 206, 239, 36).rect(EDGE, false).at(0, 242, 239, 77).rect(EDGE, false);
        // Array order is the image index, so NUM must stay first and MARK second. Panel order is
        // the panel index BattleScene uses (0 overlay to 7 result). Moving either renumbers what
        // the readers look up.
        DataGen.scene("/battle.bin", new String[]{"/u_num.png", "/u_mark.png"},
                overlay,
                popup,
                party,
                // 3 gauge of the active ally: e0 the number, e2 35 bands
                new Panel(0).at(150, 307, 8, 12).frames(NUM, 0, 0, 3, -1, 0)
                        .at(4, 306, 40, 14).text(GOLD, GOLD, true, 0, 1, -1, "怒气")
                        .at(44, 310, 70, 6).bands(0x804000, 0xFFA000, 35),
                // 4 window: e0 message, e1 command counter 1 (no image; e4 shows it), e2 value,
                // e3 turns, e4 commands, e5 the list on counter 0, e6/e7 captions
                new Panel(2).at(4, 208, 232, 16).text(WHITE, WHITE, true, 2, 1, -1, "")
                        .at(0, 0, 8, 12).frames(-1, 0, 0, 6, 1, 0, 1, 2, 3, 4, 5)
                        .at(148, 228, 8, 12).frames(NUM, 0, 0, 4, -1, 0)
                        .at(214, 228, 8, 12).frames(NUM, 0, 0, 1, -1, 0)
                        .at(8, 214, 40, 40).text(WHITE, GOLD, false, 0, 6, 1, "攻击", "技能", "防御", "道具", "商店", "逃跑")
                        .at(4, 227, 96, 14).text(WHITE, GOLD, true, 0, 1, 0, "")
                        .at(108, 227, 36, 14).text(WHITE, WHITE, true, 0, 1, -1, "威力")
                        .at(176, 227, 36, 14).text(WHITE, WHITE, true, 0, 1, -1, "回合"),
                // 5 shop: e4 silver, e5 more below, e7 the hint, e8 names and e9 prices on counter 0
                UiData.box(new Panel(1), 30, 30, 180, 166)
                        .at(30, 34, 180, 16).text(GOLD, GOLD, true, 2, 1, -1, "战斗商店")
                        .at(40, 174, 40, 14).text(WHITE, WHITE, true, 0, 1, -1, "银两")
                        .at(84, 175, 8, 12).frames(NUM, 0, 0, 6, -1, 0)
                        .at(192, 112, 12, 14).text(GOLD, GOLD, true, 0, 1, -1, "↓").blanks(1)
                        .at(40, 126, 160, 44).label(WHITE, "")
                        .at(40, 56, 110, 18).text(WHITE, GOLD, true, 0, 4, 0, "")
                        .at(150, 56, 50, 18).text(WHITE, GOLD, true, 1, 4, 0, ""),
                // 6 quantity: e3 the name, e8 the count, e11 the price
                UiData.box(new Panel(0), 50, 96, 140, 70).blanks(1)
                        .at(60, 100, 120, 16).text(GOLD, GOLD, true, 2, 1, -1, "")
                        .at(60, 122, 40, 14).text(WHITE, WHITE, true, 0, 1, -1, "数量")
                        .at(60, 142, 40, 14).text(WHITE, WHITE, true, 0, 1, -1, "总价").blanks(2)
                        .at(110, 123, 8, 12).frames(NUM, 0, 0, 2, -1, 0).blanks(2)
                        .at(110, 143, 8, 12).frames(NUM, 0, 0, 5, -1, 0),
                // 7 result: e1 victory, e2 defeat, e3 escape
                new Panel(0).at(70, 90, 100, 36).rect(BOX, true)
                        .at(70, 100, 100, 16).text(GOLD, GOLD, true, 2, 1, -1, "胜利")
                        .at(70, 100, 100, 16).text(GOLD, GOLD, true, 2, 1, -1, "失败")
                        .at(70, 100, 100, 16).text(GOLD, GOLD, true, 2, 1, -1, "逃跑"));
    }
}
