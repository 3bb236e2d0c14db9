import java.io.IOException;

/**
 * The party's data: MateData (Character), ArmData (Skill), ItemData (Attack), SkillData (Item),
 * MonsterData (Monster) with its offsets, the unread *Data.png id tables and OwnTeam (Game).
 * stats: 0/1 attack low/high, 2 defence, 3 dodge x100, 4 luck x100, 5 MP.
 */
class PartyData {
    /** An actor's own attributes and multipliers; an item or skill adds nothing to them. */
    static final int[] ATTRS = {10, 5, 4}, NO_ATTRS = new int[3];
    /**
     * named writes mult.length and mult[0].length as the table's shape, so a multiplier table
     * needs at least one row and rows of equal length; here each row is 100, 0, 0.
     */
    static final int[][] MULT = {{100, 0, 0}, {100, 0, 0}, {100, 0, 0}}, NO_MULT = new int[3][3];
    /**
     * Six zero stats, one per growth slot listed above.
     */
    static final int[] NONE = new int[6];

    static void write() throws IOException {
        mates();
        arms();
        items();
        skills();
        monsters();
        ownTeam();
    }

    /** Named.readFrom: id; name, description, upgradeText, nextLevelText; growthStats; baseAttributes; multiplierBonuses. */
    static DataGen.Bin named(DataGen.Bin b, int id, String name, String text, String up, String next, int[] growth)
            throws IOException {
        return named(b, id, name, text, up, next, growth, NO_ATTRS, NO_MULT);
    }

    static DataGen.Bin named(DataGen.Bin b, int id, String name, String text, String up, String next, int[] growth,
                             int[] attrs, int[][] mult) throws IOException {
        b.writeShort(id);
        b.writeUTF(name);
        b.writeUTF(text);
        b.writeUTF(up);
        b.writeUTF(next);
        b.table(growth);
        b.table(attrs);
        b.shorts(mult.length, mult[0].length);
        for (int[] row : mult) {
            b.shorts(row);
        }
        return b;
    }

    /** Actor.readFrom after Named: level, expPoints, itemIds. */
    static void actor(DataGen.Bin b, int level, int expPoints, int... itemIds) throws IOException {
        b.shorts(level, expPoints);
        b.table(itemIds);
    }

    /**
     * Character.readFrom after Actor: baseHp, baseMp, gender (0 male, 1 female), baseSp,
     * growthRate; growthRates; skillIds (worn arms per slot, -1 empty); name.
     */
    static void mate(DataGen.Bin b, int id, String name, String text, int gender, int level, int[] growth, int[] rates,
                     int hp, int hpRate, int[] skills, int[] worn) throws IOException {
        named(b, id, name, text, "", "", growth, ATTRS, MULT);
        // The mate's skills list is written as the Actor itemIds; the worn list goes into skillIds
        // below.
        actor(b, level, 0, skills);
        // baseMp is always 100 and baseSp always 50; only baseHp, gender and growthRate vary per
        // mate.
        b.shorts(hp, 100, gender, 50, hpRate);
        b.table(rates);
        b.table(worn);
        // The record's own name, shown in the party lists; command 15 drops the family name.
        b.writeUTF(name);
    }

    static void mates() throws IOException {
        DataGen.Bin b = new DataGen.Bin();
        // The leading count must equal the number of records that follow; the same holds for each
        // table's first writeShort below.
        b.writeShort(3);
        mate(b, 0, "龙天宇", "少年剑客", 0, 1, new int[]{12, 18, 8, 500, 300, 40}, new int[]{3, 4, 2, 50, 30, 8},
                120, 20, new int[]{0, 60}, new int[]{0, 1, -1, -1});
        mate(b, 1, "苏婉儿", "江南才女", 1, 1, new int[]{8, 12, 6, 800, 400, 60}, new int[]{2, 3, 2, 60, 40, 10},
                90, 15, new int[]{1, 3}, new int[]{-1, 1, -1, -1});
        mate(b, 2, "铁牛", "憨厚猛汉", 0, 2, new int[]{16, 22, 10, 200, 200, 20}, new int[]{4, 5, 3, 30, 20, 5},
                160, 25, new int[]{2, 4}, new int[]{-1, -1, -1, -1});
        b.save("/MateData.bin");
    }

    /**
     * Skill.readFrom: Named; price, sellPrice; reqLevel, reqGender (2 either), reqOwnerId
     * (owner id, 4 anyone), slotIndex, mpFactor, hpFactor, hpBonus.
     */
    static void arm(DataGen.Bin b, int id, String name, String text, int price, int slot, int level, int gender,
                    int owner, int hpBonus, int... growth) throws IOException {
        named(b, id, name, text, "", "", growth);
        // sellPrice is price / 2 with integer division, e.g. 150 gives 75; mpFactor and hpFactor
        // are always 0.
        b.shorts(price, price / 2, level, gender, owner, slot, 0, 0, hpBonus);
    }

