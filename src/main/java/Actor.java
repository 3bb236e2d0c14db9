import java.io.DataInputStream;
import java.io.IOException;

/**
 * A fighter: a party member or a monster. stats, attributes and multipliers are the maxima rebuilt
 * by resetMaxStats; currentStats, currentAttributes and currentMultipliers are the current values kept within them.
 * stats: 0/1 attack low/high, 2 defence, 3 and 4 (x100) dodge and luck, 5 MP.
 */
public class Actor extends Named {
    public short[] itemIds = new short[0];
    public int level = 1;
    public int initialLevel = 1;
    /**
     * A member's experience total, a monster's experience yield.
     */
    public int expPoints = 0;
    public boolean alive = true;
    public boolean active = false;
    public boolean dirty = false;
    public int[] stats = new int[6];
    public int[] currentStats = new int[6];
    public int[] attributes = new int[3];
    public int[] currentAttributes = new int[3];
    public int[][] multipliers = new int[3][3];
    public int[][] currentMultipliers = new int[3][3];
    public int damageTaken = 0;
    public int statusFlags = 0;
    public ActorMotion motion = null;
    public int width = 0;
    public int height = 0;

    /**
     * Refills the current values from the maxima and clears the popup state.
     */
    public void clearTurnState() {
	// Copy lengths come from the current arrays, so each maximum array must be at least as long: 6
	// for stats, 3 for attributes and 3 per multiplier row.
	BattleUtil.copyArray(stats, 0, currentStats, 0, currentStats.length);
	BattleUtil.copyArray(attributes, 0, currentAttributes, 0, currentAttributes.length);
	for (int i = 0; i < currentMultipliers.length; ++i) {
	    BattleUtil.copyArray(multipliers[i], 0, currentMultipliers[i], 0, currentMultipliers[i].length);
	}
	alive = true;
	statusFlags = 0;
	damageTaken = 0;
    }

    /**
     * Overwrites the maxima with the bases: growthStats, baseAttributes and multiplierBonuses.
     */
    public void resetMaxStats() {
	stats = copyOf(growthStats);
	attributes = copyOf(baseAttributes);
	for (int i = 0; i < multipliers.length; ++i) {
	    multipliers[i] = copyOf(multiplierBonuses[i]);
	}
    }

    public void setLevel(int target) {
	level = target;
    }

    public int opponentLevel(Monster monster) {
	return monster.level;
    }

    /**
     * The actor's own part of its battle turn: a monster picks whom it attacks; allies are
     * commanded by the player.
     */
    public void onTurn(Game squad, Battle battle) {
    }

    /**
     * A skill's effect beyond HP and MP: its growthStats change the current stats.
     */
    public void applyItemEffects(Item item) {
	for (int i = 0; i < currentStats.length && i < item.growthStats.length; ++i) {
	    // Each value stays between 0 and its maximum. For example, current MP 10 with maximum 40
	    // and a change of -15 becomes 0. Entries past the shorter of the two arrays are left
	    // alone.
	    currentStats[i] = BattleUtil.clamp(currentStats[i] + item.growthStats[i], 0, stats[i]);
	}
    }

    /**
     * One turn of a lasting effect; buffFlags are kept for the damage popup (0x40 = heal).
     */
    public void applyBuff(Item item, int buffFlags) {
	statusFlags = buffFlags;
	damageTaken = 0;
    }

    /**
     * Uses an item on this actor; a healing item sets the heal flag 0x40.
     */
    public void useBagItemInBattle(Attack attack) {
	// The flag depends only on the heal fields, so an MP-only medicine leaves statusFlags at 0.
	statusFlags = attack.healPercent != 0 || attack.healAmount != 0 ? 0x40 : 0;
	useBagItem(attack);
    }

    public void applyStatus(int[] status) {
	// status needs at least five entries; only the fifth is used.
	statusFlags = status[4];
    }

    /**
     * A skill book (kind 1) answers with learnBook's codes; a medicine restores MP by
     * growthStats[5] and returns 0 so that the HP part follows.
     */
    public int useBagItem(Attack attack) {
	if (attack.kind == 1) {
	    // Book ids count from 16, so item 19 asks learnBook about d = 3.
	    return learnBook(attack.id - 16);
	}
	// A fallen actor gains no MP but still returns 0.
	if (alive) {
	    currentStats[5] = BattleUtil.clamp(currentStats[5] + attack.growthStats[5], 0, stats[5]);
	}
	return 0;
    }

    /**
     * Only party members learn skills; any other actor is too low.
     */
    public int learnBook(int diff) {
	return 3;
    }

    /**
     * Record layout after the Named part: level s16, expPoints s16, s16 n + n s16 itemIds.
     */
    public void readFrom(DataInputStream ds) {
	super.readFrom(ds);
	// Only IOException is caught. Fields read before a failure keep their new values, and later
	// fields keep their old ones.
	try {
	    level = ds.readShort();
	    // initialLevel keeps the level as read from the record.
	    initialLevel = level;
	    // Values are read as signed 16 bits, so stored values above 32767 come back negative.
	    expPoints = ds.readShort();
	    itemIds = new short[ds.readShort()];
	    for (int i = 0; i < itemIds.length; ++i) {
		itemIds[i] = ds.readShort();
	    }
	} catch (IOException ex) {
	}
    }

    public void copyFrom(Named source) {
	super.copyFrom(source);
	// source must be an Actor, or the cast throws ClassCastException.
	Actor other = (Actor) source;
	level = other.level;
	initialLevel = other.initialLevel;
	expPoints = other.expPoints;
	alive = other.alive;
	// A new array is made, so the copy and the source do not share itemIds.
	itemIds = new short[other.itemIds.length];
	BattleUtil.copyArray(other.itemIds, 0, itemIds, 0, itemIds.length);
	stats = copyOf(other.stats);
	currentStats = copyOf(other.currentStats);
	attributes = copyOf(other.attributes);
	currentAttributes = copyOf(other.currentAttributes);
	// Three rows, matching the 3x3 multiplier arrays.
	for (int i = 0; i < 3; ++i) {
	    multipliers[i] = copyOf(other.multipliers[i]);
	    currentMultipliers[i] = copyOf(other.currentMultipliers[i]);
	}
    }
}
