/**
 * A side in a battle: its actors in slot order, valid below count, and their character ids.
 */
public class ActorTeam {
    public int count = 0;
    /**
     * actors may be longer than count; BattleScene.at never reads entries at count or beyond.
     */
    public Actor[] actors = new Actor[0];
    public short[] memberIds = new short[3];
}
