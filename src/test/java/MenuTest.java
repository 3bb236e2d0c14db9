/*
 * Drives the game's menus by key presses from a fresh new game and checks what the UI panels show
 * and what the squad's bags, gold and the leader's stats become. Each JUnit test passes its static
 * job to Host.run, and the job uses Play's press and wait helpers. Panel data is read only after
 * the game thread has reached the screen method that fills it. The small helpers read GameScreens
 * panels by index and turn digit glyph arrays back into text. The key sequences rely on the cursor
 * positions left by earlier steps, so the steps within a job must stay in order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The right soft key's character menu, the three bags and the shop, from MainMidlet's start, on the
 * real party (龙天宇 wears 青铜剑 and 布衣; the arms bag holds 青铜剑, 玄铁剑, 绣花鞋, 虎皮甲, 碧玉簪).
 */
public class MenuTest extends Play {
    /** The number a digit entry shows (glyph -1 is a blank). */
    static String digits(short[] glyphs) {
        // Each glyph is an index into "0123456789/+-", so 10 is '/', 11 '+' and 12 '-'. For
        // example {1,3,6,10,1,3,6} gives "136/136". Negative glyphs add nothing, and a glyph of 13
        // or more would throw StringIndexOutOfBoundsException.
        StringBuffer s = new StringBuffer();
        for (short g : glyphs) {
            if (g >= 0) {
                s.append("0123456789/+-".charAt(g));
            }
        }
        return s.toString();
    }

    /** The tip on screen (sysui panel 5: showTip, or a skill book's answer), closed with a key. */
    static String tip() {
        // Polls for up to 10 s (100 × 100 ms). It does not fail when neither method is reached, so
        // the assertion on the returned text decides the outcome.
        for (int i = 0; i < 100 && !inside("showTip") && !inside("showBookResult"); i++) {
            sleep(100);
        }
        sleep(200);
        // The text is read before FIRE closes the tip, while the panel still holds it.
        String text = GameScreens.sysUi.panels[5].entryTexts[5][0];
        press(FIRE);
        return text;
    }

    /** The message box's lines (sysui panel 7). */
    static String message() {
        return java.util.Arrays.toString(GameScreens.sysUi.panels[7].entryTexts[5]);
    }

    static int stock(boolean arms, int id) {
        Game squad = GameMain2.instance.squad;
        // A missing id gives index -1 and a count of 0, so a stack that is used up completely
        // reads as 0 and does not throw.
        int i = BattleUtil.indexOf(id, arms ? squad.armBagIds : squad.itemBagIds);
        return i < 0 ? 0 : (arms ? squad.armBagCounts : squad.itemBagCounts)[i];
    }

    static EntryPanel ui(int panel) {
        return GameScreens.gameUi.panels[panel];
    }

