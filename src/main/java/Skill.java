import java.io.DataInputStream;
import java.io.IOException;

/**
 * Arms (ArmData): worn in Character.skillIds, kept in the squad's arms bag.
 */
public class Skill extends Goods {
    public static Skill[] arms = new Skill[0];
    public int reqLevel = 0;
    /**
     * Required gender (Character.gender); 2 or more means either.
     */
    public int reqGender = 2;
    /**
     * Owner character id; 4 means anyone.
     */
    public int reqOwner = 4;
    public int slotIndex = 0;
    public int mpFactor = 0;
    public int hpFactor = 0;
    public int hpBonus = 0;

    public void readFrom(DataInputStream ds) {
	super.readFrom(ds);
	// On a short record the fields not reached keep their defaults, where 2 and 4 mean no gender
	// or owner limit.
	try {
	    reqLevel = ds.readShort();
	    reqGender = ds.readShort();
	    reqOwner = ds.readShort();
	    slotIndex = ds.readShort();
	    mpFactor = ds.readShort();
	    hpFactor = ds.readShort();
	    hpBonus = ds.readShort();
	} catch (IOException ex) {
	}
    }
}
