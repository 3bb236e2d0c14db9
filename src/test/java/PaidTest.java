/*
 * Checks the ad screen shown at ExtendTorpedoMidlet's start and the game's paid prompts under
 * MainMidlet. Game scripts are started by number, answered with soft keys, and the tip and message
 * panels are read. The jobs expect billing to answer unpaid; only gatePaidJob sets
 * SmsBilling.paid. Several jobs end by checking that the game loop stopped and MainMidlet.instance
 * was cleared, or that the host was asked to show a page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // Polls up to 10 s for the ad to become the current Displayable. If it never does, the
        // cast below throws, or null is returned.
        for (int i = 0; i < 100 && !(Display.getDisplay(MainMidlet.instance).getCurrent() instanceof AdvertTorpedoLi); i++) {
            sleep(100);
        }
        return (AdvertTorpedoLi) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    @Test
    public void adSkip() throws Throwable {
        Host.run("ExtendTorpedoMidlet", PaidTest.class, "adSkipJob");
    }

    /** Resumed while the ad shows, then skipped from the event thread, as the ad's own handler would. */
    public static void adSkipJob() {
        final ExtendTorpedoMidlet midlet = (ExtendTorpedoMidlet) MainMidlet.instance;
        AdvertTorpedoLi ad = ad();
        assertNull(MainMidlet.gameThread);
        // Calling startApp while the ad shows must neither start the game thread nor replace the
        // ad.
        midlet.startApp();
        assertSame(ad, Display.getDisplay(midlet).getCurrent());
        // startOriginApp is queued through callSerially so that it runs on the display's event
        // thread, not on the job thread.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                midlet.startOriginApp();
            }
        });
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
        // The ad's right soft key exits. After 1 s there must be no game thread and no MIDlet
        // context left.
        ad().keyPressed(RIGHT_SOFT);
        sleep(1000);
        assertNull(MainMidlet.gameThread);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(midlet));
    }

    /** Map 1's east gate block: command 37 into map 3 asks for the activation first. */
    static void gate() {
        newGame();
        // Script 8 is expected to stop at confirmPrompt with the activation text in message panel
        // 7.
        GameMain2.instance.startScript(8);
        waitIn("confirmPrompt");
        assertEquals("[激活游戏, 需支付信息费4元, 需发送2条短信, 2元/条, (不含通信费), 客服电话：010-00000000]",
                java.util.Arrays.toString(GameScreens.sysUi.panels[7].entryTexts[5]));
    }

    /** The tip on screen, then the game loop stops. */
    static void stopsAfter(String tip) {
        waitIn("showTip");
        assertEquals(tip, GameScreens.sysUi.panels[5].entryTexts[5][0]);
        press(FIRE);
        // Closing the tip must end the game loop within 5 s, and MainMidlet.instance must then be
        // null.
        assertTrue(stopped());
        assertNull(MainMidlet.instance);
    }

    @Test
    public void gateDeclined() throws Throwable {
        Host.run("MainMidlet", PaidTest.class, "gateDeclinedJob");
    }

    public static void gateDeclinedJob() {
        gate();
        press(RIGHT_SOFT);
        stopsAfter("退出游戏");
    }

    @Test
    public void gateUnpaid() throws Throwable {
        Host.run("MainMidlet", PaidTest.class, "gateUnpaidJob");
    }

    public static void gateUnpaidJob() {
        gate();
        // LEFT_SOFT accepts the charge; billing answers unpaid, so the game exits and the unlock
        // stays false.
        press(LEFT_SOFT);
        stopsAfter("付费失败退出");
        assertFalse(GameMain2.paidUnlock);
    }

    @Test
    public void gatePaid() throws Throwable {
        Host.run("MainMidlet", PaidTest.class, "gatePaidJob");
    }

    /** Only this test's own call makes billing answer paid: map 3 opens and the unlock is kept. */
    public static void gatePaidJob() {
        gate();
        // Set before the charge is accepted, so this purchase is answered as paid.
        SmsBilling.paid = true;
        press(LEFT_SOFT);
        waitIn("showTip");
        assertEquals("付费成功", GameScreens.sysUi.panels[5].entryTexts[5][0]);
        press(FIRE);
        waitState(3);
        assertEquals(3, GameMain2.instance.team.mapId);
        assertTrue(GameMain2.paidUnlock);
        // The flag is cleared and the game returned to the title. Continuing from the title must
        // set paidUnlock to true again, which shows it is restored along that path and not left
        // over from the earlier set.
        GameMain2.paidUnlock = false;
        GameMain2.instance.setState(1);
        waitIn("runTitleMenu");
        press(FIRE);
        waitState(9);
        assertTrue(GameMain2.paidUnlock);
    }

    /** A note of commands 39/40 in state 17, closed with a key. */
    static String note() {
        waitState(17);
        String text = GameScreens.sysUi.panels[5].entryTexts[5][0];
        press(FIRE);
        return text;
    }

    @Test
    public void rewards() throws Throwable {
        Host.run("MainMidlet", PaidTest.class, "rewardsJob");
    }

    /** The stranger's paid prompt (25), the offers (13 then 39/40) and the check (77) stay unpaid. */
    public static void rewardsJob() {
        newGame();
        GameMain2.instance.startScript(15);
        // Waits up to 5 s for sub-state 26 without failing, so the panel assertion decides.
        for (int i = 0; i < 50 && GameMain2.subState != 26; i++) {
            sleep(100);
        }
        assertEquals("[神秘人：传你一招妙手空空, 需支付1200银]",
                java.util.Arrays.toString(GameScreens.sysUi.panels[7].entryTexts[5]));
        press(LEFT_SOFT);
        waitSub(7);
        press(LEFT_SOFT);
        assertEquals("你错过了太多", note());
        waitSub(7);
        press(LEFT_SOFT);
        assertEquals("脚踏实地也很好", note());
        waitState(3);
        // After both offers are declined, flag 12 is set, flag 14 is not, and no reward flag or
        // code remains.
        assertEquals(1, ScriptRunner.flags[12]);
        assertEquals(0, ScriptRunner.flags[14]);
        assertFalse(GameMain2.rewardA || GameMain2.rewardB || GameMain2.rewardPending);
        assertEquals(0, GameMain2.rewardCode);
    }

    @Test
    public void publisherPage() throws Throwable {
        Host.run("MainMidlet", PaidTest.class, "publisherPageJob");
    }

    /** Command 73: the game loop stops and the host is asked for the publisher's page. */
    public static void publisherPageJob() {
        newGame();
        GameMain2.instance.startScript(16);
        waitSub(7);
        press(LEFT_SOFT);
        assertTrue(stopped());
        // Host's message listener stores what the host is asked to show in host.message. This
        // polls up to 5 s for it.
        for (int i = 0; i < 50 && System.getProperty("host.message") == null; i++) {
            sleep(100);
        }
        // indexOf > 0 requires the page address to appear after the start of the message text.
        assertTrue(System.getProperty("host.message").indexOf("http://wap.publisher.example/content.asp?StapleId=57&PageNo=1&ContentId=566") > 0);
    }
}
