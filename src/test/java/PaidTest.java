import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/**
 * The ad start and the paid gates, with the billing stand-in answering unpaid.
 */
public class PaidTest extends Play {
    static AdvertTorpedoLi ad() {
        for (int i = 0; i < 100 && !(Display.getDisplay(MainMidlet.instance).getCurrent() instanceof AdvertTorpedoLi); i++) {
            sleep(100);
        }
        return (AdvertTorpedoLi) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    @Test
    public void adSkip() throws Throwable {
        Host.run("ExtendTorpedoMidlet", PaidTest.class, "adSkipJob");
    }

    public static void adSkipJob() {
        AdvertTorpedoLi ad = ad();
        assertNull(MainMidlet.gameThread);
        ad.keyPressed(FIRE);
        toTitle(RIGHT_SOFT);
        assertEquals(13, GameMain2.state);
        assertSame(GameMain2.instance.engine, Display.getDisplay(MainMidlet.instance).getCurrent());
    }

    @Test
    public void adExit() throws Throwable {
        Host.run("ExtendTorpedoMidlet", PaidTest.class, "adExitJob");
    }

    public static void adExitJob() {
        MainMidlet midlet = MainMidlet.instance;
        ad().keyPressed(RIGHT_SOFT);
        sleep(1000);
        assertNull(MainMidlet.gameThread);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
    }
}
