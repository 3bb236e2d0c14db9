/*
 * Holds one item definition: flat and percent modifiers for HP, MP, attack, defense and rage,
 * usage settings, display text and effect codes. A static table holds all items by id. readFrom
 * fills the fields from a data stream after Named's own fields, in a fixed order, and copyFrom
 * duplicates another item field by field. Character uses the percent and flat fields when
 * rebuilding stats and effectCodes indexes 2 to 6 when an item is used.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class Item extends Named {
    public int hpBonus = 0;
    public int mpCost = 0;
    public int spFlat = 0;
    public int hpFlat = 0;
    public int mpPercent = 0;
    public int hpPercent = 0;
    public int attackPercent = 0;
    public int defensePercent = 0;
    public boolean consumable = false;
    /**
     * Indexed by item id; Character looks items up here through its itemIds.
     */
    public static Item[] items = new Item[0];

    public int rageFlat = 0;
    public int ragePercent = 0;
    public int successRate = 100;
    public int range = 0;
    public boolean equippable = false;
    public int extra = 0;
    public boolean stackable = false;
    public int count = 1;
    /**
     * readFrom replaces this with an array of the length read from the stream. Character reads
     * indexes 2 to 6, so a shorter array would make those reads throw.
     */
    public short[] effectCodes = new short[16];
    /**
     * Character skips targetType 0 items when applying stats and matching books, and refreshes
     * stats when a learned item has targetType 1.
     */
    public int targetType = 0;
    public int useCount = 2;
    public int turns = 0;
    public String name = "";
    public String description = "";
    public ActorMotion animation = null;
    public int animationId = 0;
    public int soundId = 0;

    /**
     * effectCodes is reallocated at the source's length, so a stream-loaded source of any length
     * is copied in full.
     */
    public void copyFrom(final Named source) {
	super.copyFrom(source);
	final Item other = (Item) source;
	hpBonus = other.hpBonus;
	mpCost = other.mpCost;
	hpFlat = other.hpFlat;
	mpPercent = other.mpPercent;
	hpPercent = other.hpPercent;
	attackPercent = other.attackPercent;
	defensePercent = other.defensePercent;
	consumable = other.consumable;

	rageFlat = other.rageFlat;
	ragePercent = other.ragePercent;
	successRate = other.successRate;
	range = other.range;
	equippable = other.equippable;
	stackable = other.stackable;
	count = other.count;
	targetType = other.targetType;
	useCount = other.useCount;
	turns = other.turns;
	spFlat = other.spFlat;
	extra = other.extra;
	// new String gives the copy its own String objects.
	name = new String(other.name);
	description = new String(other.description);
	animationId = other.animationId;
	soundId = other.soundId;
	effectCodes = new short[other.effectCodes.length];
	BattleUtil.copyArray(other.effectCodes, 0, effectCodes, 0, effectCodes.length);
	// When present, the animation is duplicated through its own copy method; otherwise null is
	// kept.
	if (other.animation != null) {
	    animation = other.animation.copy(other.animation);
	} else {
	    animation = other.animation;
	}
    }

    public void readFrom(final DataInputStream ds) {
	// Named's fields are read first, then these, in exactly this order.
	super.readFrom(ds);
	try {
            rageFlat = ds.readShort();
            ragePercent = ds.readShort();
            hpBonus = ds.readShort();
            mpCost = ds.readShort();
            spFlat = ds.readShort();
            hpFlat = ds.readShort();
            mpPercent = ds.readShort();
            hpPercent = ds.readShort();
            attackPercent = ds.readShort();
            defensePercent = ds.readShort();
            successRate = ds.readShort();
            range = ds.readShort();
            equippable = ds.readBoolean();
            extra = ds.readShort();
            stackable = ds.readBoolean();
            count = ds.readShort();
            targetType = ds.readShort();
            useCount = ds.readShort();
            turns = ds.readShort();
            name = ds.readUTF();
            description = ds.readUTF();
            animationId = ds.readShort();
            soundId = ds.readShort();
            // A short count comes first, followed by that many short codes.
            effectCodes = new short[ds.readShort()];
	    for (int i = 0; i < effectCodes.length; ++i) {
                effectCodes[i] = ds.readShort();
	    }
	} catch (IOException ex) {
	}
    }
}
