/*
 * Drives whole battles through the running game, then checks the battle rules by calling them
 * directly. Each job runs inside MainMidlet through Host.run and enters a battle with enter. It
 * steers the battle with key presses inherited from Play and forces outcomes by writing actor
 * stats directly. It reads results from the shared statics Battle.current and GameMain2.instance
 * and from the live scene's panels. rulesJob stops the game loop first, so its direct calls on
 * monsters, characters and panels run without the loop touching them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Battles: each job through the scene as GameMain2 starts it, then the rules they rest on.
 */
public class BattleTest extends Play {
    /**
     * New game, then the battle of a stage as touching an enemy on the map starts it (mode 0), or
     * the ambush trigger's block with its command 31 on stage 0 (mode 4).
     */
    static void enter(int stage, boolean scripted) {
        newGame();
        if (scripted) {
            // Block 5 is the ambush. The loop waits up to about five seconds for sub-state 4
            // before pressing FIRE, and goes on even if that state never comes.
            GameMain2.instance.startScript(5);
            for (int i = 0; i < 50 && GameMain2.subState != 4; i++) {
                sleep(100);
            }
            press(FIRE);
        } else {
            GameMain2.instance.stageId = stage;
            ActorMotion.battleRequested = true;
        }
        // Both paths return only once the first command menu is waiting, so every job starts on
        // 龙天宇's turn.
        waitIn("chooseCommand");
    }

    static Character ally(int i) {
        // Slot 0 is 龙天宇 and slot 1 is 苏婉儿, as the party panel's names show; the cast fails if a
        // slot holds another actor type.
        return (Character) Battle.current.allyTeam.actors[i];
    }

    static Monster enemy(int i) {
        return (Monster) Battle.current.enemyTeam.actors[i];
    }

    /** Panel i of the running scene's /battle.bin: 1 popups, 2 party, 4 window. */
    static EntryPanel panel(int i) throws Exception {
        // Both fields are private, so reflection reads them and the panel is the one the live
        // scene draws.
        Field battle = GameMain2.class.getDeclaredField("battle");
        Field ui = BattleScene.class.getDeclaredField("ui");
        battle.setAccessible(true);
        ui.setAccessible(true);
        return ((SceneLoader) ui.get(battle.get(GameMain2.instance))).panels[i];
    }

    static void waitOut(String method) {
        // Polls at most 100 times at 100 ms and returns silently on timeout, so a stuck method
        // shows up in the next assertion rather than here.
        for (int i = 0; i < 100 && inside(method); i++) {
            sleep(100);
        }
    }

    static int count(int id) {
        Game squad = GameMain2.instance.squad;
        // indexOf gives a negative index for an id not in the bag, and that counts as 0 rather
        // than failing.
        int i = BattleUtil.indexOf(id, squad.itemBagIds);
        return i < 0 ? 0 : squad.itemBagCounts[i];
    }

    @Test
    public void encounter() throws Throwable {
        Host.run("MainMidlet", BattleTest.class, "encounterJob");
    }

    /** The scene with both sides; 攻击 with its popup; 防御; the monsters strike; 逃跑 to the map. */
    public static void encounterJob() throws Exception {
        enter(0, false);
        // The ally team is the party object itself, so writes made through ally() change
        // GameMain2's squad.
        assertSame(GameMain2.instance.squad, Battle.current.allyTeam);
        assertEquals(2, Battle.current.enemyTeam.count);
        for (int i = 0; i < 5; i++) {
            // All five enemy slots carry a motion even though only two enemies are counted.
            assertNotNull(Battle.current.enemyTeam.actors[i].motion);
        }
        Character hero = ally(0), girl = ally(1);
        assertEquals("龙天宇", panel(2).entryTexts[1][0]);
        assertArrayEquals(BattleUtil.toGlyphs(hero.currentHp + "/" + hero.maxHp), panel(2).frameData[8][0]);
        // Stat 5 is the one skillsJob shows paying the 内力 cost, shown as current/max the same way
        // as HP.
        assertArrayEquals(BattleUtil.toGlyphs(girl.currentStats[5] + "/" + girl.stats[5]), panel(2).frameData[14][0]);
        assertEquals("龙天宇的回合", panel(4).entryTexts[0][0]);
        press(FIRE, FIRE);
        waitIn("chooseCommand");
        int lost = enemy(0).maxHp - enemy(0).hp;
        assertTrue(lost > 0);
        // The popup shows the loss with a minus sign, e.g. 12 HP lost reads as the glyphs of
        // "-12".
        assertArrayEquals(BattleUtil.toGlyphs("-" + lost), panel(1).frameData[0][0]);
        assertEquals(panel(1).entryShorts[0][2] - 10, panel(1).entryShorts[0][11]);
        // 苏婉儿 defends; each monster strikes for 30 less half the defence, halved on her
        for (int i = 0; i < 2; i++) {
            // Fixing enemy stats 0 and 1 at 30 makes each strike the same size. Zeroing each
            // ally's stat 3, as the defeat jobs also do before their allies fall, lets both
            // strikes land.
            enemy(i).currentStats[0] = enemy(i).currentStats[1] = 30;
            ally(i).currentStats[3] = 0;
        }
        // The command cursor keeps its place between turns and wraps, so after 攻击 two RIGHTs reach
        // 防御, and later three more reach 逃跑.
        press(RIGHT, RIGHT, FIRE);
        waitIn("chooseCommand");
        // Example: with stat 2 at 10, a strike on 龙天宇 takes 30 - 5 = 25, and one on the defending
        // 苏婉儿 takes (30 - 5) / 2 = 12 by integer division.
        int heroHit = 30 - hero.currentStats[2] / 2, girlHit = (30 - girl.currentStats[2] / 2) / 2;
        // Which ally each monster picks is open, so the checks only ask that each loss is a whole
        // number of strikes and that two strikes landed in all.
        assertEquals(0, (hero.maxHp - hero.currentHp) % heroHit + (girl.maxHp - girl.currentHp) % girlHit);
        assertEquals(2, (hero.maxHp - hero.currentHp) / heroHit + (girl.maxHp - girl.currentHp) / girlHit);
        assertTrue(BattleScene.canEscape);
        press(RIGHT, RIGHT, RIGHT, FIRE);
        waitState(3);
        assertNull(Battle.current);
    }

