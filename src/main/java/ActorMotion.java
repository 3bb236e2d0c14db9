/**
 * One sprite on the map.
 */
public class ActorMotion {
    public static ActorMotion current = null;
    public static ActorMotion[] motionsById = new ActorMotion[0];
    public static ActorMotion[] motionTable = new ActorMotion[0];
    public static boolean moveRequested = false;
    public static int activeIndex = -1;
    public static int sideIndex = 0;
    public static int selectedSide = 0;
    public static ActorMotion lastMotion = null;
    public static ActorMotion focusMotion = null;
    public static int levelValue = 0;
    public static int expValue = 0;
    public static int itemIdA = -1;
    public static int itemIdB = -1;
    public static byte[] valueTable = new byte[0];

    public boolean active = false;
    public boolean visible = true;
    public boolean moving = false;
    public boolean updated = false;
    public boolean faceLeft = false;
    public int dx = 0;
    public int dy = 0;
    public int homeX = 0;
    public int homeY = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int duration = 0;
    public int pauseTimer = 0;
    public int id = 0;
    public int frame = 0;
    public ActorMotion next = null;
    public SpriteSheet sprite = null;

    public static byte lookupValue(short id) {
	return 0;
    }

    public static void hideMotion(short id) {
    }

    public static void showMotion(short id) {
    }

    public static void setMotion(int dx, int dy, boolean release) {
    }

    public void linkTo(ActorMotion leader) {
    }

    public void playAnimation(int animation, boolean loop) {
	frame = animation;
    }

    public void playAnimation(int animation) {
	playAnimation(animation, false);
    }

    public void refresh() {
    }

    public void reset() {
    }

    public ActorMotion copy(ActorMotion source) {
	return source;
    }
}
