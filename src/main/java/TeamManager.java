import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The party's sprites and the objects of the loaded map. motions holds the party by character id,
 * then the map's objects, so scripts address both by index. In state 3 the arrows walk the leader
 * and 5 talks.
 */
public class TeamManager {
    /**
     * The arrow bits in the order of the animations (up, down, left, right), and their steps.
     */
    private static final int[] KEYS = {1, 16, 64, 4};
    /**
     * Index i matches KEYS[i], standing animation i and walking animation i+4.
     */
    private static final int[] STEP_X = {0, 0, -ActorMotion.STEP, ActorMotion.STEP};
    private static final int[] STEP_Y = {-ActorMotion.STEP, ActorMotion.STEP, 0, 0};
    /**
     * The party's sheets by character id, read from "/a" once.
     */
    private static SpriteSheet[] sheets = new SpriteSheet[0];
    /**
     * What a save put back for the next map load: the leader's place (savedX -1: the map's first
     * entry point) and facing, and which of the map's objects were active.
     */
    private static int savedX = -1;
    private static int savedY = 0;
    private static int savedFrame = 0;
    private static boolean[] savedActive = null;

    public ActorMotion[] motions = new ActorMotion[0];
    public Dialog dialog = new Dialog();
    public int mapId = 0;
    public int posId = 0;
    public int entryFacing = 0;
    public int unlockFlags = 0;
    private Hud hud;
    private String[] strings;
    private int[][] entries = new int[0][];
    /**
     * The trigger the leader stands on; it runs again only after he has stepped off.
     */
    private ActorMotion onTrigger = null;

    /**
     * The dialog box of script command 5: the /z lines startId..endId one after another, each
     * going on with 5 or the left soft key. With option the last line asks: left and right choose
     * and the choice goes to ActorMotion.dialogChoice (0 yes, 1 no).
     */
    public class Dialog {
	public boolean active = false;
	public int startId = 0;
	public int endId = 0;
	public boolean option = false;
	/**
	 * -1 means the dialog has not started; the first update begins at startId.
	 */
	private int line = -1;

	/**
	 * update(false) reads the keys, update(true) draws the box.
	 */
	public void update(boolean draw) {
	    if (line < 0) {
		line = startId;
		// Each dialog starts with "yes" selected.
		ActorMotion.dialogChoice = 0;
	    }
	    // Only the last line asks a question.
	    boolean asking = option && line == endId;
	    if (draw) {
		String choice = !asking ? "" : ActorMotion.dialogChoice == 0 ? "【是】　 否" : " 是 　【否】";
		GameScreens.setOptions(new String[]{strings[line], choice}, 0);
		GameScreens.drawOptionsPanel();
	    } else if (asking && GameMain.wasPressed(64 | 4)) {
		// If left and right arrive together, left (yes) wins.
		ActorMotion.dialogChoice = GameMain.wasPressed(64) ? 0 : 1;
	    } else if (GameMain.confirmPressed() && ++line > endId) {
		// Resetting to -1 makes the next dialog restart at its startId.
		line = -1;
		active = false;
	    }
	}
    }

    public TeamManager(Hud hud, String[] strings) {
	this.hud = hud;
	this.strings = strings;
    }

    /**
     * Entry point id of the loaded map: {x, y}.
     */
    public int[] getPosition(int id) {
	// id must be below the number of entry points of the loaded map.
	return entries[id];
    }

    /**
     * A map is about to load: the trigger underfoot belonged to the last one.
     */
    public void clearTrigger() {
	onTrigger = null;
    }

    /**
     * path: s16 n + n sheet records, the party's by character id, then s16 n + n bytes, the
     * valueTable. Read with images (the first load) and kept; each call makes the party's motions
     * anew; current is the squad's first member.
     */
    public void load(String path, boolean images) throws IOException {
	if (images) {
	    DataInputStream ds = new DataInputStream(path.getClass().getResourceAsStream(path));
	    sheets = new SpriteSheet[ds.readShort()];
	    for (int i = 0; i < sheets.length; i++) {
		sheets[i] = SpriteSheet.read(ds);
	    }
	    ActorMotion.valueTable = new byte[ds.readShort()];
	    ds.readFully(ActorMotion.valueTable);
	    ds.close();
	}
	// New motions are made on every call, so party positions and animations start fresh; the
	// sheets are reused.
	ActorMotion.motionsById = new ActorMotion[sheets.length];
	for (int i = 0; i < sheets.length; i++) {
	    ActorMotion.motionsById[i] = new ActorMotion();
	    ActorMotion.motionsById[i].sprite = sheets[i];
	    ActorMotion.motionsById[i].id = -1;
	}
	ActorMotion.motionTable = ActorMotion.motionsById;
	// memberIds[0] is a character id used as an index here, so sheets must cover every character
	// id.
	ActorMotion.current = ActorMotion.motionsById[GameMain2.instance.squad.memberIds[0]];
    }

