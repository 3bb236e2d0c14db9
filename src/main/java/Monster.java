import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy (MonsterData). The record is the Named and Actor parts followed by maxHp and gold.
 */
public class Monster extends Actor {
    public static Monster[] table = new Monster[0];
    public int hp = 0;
    public int maxHp = 0;
    /**
     * Silver the squad gains for the kill.
     */
    public int gold = 0;

    public void readFrom(DataInputStream ds) {
	super.readFrom(ds);
	try {
	    maxHp = ds.readShort();
	    gold = ds.readShort();
	} catch (IOException ex) {
	}
	hp = maxHp;
	resetMaxStats();
	clearTurnState();
    }

    public void copyFrom(Named source) {
	super.copyFrom(source);
	Monster other = (Monster) source;
	hp = other.hp;
	maxHp = other.maxHp;
	gold = other.gold;
    }

    public void update() {
	ready = hp > 0;
    }
}
