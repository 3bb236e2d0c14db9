import java.io.DataInputStream;
import java.io.IOException;

/**
 * Common head of every data record: id, texts and the stat tables. For an actor growthStats are
 * its level-scaled base stats; for an item or skill they are flat bonuses.
 */
public class Named {
    public int id = 0;
    public String name = "";
    public String description = "";
    public String upgradeText = "";
    public String nextLevelText = "";
    public int[] growthStats = new int[6];
    public int[] baseAttributes = new int[3];
    public int[][] multiplierBonuses = new int[3][3];

    /**
     * Record layout: id s16; name, description, upgradeText, nextLevelText UTF; s16 n + n s16
     * growthStats; s16 n + n s16 baseAttributes; s16 rows, s16 columns + values multiplierBonuses.
     */
    public void readFrom(DataInputStream ds) {
	try {
	    id = ds.readShort();
	    name = ds.readUTF();
	    description = ds.readUTF();
	    upgradeText = ds.readUTF();
	    nextLevelText = ds.readUTF();
	    // Array lengths come from the record, so they can differ from the defaults of 6, 3 and
	    // 3x3.
	    growthStats = readInts(ds, ds.readShort());
	    baseAttributes = readInts(ds, ds.readShort());
	    // One column count is shared by every row.
	    multiplierBonuses = new int[ds.readShort()][];
	    short columns = ds.readShort();
	    for (int i = 0; i < multiplierBonuses.length; ++i) {
		multiplierBonuses[i] = readInts(ds, columns);
	    }
	} catch (IOException ex) {
	}
    }

    static int[] readInts(DataInputStream ds, int length) throws IOException {
	int[] values = new int[length];
	for (int i = 0; i < length; ++i) {
	    values[i] = ds.readShort();
	}
	return values;
    }

    public void copyFrom(Named source) {
	id = source.id;
	name = source.name;
	description = source.description;
	upgradeText = source.upgradeText;
	nextLevelText = source.nextLevelText;
	// The arrays are copied so that the copy and the source never share stat tables; the strings
	// are immutable and shared.
	growthStats = copyOf(source.growthStats);
	baseAttributes = copyOf(source.baseAttributes);
	multiplierBonuses = new int[source.multiplierBonuses.length][];
	for (int i = 0; i < multiplierBonuses.length; ++i) {
	    multiplierBonuses[i] = copyOf(source.multiplierBonuses[i]);
	}
    }

    static int[] copyOf(int[] source) {
	int[] copy = new int[source.length];
	BattleUtil.copyArray(source, 0, copy, 0, source.length);
	return copy;
    }

    /**
     * A deep copy of the same runtime class.
     */
    public Named copy() {
	try {
	    // newInstance needs a public no-argument constructor; any failure makes copy return null.
	    Named copy = getClass().newInstance();
	    copy.copyFrom(this);
	    return copy;
	} catch (Exception ex) {
	    return null;
	}
    }
}
