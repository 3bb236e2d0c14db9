import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The field's jobs from MainMidlet's start (map 0: the start at (144, 216), the elder west of it,
 * a fence east, the ambush trigger south, the gate north), then the rules they rest on.
 */
public class FieldTest extends Play {
    /** Script slots the rules borrow: blocks of maps 1 and 3, unused on map 0. */
    static final int A = 17, B = 18, C = 19, STORY = 10;

    static GameMain2 game() {
        return GameMain2.instance;
    }

    static ActorMotion hero() {
        return ActorMotion.current;
    }

    /** Runs script block b through the game and waits until it is back on the map. */
    static void run(int b, short[]... commands) {
        if (commands.length > 0) {
            // Without commands, the block already in slot b runs.
            ScriptRunner.scripts[b] = commands;
        }
        game().startScript(b);
        // The pause lets the script leave state 3 first; otherwise waitState(3) could return
        // before it starts.
        sleep(300);
        waitState(3);
    }

    /** Key 7 shows the hint. */
    static void assertHint(String hint) {
        press('7');
        waitIn("confirmPrompt");
        assertEquals(hint, GameScreens.sysUi.panels[7].entryTexts[5][0]);
        press(FIRE);
        waitState(3);
        sleep(200);
        assertFalse(inside("confirmPrompt"));
    }

    /** A command as ScriptRunner holds it: code, count, (type 17, value) per argument. */
    static short[] cmd(int code, int... values) {
        // Worked: cmd(67, 1, 4, 2) gives {67, 3, 17, 1, 17, 4, 17, 2}.
        short[] c = new short[2 + 2 * values.length];
        c[0] = (short) code;
        c[1] = (short) values.length;
        for (int i = 0; i < values.length; i++) {
            c[2 + 2 * i] = 17;
            c[3 + 2 * i] = (short) values[i];
        }
        return c;
    }

    /** -7: flag = (flag a) op b. */
    static short[] set(int flag, int a, int op, int b) {
        // Type 10 marks a as a flag number, 17 a literal. Worked: set(21, 20, 7, 2) with flag 20
        // at 3 stores 1.
        return new short[]{-7, 4, 17, (short) flag, 10, (short) a, 17, (short) op, 17, (short) b};
    }

    /** -1: clauses of (flag, rule, number); when one fails the next skip commands are skipped. */
    static short[] when(int skip, int... clauses) {
        // Five shorts per clause, plus code, count and skip. Worked: when(1, 20, 10, 3) gives {-1,
        // 1, 10, 20, 10, 17, 3, 1}.
        short[] c = new short[3 + clauses.length / 3 * 5];
        c[0] = -1;
        c[1] = (short) (clauses.length / 3);
        for (int i = 0; i < clauses.length / 3; i++) {
            short[] clause = {10, (short) clauses[3 * i], (short) clauses[3 * i + 1], 17, (short) clauses[3 * i + 2]};
            System.arraycopy(clause, 0, c, 2 + 5 * i, 5);
        }
        c[c.length - 1] = (short) skip;
        return c;
    }

    @Test
    public void newGameTalkAndHint() throws Throwable {
        Host.run("MainMidlet", FieldTest.class, "newGameTalkAndHintJob");
    }