    @Test
    public void skills() throws Throwable {
        Host.run("MainMidlet", BattleTest.class, "skillsJob");
    }

    /** A skill's cost and effect; a lasting one ticks and runs out; a miss still costs. */
    public static void skillsJob() throws Exception {
        enter(0, false);
        Character hero = ally(0), girl = ally(1);
        // Raising stat 3 to 10000, the opposite of the zeroing used elsewhere, keeps monster turns
        // from disturbing the HP values asserted below.
        hero.stats[3] = hero.currentStats[3] = girl.stats[3] = girl.currentStats[3] = 10000;
        Item.items[0].successRate = 100;
        int heroMp = hero.currentStats[5], girlMp = girl.currentStats[5];
        press(RIGHT, FIRE);
        waitIn("chooseFrom");
        assertEquals("剑气斩 内力5", panel(4).entryTexts[5][0]);
        assertArrayEquals(BattleUtil.toGlyphs("30"), panel(4).frameData[2][0]);
        press(FIRE, FIRE);
        waitIn("chooseCommand");
        assertEquals(heroMp - 5, hero.currentStats[5]);
        assertEquals(enemy(0).maxHp - 30, enemy(0).hp);
        // 回气诀 on 龙天宇, lasting one turn here: +10 at the next turn start, then gone
        Item.items[3].successRate = 100;
        Item.items[3].turns = 1;
        hero.currentHp = 50;
        press(FIRE, DOWN, FIRE, FIRE);
        waitIn("chooseCommand");
        assertEquals(60, hero.currentHp);
        assertEquals(girlMp - 6, girl.currentStats[5]);
        // 龙天宇 defends; 苏婉儿's 回春术 misses
        Item.items[1].successRate = 0;
        // From the kept cursor on the skill command, RIGHT makes 龙天宇 defend and LEFT below brings
        // 苏婉儿 back to skills.
        press(RIGHT, FIRE);
        waitIn("chooseCommand");
        press(LEFT, FIRE, FIRE, FIRE);
        waitIn("chooseCommand");
        assertEquals(60, hero.currentHp);
        assertEquals(girlMp - 6 - 8, girl.currentStats[5]);
    }

    @Test
    public void itemsAndShop() throws Throwable {
        Host.run("MainMidlet", BattleTest.class, "itemsAndShopJob");
    }

