import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The squad: party members, silver, the arms bag (armBagIds/armBagCounts, ArmData ids) and the item
 * bag (itemBagIds/itemBagCounts, ItemData ids), at most 99 of each, and the scripts' slot and type
 * tables.
 */
public class Game extends ActorTeam {
    public static Game instance;
    public static Game inventory;
    public int gold = 0;
    public short[] armBagIds = new short[0];
    public short[] armBagCounts = new short[0];
    public short[] itemBagIds = new short[0];
    public short[] itemBagCounts = new short[0];
    public short[] slotIds = new short[0];
    public short[] slotValues = new short[0];
    public short[] typeIds = new short[0];
    public short[] typeValues = new short[0];

    public Game() {
	// Both statics point at the newest Game, so constructing another replaces it for every caller.
	instance = this;
	inventory = this;
	actors = new Actor[3];
    }

    /**
     * /OwnTeam.bin and the squad part of a save: s8 count + count s16 member ids; s32 silver;
     * four tables (arms bag, item bag, slots, types), each s16 n + n (s16 id, s16 value).
     */
    public void readFrom(DataInputStream ds) {
	try {
	    // count is reset first, so the file's members replace the old squad instead of being
	    // skipped as already joined.
	    count = 0;
	    // The count is a signed byte; zero or a negative value adds no member.
	    int members = ds.readByte();
	    for (int i = 0; i < members; ++i) {
		joinMember(ds.readShort());
	    }
	    // On an IOException the read stops quietly; fields not yet reached keep their earlier
	    // values.
	    gold = ds.readInt();
	    // The table order must match writeState exactly, since nothing in the stream names a
	    // table.
	    armBagIds = readTable(ds);
	    armBagCounts = readTable(ds);
	    itemBagIds = readTable(ds);
	    itemBagCounts = readTable(ds);
	    slotIds = readTable(ds);
	    slotValues = readTable(ds);
	    typeIds = readTable(ds);
	    typeValues = readTable(ds);
	} catch (IOException ex) {
	}
    }

    private short[] readTable(DataInputStream ds) throws IOException {
	// The length is a signed 16-bit value.
	short[] values = new short[ds.readShort()];
	for (int i = 0; i < values.length; ++i) {
	    values[i] = ds.readShort();
	}
	return values;
    }

    private void writeTable(DataOutputStream ds, short[] values) throws IOException {
	ds.writeShort(values.length);
	for (int i = 0; i < values.length; ++i) {
	    ds.writeShort(values[i]);
	}
    }

    /**
     * The squad followed by every character's own state.
     */
    public void writeState(DataOutputStream ds) throws IOException {
	// Written as one byte because readFrom reads the member count with readByte.
	ds.writeByte(count);
	for (int i = 0; i < count; ++i) {
	    ds.writeShort(memberIds[i]);
	}
	ds.writeInt(gold);
	writeTable(ds, armBagIds);
	writeTable(ds, armBagCounts);
	writeTable(ds, itemBagIds);
	writeTable(ds, itemBagCounts);
	writeTable(ds, slotIds);
	writeTable(ds, slotValues);
	writeTable(ds, typeIds);
	writeTable(ds, typeValues);
	// Character states follow the squad in array order, so readState needs the same
	// Character.characters length.
	for (int i = 0; i < Character.characters.length; ++i) {
	    Character.characters[i].writeState(ds);
	}
    }

    public void readState(DataInputStream ds) throws IOException {
	readFrom(ds);
	for (int i = 0; i < Character.characters.length; ++i) {
	    Character.characters[i].readState(ds);
	}
    }

    /**
     * Back to the starting squad of /OwnTeam.bin.
     */
    public void clearSquad() {
	// "/OwnTeam.bin".getClass() is String.class; the leading slash resolves the path from the jar
	// root. Character states are not touched.
	readFrom(new DataInputStream("/OwnTeam.bin".getClass().getResourceAsStream("/OwnTeam.bin")));
    }

    public void joinMember(int id) {
	// Only the first count ids are members, and ids past count are left there by leaveMember, so a
	// match past count does not block joining. A full squad ignores the call.
	if (BattleUtil.indexOf(id, memberIds) >= 0 && BattleUtil.indexOf(id, memberIds) < count || count == memberIds.length) {
	    return;
	}
	memberIds[count] = (short) id;
	actors[count++] = Character.characters[id];
    }

