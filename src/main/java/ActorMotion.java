/**
 * One sprite on the map: a party member or an object of the map. posX/posY is where its feet
 * stand, frame its animation (0-3 standing facing up, down, left, right, 4-7 walking).
 */
public class ActorMotion {
    /**
     * What an object does: a person talks (5 facing it runs block event), a trigger runs block
     * event when the leader steps on it, a save point asks to save, an enemy fights stage event
     * when touched.
     */
    public static final int PERSON = 0, TRIGGER = 1, SAVE = 2, ENEMY = 3;
    /**
     * Pixels a walker covers per frame, and how far a follower lets the one ahead get.
     */
    public static final int STEP = 4, GAP = 16;
    public static ActorMotion current = null;
    public static ActorMotion[] motionsById = new ActorMotion[0];
    public static ActorMotion[] motionTable = new ActorMotion[0];
    public static boolean battleRequested = false;
    public static int enemyMotionIndex = -1;
    public static int sideIndex = 0;
    public static int dialogChoice = 0;
    public static ActorMotion lastMotion = null;
    public static ActorMotion hidingMotion = null;
    public static int levelValue = 0;
    public static int expValue = 0;
    public static int itemIdA = -1;
    public static int itemIdB = -1;
    /**
     * Numbers from "/a" that script command 9 copies into a flag.
     */
    public static byte[] valueTable = new byte[0];

    public boolean active = false;
    public boolean visible = true;
    public boolean moving = false;
    public boolean updated = false;
    public boolean faceLeft = false;
    public int dx = 0;
    public int dy = 0;
    public int posX = 0;
    public int posY = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int duration = 0;
    public int pauseTimer = 0;
    public int id = 0;
    public int animationId = 0;
    public int kind = PERSON;
    public int event = -1;
    /**
     * Frames drawn, which step the animation's cells.
     */
    public int tick = 0;
    public ActorMotion next = null;
    public SpriteSheet sprite = null;

    /**
     * The level of character id; it and the experience are kept for the text of speakers 11 and 12.
     */
    public static byte lookupLevel(short id) {
	// id must index Character.characters. The cast to byte wraps levels above 127.
	Actor actor = Character.characters[id];
	levelValue = actor.level;
	expValue = actor.expPoints;
	return (byte) actor.level;
    }

    public static void hideMotion(short id) {
	setActive(id, false);
    }

    public static void showMotion(short id) {
	setActive(id, true);
    }

    private static void setActive(int id, boolean active) {
	ActorMotion[] motions = GameMain2.instance.team.motions;
	// Every motion with this id changes, not only the first.
	for (int i = 0; i < motions.length; i++) {
	    if (motions[i].id == id) {
		motions[i].active = active;
	    }
	}
    }

    /**
     * A script has ended: the leader gets dx, dy and, with release, the view returns to him.
     */
    public static void setMotion(int dx, int dy, boolean release) {
	current.dx = dx;
	current.dy = dy;
	if (release) {
	    Hud.focusedMotion = null;
	}
    }

    /**
     * Follows leader (none: heads the chain); one not yet shown starts where the leader stands.
     */
    public void linkTo(ActorMotion leader) {
	next = leader;
	// An active follower keeps its place; only one not yet shown jumps to the leader.
	if (leader != null && !active) {
	    posX = leader.posX;
	    posY = leader.posY;
	}
    }

    public void playAnimation(int animation, boolean loop) {
	animationId = animation;
    }

    /**
     * Script commands 41 and 66: this motion goes inactive when their wait ends.
     */
    public void playAnimation(int animation) {
	playAnimation(animation, false);
	lastMotion = this;
    }

    /**
     * Script command 67: as above, through hidingMotion.
     */
    public void playAnimation(short animation) {
	playAnimation(animation, false);
	hidingMotion = this;
    }

    /**
     * Takes the destination a script command has just set; GameMain2.destX/destY is one value for
     * every motion, so it is taken on the next drawn frame, before the next command.
     */
    public void refresh() {
	// updated is cleared here, so a destination is taken once per command.
	if (updated) {
	    targetX = GameMain2.destX;
	    targetY = GameMain2.destY;
	    updated = false;
	}
    }

    /**
     * One frame: a scripted move goes on by dx/dy and ends on arrival, standing; a follower walks
     * after the one ahead.
     */
    public void update() {
	refresh();
	if (moving) {
	    posX += dx;
	    posY += dy;
	    // Each axis ends when it reaches or passes its target, and is snapped onto it. For
	    // example, posX 98 with dx 4 and target 100 gives 102, then 100 with dx 0.
	    if (dx > 0 && posX >= targetX || dx < 0 && posX <= targetX) {
		posX = targetX;
		dx = 0;
	    }
	    if (dy > 0 && posY >= targetY || dy < 0 && posY <= targetY) {
		posY = targetY;
		dy = 0;
	    }
	    // animationId % 4 turns a walking frame into the standing frame of the same direction,
	    // e.g. 6 (walking left) becomes 2.
	    if (dx == 0 && dy == 0) {
		moving = false;
		playAnimation(animationId % 4, false);
	    }
	} else if (next != null) {
	    int x = next.posX - posX;
	    int y = next.posY - posY;
	    // Within GAP pixels, counted along both axes together, the follower stands still.
	    if (Math.abs(x) + Math.abs(y) <= GAP) {
		playAnimation(animationId % 4, false);
	    } else if (Math.abs(x) >= Math.abs(y)) {
		posX += BattleUtil.clamp(x, -STEP, STEP);
		playAnimation(x < 0 ? 6 : 7, false);
	    } else {
		posY += BattleUtil.clamp(y, -STEP, STEP);
		playAnimation(y < 0 ? 4 : 5, false);
	    }
	}
    }

    /**
     * Stops where it stands.
     */
    public void reset() {
	// Position and target are kept.
	moving = false;
	updated = false;
	dx = 0;
	dy = 0;
    }

    public ActorMotion copy(ActorMotion source) {
	// Copies from source, not from this. Only the sprite and the animation carry over; every other
	// field keeps its default.
	ActorMotion motion = new ActorMotion();
	motion.sprite = source.sprite;
	motion.animationId = source.animationId;
	return motion;
    }
}
