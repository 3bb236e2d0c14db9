import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy (MonsterData). The record is the Named and Actor parts followed by maxHp and gold.
 * In battle its HP changes as a party member's does (Character.applyItemEffects, applyBuff and
 * applyStatus).
 */
public class Monster extends Actor {
    public static Monster[] table = new Monster[0];
    public int hp = 0;
    public int maxHp = 0;
    /**
     * Silver the squad gains for the kill.
     */
    public int gold = 0;
    /**
     * The ally this monster attacks on its turn.
     */
    public Actor target = null;

    public void readFrom(DataInputStream ds) {
	super.readFrom(ds);
	try {
	    maxHp = ds.readShort();
	    gold = ds.readShort();
	} catch (IOException ex) {
	}
	// HP starts full, even after a short record.
	hp = maxHp;
	resetMaxStats();
	clearTurnState();
    }

    public void copyFrom(Named source) {
	super.copyFrom(source);
	// source must be a Monster, or the cast throws ClassCastException.
	Monster other = (Monster) source;
	hp = other.hp;
	maxHp = other.maxHp;
	gold = other.gold;
    }

    public void update() {
	alive = hp > 0;
    }

    /**
     * Picks a living ally at random.
     */
    public void onTurn(Game squad, Battle battle) {
	int living = 0;
	for (int i = 0; i < battle.allyTeam.count; ++i) {
	    living += battle.allyTeam.actors[i].alive ? 1 : 0;
	}
	// pick-- reaches zero only once, so the pick-th living ally is chosen. If none matches, target
	// keeps its previous value.
	int pick = BattleUtil.random(0, living - 1);
	for (int i = 0; i < battle.allyTeam.count; ++i) {
	    if (battle.allyTeam.actors[i].alive && pick-- == 0) {
		target = battle.allyTeam.actors[i];
	    }
	}
    }

    public void applyItemEffects(Item item) {
	// The percentage of maxHp is applied first, then the flat amount, each clamped to 0..maxHp.
	// Example: maxHp 200 and effectCodes[3] 10 heal 20.
	hp = BattleUtil.clamp(hp + item.effectCodes[3] * maxHp / 100, 0, maxHp);
	hp = BattleUtil.clamp(hp + item.effectCodes[2], 0, maxHp);
	super.applyItemEffects(item);
    }

    /**
     * With flag 0x40 the HP before is kept in damageTaken; applyStatus then leaves the change.
     */
    public void applyBuff(Item item, int buffFlags) {
	int hpBefore = hp;
	super.applyBuff(item, buffFlags);
	if (!alive) {
	    return;
	}
	// Example: maxHp 300, hpPercent -10 and hpFlat -5 change HP by -35.
	hp = BattleUtil.clamp(hp + maxHp * item.hpPercent / 100 + item.hpFlat, 0, maxHp);
	if ((buffFlags & 0x40) != 0) {
	    // applyStatus subtracts the new HP from this, leaving HP before minus HP after. This holds
	    // only if applyBuff runs first.
	    damageTaken = hpBefore;
	}
    }

    public void applyStatus(int[] status) {
	super.applyStatus(status);
	if ((status[4] & 0x40) != 0) {
	    damageTaken -= hp;
	}
    }
}