    /**
     * The opening walks the leader a tile up and leaves the key-7 hint. 5 facing the elder runs his
     * block (a dialog with a choice, a called reward, an upgrade, a new hint); the shopkeeper opens
     * the shop; the trigger south runs the ambush (a scripted battle).
     */
    public static void newGameTalkAndHintJob() {
        newGame();
        assertEquals(0, game().chapter);
        assertEquals(0, game().team.mapId);
        assertEquals("扬州城外", GameScreens.sysUi.panels[3].entryTexts[5][0]);
        assertEquals(144, hero().posX);
        // 216 - 200: the opening's walk is one 16-pixel tile.
        assertEquals(200, hero().posY);
        // Motion 2 stays off until a third member joins.
        assertTrue(hero().active && ActorMotion.motionsById[1].active && !ActorMotion.motionsById[2].active);
        assertHint("先在城外打听打听，再进城。");
        int gold = game().squad.gold;
        // Held left, he walks into the elder and ends facing him.
        hold(LEFT, 1200);
        press(FIRE);
        waitState(9);
        sleep(300);
        assertTrue(game().team.dialog.active);
        assertEquals("老者：年轻人，城外山贼横行。", GameScreens.sysUi.panels[1].entryTexts[6][0]);
        // RIGHT moves the choice to 1, and the LEFT below goes back to 0 before FIRE picks it.
        press(FIRE, FIRE, RIGHT);
        assertEquals(1, ActorMotion.dialogChoice);
        press(LEFT, FIRE);
        for (int i = 0; i < 8 && GameMain2.state != 3; i++) {
            press(FIRE);
        }
        waitState(3);
        // The elder's block leaves flag 17 at 1, 100 silver, 10 experience for member 1 and item
        // 61 in member 0's slot 1.
        assertEquals(1, ScriptRunner.flags[17]);
        assertEquals(gold + 100, game().squad.gold);
        assertEquals(10, Character.characters[1].expPoints);
        assertEquals(61, Character.characters[0].itemIds[1]);
        assertHint("老者说山贼藏在城南，去看看。");

        place(64, 88, 2);
        press(FIRE);
        waitState(9);
        press(FIRE);
        waitIn("runShop");
        assertEquals(8, GameMain2.state);
        assertEquals(1, GameMain2.bagMode);
        assertEquals(1, GameMain2.bagTab);
        press(RIGHT_SOFT);
        waitState(3);

        place(144, 272, 1);
        hold(DOWN, 600);
        waitState(9);
        sleep(500);
        ActorMotion bandit = game().team.motions[9];
        assertTrue(bandit.active && Hud.focusedMotion == bandit);
        // Up to 200 presses carry the dialog and the scripted battle, which FIRE alone wins.
        for (int i = 0; i < 200 && GameMain2.state != 3; i++) {
            press(FIRE);
        }
        waitState(3);
        assertNull(Hud.focusedMotion);
        assertFalse(bandit.active);
        assertEquals(4, game().team.unlockFlags);
        // Flag 4 stays 0 on a win.
        assertEquals(0, ScriptRunner.flags[4]);
    }

    @Test
    public void walking() throws Throwable {
        Host.run("MainMidlet", FieldTest.class, "walkingJob");
    }

    /** Arrows walk with the walk animation, the follower trails, the view follows, walls, people and an enemy stop him. */
    public static void walkingJob() throws Exception {
        newGame();
        java.lang.reflect.Field field = GameMain2.class.getDeclaredField("hud");
        field.setAccessible(true);
        Hud hud = (Hud) field.get(game());
        ActorMotion girl = ActorMotion.motionsById[1];
        int view = hud.viewY;
        // The key is pressed and released directly so it is held the full 800 ms.
        game().engine.keyPressed(DOWN);
        sleep(800);
        // 5 while walking down; 1 once released, standing facing down.
        assertEquals(5, hero().animationId);
        game().engine.keyReleased(DOWN);
        sleep(300);
        assertEquals(1, hero().animationId);
        assertTrue(hero().posY > 230 && hud.viewY > view);
        // The follower trails above, at most GAP + STEP behind.
        assertTrue(girl.posY < hero().posY && hero().posY - girl.posY <= ActorMotion.GAP + ActorMotion.STEP);
        place(144, 200, 1);
        hold(LEFT, 1200);
        // The elder stops him at 128, 16 west of 144, and the fence at 168.
        assertEquals(128, hero().posX);
        assertEquals(2, hero().animationId);
        hold(RIGHT, 1500);
        assertEquals(168, hero().posX);
        // Walking right into the enemy starts stage 1's battle, and the FIRE loop fights it.
        place(232, 200, 3);
        hold(RIGHT, 1000);
        for (int i = 0; i < 200 && GameMain2.state != 3; i++) {
            press(FIRE);
        }
        ActorMotion wolf = game().team.motions[ActorMotion.enemyMotionIndex];
        assertEquals(7, wolf.id);
        // A beaten enemy's motion is hidden and no longer blocks: he passes x 272.
        assertFalse(wolf.visible);
        assertEquals(1, game().stageId);
        hold(RIGHT, 600);
        assertTrue(hero().posX > 272);
    }

