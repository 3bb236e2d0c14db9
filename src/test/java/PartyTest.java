/*
 * Checks the data tables loaded at the MIDlet's start and the rules of Character, Item and the
 * squad. Their methods are called directly from the job thread once a new game has built the
 * party. Expected values are hand sums of base stats, arms, passive skills and bonuses. rulesJob's
 * steps build on one another: the skills learned and the level raised early on are what the saved
 * state must bring back at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * The party data loaded at the MIDlet's start and the rules of Character, Item and the squad.
 */
public class PartyTest extends Play {
    @Test
    public void newGameMaxima() throws Throwable {
        Host.run("MainMidlet", PartyTest.class, "newGameJob");
    }

    /** New game rebuilds each member's maxima from level, arms, passive skills and bonuses. */
    public static void newGameJob() throws Exception {
        toTitle(RIGHT_SOFT);
        assertEquals(3, Character.characters.length);
        assertEquals("青铜剑", Skill.arms[0].name);
        assertEquals(2, Attack.attacks[3].category);
        assertEquals(68, Item.items.length);
        press(FIRE);
        // A nonzero maxHp for the hero shows that the new game has built the party's maxima.
        for (int i = 0; i < 100 && Character.characters[0].maxHp == 0; i++) {
            sleep(100);
        }
        Character hero = Character.characters[0];
        // base 12/18/8/40 + arms 0 (+5/+8) and 1 (+5 defence, +10 HP) + passive skill 60 (+2/+3/+1/+5, HP +5%)
        assertEquals(19, hero.stats[0]);
        assertEquals(29, hero.stats[1]);
        assertEquals(14, hero.stats[2]);
        assertEquals(45, hero.stats[5]);
        assertEquals(136, hero.maxHp);
        assertEquals(136, hero.currentHp);
        // Integer division: 5 + 14/4 = 5 + 3 = 8.
        assertEquals(5 + 14 / 4, hero.attributes[1]);
        assertEquals(2, Game.instance.count);

        hero.addBonuses((short) 1, (short) 0, (short) 2, (short) 0, (short) 0, (short) 0, (short) 0);
        // refreshStats(0) recomputes without a level change, so the bonuses show directly: 19+1 =
        // 20 and 14+2 = 16.
        hero.refreshStats(0);
        assertEquals(20, hero.stats[0]);
        assertEquals(16, hero.stats[2]);
        // attributes[1] is derived before the bonuses are added
        assertEquals(5 + 14 / 4, hero.attributes[1]);
        hero.refreshStats(2);
        assertEquals(3, hero.level);
        assertEquals(20 + 2 * 3, hero.stats[0]);
        // 160 + 10 + 8, where the 5% of 160 is 8.
        assertEquals(160 + 10 + 160 * 5 / 100, hero.maxHp);
        // A negative argument undoes the level gain exactly and returns to 20 and 136.
        hero.refreshStats(-2);
        assertEquals(20, hero.stats[0]);
        assertEquals(136, hero.maxHp);
        hero.currentStats[5] = 999;
        hero.currentHp = 999;
        // Current values above the maxima are cut down to them: 999→45 and 999→136.
        hero.clampStats();
        assertEquals(45, hero.currentStats[5]);
        assertEquals(136, hero.currentHp);
    }

    @Test
    public void rules() throws Throwable {
        Host.run("MainMidlet", PartyTest.class, "rulesJob");
    }

    /** Skill books, a flat HP bonus, copies of records, medicines, the bags and the saved state. */
    public static void rulesJob() throws Exception {
        toTitle(RIGHT_SOFT);
        press(FIRE);
        for (int i = 0; i < 100 && Character.characters[0].maxHp == 0; i++) {
            sleep(100);
        }
        Character hero = Character.characters[0];
        // books 16-19 teach skills 60-63, 20-23 skills 64-67; tier t needs BattleUtil.levelThresholds[t]
        assertEquals(2, hero.useBagItem(Attack.attacks[16]));
        assertEquals(3, hero.useBagItem(Attack.attacks[17]));
        assertEquals(5, hero.useBagItem(Attack.attacks[20]));
        hero.refreshStats(4);
        assertEquals(1, hero.useBagItem(Attack.attacks[18]));
        assertEquals(0, hero.useBagItem(Attack.attacks[17]));
        // The learned skills end up as 0, 61 and 64.
        assertArrayEquals(new short[]{0, 61, 64}, hero.itemIds);

        Item charm = new Item();
        charm.hpFlat = 50;
        int maxHp = hero.maxHp;
        // An item's hpFlat goes straight onto maxHp.
        hero.applyItem(charm);
        assertEquals(maxHp + 50, hero.maxHp);
        Character copy = new Character();
        copy.copyFrom(hero);
        // The copy's own level rise gives 20 more baseHp, measured against the hero's unchanged
        // value.
        copy.setLevel(hero.level + 1);
        assertEquals(hero.baseHp + 20, copy.baseHp);
        charm.effectCodes = new short[]{0, 0, -30};
        Item copied = new Item();
        copied.copyFrom(charm);
        // copyFrom must carry the effect codes over with equal contents.
        assertArrayEquals(charm.effectCodes, copied.effectCodes);

        hero.currentHp = hero.maxHp - 10;
        // Code 0, and HP is healed only up to the maximum.
        assertEquals(0, hero.useBagItem(Attack.attacks[0]));
        assertEquals(hero.maxHp, hero.currentHp);
        hero.currentStats[5] = 0;
        hero.useBagItem(Attack.attacks[2]);
        assertEquals(30, hero.currentStats[5]);
        hero.currentHp = 0;
        hero.alive = false;
        // On a fallen member the medicine returns 4 and HP stays at 0.
        assertEquals(4, hero.useBagItem(Attack.attacks[0]));
        assertEquals(0, hero.currentHp);

        Game squad = Game.instance;
        // 200 is clamped to the stack cap of 99.
        squad.addToItemBag(0, 200);
        assertEquals(99, squad.itemBagCounts[BattleUtil.indexOf(0, squad.itemBagIds)]);
        int kinds = squad.itemBagIds.length;
        squad.consumeItem(21);
        // The whole entry for item 21 is removed, so the bag has one kind fewer.
        assertEquals(kinds - 1, squad.itemBagIds.length);
        assertEquals(-1, BattleUtil.indexOf(21, squad.itemBagIds));
        // Wearing arm 4 in slot 0 takes it out of the bag and puts the previous arm 0 back, giving
        // 2.
        hero.setSkillSlot(0, 4);
        assertEquals(-1, BattleUtil.indexOf(4, squad.armBagIds));
        assertEquals(2, squad.armBagCounts[BattleUtil.indexOf(0, squad.armBagIds)]);

        hero.expPoints = 77;
        squad.gold = 1234;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        squad.writeState(new DataOutputStream(bytes));
        hero.expPoints = 0;
        hero.itemIds = new short[0];
        hero.skillIds = new short[]{-1, -1, -1, -1};
        squad.gold = 0;
        // Every field changed here must come back from the bytes written above, including the
        // member count of 2.
        squad.leaveMember(1);
        squad.readState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(77, hero.expPoints);
        assertEquals(1234, squad.gold);
        assertEquals(2, squad.count);
        assertArrayEquals(new short[]{0, 61, 64}, hero.itemIds);
        assertEquals(4, hero.skillIds[0]);
        // Level 1 plus the earlier refreshStats(4) gives 5.
        assertEquals(5, hero.level);
        // level 5 base 24, arms 4 +15, skill 61 +4
        assertEquals(24 + 15 + 4, hero.stats[0]);
    }
}
