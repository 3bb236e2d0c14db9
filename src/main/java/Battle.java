/**
 * One battle: the monster formation of a stage, the two sides, and the monsters beaten so far
 * (the list elements, credited to the party by Character.creditDefeatedMonster).
 */
public class Battle extends EntityList {
    public static Battle current = null;
    /**
     * Monster ids (Monster.table) of each stage's formation.
     */
    static final short[][] formations = {{0, 0}, {0, 1}, {1, 2, 0}, {2}};
    public short[] memberIds;
    public Monster[] members;
    public ActorTeam allyTeam = null;
    public ActorTeam enemyTeam = null;
    /**
     * Counts shown beside the in-battle item list.
     */
    public int[] itemListCounts = new int[0];

    public Battle(int stageId) {
	// An out-of-range stage id is clamped: below 0 uses formation 0, and above 3 uses the last
	// one.
	memberIds = formations[BattleUtil.clamp(stageId, 0, formations.length - 1)];
	// One empty entry per monster id.
	members = new Monster[memberIds.length];
    }
}
