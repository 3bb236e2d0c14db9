/*
 * Models a party member on top of Actor. It keeps base, maximum and current HP, MP and SP, skill
 * ids, learned item ids and permanent bonuses, and rebuilds derived stats from them. refreshStats
 * does the full rebuild: it resets the maxima to base values, then layers on skills, usable items
 * and the stored bonuses, then copies the results into the current stat arrays. learnBook (for
 * some items), setSkillSlot and readState all go through it. readFrom loads definition data, while
 * readState and writeState save and restore progress in matching field order. Battle methods
 * adjust current HP and MP around the Actor versions and clamp them to the maxima.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class Character extends Actor {
    public int baseHp = 0;
    public int baseMp = 0;
    public int gender = 0;
    public int baseSp = 0;
    public int growthRate = 0;
    public int[] growthRates = new int[6];

    public int currentHp = 0;
    public int currentMp = 0;
    public int currentSp = 0;

    public int maxHp = 0;
    public int maxMp = 0;
    public int maxSp = 0;

    public short[] skillIds = new short[5];

    public int experience = 0;
    public Image[] portraits = new Image[0];
    public int[] values = new int[0];
    public String name = "";
    public static Character[] characters = new Character[0];
    public boolean loaded = false;

    final int size = 4;
    int cursor = 0;
    int flags = 0;
    /**
     * Snapshots of itemIds and skillIds, taken in readFrom after both arrays are loaded.
     */
    public short[] backupIds = null;
    public short[] backupSkillIds = null;
    /**
     * Permanent additive bonuses totalled by addBonuses and saved by writeState. refreshStats
     * reapplies them after resetMaxStats, so they survive every rebuild.
     */
    private short bonusAttackMin = 0;
    private short bonusAttackMax = 0;
    private short bonusDefense = 0;
    private short bonusLuck = 0;
    private short bonusMp = 0;
    private short bonusMagic = 0;
    private short bonusSpeed = 0;

    public static final short[][] statTemplates = new short[][]{{192, 191}, {205, 223}, {218, 255}};

    public Character() {
    }

    /**
     * Arrays are reallocated at the source's length, so the copy shares no array with the source.
     * Portraits, the backup arrays, the bonus fields, experience and loaded are not copied.
     */
    public void copyFrom(Named source) {
	super.copyFrom(source);
	Character other = (Character) source;
	baseHp = other.baseHp;
	baseMp = other.baseMp;
	baseSp = other.baseSp;
	gender = other.gender;
	growthRate = other.growthRate;
	growthRates = new int[other.growthRates.length];
	BattleUtil.copyArray(other.growthRates, 0, growthRates, 0, growthRates.length);
        currentHp = other.currentHp;
	currentMp = other.currentMp;
	currentSp = other.currentSp;
	maxHp = other.maxHp;
	maxMp = other.maxMp;
	maxSp = other.maxSp;
	skillIds = new short[other.skillIds.length];
	BattleUtil.copyArray(other.skillIds, 0, skillIds, 0, skillIds.length);
	values = new int[other.values.length];
	BattleUtil.copyArray(other.values, 0, values, 0, values.length);
	name = other.name;
    }

    /**
     * Overrides Actor's version and only zeroes experience. resetForBattle calls
     * super.clearTurnState directly so that Actor's turn state is cleared too.
     */
    public void clearTurnState() {
        experience = 0;
    }

    /**
     * Unlike resetForNewBattle, this leaves currentMp as it is and also zeroes experience.
     */
    public void resetForBattle() {
        super.clearTurnState();
        currentHp = maxHp;
	currentSp = maxSp;
	experience = 0;
    }

    /**
     * Return codes: 3 means the level is too low, or there is no owned block and the offered id is
     * not a block start. 0 means upgraded in place. 2 means an equal or higher id in the block is
     * already owned. 1 means the offer skips a step. 5 means a new block was added. For example,
     * owning 60 with bookIndex 2 gives 62: same block, not 61, and above 60, so 1.
     */
    public int learnBook(int bookIndex) {
	// Item ids are grouped in blocks of four, and offeredId is the id being offered. For example,
	// diff 3 gives id 63, which is in block 15 (ids 60..63).
	int offeredId = bookIndex + 60;
	int slotIndex = 0;
        // The level is tested before the slots, so it holds for an empty item list too.
        if (level < BattleUtil.levelThresholds[bookIndex]) {
	    return 3;
	}
	// Items with targetType 0 are never matched, so a block owned only through such items counts
	// as not owned.
	for (slotIndex = 0; slotIndex < itemIds.length; ++slotIndex) {
	    Item item = Item.items[itemIds[slotIndex]];
	    if (item.targetType == 0) {
		continue;
	    }

	    // Only the first usable slot in the same block decides the result. For example, owning 60
	    // with bookIndex 1 gives 61 = 60 + 1, which replaces the slot and returns 0.
	    if (offeredId / 4 == itemIds[slotIndex] / 4) {
		if (offeredId == itemIds[slotIndex] + 1) {
		    setItemId(slotIndex, offeredId);
		    if (Item.items[offeredId].targetType == 1) {
			refreshStats(0);
		    }
		    return 0;
		}
		if (offeredId <= itemIds[slotIndex]) {
		    return 2;
		}
		return 1;
	    }
	}

	// With no owned block, only the first id of a block can be learned. For example, bookIndex 4
	// gives 64, and 64 % 4 == 0, so it is appended and 5 is returned.
	if (offeredId % 4 == 0) {
	    addItemId(offeredId);
	    if (Item.items[offeredId].targetType == 1) {
		refreshStats(0);
	    }
	    return 5;
	}
	return 3;
    }

    /**
     * Skips the same targetType 0 items that learnBook ignores when matching.
     */
    private void applyItemIfUsable(final Item item) {
	if (item.targetType == 0) {
	    return;
	}

	applyItem(item);
    }

    /**
     * Percent fields scale the growth stats or baseHp with integer truncation. For example,
     * growthStats[0] 40 with attackPercent 25 adds 10; with 30 it adds 12, not 12.
     */
    public void applyItem(final Item item) {
	super.stats[0] += growthStats[0] * item.attackPercent / 100;
        super.stats[1] += growthStats[1] * item.attackPercent / 100;
        super.stats[2] += growthStats[2] * item.defensePercent / 100;
        super.stats[5] += growthStats[5] * item.mpPercent / 100;

        maxHp += baseHp * item.hpPercent / 100;
        maxHp += item.hpFlat;

	for (int i = 0; i < super.stats.length; ++i) {
	    super.stats[i] += item.growthStats[i];
	}

	for (int i = 0; i < super.attributes.length; ++i) {
            super.attributes[i] += item.baseAttributes[i];
	}
        // This overwrites the sum just added at index 1 with a value derived from baseAttributes.
        // attributes[2] must be non-zero, or the integer division throws ArithmeticException.
        super.attributes[1] = super.baseAttributes[1] + super.stats[2] / super.attributes[2];

	for (int row = 0; row < super.multipliers.length; ++row) {
	    // The last column of each multiplier row is left out of item bonuses.
	    for (int i = 0; i < super.multipliers[row].length - 1; ++i) {
                super.multipliers[row][i] += item.multiplierBonuses[row][i];
	    }
	}
        maxSp += item.spFlat;
    }

    /**
     * Unlike applyItem, the skill factors multiply the growth stats and baseHp directly, not as
     * percentages, and spFlat has no counterpart.
     */
    private void applySkill(final Skill skill) {
        super.stats[5] += growthStats[5] * skill.mpFactor;

	maxHp += baseHp * skill.hpFactor;
		maxHp += skill.hpBonus;

	for (int i = 0; i < super.stats.length; ++i) {
	    super.stats[i] += skill.growthStats[i];
	}

	for (int i = 0; i < super.attributes.length; ++i) {
            super.attributes[i] += skill.baseAttributes[i];
	}
        super.attributes[1] = super.baseAttributes[1] + super.stats[2] / super.attributes[2];

	for (int row = 0; row < super.multipliers.length; ++row) {
	    for (int i = 0; i < super.multipliers[row].length - 1; ++i) {
                super.multipliers[row][i] += skill.multiplierBonuses[row][i];
	    }
	}
    }

    public void creditDefeatedMonster(final Game game, final Battle battle) {
        // Only the first monster in the battle list is handled on each call; it is removed after a
        // hit that leaves it not alive, and its experience is credited at that point.
        if (battle.count > 0) {
            Monster monster = (Monster) battle.elements[0];
	    // The monster's level is set from opponentLevel before update runs, so its alive state and
	    // its level are current when experience is computed.
	    monster.setLevel(opponentLevel(monster));
	    monster.update();

            if (!monster.alive) {
		game.onMonsterBeaten(monster);
		// Experience comes from the gap between the monster's level and this character's level.
		experience += computeExperience(level, monster);
                battle.remove(0);
	    }
	}
    }

    /**
     * Experience rises with the level gap and is clamped to 0..expPoints*expCapMult. For example, expPoints
     * 10, diff 2, expLevelPercent 50 gives 10+10 = 20 before the clamp and the expFactor/5 scaling.
     */
    public static int computeExperience(final int level, final Actor ac) {
	final int diff = ac.level - level;
	final int base = BattleUtil.clamp(ac.expPoints + ac.expPoints * diff * BattleUtil.expLevelPercent / 100, 0, ac.expPoints * BattleUtil.expCapMult);
	// Scaling happens after the clamp. With expFactor 5 the clamped value is returned unchanged.
	return base * BattleUtil.expFactor / 5;
    }

    /**
     * Grows the array by one and appends the id, so each call copies every existing id.
     */
    public void addItemId(final int itemId) {
	final short[] expanded = new short[this.itemIds.length + 1];
        BattleUtil.copyArray(this.itemIds, 0, expanded, 0, this.itemIds.length);
	expanded[this.itemIds.length] = (short) itemId;

	this.itemIds = null;
        this.itemIds = expanded;
    }

    /**
     * Does not rebuild stats; learnBook calls refreshStats itself when it needs one.
     */
    public void setItemId(final int slot, final int itemId) {
        this.itemIds[slot] = (short) itemId;
    }

    public void onTurn(final Game game, final Battle battle) {
    }

    public void resetMaxStats() {
        super.resetMaxStats();
	maxHp = baseHp;
	maxMp = baseMp;
	maxSp = baseSp;
    }

    /**
     * Adds growth for the level difference, which may be negative. For example, growthRates[0] 3
     * going from level 5 to 8 adds 9. level is assigned last because both deltas use the old
     * level.
     */
    public void setLevel(int target) {
	for (int i = 0; i < super.growthStats.length; i++) {
	    super.growthStats[i] += growthRates[i] * (target - this.level);
	}
        // baseHp only becomes maxHp at the next resetMaxStats, which refreshStats runs right after
        // setLevel.
        baseHp += (target - this.level) * this.growthRate;
	this.level = target;
    }

    public void applyItemEffects(Item item) {
	// The percent part is applied and clamped before the flat part. For example, maxHp 200 with
	// effectCodes[3] 10 adds 20. currentSp is not clamped here.
	currentHp += item.effectCodes[3] * maxHp / 100;
        currentHp = BattleUtil.clamp(currentHp, 0, maxHp);
	currentHp += item.effectCodes[2];
        currentHp = BattleUtil.clamp(currentHp, 0, maxHp);
	currentMp += item.effectCodes[5] * maxMp / 100;
        currentMp = BattleUtil.clamp(currentMp, 0, maxMp);
	currentMp += item.effectCodes[4];
        currentMp = BattleUtil.clamp(currentMp, 0, maxMp);
	currentSp += item.effectCodes[6];
        super.applyItemEffects(item);
    }

    public void applyBuff(Item item, int buffFlags) {
        // HP is captured before the Actor call, so the 0x40 branch records the pre-buff value in
        // damageTaken.
        int hpBefore = currentHp;
        super.applyBuff(item, buffFlags);
        // A target that is no longer alive after the Actor call gets no HP or MP restore.
        if (!super.alive) {
            return;
        }
        currentHp += maxHp * item.hpPercent / 100;
        currentHp = BattleUtil.clamp(currentHp, 0, maxHp);
        currentHp += item.hpFlat;
        currentHp = BattleUtil.clamp(currentHp, 0, maxHp);
        currentMp += maxMp * item.ragePercent / 100;
        currentMp = BattleUtil.clamp(currentMp, 0, maxMp);
        currentMp += item.rageFlat;
        currentMp = BattleUtil.clamp(currentMp, 0, maxMp);
        if ((buffFlags & 0x40) != 0) {
            super.damageTaken = hpBefore;
        }
    }

    public void useBagItemInBattle(Attack attack) {
        // When statusFlags has bit 0x40, damageTaken becomes the HP lost across the Actor call.
        int hpBefore = currentHp;
        super.useBagItemInBattle(attack);
        if ((super.statusFlags & 0x40) != 0) {
            super.damageTaken = hpBefore - currentHp;
        }
    }

    public void applyStatus(int[] status) {
        super.applyStatus(status);
        if ((status[4] & 0x40) != 0) {
            super.damageTaken -= currentHp;
        }
    }

    public int useBagItem(final Attack attack) {
        int result = super.useBagItem(attack);
        if (result != 0) {
            return result;
        }
        // A non-zero result from the base call means the attack was already resolved. 4 means the
        // actor is not alive, so no heal is applied.
        if (!super.alive) {
            return 4;
        }

	// The percent heal is applied and clamped before the flat heal, the same as in applyBuff.
	currentHp += this.maxHp * attack.healPercent / 100;
	currentHp = BattleUtil.clamp(currentHp, 0, this.maxHp);
	currentHp += attack.healAmount;

	currentHp = BattleUtil.clamp(currentHp, 0, this.maxHp);
	return 0;
    }


    public void readFrom(final DataInputStream ds) {
	// The fields must be read in exactly this order after Named and Actor's own fields. An
	// IOException ends the read silently, keeps the fields read so far and leaves loaded false.
	super.readFrom(ds);
	try {
            baseHp = ds.readShort();
            baseMp = ds.readShort();
            gender = ds.readShort();
            baseSp = ds.readShort();
            this.growthRate = ds.readShort();
            this.growthRates = new int[ds.readShort()];
            for (int i = 0; i < this.growthRates.length; ++i) {
		this.growthRates[i] = ds.readShort();
	    }

            skillIds = new short[ds.readShort()];
            for (int j = 0; j < skillIds.length; ++j) {
                skillIds[j] = ds.readShort();
	    }

	    backupIds = null;
            // Captures itemIds as they stand after super.readFrom.
            backupIds = new short[itemIds.length];
            BattleUtil.copyArray(itemIds, 0, backupIds, 0, itemIds.length);

	    backupSkillIds = null;
            backupSkillIds = new short[skillIds.length];
            BattleUtil.copyArray(skillIds, 0, backupSkillIds, 0, skillIds.length);
            name = ds.readUTF();
	    loaded = true;
	} catch (IOException ex) {
        }
    }

    /**
     * Pulls each current value into the range 0 to its maximum, so it can be called after a
     * rebuild lowers a maximum.
     */
    public void clampStats() {
        for (int i = 0; i < super.currentStats.length; ++i) {
            super.currentStats[i] = BattleUtil.clamp(super.currentStats[i], 0, super.stats[i]);
	}

        for (int i = 0; i < super.currentAttributes.length; ++i) {
            super.currentAttributes[i] = BattleUtil.clamp(super.currentAttributes[i], 0, super.attributes[i]);
	}

        for (int i = 0; i < super.currentMultipliers.length; ++i) {
            for (int j = 0; j < super.currentMultipliers[i].length; ++j) {
                super.currentMultipliers[i][j] = BattleUtil.clamp(super.currentMultipliers[i][j], 0, super.multipliers[i][j]);
	    }
	}

	currentHp = BattleUtil.clamp(currentHp, 0, maxHp);
	currentMp = BattleUtil.clamp(currentMp, 0, maxMp);
	currentSp = BattleUtil.clamp(currentSp, 0, maxSp);
    }

    public void resetForNewBattle() {
        super.clearTurnState();
	currentHp = this.maxHp;
	currentMp = 0;
	currentSp = maxSp;
    }

    /**
     * Order matters: the level change first updates baseHp and growthStats, resetMaxStats then
     * takes the new base values, and skills, items and bonuses are stacked on top. A skill slot of
     * -1 is empty.
     */
    public void refreshStats(final int levelGain) {
	if (levelGain != 0) {
            this.setLevel(this.level + levelGain);
	}

	resetMaxStats();
        super.attributes[1] += super.stats[2] / super.attributes[2];

	for (int i = 0; i < skillIds.length; ++i) {
	    if (skillIds[i] == -1) {
		continue;
	    }
	    applySkill(Skill.arms[skillIds[i]]);
	}

	for (int i = 0; i < itemIds.length; ++i) {
	    applyItemIfUsable(Item.items[itemIds[i]]);
	}

	// Bonuses go in after items so that they match what addBonuses applies directly. Luck is
	// stored scaled by 100.
	super.stats[0] += bonusAttackMin;
	super.stats[1] += bonusAttackMax;
	super.stats[2] += bonusDefense;
	super.stats[4] += bonusLuck * 100;
	super.stats[5] += bonusMp;
        super.multipliers[0][0] += bonusMagic;
        super.multipliers[1][0] += bonusMagic;
        super.multipliers[2][0] += bonusMagic;
	maxMp += bonusSpeed;

        // Only current stat indexes 0, 1, 2 and 4 and the first 3x3 multipliers are synced. Other
        // current values keep what they held.
        super.currentStats[0] = super.stats[0];
        super.currentStats[1] = super.stats[1];
        super.currentStats[4] = super.stats[4];
        super.currentStats[2] = super.stats[2];
	for (int i = 0; i < 3; ++i) {
	    for (int j = 0; j < 3; ++j) {
                super.currentMultipliers[i][j] = super.multipliers[i][j];
	    }
	}
    }

    /**
     * -1 marks an empty slot. The old skill is returned to the inventory before the new one is
     * taken. The stats are then rebuilt and clamped so current values fit any lowered maxima.
     */
    public void setSkillSlot(final int index, final int newId) {
	if (skillIds[index] != -1) {
                Game.inventory.returnArm(skillIds[index]);
	}
	if (newId != -1) {
            Game.inventory.takeArm(newId);
	}

	skillIds[index] = (short) newId;
        refreshStats(0);
	clampStats();
    }

    public void readState(final DataInputStream ds) throws IOException {
	// Lengths are signed bytes written by writeState. A length above 127 reads back negative, and
	// the array allocation then throws.
	final byte skillsLen = ds.readByte();
	skillIds = new short[skillsLen];
	for (int i = 0; i < skillsLen; ++i) {
	    skillIds[i] = ds.readShort();
	}

	final byte itemsLen = ds.readByte();
	itemIds = new short[itemsLen];
	for (int i = 0; i < itemsLen; ++i) {
	    itemIds[i] = ds.readShort();
	}

        // Resets to initialLevel so that the refresh below can move up by the saved difference.
        // For example, initialLevel 1 and saved level 5 give setLevel(1), then refreshStats(4).
        this.setLevel(initialLevel);
	final int level = ds.readByte();
        currentMp = ds.readShort();
        expPoints = ds.readInt();
        alive = true;

	bonusAttackMin = ds.readShort();
	bonusAttackMax = ds.readShort();
	bonusDefense = ds.readShort();
	bonusLuck = ds.readShort();
	bonusMp = ds.readShort();
	bonusMagic = ds.readShort();
	bonusSpeed = ds.readShort();

	refreshStats(level - initialLevel);
	resetForNewBattle();
    }

    /**
     * The write order must mirror readState exactly. The level is written as one byte.
     */
    public void writeState(final DataOutputStream ds) throws IOException {
	ds.writeByte(skillIds.length);
	for (int i = 0; i < skillIds.length; ++i) {
	    ds.writeShort(skillIds[i]);
	}

	ds.writeByte(itemIds.length);
	for (int i = 0; i < itemIds.length; ++i) {
	    ds.writeShort(itemIds[i]);
	}

	ds.writeByte(level);
        ds.writeShort(currentMp);
        ds.writeInt(expPoints);

	ds.writeShort(bonusAttackMin);
	ds.writeShort(bonusAttackMax);
	ds.writeShort(bonusDefense);
	ds.writeShort(bonusLuck);
	ds.writeShort(bonusMp);
	ds.writeShort(bonusMagic);
	ds.writeShort(bonusSpeed);
    }

    /**
     * Accumulates the bonuses for saving and applies them immediately, the same way refreshStats
     * does, so no full rebuild is needed.
     */
    public void addBonuses(final short attackMin, final short attackMax, final short defense,
			   final short luck, final short mp, final short magic,
			   final short speed) {
	bonusAttackMin += attackMin;
	bonusAttackMax += attackMax;
	bonusDefense += defense;
	bonusLuck += luck;
	bonusMp += mp;
	bonusMagic += magic;
	bonusSpeed += speed;

	super.stats[0] += attackMin;
	super.stats[1] += attackMax;
	super.stats[2] += defense;
	super.stats[4] += luck * 100;
	super.stats[5] += mp;
        super.multipliers[0][0] += magic;
        super.multipliers[1][0] += magic;
        super.multipliers[2][0] += magic;
	maxMp += speed;

        super.currentStats[0] = super.stats[0];
        super.currentStats[1] = super.stats[1];
        super.currentStats[4] = super.stats[4];
        super.currentStats[2] = super.stats[2];
	for (int i = 0; i < 3; ++i) {
	    for (int j = 0; j < 3; ++j) {
                super.currentMultipliers[i][j] = super.multipliers[i][j];
	    }
	}
    }
}
