import java.io.DataInputStream;
import java.io.IOException;

/**
 * Items (ItemData): medicines (kind 0) and skill books (kind 1), kept in the squad's item bag.
 * category 2 is used on the whole party. growthStats[5] restores MP.
 */
public class Attack extends Goods {
    public static Attack[] attacks = new Attack[0];
    public int kind = 0;
    public int category = 0;
    public int healPercent = 0;
    public int healAmount = 0;

    public void readFrom(DataInputStream ds) {
	super.readFrom(ds);
	try {
	    // Read in this order after the Goods part, each as a signed 16-bit value. A failed read
	    // leaves the remaining fields unchanged.
	    kind = ds.readShort();
	    category = ds.readShort();
	    healPercent = ds.readShort();
	    healAmount = ds.readShort();
	} catch (IOException ex) {
	}
    }
}
