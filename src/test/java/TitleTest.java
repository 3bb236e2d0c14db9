/*
 * Runs the game's MIDlet through Host.run, with each test naming a static job that drives it and
 * checks the title screen's jobs and the engine rules behind them. Jobs send keys with press, wait
 * until the game is inside a named method with waitIn, then read static state in GameScreens,
 * BattleUtil and MainMidlet. Each job waits for the screen meant to take its keys before pressing
 * them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The title screen's jobs, from MainMidlet's start, and the engine rules they rest on.
 */
public class TitleTest extends Play {
    @Test
    public void start() throws Throwable {
        Host.run("MainMidlet", TitleTest.class, "startJob");
    }

    public static void startJob() {
        waitIn("showStartup");
        waitIn("runMenuLoop");
        // LEFT_SOFT here turns music on, while jobs that start with toTitle(RIGHT_SOFT) find it
        // off.
        press(LEFT_SOFT);
        assertTrue(BattleUtil.musicOn);
        waitIn("waitAnyKey");
        press(FIRE);
        waitIn("runTitleMenu");
        assertEquals(0, GameScreens.getCoverChoice());
        // Two DOWNs move the cover choice from 0 to 2, and one UP brings it back to 1.
        press(DOWN, DOWN);
        assertEquals(2, GameScreens.getCoverChoice());
        press(UP);
        assertEquals(1, GameScreens.getCoverChoice());
    }

    @Test
    public void version() throws Throwable {
        Host.run("MainMidlet", TitleTest.class, "versionJob");
    }

    public static void versionJob() {
        toTitle(RIGHT_SOFT);
        // DOWN, DOWN reaches choice 2, the entry that opens showVersion.
        press(DOWN, DOWN, FIRE);
        waitIn("showVersion");
        assertEquals("Version 1.0.0", GameScreens.coverUi.panels[3].entryTexts[1][0]);
        press(FIRE);
        // Gives the game time to leave showVersion before inside is checked.
        sleep(300);
        assertFalse(inside("showVersion"));
    }

    @Test
    public void music() throws Throwable {
        Host.run("MainMidlet", TitleTest.class, "musicJob");
    }

    public static void musicJob() {
        toTitle(RIGHT_SOFT);
        assertFalse(BattleUtil.musicOn);
        // Three DOWNs reach choice 3, which asks to turn music on or off.
        press(DOWN, DOWN, DOWN, FIRE);
        waitIn("confirmMessage");
        assertEquals("是否开启音乐？", GameScreens.coverUi.panels[4].entryTexts[1][1]);
        press(LEFT_SOFT);
        assertTrue(BattleUtil.musicOn);
        assertEquals(1, BattleUtil.musicTrackId);
        press(FIRE);
        waitIn("confirmMessage");
        assertEquals("是否关闭音乐？", GameScreens.coverUi.panels[4].entryTexts[1][1]);
        // RIGHT_SOFT declines the off question, so music stays on.
        press(RIGHT_SOFT);
        assertTrue(BattleUtil.musicOn);
    }

    @Test
    public void exit() throws Throwable {
        Host.run("MainMidlet", TitleTest.class, "exitJob");
    }

    public static void exitJob() {
        toTitle(RIGHT_SOFT);
        press(UP, FIRE);
        // After this pause the MIDlet has cleared both instance and gameThread.
        sleep(1000);
        assertEquals(null, MainMidlet.instance);
        assertEquals(null, MainMidlet.gameThread);
        assertTrue(stopped());
    }

    @Test
    public void rules() throws Throwable {
        Host.run("MainMidlet", TitleTest.class, "rulesJob");
    }

    /** A press is seen by one poll only; confirm, cancel and any-key bits; CRC-32; text helpers. */
    public static void rulesJob() {
        toTitle(RIGHT_SOFT);
        // Halting the game loop means only this job's pollInput calls consume key presses.
        GameMain2.stopRunning();
        sleep(500);
        GameMain engine = GameMain2.instance.engine;
        engine.keyPressed('5');
        GameMain.pollInput();
        assertTrue(GameMain.confirmPressed() && GameMain.anyKeyPressed() && !GameMain.cancelPressed());
        // A second poll with no new key clears bit 256, so a press counts for one poll only.
        GameMain.pollInput();
        assertFalse(GameMain.wasPressed(256));
        engine.keyPressed(UP);
        engine.keyPressed('8');
        GameMain.pollInput();
        // UP and '8' set bits 1 and 16 together, yet neither counts as any key.
        assertTrue(GameMain.wasPressed(1) && GameMain.wasPressed(16));
        assertFalse(GameMain.anyKeyPressed());
        engine.keyPressed(RIGHT_SOFT);
        GameMain.pollInput();
        assertTrue(GameMain.cancelPressed() && !GameMain.confirmPressed());
        GameMain.clearInput();
        assertFalse(GameMain.cancelPressed());

        // This is the standard CRC-32 check value for the input "123456789".
        assertEquals(0xCBF43926L, BattleUtil.checksum("123456789".getBytes(), 0, 9));
        // Four 0xFF bytes combine to -1, so the top byte carries the sign.
        assertEquals(-1, BattleUtil.toInt((byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF));

        // Empty text still gives one line.
        assertEquals(1, BattleUtil.wrapText("", 100).length);
        // Both '|' and '\n' break a line, giving three lines.
        assertEquals(3, BattleUtil.wrapText("一|二\n三", 200).length);
        // With room for six glyphs, the ten inside the brackets split five per line, and each line
        // keeps both brackets.
        String[] bracketed = BattleUtil.wrapText("[一二三四五六七八九十]", 6 * GameMain.font.charWidth('一'));
        assertEquals("[一二三四五]", bracketed[0]);
        assertEquals("[六七八九十]", bracketed[1]);
        short[] glyphs = BattleUtil.toGlyphs("12/+-x");
        // Digits map to their own values, '/', '+' and '-' map to 10, 11 and 12, and 'x' maps to
        // -1.
        assertEquals("[1, 2, 10, 11, 12, -1]", java.util.Arrays.toString(glyphs));
    }
}