    /** 道具 uses a medicine up and the turn; 商店 takes silver; its medicines cost no turn. */
    public static void itemsAndShopJob() throws Exception {
        enter(0, false);
        Game squad = GameMain2.instance.squad;
        Character hero = ally(0), girl = ally(1);
        hero.currentHp = 10;
        int potions = count(0), pills = count(1);
        press(RIGHT, RIGHT, RIGHT, FIRE);
        waitIn("chooseFrom");
        assertArrayEquals(BattleUtil.toGlyphs("" + potions), panel(4).frameData[2][0]);
        press(FIRE, FIRE);
        waitIn("chooseCommand");
        // 10 + 60 = 70, so the potion restores 60 HP.
        assertEquals(70, hero.currentHp);
        assertEquals(potions - 1, count(0));
        // Using an item ends 龙天宇's turn.
        assertEquals("苏婉儿的回合", panel(4).entryTexts[0][0]);
        squad.gold = 100;
        press(RIGHT, FIRE);
        waitIn("shop");
        // These presses buy two pills, so 100 silver must be short of two at
        // Attack.attacks[1].price, leaving gold and bag unchanged.
        press(FIRE, DOWN, FIRE);
        waitOut("buy");
        assertEquals(100, squad.gold);
        assertEquals(pills, count(1));
        squad.gold = 500;
        press(FIRE, DOWN, FIRE);
        waitOut("buy");
        assertEquals(500 - 2 * Attack.attacks[1].price, squad.gold);
        assertEquals(pills + 2, count(1));
        girl.currentHp = 20;
        // RIGHT_SOFT leaves the shop, LEFT moves from 商店 to 道具, the first DOWN picks the pill and
        // the second picks 苏婉儿 as target.
        press(RIGHT_SOFT, LEFT, FIRE, DOWN, FIRE, DOWN, FIRE);
        waitIn("chooseCommand");
        // The pill heals half of maxHp, e.g. 20 + 100 / 2 = 70 for a maximum of 100.
        assertEquals(20 + girl.maxHp / 2, girl.currentHp);
        assertEquals(pills + 1, count(1));
        assertEquals("苏婉儿的回合", panel(4).entryTexts[0][0]);
    }

    @Test
    public void victory() throws Throwable {
        Host.run("MainMidlet", BattleTest.class, "victoryJob");
    }

    /** Each living member gains the battle's experience; level L needs expTable[L]; the loot. */
    public static void victoryJob() {
        enter(3, false);
        Game squad = GameMain2.instance.squad;
        Monster boss = enemy(0);
        Character hero = ally(0), girl = ally(1);
        // Both members gain the amount computed at 龙天宇's level, so 龙天宇 lands exactly on
        // expTable[4] and 苏婉儿 one point short.
        int exp = Character.computeExperience(hero.level, boss), gold = squad.gold, maxHp = hero.maxHp;
        hero.expPoints = BattleUtil.expTable[4] - exp;
        girl.expPoints = BattleUtil.expTable[4] - exp - 1;
        // One HP and a stat 3 of 0 let 龙天宇's first 攻击 end the battle.
        boss.hp = 1;
        boss.currentStats[3] = 0;
        press(FIRE, FIRE);
        waitState(3);
        assertEquals(4, hero.level);
        assertEquals(3, girl.level);
        // Levelling up keeps the points, so they stay at the threshold.
        assertEquals(BattleUtil.expTable[4], hero.expPoints);
        assertTrue(hero.maxHp > maxHp);
        assertEquals(gold + boss.gold, squad.gold);
        assertNull(Battle.current);
    }

    @Test
    public void defeat() throws Throwable {
        Host.run("MainMidlet", BattleTest.class, "defeatJob");
    }

    /** A stage with no escape refuses 逃跑; a lost battle on the map ends the game: the title. */
    public static void defeatJob() {
        enter(2, false);
        assertFalse(BattleScene.canEscape);
        // LEFT wraps the cursor from 攻击 to 逃跑; the refusal is a message, after which 龙天宇 still has
        // the turn.
        press(LEFT, FIRE);
        waitOut("say");
        assertTrue(ally(0).active);
        for (int i = 0; i < 2; i++) {
            ally(i).currentHp = 1;
            ally(i).currentStats[3] = 0;
        }
        // RIGHT wraps back to 攻击. After both allies attack, the monsters' turn fells the two 1-HP
        // allies, and state 13 is the title.
        press(RIGHT, FIRE, FIRE);
        waitIn("chooseCommand");
        press(FIRE, FIRE);
        waitState(13);
    }

    @Test
    public void scripted() throws Throwable {
        Host.run("MainMidlet", BattleTest.class, "scriptedJob");
    }

    /** Command 31: a defeat goes into the script's flag and the script goes on. */
    public static void scriptedJob() {
        enter(0, true);
        for (int i = 0; i < 2; i++) {
            ally(i).currentHp = 1;
            ally(i).currentStats[3] = 0;
        }
        press(FIRE, FIRE);
        waitIn("chooseCommand");
        press(FIRE, FIRE);
        waitState(3);
        // In the scripted battle the loss is written to flag 4 instead of ending the game, and the
        // party returns to the map alive.
        assertEquals(1, ScriptRunner.flags[4]);
        for (int i = 0; i < 2; i++) {
            assertTrue(((Character) GameMain2.instance.squad.actors[i]).currentHp >= 1);
            assertTrue(GameMain2.instance.squad.actors[i].alive);
        }
    }

