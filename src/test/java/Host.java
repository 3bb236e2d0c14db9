import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts a MIDlet of the suite in MicroEmulator (no window) and runs a test's job inside the
 * MIDlet's own class loader, where the game finds its resources: the job is a static method of the
 * test class, loaded again by that loader so it sees the running game's classes.
 */
public class Host {
    static {
        // What the host is asked to show (MIDlet.platformRequest) is handed to the job as a property.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                System.setProperty("host.message", text);
            }
        });
    }

    /**
     * Thread ids grow with creation, so any thread with an id above the newest one seen here was
     * started by this run. The number is handed to Play as "host.threads" so it can find this
     * run's game thread.
     */
    public static void run(String midlet, Class<?> test, String job) throws Throwable {
        long newest = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            newest = Math.max(newest, t.getId());
        }
        System.setProperty("host.threads", String.valueOf(newest));
        org.microemu.app.Headless.main(new String[]{"--propertiesjad", "target/game.jad", midlet});
        MIDlet started = null;
        // Polls for up to 5 s (100 × 50 ms) until the emulator reports a current MIDlet of the
        // named class.
        for (int i = 0; i < 100 && (started == null || !started.getClass().getName().equals(midlet)); i++) {
            Thread.sleep(50);
            started = MIDletBridge.getCurrentMIDlet();
        }
        ClassLoader loader = started.getClass().getClassLoader();
        try {
            // The job runs through the MIDlet's class loader, so the game classes it touches are
            // the running game's, not copies loaded by the test runner.
            loader.loadClass(test.getName()).getMethod(job).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwraps the job's exception so a failed assertion is reported as itself.
            throw e.getCause();
        } finally {
            // This runs even when the job fails, so every run tells the game loop to stop.
            loader.loadClass("GameMain2").getMethod("stopRunning").invoke(null);
            // A game thread held in one of the game's own screen loops never sees the stop; it is
            // ended here, so that it does not run on beside the next job.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getId() > newest && t.getName().startsWith("MIDletThread")) {
                    // Each thread gets up to a second to end by itself before it is stopped.
                    t.join(1000);
                    t.stop();
                }
            }
        }
    }
}
