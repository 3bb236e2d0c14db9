import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts a MIDlet of the suite in MicroEmulator (no window) and runs a test's job inside the
 * MIDlet's own class loader, where the game finds its resources: the job is a static method of the
 * test class, loaded again by that loader so it sees the running game's classes.
 */
public class Host {
    public static void run(String midlet, Class<?> test, String job) throws Throwable {
        org.microemu.app.Headless.main(new String[]{"--propertiesjad", "target/game.jad", midlet});
        MIDlet started = null;
        for (int i = 0; i < 100 && (started == null || !started.getClass().getName().equals(midlet)); i++) {
            Thread.sleep(50);
            started = MIDletBridge.getCurrentMIDlet();
        }
        ClassLoader loader = started.getClass().getClassLoader();
        try {
            loader.loadClass(test.getName()).getMethod(job).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            loader.loadClass("GameMain2").getMethod("stopRunning").invoke(null);
        }
    }
}