    @Test
    public void rules() throws Throwable {
        Host.run("MainMidlet", BattleTest.class, "rulesJob");
    }

    /**
     * The experience formula; HP clamped, 0 is death; a lasting effect's turn via the pair, a hit's
     * HP change; the battle panels' bands and wrapped hint, and a panel stream with bars.
     */
    public static void rulesJob() throws Exception {
        toTitle(RIGHT_SOFT);
        // Stopping the loop and pausing keeps the game thread off the objects that the direct
        // calls below change.
        GameMain2.stopRunning();
        sleep(500);
        Monster[] table = GameMain2.loadMonsters(new short[]{0, 1, 2});
        Monster boss = table[2], thug = table[0];
        // For this boss each player level takes 10 off the reward: 80 at level 1, 50 at level 4,
        // and 0 by level 9.
        assertEquals(80, Character.computeExperience(1, boss));
        assertEquals(50, Character.computeExperience(4, boss));
        assertEquals(0, Character.computeExperience(9, boss));
        boss.level = 20;
        assertEquals(150, Character.computeExperience(1, boss));
        // expFactor is static, so the change holds for the rest of this job.
        BattleUtil.expFactor = 10;
        assertEquals(20, Character.computeExperience(1, thug));

        Item blow = new Item();
        blow.effectCodes[2] = 999;
        thug.hp = 1;
        // A +999 effect on 1 HP is clamped to maxHp. The -999 that follows leaves 0 HP, and update
        // then marks the monster dead.
        thug.applyItemEffects(blow);
        assertEquals(thug.maxHp, thug.hp);
        blow.effectCodes[2] = -999;
        thug.applyItemEffects(blow);
        thug.update();
        assertEquals(0, thug.hp);
        assertFalse(thug.alive);

        int[] status = {0, 0, 0, 0, 0x40};
        Character hero = Character.characters[0];
        hero.refreshStats(0);
        hero.currentHp = 50;
        // The same 0x40 bit is passed to applyBuff and sits in slot 4 of the status array; that
        // pairing is what makes the buff tick.
        hero.applyBuff(Item.items[3], 0x40);
        hero.applyStatus(status);
        assertEquals(60, hero.currentHp);
        // A heal is kept as negative damageTaken, so +10 HP gives -10, and bitter's heal of -10
        // gives +10.
        assertEquals(-10, hero.damageTaken);
        Attack bitter = new Attack();
        bitter.healAmount = -10;
        hero.useBagItemInBattle(bitter);
        assertEquals(10, hero.damageTaken);
        Monster wolf = table[1];
        wolf.applyBuff(Item.items[4], 0x40);
        wolf.applyStatus(status);
        assertEquals(wolf.maxHp - 8, wolf.hp);
        assertEquals(8, wolf.damageTaken);
        // On a monster already at 0 HP the effect changes nothing, so HP stays at 0.
        thug.applyBuff(Item.items[4], 0x40);
        assertEquals(0, thug.hp);

        SceneLoader ui = new SceneLoader(GameMain2.instance.engine);
        ui.load("/battle.bin");
        ui.panels[3].rebuildImages();
        // rebuildImages builds panel 3's bands, and band 2 comes out 70 wide.
        assertEquals(70, ui.panels[3].images[2].getWidth());
        EntryPanel shop = ui.panels[5];
        shop.labels[7] = "回春丹";
        // Painting wraps the label into textLines, and a short label stays on one line.
        shop.paint(Image.createImage(240, 320).getGraphics(), 0, 0);
        assertArrayEquals(new String[]{"回春丹"}, shop.textLines[7]);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // a zero header, no counters, two entries in 40 x 20 boxes: 4 rising bars (type 11), an index (type 10)
        out.write(new byte[13]);
        for (int v : new int[]{0, 0, 0, 2, 0, 0, 40, 20}) {
            out.writeShort(v);
        }
        out.write(new byte[4]);
        out.writeShort(11);
        out.writeInt(0xFF0000);
        out.writeBoolean(true);
        for (int v : new int[]{4, 0, 1, 0, 0, 40, 20}) {
            out.writeShort(v);
        }
        out.write(new byte[4]);
        out.writeShort(10);
        out.writeShort(7);
        EntryPanel bars = new EntryPanel(GameMain2.instance.engine);
        bars.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Four rising bars in a 40-wide box come out at 0, 10, 20 and 30.
        assertArrayEquals(new short[]{0, 10, 20, 30}, bars.frameData[0][0]);
        // The type-10 entry's short lands as the first parameter of entry 1.
        assertEquals(7, bars.entryParams[1][0]);
    }
}