    /**
     * prefix+id: s16 n + n sheet records; s16 n + n entry points (s16 x, y); s16 n + n objects,
     * each s16 id, sheet (-1: none, unseen), x, y, animation, bool active, s16 kind, event.
     */
    public void load(String prefix, int id) throws IOException {
	String path = prefix + id;
	DataInputStream ds = new DataInputStream(path.getClass().getResourceAsStream(path));
	SpriteSheet[] looks = new SpriteSheet[ds.readShort()];
	for (int i = 0; i < looks.length; i++) {
	    looks[i] = SpriteSheet.read(ds);
	}
	entries = new int[ds.readShort()][];
	for (int i = 0; i < entries.length; i++) {
	    entries[i] = new int[]{ds.readShort(), ds.readShort()};
	}
	// The party fills indices 0..party-1, and map object k becomes motions[party+k]; reset and
	// writeTeam rely on the same offset.
	int party = ActorMotion.motionsById.length;
	motions = new ActorMotion[party + ds.readShort()];
	// The references are copied, so motions and motionsById share the party's motion objects.
	BattleUtil.copyArray(ActorMotion.motionsById, 0, motions, 0, party);
	for (int i = party; i < motions.length; i++) {
	    ActorMotion motion = new ActorMotion();
	    motion.id = ds.readShort();
	    int look = ds.readShort();
	    // look indexes this map's own sheets, not the party's.
	    motion.sprite = look < 0 ? null : looks[look];
	    motion.posX = ds.readShort();
	    motion.posY = ds.readShort();
	    motion.playAnimation(ds.readShort(), false);
	    motion.active = ds.readBoolean();
	    motion.kind = ds.readShort();
	    motion.event = ds.readShort();
	    motions[i] = motion;
	}
	ds.close();
    }

    /**
     * Drops the map's objects.
     */
    public void release() {
	motions = new ActorMotion[0];
    }

    /**
     * Puts the leader where a save left him, or on the first entry point, and applies the saved
     * active flags of the objects; they are used once. (The party shows by squad, refreshUnits.)
     */
    public void reset() {
	// A negative savedX means no saved place, so the leader goes to entry point 0.
	int[] pos = savedX < 0 ? getPosition(0) : new int[]{savedX, savedY};
	ActorMotion.current.posX = pos[0];
	ActorMotion.current.posY = pos[1];
	ActorMotion.current.playAnimation(savedFrame, false);
	for (int i = 0; savedActive != null && i < savedActive.length; i++) {
	    motions[ActorMotion.motionsById.length + i].active = savedActive[i];
	}
	// Cleared so that later map loads use entry point 0; savedY is unused while savedX is -1.
	savedX = -1;
	savedFrame = 0;
	savedActive = null;
    }

    /**
     * After a map change the view no longer follows a motion of the last map.
     */
    public void clearFocus() {
	Hud.focusedMotion = null;
    }

    /**
     * Each frame. In state 3: an arrow walks the leader a step unless a wall or someone is in the
     * way (an enemy touched asks for its battle), a trigger stepped onto runs its block, and 5 talks
     * to whoever he faces (a save point asks to save). Then every motion moves, and sub-state 1
     * (script command 30) ends once no scripted move is left.
     */
    public void refresh() {
	ActorMotion leader = ActorMotion.current;
	if (GameMain2.state == 3) {
	    int way = -1;
	    // With several arrows held, the last in KEYS order wins: right, then left, down, up.
	    for (int i = 0; i < 4; i++) {
		// wasPressed catches a tap shorter than a frame; isDown keeps walking while the key is
		// held.
		if (GameMain.wasPressed(KEYS[i]) || GameMain.isDown(KEYS[i])) {
		    way = i;
		}
	    }
	    if (way >= 0) {
		int x = leader.posX + STEP_X[way];
		int y = leader.posY + STEP_Y[way];
		int other = find(x, y, false, 8);
		// Touching an enemy requests its battle, with stageId taken from its event; the leader
		// does not move.
		if (other >= 0 && motions[other].kind == ActorMotion.ENEMY) {
		    GameMain2.instance.stageId = motions[other].event;
		    ActorMotion.enemyMotionIndex = other;
		    ActorMotion.battleRequested = true;
		}
		// Any non-trigger motion in the way blocks the step, as does a wall.
		if (other < 0 && !hud.blocked(x, y)) {
		    leader.posX = x;
		    leader.posY = y;
		    leader.playAnimation(way + 4, false);
		    int trigger = find(x, y, true, 8);
		    ActorMotion stepped = trigger < 0 ? null : motions[trigger];
		    // A trigger runs only when first stepped onto; moving within it does not run it again,
		    // and a blocked step leaves onTrigger as it was.
		    if (stepped != null && stepped != onTrigger) {
			GameMain2.instance.startScript(stepped.event);
		    }
		    onTrigger = stepped;
		} else {
		    leader.playAnimation(way, false);
		}
	    } else {
		// With no arrow, the standing animation for the same facing plays.
		leader.playAnimation(leader.animationId % 4, false);
	    }
	    if (GameMain.wasPressed(256)) {
		int facing = leader.animationId % 4;
		// The talk target is looked for three steps ahead with a vertical reach of 16.
		int other = find(leader.posX + 3 * STEP_X[facing], leader.posY + 3 * STEP_Y[facing], false, 16);
		if (other >= 0 && motions[other].kind == ActorMotion.SAVE) {
		    GameMain2.archiveRequested = true;
		} else if (other >= 0 && motions[other].kind == ActorMotion.PERSON && motions[other].event >= 0) {
		    GameMain2.instance.startScript(motions[other].event);
		}
	    }
	}
	boolean moving = false;
	// Motions move every frame, not only in state 3.
	for (int i = 0; i < motions.length; i++) {
	    motions[i].update();
	    moving |= motions[i].moving;
	}
	if (GameMain2.subState == 1 && !moving) {
	    GameMain2.subState = 0;
	}
    }