    public void leaveMember(int id) {
	int slot = BattleUtil.indexOf(id, memberIds);
	if (slot < 0 || slot >= count) {
	    return;
	}
	// Shifts later members down one to keep the squad contiguous; the freed actor slot is cleared
	// after the loop.
	for (--count; slot < count; ++slot) {
	    memberIds[slot] = memberIds[slot + 1];
	    actors[slot] = actors[slot + 1];
	}
	actors[count] = null;
    }

    public void setSlot(int id, int value) {
	setTableValue(0, id, value);
    }

    /**
     * Sets the value of id in the slot table (type 0) or the type table (type 1).
     */
    public void setTableValue(int type, int id, int value) {
	// Any type other than 0 selects the type table.
	short[] ids = type == 0 ? slotIds : typeIds;
	short[] values = type == 0 ? slotValues : typeValues;
	int i = BattleUtil.indexOf(id, ids);
	// An unknown id is appended with value 0, then set below.
	if (i < 0) {
	    i = ids.length;
	    ids = grow(ids, id);
	    values = grow(values, 0);
	}
	// The value is truncated to 16 bits.
	values[i] = (short) value;
	if (type == 0) {
	    slotIds = ids;
	    slotValues = values;
	} else {
	    typeIds = ids;
	    typeValues = values;
	}
    }

    private static short[] grow(short[] values, int last) {
	// Always allocates a new array one longer, so the caller must store the result.
	short[] grown = new short[values.length + 1];
	BattleUtil.copyArray(values, 0, grown, 0, values.length);
	grown[values.length] = (short) last;
	return grown;
    }

    private static short[] drop(short[] values, int index) {
	// index must lie within the array. For example, dropping index 1 from {5, 7, 9} gives {5, 9}.
	short[] shrunk = new short[values.length - 1];
	BattleUtil.copyArray(values, 0, shrunk, 0, index);
	BattleUtil.copyArray(values, index + 1, shrunk, index, shrunk.length - index);
	return shrunk;
    }

    /**
     * Changes the count of id in the arms bag or the item bag, 0 to 99; a stack at 0 leaves the bag.
     */
    private void stock(boolean arms, int id, int delta) {
	// ids and counts are parallel arrays and are always replaced together.
	short[] ids = arms ? armBagIds : itemBagIds;
	short[] counts = arms ? armBagCounts : itemBagCounts;
	int i = BattleUtil.indexOf(id, ids);
	if (i < 0) {
	    // Taking away an id that is not held does nothing, so no empty stack is created.
	    if (delta <= 0) {
		return;
	    }
	    i = ids.length;
	    ids = grow(ids, id);
	    counts = grow(counts, 0);
	}
	// The count is clamped to 0..99. For example, 98 + 5 gives 99, and 3 - 5 gives 0.
	counts[i] = (short) BattleUtil.clamp(counts[i] + delta, 0, 99);
	// A stack at 0 is removed, so the bag never holds a zero count.
	if (counts[i] == 0) {
	    ids = drop(ids, i);
	    counts = drop(counts, i);
	}
	if (arms) {
	    armBagIds = ids;
	    armBagCounts = counts;
	} else {
	    itemBagIds = ids;
	    itemBagCounts = counts;
	}
    }

    public void addToArmBag(int id, int count) {
	stock(true, id, count);
    }

    public void addToItemBag(int id, int count) {
	stock(false, id, count);
    }

    /**
     * Sells count of id: bag 0 is the arms bag, 1 and 2 the item bag.
     */
    public void sell(int bag, int id, int count) {
	// Any bag other than 0 is the item bag.
	stock(bag == 0, id, -count);
    }

    /**
     * Uses up one item of the item bag.
     */
    public void consumeItem(int id) {
	stock(false, id, -1);
    }

    /**
     * Takes one piece of arms out of the bag to be worn.
     */
    public void takeArm(int id) {
	stock(true, id, -1);
    }

    /**
     * Puts one worn piece of arms back into the bag.
     */
    public void returnArm(int id) {
	stock(true, id, 1);
    }

    /**
     * The silver a beaten monster leaves.
     */
    public void onMonsterBeaten(Monster monster) {
	// The silver total has no upper limit here.
	gold += monster.gold;
    }
}