    @Test
    public void door() throws Throwable {
        Host.run("MainMidlet", FieldTest.class, "doorJob");
    }

    /** The north gate runs commands 70 and 37: map 1 at its entry 0; its south gate leads back. */
    public static void doorJob() {
        newGame();
        // Facings throughout: 0 with UP, 1 with DOWN, 2 after LEFT, 3 with RIGHT.
        place(144, 24, 0);
        press(UP);
        // Same pause as in run, before waiting for state 3.
        sleep(300);
        waitState(3);
        assertEquals(1, game().team.mapId);
        assertEquals(1, game().chapter);
        assertEquals("扬州城内", GameScreens.sysUi.panels[3].entryTexts[5][0]);
        assertEquals(176, hero().posX);
        assertEquals(280, hero().posY);
        assertEquals(0, hero().animationId);
        assertTrue(ActorMotion.motionsById[1].active);
        place(176, 304, 1);
        press(DOWN);
        sleep(300);
        waitState(3);
        assertEquals(0, game().team.mapId);
        assertEquals(56, hero().posY);
        assertEquals(1, hero().animationId);
    }

    @Test
    public void saving() throws Throwable {
        Host.run("MainMidlet", FieldTest.class, "savingJob");
    }

    /**
     * The save point asks and writes record 1; command 74 writes it too; Continue restores chapter,
     * party, flags, map, position and hint; a damaged record shows 存档数据异常 and restores nothing.
     */
    public static void savingJob() throws Exception {
        newGame();
        place(160, 120, 3);
        press(FIRE);
        waitIn("confirmPrompt");
        assertEquals("是否存档？", GameScreens.sysUi.panels[7].entryTexts[5][1]);
        press(FIRE);
        waitIn("showTip");
        press(FIRE);
        sleep(1500);
        waitState(3);
        RecordStore store = RecordStore.openRecordStore("p28save", false);
        assertTrue(store.getRecord(1).length > 1);
        store.closeRecordStore();

        // Everything changed here is written by command 74 and undone below, so Continue has to
        // bring it back.
        game().squad.joinMember(2);
        game().team.unlockFlags = 5;
        ScriptRunner.flags[30] = 7;
        GameMain2.lastNote = "存档的提示";
        place(200, 264, 1);
        run(A, cmd(74), cmd(-3));
        assertEquals("关卡存储完成", GameScreens.sysUi.panels[5].entryTexts[5][0]);

        game().squad.leaveMember(2);
        game().team.unlockFlags = 0;
        ScriptRunner.flags[30] = 0;
        GameMain2.lastNote = "";
        place(144, 200, 0);
        toContinue(true);
        assertEquals(0, game().team.mapId);
        assertEquals(3, game().squad.count);
        assertTrue(ActorMotion.motionsById[2].active);
        assertEquals(264, ActorMotion.motionsById[2].posY);
        assertEquals(5, game().team.unlockFlags);
        assertEquals(7, ScriptRunner.flags[30]);
        assertEquals("存档的提示", GameMain2.lastNote);
        assertEquals(200, hero().posX);
        assertEquals(264, hero().posY);
        assertEquals(1, hero().animationId);

        store = RecordStore.openRecordStore("p28save", false);
        byte[] record = store.getRecord(1);
        // One flipped bit in byte 3 is enough for the record to be refused.
        record[3] ^= 1;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
        ScriptRunner.flags[30] = 0;
        toContinue(false);
        boolean shown = false;
        for (int i = 0; i < 300 && !shown; i++) {
            // Waits up to 300 × 20 ms for state 17 once startGame has returned.
            shown = GameMain2.state == 17 && !inside("startGame");
            sleep(20);
        }
        assertTrue(shown);
        assertEquals("存档数据异常", GameScreens.sysUi.panels[5].entryTexts[5][0]);
        waitState(3);
        // The damaged load restored nothing, so flag 30 is still 0.
        assertEquals(0, ScriptRunner.flags[30]);
    }