    static void arms() throws IOException {
        DataGen.Bin b = new DataGen.Bin();
        b.writeShort(8);
        // After the text come price, slot, level, gender, owner and hpBonus, then six growth
        // stats. For example, id 4 needs level 5 and adds attack 15 to 20, and id 7 is limited to
        // owner 1.
        arm(b, 0, "青铜剑", "寻常铁匠打造的青铜剑", 100, 0, 1, 2, 4, 0, 5, 8, 0, 0, 0, 0);
        arm(b, 1, "布衣", "粗布缝制的衣衫", 80, 1, 1, 2, 4, 10, 0, 0, 5, 0, 0, 0);
        arm(b, 2, "头巾", "挡风遮尘的头巾", 60, 2, 1, 2, 4, 0, 0, 0, 2, 100, 0, 0);
        arm(b, 3, "玉佩", "温润的护身玉佩", 120, 3, 1, 2, 4, 20, 0, 0, 0, 0, 200, 10);
        arm(b, 4, "玄铁剑", "重剑无锋，五级方可使用", 800, 0, 5, 2, 4, 0, 15, 20, 0, 0, 0, 0);
        arm(b, 5, "绣花鞋", "女子穿的绣花鞋", 90, 3, 1, 1, 4, 0, 0, 0, 1, 300, 0, 0);
        arm(b, 6, "虎皮甲", "男子穿的虎皮甲", 200, 1, 1, 0, 4, 30, 0, 0, 9, 0, 0, 0);
        arm(b, 7, "碧玉簪", "苏婉儿的专属发簪", 150, 2, 1, 2, 1, 0, 0, 0, 2, 0, 300, 15);
        b.save("/ArmData.bin");
        // One zero per arm, eight in all.
        DataGen.intTable("/ArmData.png", 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Attack.readFrom: Named (growthStats[5] restores MP); price, sellPrice; kind (0 medicine,
     * 1 skill book, 2 keepsake), category (2 whole party), healPercent, healAmount.
     */
    static void item(DataGen.Bin b, int id, String name, String text, int price, int sell, int kind, int category,
                     int percent, int amount, int mp) throws IOException {
        // The item's MP restore is the last of the six growth stats; the other five are 0.
        named(b, id, name, text, "", "", new int[]{0, 0, 0, 0, 0, mp});
        b.shorts(price, sell, kind, category, percent, amount);
    }

    static void items() throws IOException {
        DataGen.Bin b = new DataGen.Bin();
        b.writeShort(24);
        item(b, 0, "金创药", "恢复六十点生命", 20, 10, 0, 0, 0, 60, 0);
        item(b, 1, "大还丹", "恢复一半生命", 60, 30, 0, 0, 50, 0, 0);
        item(b, 2, "回气散", "恢复三十点内力", 30, 15, 0, 0, 0, 0, 30);
        item(b, 3, "九转丹", "全体恢复四成生命", 150, 75, 0, 2, 40, 0, 0);
        item(b, 4, "玉佩信物", "故人所赠，不能出售", 0, 0, 2, 0, 0, 0, 0);
        // Ids 5 to 15 are unnamed fillers so ids keep matching record positions and the books
        // start at 16.
        for (int id = 5; id < 16; id++) {
            item(b, id, "无名", "", 0, 0, 0, 0, 0, 0, 0);
        }
        String[] tiers = {"一", "二", "三", "四"};
        for (int id = 16; id < 24; id++) {
            // id % 4 picks the tier, so 16 to 19 and 20 to 23 both run 一 to 四; ids below 20 are
            // the 内功心法 books.
            String book = (id < 20 ? "内功心法" : "凌波微步") + "·" + tiers[id % 4];
            item(b, id, book, "秘籍，领悟" + book, 200, 100, 1, 0, 0, 0, 0);
        }
        b.save("/ItemData.bin");
        DataGen.intTable("/ItemData.png", new int[24]);
    }

    /**
     * Item.readFrom after Named: rageFlat, ragePercent, hpBonus, mpCost, spFlat, hpFlat,
     * mpPercent, hpPercent, attackPercent, defensePercent, successRate, range; equippable; extra;
     * stackable; count, targetType (0 none, 1 passive, 2 one enemy, 3 all enemies, 4 one ally),
     * useCount, turns; name; description; animationId; soundId; effectCodes (2 HP, 3 HP%, 4 flat
     * rage, 5 rage%, 6 SP).
     */
    static void skill(DataGen.Bin b, int id, String name, String text, String up, String next, int[] growth,
                      int mpCost, int hpFlat, int hpPercent, int target, int turns, int hp) throws IOException {
        named(b, id, name, text, up, next, growth);
        // successRate is always 90; mpCost, hpFlat and hpPercent are the only varying fields here.
        b.shorts(0, 0, 0, mpCost, 0, hpFlat, 0, hpPercent, 0, 0, 90, 0);
        b.writeBoolean(false);
        b.writeShort(0);
        b.writeBoolean(false);
        // count 1, targetType, useCount 1, turns.
        b.shorts(1, target, 1, turns);
        b.writeUTF(name);
        b.writeUTF(text);
        b.shorts(0, 0);
        // effectCodes carry hp at index 2, the HP code; a negative value damages, e.g. -30 for
        // 剑气斩.
        b.table(0, 0, hp, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    static void skills() throws IOException {
        DataGen.Bin b = new DataGen.Bin();
        // 68 records: 60 combat or filler skills, then eight tiered arts at 60 to 67, in the same
        // order as item books 16 to 23.
        b.writeShort(68);
        skill(b, 0, "剑气斩", "剑气伤敌三十点", "无", "无", NONE, 5, 0, 0, 2, 0, -30);
        skill(b, 1, "回春术", "为一名同伴恢复四十点生命", "无", "无", NONE, 8, 0, 0, 4, 0, 40);
        skill(b, 2, "狂风刀", "横扫全体敌人二十点", "无", "无", NONE, 10, 0, 0, 3, 0, -20);
        skill(b, 3, "回气诀", "三回合内每回合恢复十点生命", "无", "无", NONE, 6, 10, 0, 4, 3, 0);
        skill(b, 4, "毒掌", "三回合内每回合伤敌八点", "无", "无", NONE, 6, -8, 0, 2, 3, 0);
        for (int id = 5; id < 60; id++) {
            skill(b, id, "无名", "", "", "", NONE, 0, 0, 0, 0, 0, 0);
        }
        String[] tiers = {"一", "二", "三", "四"};
        for (int t = 0; t < 8; t++) {
            // tier runs 1 to 4, so tiers[tier] is the next tier's numeral. For example, t = 1
            // gives 二重 with next 三重, and tier 4 has no next.
            int tier = t % 4 + 1;
            String name = (t < 4 ? "内功心法" : "凌波微步") + tiers[t % 4] + "重";
            String next = tier < 4 ? (t < 4 ? "内功心法" : "凌波微步") + tiers[tier] + "重" : "已是最高";
            // Inner arts raise attack low/high, defence and MP by tier (tier 3: 6, 9, 3 and MP
            // 15); footwork raises only dodge, by 100 per tier.
            int[] growth = t < 4 ? new int[]{2 * tier, 3 * tier, tier, 0, 0, 5 * tier} : new int[]{0, 0, 0, 100 * tier, 0, 0};
            skill(b, 60 + t, name, t < 4 ? "提升攻击与内力" : "提升闪避", "读" + next + "秘籍", next, growth,
                    0, 0, t < 4 ? 5 * tier : 0, 1, 0, 0);
        }
        b.save("/SkillData.bin");
        DataGen.intTable("/SkillData.png", new int[68]);
    }

    /** Monster.readFrom: Named, Actor (level, expPoints = experience yield, itemIds), maxHp, gold. */
    static void monsters() throws IOException {
        DataGen.Bin b = new DataGen.Bin();
        b.writeShort(3);
        String[] names = {"山贼", "野狼", "贼首"};
        int[][] stats = {{12, 16, 4, 0, 0, 0}, {14, 19, 3, 300, 0, 0}, {22, 30, 10, 200, 0, 0}};
        int[][] values = {{1, 10, 40, 15}, {2, 15, 60, 5}, {4, 50, 150, 80}};
        // One start offset per monster plus the end offset, so monster i spans offsets[i] to
        // offsets[i + 1]; offsets[0] comes after the leading count.
        int[] offsets = new int[4];
        for (int i = 0; i < 3; i++) {
            offsets[i] = b.size();
            named(b, i, names[i], "", "", "", stats[i], ATTRS, MULT);
            // Only the third monster carries an item, id 4.
            actor(b, values[i][0], values[i][1], i == 2 ? new int[]{4} : new int[0]);
            // maxHp, then gold.
            b.shorts(values[i][2], values[i][3]);
        }
        offsets[3] = b.size();
        b.save("/MonsterData.bin");
        DataGen.intTable("/MonsterData.png", offsets);
    }

    /**
     * Game.readFrom: s8 members + s16 ids; s32 silver; arms bag ids, counts; item bag ids, counts;
     * slot ids, values; type ids, values.
     */
    static void ownTeam() throws IOException {
        DataGen.Bin b = new DataGen.Bin();
        // The member count is a single byte and must match the number of ids written next.
        b.writeByte(2);
        b.shorts(0, 1);
        b.writeInt(500);
        // Each id table is followed by a count table of the same length; here arms 0, 4, 5, 6 and
        // 7 are held once each.
        b.table(0, 4, 5, 6, 7).table(1, 1, 1, 1, 1);
        // Item ids with their counts, e.g. five of id 0 and two of id 1.
        b.table(0, 1, 2, 3, 4, 16, 17, 19, 20, 21).table(5, 2, 3, 1, 1, 1, 1, 1, 1, 1);
        // Single-entry slot and type tables: slot 1 with value 3, type 2 with value 5.
        b.table(1).table(3).table(2).table(5);
        b.save("/OwnTeam.bin");
    }
}