    /**
     * The first active, shown motion whose feet overlap those of a sprite standing at (x, y) (within
     * reach pixels up or down: 8, or 16 to talk), among the triggers or else among the rest but the
     * leader and his followers; -1 if none.
     */
    private int find(int x, int y, boolean trigger, int reach) {
	for (int i = 0; i < motions.length; i++) {
	    ActorMotion m = motions[i];
	    // Motions with next set are skipped, along with the leader himself.
	    if (m.active && m.visible && m != ActorMotion.current && m.next == null
		    && (m.kind == ActorMotion.TRIGGER) == trigger
		    && Math.abs(m.posX - x) < 16 && Math.abs(m.posY - y) < reach) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Draws the motions, last to first so the party is on top, and the dialog box. A move a script
     * has just ordered takes its destination here, since render(false) runs between commands.
     * Animations step only when draw is set (the frames that move the motions).
     */
    public void draw(boolean draw) {
	// Index 0 upward is the party, so drawing from the end puts the party on top.
	for (int i = motions.length - 1; i >= 0; i--) {
	    ActorMotion m = motions[i];
	    // refresh runs even for motions that are inactive or hidden.
	    m.refresh();
	    if (m.active && m.visible && m.sprite != null) {
		if (draw) {
		    // Each cell lasts 3 ticks. Example: 4 cells make a 12-tick cycle.
		    m.tick++;
		}
		// animationId must be below the sheet's number of animations.
		int[] cells = m.sprite.frames[m.animationId];
		m.sprite.draw(GameMain2.instance.engine, m.posX - hud.viewX, m.posY - hud.viewY, false, false,
			cells[m.tick / 3 % cells.length]);
	    }
	}
	if (dialog.active) {
	    dialog.update(true);
	}
    }

    /**
     * The map, the leader's place and facing, the unlock bits and each object's active flag.
     */
    public static void writeTeam(DataOutputStream ds) throws IOException {
	TeamManager team = GameMain2.instance.team;
	int party = ActorMotion.motionsById.length;
	// One byte, read back signed, so map ids survive a save only in 0..127.
	ds.writeByte(team.mapId);
	ds.writeShort(ActorMotion.current.posX);
	ds.writeShort(ActorMotion.current.posY);
	// Only the facing is kept, so a walking leader is restored standing.
	ds.writeByte(ActorMotion.current.animationId % 4);
	ds.writeInt(team.unlockFlags);
	ds.writeShort(team.motions.length - party);
	for (int i = party; i < team.motions.length; i++) {
	    // An object that is hidden but active is saved as inactive.
	    ds.writeBoolean(team.motions[i].active && team.motions[i].visible);
	}
    }

    /**
     * Runs before the map loads: what needs the motions waits in the saved fields for reset().
     */
    public static void readTeam(DataInputStream ds) throws IOException {
	TeamManager team = GameMain2.instance.team;
	// The field order must match writeTeam.
	team.mapId = ds.readByte();
	savedX = ds.readShort();
	savedY = ds.readShort();
	savedFrame = ds.readByte();
	team.unlockFlags = ds.readInt();
	savedActive = new boolean[ds.readShort()];
	for (int i = 0; i < savedActive.length; i++) {
	    savedActive[i] = ds.readBoolean();
	}
    }

    /**
     * A new game: map 0, no unlock bits, the leader on its first entry point.
     */
    public static void resetAll() {
	TeamManager team = GameMain2.instance.team;
	team.mapId = 0;
	team.unlockFlags = 0;
	// savedY needs no reset, as it is unused while savedX is -1.
	savedX = -1;
	savedFrame = 0;
	savedActive = null;
    }
}
