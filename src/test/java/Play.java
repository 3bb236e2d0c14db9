/**
 * A player's hands for jobs running inside the game: keys through GameMain's own key handler, and
 * waits on what the game thread is doing.
 */
public class Play {
    /**
     * Key codes passed straight to the engine's key handler.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases keys, giving the game time to see each. */
    public static void press(int... keys) {
        for (int key : keys) {
            GameMain2.instance.engine.keyPressed(key);
            GameMain2.instance.engine.keyReleased(key);
            // 250 ms after each key lets the game loop see it before the next one.
            sleep(250);
        }
    }

    private static Thread game;

    /** This job's game thread: the one running GameMain2's loop, started after Host.run began. */
    static Thread gameThread() {
        long before = Long.parseLong(System.getProperty("host.threads"));
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                // Ids above "host.threads" rule out game threads left over from earlier runs. The
                // first match is kept for later calls.
                if (game == null && e.getKey().getId() > before && f.getClassName().equals("GameMain2")
                        && f.getMethodName().equals("run")) {
                    game = e.getKey();
                }
            }
        }
        return game;
    }

    /** Waits up to 5 s for the game loop to end. */
    public static boolean stopped() {
        for (int i = 0; i < 50 && gameThread().isAlive(); i++) {
            sleep(100);
        }
        return !gameThread().isAlive();
    }

    /** True while the game thread is inside the named method. */
    public static boolean inside(String method) {
        Thread game = gameThread();
        if (game == null || !game.isAlive()) {
            return false;
        }
        for (StackTraceElement f : game.getStackTrace()) {
            if (f.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to 20 s until the game thread is inside the named method. */
    public static void waitIn(String method) {
        for (int i = 0; i < 200 && !inside(method); i++) {
            sleep(100);
        }
        if (!inside(method)) {
            throw new AssertionError("the game never reached " + method);
        }
        // A further 200 ms so the method is past its entry before the next key.
        sleep(200);
    }

    /** Waits up to 5 s for a sub-state of state 9. */
    public static void waitSub(int subState) {
        // Unlike waitState, this never fails on timeout. It only waits.
        for (int i = 0; i < 50 && GameMain2.subState != subState; i++) {
            sleep(100);
        }
        sleep(200);
    }

    /** Waits up to 20 s for the main state machine to reach a state. */
    public static void waitState(int state) {
        for (int i = 0; i < 200 && GameMain2.state != state; i++) {
            sleep(100);
        }
        if (GameMain2.state != state) {
            throw new AssertionError("state " + GameMain2.state + ", not " + state);
        }
    }

    /** New game, then any key through the opening until the party stands on map 0. */
    public static void newGame() {
        try {
            // Removes the save so the new game starts from the data, not from an earlier job's
            // save. There may be no store to delete, so a failure is ignored.
            javax.microedition.rms.RecordStore.deleteRecordStore("p28save");
        } catch (Exception e) {
        }
        toTitle(RIGHT_SOFT);
        press(FIRE);
        waitState(9);
        // Up to 80 FIRE presses to get through the opening.
        for (int i = 0; i < 80 && GameMain2.state != 3; i++) {
            press(FIRE);
        }
        waitState(3);
    }

    /** Holds a key down for a while, as walking needs. */
    public static void hold(int key, long ms) {
        GameMain2.instance.engine.keyPressed(key);
        sleep(ms);
        GameMain2.instance.engine.keyReleased(key);
        sleep(250);
    }

    /** Puts the leader at (x, y) facing a way (0 up, 1 down, 2 left, 3 right). */
    public static void place(int x, int y, int facing) {
        // Moves the leader directly, without walking.
        ActorMotion.current.posX = x;
        ActorMotion.current.posY = y;
        ActorMotion.current.playAnimation(facing, false);
        sleep(200);
    }

    /** From the MIDlet's start to the title menu, answering the music question with a key. */
    public static void toTitle(int musicAnswer) {
        waitIn("showStartup");
        waitIn("runMenuLoop");
        press(musicAnswer);
        waitIn("runTitleMenu");
        waitIn("waitAnyKey");
        press(FIRE);
        sleep(300);
    }
}