    /** From the map: the right soft key, then menu entry n (0 party, 1 arms, 2 items, 3 books). */
    static void open(int n) {
        // Assumes the main menu opens with its cursor on entry 0, so n DOWN presses reach entry n.
        press(RIGHT_SOFT);
        waitIn("chooseMainEntry");
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void character() throws Throwable {
        Host.run("MainMidlet", MenuTest.class, "characterJob");
    }

    /** The party summary, the unit view, 角色状态, 角色装备 (taking arms off), 武功查看. */
    public static void characterJob() {
        newGame();
        Character hero = Character.characters[0];
        open(0);
        EntryPanel summary = GameScreens.sysUi.panels[2];
        // These match the hero's maxima that PartyTest computes: maxHp 136 and stats[5] 45.
        assertEquals("136/136", digits(summary.frameData[18][0]));
        assertEquals("45/45", digits(summary.frameData[17][0]));
        waitIn("runUnitList");
        assertEquals("1", digits(ui(1).frameData[11][0]));
        assertEquals("0/30", digits(ui(5).frameData[12][0]));
        press(RIGHT);
        assertEquals(1, ui(1).frameData[7][0][0]);
        assertEquals("110/110", digits(ui(1).frameData[13][0]));
        // LEFT returns to the hero before the two FIREs open the stats screen.
        press(LEFT, FIRE, FIRE);
        waitIn("showUnitStats");
        assertEquals("19/29", digits(ui(2).frameData[2][0]));
        assertEquals("14", digits(ui(2).frameData[3][0]));
        press(RIGHT_SOFT, DOWN, FIRE);
        waitIn("showEquipment");
        assertArrayEquals(new String[]{"青铜剑", "布衣", "无", "无"}, ui(3).entryTexts[1]);
        press(FIRE);
        assertEquals("[寻常铁匠打造的青铜剑, 是否卸掉此装备？]", message());
        press(LEFT_SOFT);
        assertEquals("无", ui(3).entryTexts[1][0]);
        // Taking off 青铜剑 returns it to the arms bag, where one was already held, giving 2.
        // stats[0] drops from 19 to 14, which removes the sword's +5.
        assertEquals(2, stock(true, 0));
        assertEquals(14, hero.stats[0]);
        press(RIGHT_SOFT, DOWN, DOWN, FIRE);
        waitIn("showSkills");
        assertArrayEquals(new String[]{"剑气斩", "内功心法一重"}, ui(4).entryTexts[2]);
        press(DOWN, FIRE);
        assertEquals("[技能名称, 内功心法一重, 技能介绍, 提升攻击与内力, 升级条件, 读内功心法二重秘籍, 下级说明, 内功心法二重]",
                message());
    }

    @Test
    public void arms() throws Throwable {
        Host.run("MainMidlet", MenuTest.class, "armsJob");
    }

    /** 详细查看; 立即使用 with the level, gender and owner refusals, then worn; 淘汰出售. */
    public static void armsJob() {
        newGame();
        Character hero = Character.characters[0];
        open(1);
        waitIn("runItemMenu");
        assertArrayEquals(new String[]{"青铜剑", "玄铁剑", "绣花鞋", "虎皮甲", "碧玉簪"}, ui(7).entryTexts[30]);
        assertEquals("1个", ui(7).entryTexts[31][0]);
        press(FIRE, FIRE);
        assertEquals("[寻常铁匠打造的青铜剑]", message());
        press(FIRE, RIGHT_SOFT);
        String[] refusals = {"等级不够", "性别不对", "专属装备"};
        int[] downs = {1, 1, 2};
        // Each round moves on from where the last one left the cursor: 0→1 (玄铁剑, level), 1→2 (绣花鞋,
        // gender), 2→4 (碧玉簪, owner).
        for (int i = 0; i < 3; i++) {
            for (int r = 0; r < downs[i]; r++) {
                press(DOWN);
            }
            press(FIRE, DOWN, FIRE, FIRE);
            assertEquals(refusals[i], tip());
            // Two RIGHT_SOFT presses back out to the bag list and keep the cursor on the refused
            // item.
            press(RIGHT_SOFT, RIGHT_SOFT);
        }
        int maxHp = hero.maxHp, gold = GameMain2.instance.squad.gold;
        // UP moves from 碧玉簪 to 虎皮甲, which is then worn.
        press(UP, FIRE, DOWN, FIRE, FIRE);
        waitIn("equipArm");
        assertEquals("+4", digits(ui(11).frameData[3][0]));
        press(LEFT_SOFT);
        sleep(300);
        assertEquals(6, hero.skillIds[1]);
        assertEquals(maxHp + 20, hero.maxHp);
        assertEquals(0, stock(true, 6));
        // The worn arm id 6 leaves the bag, and the replaced piece (id 1) comes back into it, to
        // be sold next for 40 gold.
        assertEquals(1, stock(true, 1));
        press(DOWN, FIRE, DOWN, DOWN, FIRE);
        waitIn("tradeItem");
        press(LEFT_SOFT);
        assertEquals("售出布衣1个！", tip());
        assertEquals(gold + 40, GameMain2.instance.squad.gold);
        assertEquals(0, stock(true, 1));
    }

    @Test
    public void medicines() throws Throwable {
        Host.run("MainMidlet", MenuTest.class, "medicinesJob");
    }

    /** A medicine on a member (clamped), on a fallen one, on the whole party; a keepsake not sold. */
    public static void medicinesJob() {
        newGame();
        Character hero = Character.characters[0], girl = Character.characters[1];
        // Damage and a fallen member are set directly before the menu opens, so the game reads
        // these values when the medicine is used.
        hero.currentHp = hero.maxHp - 30;
        girl.currentHp = 0;
        girl.alive = false;
        open(2);
        waitIn("runItemMenu");
        assertArrayEquals(new String[]{"金创药", "大还丹", "回气散", "九转丹", "玉佩信物"}, ui(7).entryTexts[30]);
        press(FIRE, DOWN, FIRE, FIRE);
        waitIn("showPartyMenu");
        assertEquals(hero.maxHp, hero.currentHp);
        // Medicine 0 tops HP up to the maximum only, and its stack goes from the new game's 5 down
        // to 4.
        assertEquals(4, stock(false, 0));
        press(FIRE);
        press(FIRE, DOWN, FIRE, DOWN);
        press(FIRE);
        assertEquals("角色死亡无法使用！", tip());
        press(RIGHT_SOFT, RIGHT_SOFT);
        hero.currentHp = 10;
        girl.currentHp = 10;
        girl.alive = true;
        // 九转丹 (index 3) is used on the whole party.
        press(DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
        waitIn("showPartyMenu");
        // Each member gains 40% of its own maximum, truncated. For maxHp 136 that is 136*40/100 =
        // 54, giving 64.
        assertEquals(10 + hero.maxHp * 40 / 100, hero.currentHp);
        assertEquals(10 + girl.maxHp * 40 / 100, girl.currentHp);
        assertEquals(0, stock(false, 3));
        press(FIRE);
        sleep(300);
        // With 九转丹's last unit gone, its entry leaves the list and only four remain.
        assertEquals(4, ui(7).entryTexts[30].length);
        press(FIRE, DOWN, DOWN, FIRE);
        assertEquals("该物品不能出售！", tip());
    }

    @Test
    public void books() throws Throwable {
        Host.run("MainMidlet", MenuTest.class, "booksJob");
    }

    /** Skill books answer as Character.learnBook decides; only a learned one is used up. */
    public static void booksJob() {
        newGame();
        open(3);
        waitIn("runItemMenu");
        assertArrayEquals(new String[]{"内功心法·一", "内功心法·二", "内功心法·四", "凌波微步·一", "凌波微步·二"},
                ui(7).entryTexts[30]);
        // The first book (内功心法·一) is already learned, and the second needs more than the starting
        // level.
        String[] answers = {"已领悟该技能", "生涩无法领悟"};
        for (int book = 0; book < 2; book++) {
            press(FIRE, DOWN, FIRE, FIRE);
            assertEquals(answers[book], tip());
            press(RIGHT_SOFT, RIGHT_SOFT, DOWN);
        }
        // refreshStats adds levels: PartyTest shows refreshStats(2) taking level 1 to 3. This
        // raise lets the later books pass the level check.
        Character.characters[0].refreshStats(7);
        press(FIRE, DOWN, FIRE, FIRE);
        // 内功心法·四 at cursor 2 is still refused, this time on skill level.
        assertEquals("技能等级过低", tip());
        press(RIGHT_SOFT, RIGHT_SOFT, UP, FIRE, DOWN, FIRE, FIRE);
        assertEquals("内功心法二重升到2级", tip());
        // Only a book that teaches is consumed: item 17 (内功心法·二) is now gone.
        assertEquals(0, stock(false, 17));
        press(UP, FIRE, DOWN, FIRE, DOWN, FIRE);
        // The DOWN before the last FIRE picks the second party member, who learns from book 16.
        assertEquals("苏婉儿领悟内功心法一重", tip());
        assertEquals(0, stock(false, 16));
    }

    @Test
    public void shop() throws Throwable {
        Host.run("MainMidlet", MenuTest.class, "shopJob");
    }

    /** The shopkeeper's shop: welcome, the shelf with prices, buying, too poor, a full stack. */
    public static void shopJob() {
        newGame();
        Game squad = GameMain2.instance.squad;
        // Puts the leader on the shopkeeper's tile, facing left, so that FIRE talks to him.
        place(64, 88, 2);
        press(FIRE);
        waitState(9);
        press(FIRE);
        waitIn("runShop");
        assertEquals("欢迎光临本店！", ui(10).entryTexts[0][0]);
        assertArrayEquals(new String[]{"购买", "取消"}, ui(10).entryTexts[1]);
        press(FIRE);
        waitIn("runItemMenu");
        assertArrayEquals(new String[]{"金创药", "大还丹", "回气散", "九转丹", "内功心法·一", "凌波微步·一"},
                ui(7).entryTexts[30]);
        assertEquals("20银", ui(7).entryTexts[31][0]);
        int gold = squad.gold;
        // Buys 金创药 in a quantity of 3 at 20 each: 3 × 20 = 60 gold, and the stack goes from 5 to
        // 8.
        press(FIRE, DOWN, FIRE, DOWN, DOWN, LEFT_SOFT);
        assertEquals("购买成功！", tip());
        assertEquals(gold - 60, squad.gold);
        assertEquals(5 + 3, stock(false, 0));
        // 10 gold is below the price of 20, so the next purchase must be refused.
        squad.gold = 10;
        press(FIRE, DOWN, FIRE, LEFT_SOFT);
        assertEquals("您的金钱不够！", tip());
        // The bag caps a stack at 99 (see PartyTest), so this fills the stack. The purchase is
        // refused and gold stays at 10.
        squad.addToItemBag(0, 99);
        press(FIRE, DOWN, FIRE);
        assertEquals("该物品数量已经达到上限！", tip());
        assertEquals(10, squad.gold);
    }
}