    /** Left soft key, 回主菜单, then the title's 继续游戏 (and, with wait, back on the map). */
    static void toContinue(boolean wait) {
        // 回主菜单 is the fourth entry of the system menu.
        press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
        waitIn("confirmPrompt");
        press(FIRE);
        waitIn("runTitleMenu");
        // At most 5 steps down to cover choice 1, 继续游戏.
        for (int i = 0; i < 5 && GameScreens.getCoverChoice() != 1; i++) {
            press(DOWN);
        }
        press(FIRE);
        if (wait) {
            waitState(3);
        }
    }

    @Test
    public void systemMenu() throws Throwable {
        Host.run("MainMidlet", FieldTest.class, "systemMenuJob");
    }

    /** Left soft key: resume, music on and off, load the save (state 2), back to the title. */
    public static void systemMenuJob() {
        newGame();
        // Saved first so the load below has a record; the place after it moves him off the saved
        // spot.
        run(A, cmd(74), cmd(-3));
        place(200, 264, 1);
        press(LEFT_SOFT);
        waitIn("runMainMenu");
        press(FIRE);
        waitState(3);
        assertFalse(inside("runMainMenu"));
        press(LEFT_SOFT, DOWN, FIRE);
        waitIn("confirmPrompt");
        assertEquals("是否开启音乐？", GameScreens.sysUi.panels[7].entryTexts[5][1]);
        press(FIRE);
        assertTrue(BattleUtil.musicOn);
        press(RIGHT_SOFT);
        waitState(3);
        press(LEFT_SOFT, DOWN, DOWN, FIRE);
        waitIn("confirmPrompt");
        press(FIRE);
        sleep(500);
        waitState(3);
        assertEquals(1, GameMain2.startChoice);
        // The load brings back the saved 144, 200.
        assertEquals(144, hero().posX);
        assertEquals(200, hero().posY);
        press(LEFT_SOFT, DOWN, DOWN, DOWN, FIRE);
        waitIn("confirmPrompt");
        press(FIRE);
        waitIn("runTitleMenu");
        assertEquals(13, GameMain2.state);
    }

    @Test
    public void rules() throws Throwable {
        Host.run("MainMidlet", FieldTest.class, "rulesJob");
    }

    /**
     * ScriptRunner: branches (one clause, several, a skip of two), the four operators cut to a
     * byte, a call whose block runs off its end returning once, a command that throws skipped, calls
     * nested eight deep with a ninth skipped, a released block loaded again;
     * a scripted move's arrival ending sub-state 1, command 67's wait ending; a script left inside
     * a called block (command 19) not returning into it from the next one.
     */
    public static void rulesJob() {
        newGame();
        byte[] f = ScriptRunner.flags;
        f[20] = 3;
        // Worked, flag 20 at 3: rule 10 against 3 holds, 13 against 5 fails, 15 against 3 and 11
        // against 4 both hold, 12 against 3 fails. The last pair fails on its second clause, so
        // every clause must hold, and its skip of 2 leaves 25 and 26 at 0.
        run(A, when(1, 20, 10, 3), set(21, 20, 7, 2),
                when(1, 20, 13, 5), set(22, 20, 7, 2),
                when(1, 20, 15, 3, 20, 11, 4), set(23, 20, 7, 2),
                when(1, 20, 12, 3, 20, 14, 3), set(24, 20, 7, 2),
                when(2, 20, 10, 3, 20, 10, 2), set(25, 20, 7, 2), set(26, 20, 7, 2), set(27, 20, 7, 2),
                cmd(-3));
        assertArrayEquals(new byte[]{1, 0, 1, 0, 0, 0, 1}, java.util.Arrays.copyOfRange(f, 21, 28));

        f[20] = 7;
        // Operators 6 to 9 from 7: 7 + 5 = 12, 12 - 2 = 10, 10 × 3 = 30, 30 / 4 = 7, and 7 × 100 =
        // 700 kept as (byte) 700.
        run(A, set(21, 20, 6, 5), set(22, 21, 7, 2), set(23, 22, 8, 3), set(24, 23, 9, 4), set(25, 20, 8, 100),
                cmd(-3));
        assertArrayEquals(new byte[]{12, 10, 30, 7, (byte) 700}, java.util.Arrays.copyOfRange(f, 21, 26));

        f[20] = 0;
        ScriptRunner.scripts[B] = new short[][]{set(20, 20, 6, 1), cmd(33)};
        run(A, cmd(-2, B), set(21, 20, 6, 10), cmd(-3));
        // B ran once and its end returned to A once: 1, then 1 + 10 = 11.
        assertEquals(1, f[20]);
        assertEquals(11, f[21]);
        // Dividing by 0 throws; the command is skipped and the next one still adds 1.
        run(A, set(21, 20, 9, 0), set(20, 20, 6, 1), cmd(-3));
        assertEquals(2, f[20]);
        ScriptRunner.scripts[B] = new short[][]{set(20, 20, 6, 1), cmd(-2, B), cmd(-3)};
        run(A, cmd(-2, B), cmd(-3));
        // B calls itself: 2 plus eight nested runs makes 10, and the ninth call is skipped.
        assertEquals(10, f[20]);

        ScriptRunner.loadBlock(STORY, true);
        int slot = ScriptRunner.scripts[STORY][0][3];
        Object text = ScriptRunner.strings.elementAt(slot);
        ScriptRunner.scripts[A] = new short[][]{cmd(-6, STORY), cmd(29), cmd(-5, STORY), cmd(-3)};
        game().startScript(A);
        // The checks fall between -6 and -5, and the FIRE below lets the script on past command
        // 29.
        sleep(500);
        assertNull(ScriptRunner.scripts[STORY]);
        assertEquals("", ScriptRunner.strings.elementAt(slot));
        press(FIRE);
        waitState(3);
        // Loading again reuses the same slot and restores the same text.
        assertEquals(slot, ScriptRunner.scripts[STORY][0][3]);
        assertEquals(text, ScriptRunner.strings.elementAt(slot));

        run(A, cmd(4, 4, 112, 180, 0, 4, 0, 1), cmd(4, 5, 211, 88, 3, 0, 1, 0), cmd(30), cmd(-3));
        ActorMotion elder = game().team.motions[4], tieniu = game().team.motions[5];
        assertEquals(180, elder.posY);
        assertEquals(211, tieniu.posX);
        // Both moves have arrived and stopped by the time the block ends.
        assertFalse(elder.moving || tieniu.moving);
        run(A, cmd(67, 1, 4, 2), cmd(-3));
        assertFalse(elder.active);

        f[20] = 0;
        run(A, cmd(74), cmd(-3));
        // Command 19 inside the call goes to the title, and Continue loads the save written just
        // above.
        ScriptRunner.scripts[B] = new short[][]{cmd(19), cmd(-3)};
        ScriptRunner.scripts[A] = new short[][]{cmd(-2, B), set(20, 20, 6, 1), cmd(-3)};
        game().startScript(A);
        waitIn("runTitleMenu");
        for (int i = 0; i < 5 && GameScreens.getCoverChoice() != 1; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitState(3);
        run(C, cmd(-3));
        // 0: A's set after the call never ran, neither on the load nor when C ended.
        assertEquals(0, ScriptRunner.flags[20]);
    }
}
