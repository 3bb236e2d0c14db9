/*
 * Runs the game on its own thread. run() loads every data file once, then each 80 ms frame polls
 * input, dispatches on the static state code in updateState() and flushes the screen, until
 * stopRunning() clears running. State 9 hands each frame to the script: while subState is 0,
 * ScriptRunner.run() is called. handleCommand() turns a script command into fields and a new
 * subState, and updateSubState() plays that out frame by frame until it sets subState back to 0.
 * Battles, the shop, the title menu and the party menu run their own loops and return here when
 * they finish. Progress is kept in two checksummed records of one RecordStore, written by
 * saveGame() and read back by loadSaveData() and resetGame().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores itself in the static instance, so screens and scripts elsewhere reach
 * this single object through GameMain2.instance.
 */
public class GameMain2 implements Runnable {

    /**
     * 游戏框架.
     */
    public GameMain engine;
    /**
     * 绘制用画笔.
     */
    public static Graphics graphics;
    /**
     * 游戏入口.
     */
    public MIDlet midlet;
    /**
     * 实例.
     */
    public static GameMain2 instance;
    /**
     * Map layer; set visible and updated every frame in state 3 and in most script substates, and
     * reset when a map is unloaded.
     */
    private Hud hud;
    public TeamManager team;
    /**
     * Passed into every BattleScene; nothing in this class assigns it.
     */
    public Monster[] monsters;
    /**
     * Same array as Character.characters, filled from /MateData.bin by loadMates().
     */
    public Character[] mates;
    public Game squad;
    private BattleScene battle;
    /**
     * Table read from /ArmData.bin; its names also fill armNames.
     */
    public Skill[] arms;
    /**
     * Table read from /ItemData.bin; its names also fill itemNames.
     */
    public Attack[] items;
    /**
     * Table read from /SkillData.bin; its names also fill skillNames.
     */
    public Item[] skills;
    public int stageId = 0;
    public int chapter = 0;
    public static boolean enabled = false;
    private Image background = null;
    /**
     * Enemy group for the battle being loaded; it only holds a value while loadStage() runs and is
     * nulled when the battle ends.
     */
    private Battle formation = null;
    /**
     * Copied from BattleScene.battleState after each battle. For a map battle (mode 0) the value 1
     * sends the game back to the title, and a scripted battle writes it into a script flag.
     */
    private int battleResult = -1;
    /**
     * Set by other screens. State 3 sees it on its next frame, asks to confirm, saves record 1 on
     * a yes, and clears it either way.
     */
    public static boolean archiveRequested = false;
    /**
     * True until the first startGame(). It makes the title menu wait for a key only before the
     * first game and is passed to team.load("/a").
     */
    private boolean firstRun = true;
    /**
     * Loop condition of run(); once stopRunning() clears it, the current frame finishes, then the
     * midlet is destroyed.
     */
    private static boolean running = true;
    /**
     * Frames since the last setState(), which resets it to 0; substates 11 and 12 time their panel
     * animation against it.
     */
    private static int frameCount = 0;
    /**
     * Top-level mode read by updateState(): 1 unload to title, 2 start or load a game, 3 walk the
     * map, 5 map battle, 8 shop, 9 run script, 13 title menu, 17 show a note then go back to
     * prevState.
     */
    public static int state = 1;
    /**
     * State to return to when a state-17 note ends; setState() keeps it from ever becoming 17.
     */
    private static int prevState = 1;
    public boolean messageShown = false;
    /**
     * Set to 15 by showMessage(); nothing in this class counts it down.
     */
    public int messageTimer = 0;
    public String message = "";
    private DataInputStream stream;
    /**
     * Title menu choice copied here before state 2: 0 starts a new game, 1 loads the save.
     */
    public static int startChoice = 0;
    /**
     * 商店：bagMode 0 卖装备、1 卖物品；货架为 BattleUtil.itemLists[bagTab * 2]。
     */
    public static int bagMode = 0;
    public static int bagTab = 0;
    public Image buffImage;
    String[] strings;
    public static int extraCount = 0;
    public static int extraIndex = 0;
    public static int extraLimit = 0;
    /**
     * Kept as a single byte in record 1 and raised only by command 51, so it never goes down
     * during play.
     */
    int progress = 0;
    /**
     * Six booleans saved and loaded with record 1 and cleared by resetGame(); nothing else here
     * reads them.
     */
    private static boolean[] flags = new boolean[6];
    /**
     * The four id tables are read by loadIntImage(): an int count followed by that many unsigned
     * shorts, so every entry is 0..65535. Each stays null if its resource is missing.
     */
    public static int[] itemImageIds = null;
    public static int[] armImageIds = null;
    public static int[] skillImageIds = null;
    /**
     * Byte offsets of each monster record inside /MonsterData.bin. loadMonsters() uses them to
     * skip monsters it does not need, so it must be loaded before any battle.
     */
    public static int[] monsterOffsets = null;
    private static byte[] rawData = null;
    public static String[] armNames = new String[0];
    public static String[] itemNames = new String[0];
    public static String[] skillNames = new String[0];
    /**
     * Letterbox geometry: a bar is (320 / panelDivisor) * units pixels tall. With the defaults 11,
     * 2 and 3, 320 / 11 = 29, so the top bar is 58 px and the bottom bar 87 px. Commands 62 and 63
     * change these.
     */
    private static int panelDivisor = 11;
    private static int topPanelUnits = 2;
    private static int bottomPanelUnits = 3;
    /**
     * Style code passed with the two visible menu lines to GameScreens.setOptions(); set by
     * command 2.
     */
    private static int menuStyle = 0;
    /**
     * Script sub-mode under state 9. At 0 the script interpreter runs; any other value is a wait,
     * prompt or animation that updateSubState() advances until it sets 0 again.
     */
    public static int subState = 0;
    public static boolean modeFlag = false;
    public static boolean faceRight = true;
    /**
     * Target position for a scripted move, shared by commands 4, 46 and 60; only the last move's
     * target is kept.
     */
    public static int destX = 0;
    public static int destY = 0;
    /**
     * Holds different values depending on subState: the starting frame for 11, the end frame for
     * 12, and the final bar size for 21 and 22.
     */
    public int stateTarget = 0;
    /**
     * When true, substates 0 and 4 skip drawing the map. Substate 11 sets it when its panel ends,
     * and 12 clears it on its first frame.
     */
    public boolean skipRender = false;
    /**
     * Frame countdown for the substates that wait (6, 15, 23) and the pause counter of the credit
     * scroll (24).
     */
    public static int waitCount = 0;
    /**
     * While true, render() draws the letterbox bars and caption after each map frame; substate 21
     * sets it and command 63 clears it.
     */
    public boolean bannerShown = false;
    public boolean textScrolling = true;
    public int scrollPos = 0;
    public int textTimer = 0;
    public String[] textLines = null;
    public int textLine = 0;
    public int lineFrames = 0;
    /**
     * Pixel spacing between pauses for substate 24, or the total frame count for substate 25.
     */
    public int scrollLength = 0;
    public static int scrollDelay = 0;
    /**
     * Text shown when key mask 32 is pressed on the map; set by command 68 and saved at the end of
     * record 1.
     */
    public static String lastNote = "目前没有任何任务提示";
    public static int resetFlag;
    /**
     * Entry of ActorMotion.motionTable drawn as a portrait beside the menu in substate 4; set from
     * args[1] of command 2.
     */
    public int motionIndex = -1;
    /**
     * Index of the first of the two menu lines on screen. It moves in steps of 2 and goes back to
     * 0 when paging runs past the end.
     */
    public int scrollIndex = 0;
    /**
     * Wrapped text lines shared by the paged menu (substate 4), the credit scroll (24) and the
     * picture caption (25).
     */
    public String[] menuLines = null;
    public int menuPos = 0;
    /**
     * Script flag index that receives a yes (0) or no (1) answer in substates 7 and 26.
     */
    public int menuArg = 0;
    /**
     * Script flag index that receives battleResult when the battle of substate 18 ends.
     */
    public int resultFlag = 0;
    public static Image cgImage = null;
    /**
     * Frames left for the note shown by showNote(). It is counted down by state 17 and by substate
     * 3, and any key press ends the note early.
     */
    private int waitFrames = 0;
    /**
     * Cleared when a save record fails its checksum, so startGame() knows to show the error note
     * once loading is done.
     */
    boolean saveIntact = true;
    /**
     * Only entry 0 is read here: 28 is both the starting gold and the lowest value readProgress()
     * accepts.
     */
    public static final short[] levelCosts = new short[]{28, 60, 80};
    public static boolean rewardA = false;
    public static boolean rewardB = false;
    public static boolean rewardC = false;
    public static boolean paidUnlock = false;
    /**
     * Kept in record 2 with the other global flags; this is separate from squad.gold, which
     * commands spend and pay out.
     */
    public static short gold = levelCosts[0];
    public static boolean cheatUnlock = false;
    /**
     * Set when the reward prompt of substate 26 is confirmed and the reward flag check passes.
     * While set, command 25 shows no prompt. Saved in record 2.
     */
    public static boolean rewardPending = false;
    /**
     * Reward number from command 77, stored only when its flag check passes; saved as a short in
     * record 2.
     */
    public static short rewardCode = 0;

    /**
     * Builds the engine, then the battle utilities, config and script data that every later state
     * uses. Files are not read here; run() loads them before its first frame.
     */
    public GameMain2(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        engine = new GameMain(midlet);
        // The selector is the constant 2, so initSelf() always runs and graphics becomes the
        // engine's Graphics object, which run() and every drawing method use.
        switch (2) {
            case 1:
                initNone();
                break;
            case 2:
                initSelf();
                break;
            case 3:
                initNone2();
                break;
            default:
                break;
        }
        BattleUtil.init();
        BattleUtil.loadConfig();
        // Loads script data from /r.bin. resetGame() reloads the same file so a new game starts
        // with fresh script state.
        ScriptRunner.initialize("/r.bin");
    }

    private void initSelf() {
        graphics = engine.graphics;
    }

    private void initNone() {
    }

    private void initNone2() {
    }

    /**
     * Entry point of the game thread. The startup screen and all data loading happen here, before
     * the frame loop begins.
     */
    public void run() {
        // GameScreens draws through the same engine and Graphics, so both must be set before any
        // screen is shown.
        GameScreens.screen = engine;
        GameScreens.graphics = graphics;
        GameScreens.showStartup();
        loadData();
        while (running) {
            // Each frame lasts at least 80 ms, about 12.5 frames a second. If update and flush
            // take longer, the inner loop is skipped and the next frame starts at once.
            long frameDeadline = System.currentTimeMillis() + 80L;
            graphics.setFont(GameMain.font);
            updateState();
            engine.flushScreen();
            // Waits out the rest of the frame by yielding instead of sleeping, so the next frame
            // starts soon after the deadline.
            while (frameDeadline > System.currentTimeMillis()) {
                Thread.yield();
            }
            frameCount++;
        }
        // Reached only after stopRunning(); this destroys the midlet and drops its static
        // reference.
        MainMidlet.instance.destroyApp(true);
        MainMidlet.instance = null;
    }

    /**
     * Also resets frameCount, and starts a few states with extra setup.
     */
    public void setState(int newState) {
        // A second request for state 17 while 17 is already showing first goes back to prevState,
        // so prevState is never overwritten with 17. Trace: in state 3, setState(17) gives prev 3;
        // a second setState(17) restores 3, then again sets prev 3 and state 17, and the note
        // still returns to the map.
        if (newState == 17 && state == 17) {
            state = prevState;
        }
        prevState = state;
        state = newState;
        frameCount = 0;
        switch (newState) {
            // When the map comes back, every motion on it is refreshed and music track 1 is
            // played.
            case 3:
                for (int i = 0; i < team.motions.length; i++) {
                    team.motions[i].refresh();
                }
                BattleUtil.playMusic(1);
                break;
            // When a script starts, the leading actor's movement is stopped and its animation is
            // set to animationId % 4, so a walk left over from the map does not keep going.
            case 9:
                ActorMotion current = ActorMotion.current;
                current.dx = 0;
                current.dy = 0;
                current.playAnimation(current.animationId % 4, false);
                break;
            default:
                break;
        }
    }

    /**
     * Runs script block b from its start: talking to a person, a trigger underfoot, a new game.
     */
    public void startScript(int b) {
        // subState 0 makes the next state-9 frame run the newly selected block instead of
        // continuing a pending wait.
        ScriptRunner.selectBlock(b);
        subState = 0;
        setState(9);
    }

    /**
     * Input is read once at the start of the frame and cleared at the end, so a press is seen only
     * in the frame it happened.
     */
    private void updateState() {
        GameMain.pollInput();
        switch (state) {
            case 1:
                enterTitle();
                break;
            case 2:
                startGame();
                break;
            // Map frame: draw the map, then check, in order, a pending save, a battle request and
            // the three key masks. Only the first one that applies is handled.
            case 3:
                hud.setVisible(true);
                hud.update();
                team.refresh();
                team.draw(true);
                GameScreens.drawStatusPanel(frameCount);
                if (archiveRequested) {
                    if (GameScreens.confirmPrompt("\n是否存档？", true) && saveGame(1)) {
                        GameScreens.showTip("游戏存档完成！");
                        BattleUtil.sleep(1000);
                    }
                    archiveRequested = false;
                    // Returning here skips the clearInput() at the end of updateState, so a press
                    // from this frame is still pending after the prompt.
                    return;
                }
                if (ActorMotion.battleRequested) {
                    // A battle requested by map movement is run as state 5 on the next frame; the
                    // request is cleared so it starts only once.
                    setState(5);
                    ActorMotion.battleRequested = false;
                    return;
                }
                // The numbers are key bit masks tested by GameMain.wasPressed(): 8192 opens the
                // party menu loop and 4096 the main menu, and 32 shows lastNote.
                if (GameMain.wasPressed(8192)) {
                    runPartyMenu();
                    break;
                }
                if (GameMain.wasPressed(4096)) {
                    openMainMenu();
                    break;
                }
                if (GameMain.wasPressed(32)) {
                    GameScreens.confirmPrompt(lastNote, false);
                }
                break;
            case 5:
                // Map battles fade out first and use battle mode 0; afterBattle() then chooses the
                // next state.
                enterBattle(true, 0);
                break;
            case 8:
                openShop();
                break;
            case 9:
                updateSubState();
                break;
            case 13:
                runTitleMenu();
                break;
            case 17:
                // Note wait: the tip panel is drawn for up to waitFrames frames, and any key ends
                // it early. Then the state that was active before the note comes back.
                if (waitFrames > 0 && !GameMain.anyKeyPressed()) {
                    waitFrames--;
                    GameScreens.drawTipPanel();
                    break;
                }
                setState(prevState);
                break;
            default:
                break;
        }
        GameMain.clearInput();
    }

    public static void stopRunning() {
        running = false;
    }

    /**
     * Tears down the current game and opens the title screen's UI. The loading bar counts from
     * step 6 to 10 of 11, and this function finishes by switching to the title menu (state 13).
     */
    private void enterTitle() {
        GameScreens.showLoading(6, 11, false);
        GameScreens.openGameUi();
        GameScreens.closeGameUi();
        // Both are null on the first start, since loadData() has not run before the first title
        // screen is shown.
        if (team != null) {
            team.clearTrigger();
        }
        if (hud != null) {
            hud.dirty = true;
            hud.reset(true);
        }
        GameScreens.showLoading(7, 11, false);
        if (team != null) {
            team.release();
        }
        GameScreens.showLoading(8, 11, false);
        BattleUtil.sleep(1000);
        GameScreens.showLoading(9, 11, false);
        GameScreens.openSysUi();
        GameScreens.showLoading(10, 11, false);
        BattleUtil.sleep(100);
        setState(13);
    }

    /**
     * The shop UI runs to completion inside GameScreens.runShop() and then control goes back to
     * the map. bagMode and bagTab, set by script command 20, pick what it sells.
     */
    private void openShop() {
        GameScreens.sysUi.close();
        GameScreens.clearScreen();
        GameScreens.sysUi.open();
        GameScreens.runShop();
        setState(3);
    }

    /**
     * Blocks the main loop until a choice leaves it. Choices 2, 3 and 4 show a screen or prompt
     * and keep the menu open.
     */
    private void runTitleMenu() {
        int done = 0;
        int frame = 0;
        // Only the first time after launch does the title wait for a key; coming back from a game
        // goes straight to the menu.
        if (firstRun) {
            GameScreens.waitAnyKey();
        }
        // This runs its own frame loop and does not return until a new game or a load is chosen
        // or exit is picked.
        while (done == 0) {
            GameMain.pollInput();
            GameScreens.drawCoverPanel(frame);
            if (GameMain.anyKeyPressed()) {
                int chosen = GameScreens.getCoverChoice();
                switch (chosen) {
                    case 0:
                    case 1:
                        GameScreens.closeSysUi();
                        // Choices 0 and 1 map straight to startChoice (new game or load), and
                        // state 2 does the loading on the next main-loop frame.
                        startChoice = chosen;
                        setState(2);
                        done = 1;
                        break;
                    case 2:
                        GameScreens.showVersion();
                        break;
                    case 3:
                        GameScreens.showHelpText();
                        break;
                    case 4:
                        // The question offers whichever of on or off is the opposite of musicOn.
                        // On yes, music is restarted with the last track id or stopped.
                        StringBuffer buffer = new StringBuffer();
                        buffer.delete(0, buffer.length());
                        buffer.append("\n是否");
                        buffer.append(BattleUtil.musicOn ? "关闭" : "开启");
                        buffer.append("音乐？");
                        if (GameScreens.confirmMessage(buffer.toString(), false)) {
                            BattleUtil.musicOn = !BattleUtil.musicOn;
                            if (BattleUtil.musicOn) {
                                BattleUtil.playMusic(BattleUtil.musicTrackId);
                            } else {
                                BattleUtil.stopMusic();
                            }
                        }
                        break;
                    case 5:
                        // Clears running so run() exits after this menu returns, and done ends the
                        // menu loop.
                        stopRunning();
                        done = 1;
                        break;
                    case 6:
                    case 8:
                    case 10:
                        try {
                            if (0 != 0) {
                                stopRunning();
                                done = 1;
                            }
                        } catch (Exception ex) {
                        }
                        break;
                    default:
                        break;
                }
            }
            frame++;
            GameMain.clearInput();
            engine.flushScreen();
            // Same 80 ms step as the main loop, so the cover animation runs at the same speed as
            // the game.
            BattleUtil.sleep(80L);
        }
    }

    /**
     * Repeats until chooseMainEntry() returns -1. The last choice is passed back in, so the cursor
     * stays where it was. The map is redrawn under the menu on each pass.
     */
    private void runPartyMenu() {
        int selected = 0;
        int done = 0;
        while (done == 0) {
            GameScreens.refreshUnits();
            instance.render(false);
            selected = GameScreens.chooseMainEntry(selected);
            if (selected != -1) {
                GameScreens.handleMainChoice();
            } else {
                done = 1;
            }
        }
    }

    private void openMainMenu() {
        GameScreens.clearScreen();
        GameScreens.runMainMenu();
    }

    /**
     * Map battles (state 5) call this with fade true and mode 0. Scripted battles (substate 18)
     * use no fade and mode 4.
     */
    private void enterBattle(boolean fade, int mode) {
        if (fade) {
            fadeOut();
        }
        loadStage(mode);
        afterBattle(mode);
    }

    private void afterBattle(int mode) {
        // Only a map battle that ends with result 1 goes back to the title. Any other outcome goes
        // back to the map and shows the tip for the current map.
        if (mode == 0 && battleResult == 1) {
            setState(1);
            return;
        }
        // The map id and the bounds 0 and tips.length - 1 are passed to clamp, so a map id outside
        // the tips table still picks an entry. For mode 4 the setState(3) below is followed at
        // once by setState(9) in substate 18, so the script resumes.
        showMessage(BattleUtil.tips[BattleUtil.clamp(team.mapId, 0, BattleUtil.tips.length - 1)]);
        setState(3);
    }

    /**
     * Builds the battle, runs it and records its outcome in battleResult. Resources are dropped
     * afterwards so only one battle's data is held at a time.
     */
    private void loadStage(int mode) {
        GameScreens.showLoading(1, 10, false);
        GameScreens.showLoading(2, 10, false);
        // Background bg1 is the default. The loop checks the chapter against bgIds[0] and then
        // bgIds[1], and the first list that holds it picks bg1 or bg2. Example: a chapter found
        // only in bgIds[1] loads "/u_bat_bg2.png".
        String bgPath = "/u_bat_bg1.png";
        for (int k = 0; k < 2; k++) {
            if (BattleUtil.contains(chapter, BattleUtil.bgIds[k])) {
                bgPath = new StringBuffer().append("/u_bat_bg").append(k + 1).append(".png").toString();
                break;
            }
        }
        background = BattleUtil.loadImage(0, bgPath);
        // The buff image is loaded once and kept for all later battles.
        if (buffImage == null) {
            buffImage = BattleUtil.loadImage(0, "/u_buff.png");
        }
        GameScreens.showLoading(3, 10, false);
        formation = new Battle(stageId);
        // Only the monsters listed for this stage are parsed from the data file; the rest of the
        // table stays null. Each enemy slot then gets a copy() of its table entry.
        Monster.table = loadMonsters(BattleUtil.filterIds(formation.memberIds, true));
        GameScreens.showLoading(4, 10, false);
        for (int k = 0; k < formation.memberIds.length; k++) {
            formation.members[k] = (Monster) Monster.table[formation.memberIds[k]].copy();
        }
        GameScreens.showLoading(5, 10, false);
        GameScreens.showLoading(6, 10, false);
        this.battle = new BattleScene(this.engine, squad, formation, mode, 0, 0, false, this.monsters, this.skills, this.items);
        GameScreens.showLoading(7, 10, false);
        // Escape is allowed unless the stage id appears in noEscapeStages.
        BattleScene.canEscape = !BattleUtil.contains(stageId, BattleUtil.noEscapeStages);
        this.battle.start();
        GameScreens.showLoading(8, 10, false);
        this.battle.setBackground(0, this.background);
        // The scene now holds the background, so this reference is dropped.
        this.background = null;
        GameScreens.showLoading(9, 10, false);
        this.battle.run();
        // run() returns only when the battle is over, and its final battleState is the result read
        // by afterBattle() and substate 18.
        this.battleResult = this.battle.battleState;
        this.battle = null;
        this.formation = null;
    }

    /**
     * Flashes white, map, white, map, holding each for 50 ms (about 200 ms in all) on the 240 by
     * 320 screen.
     */
    private void fadeOut() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        engine.flushScreen();
        BattleUtil.sleep(50L);
        render(false);
        engine.flushScreen();
        BattleUtil.sleep(50L);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 240, 320);
        engine.flushScreen();
        BattleUtil.sleep(50L);
        render(false);
        // Before the last map frame is shown, the enemy motion that triggered the battle is hidden
        // so it is not on the map after the flash.
        if (ActorMotion.enemyMotionIndex != -1) {
            team.motions[ActorMotion.enemyMotionIndex].visible = false;
        }
        engine.flushScreen();
        BattleUtil.sleep(50L);
    }

    /**
     * Runs in state 2. It resets or loads the game, rebuilds the map from the current chapter, and
     * moves on to state 3. An exception before setState(3) leaves state at 2, so the next frame
     * calls this again.
     */
    private void startGame() {
        GameScreens.prepareLoading();
        try {
            GameScreens.showLoading(1, 11, true);
            // A new game resets everything, chapter included. A load reads the saved records, and
            // if the store is empty it falls back to resetGame().
            if (startChoice == 0) {
                chapter = 0;
                resetGame();
            } else if (startChoice == 1) {
                loadSaveData();
            }
            GameScreens.clearScreen();
            GameScreens.showLoading(2, 11, true);
            // The previous map's actors and triggers are cleared before the map files for the
            // loaded or reset chapter are read.
            this.team.release();
            this.team.clearTrigger();
            GameScreens.showLoading(3, 11, true);
            this.hud.reset(true);
            GameScreens.showLoading(4, 11, true);
            this.hud.load("/m", this.chapter);
            GameScreens.showLoading(5, 11, true);
            this.hud.setActive(true);
            GameScreens.showLoading(6, 11, true);
            // The "/a" load gets firstRun, which is then cleared so later starts pass false. The
            // "/s" load uses the chapter like the "/m" map load.
            this.team.load("/a", this.firstRun);
            this.firstRun = false;
            this.team.load("/s", this.chapter);
            GameScreens.showLoading(7, 11, true);
            GameScreens.clearSubtitle();
            GameScreens.setSubtitle(BattleUtil.tips[BattleUtil.clamp(this.chapter, 0, BattleUtil.tips.length - 1)]);
            GameScreens.showLoading(8, 11, true);
            // The leading actor starts with animationId % 8 and no pause, so a leftover walk frame
            // from before is not kept.
            ActorMotion.current.playAnimation(ActorMotion.current.animationId % 8, false);
            ActorMotion.current.pauseTimer = 0;
            ActorMotion.sideIndex = 0;
            GameScreens.showLoading(9, 11, true);
            this.team.reset();
            ActorMotion.current.refresh();
            // Rebuilt after team.reset() so the follow chain matches the squad that was just
            // loaded.
            this.refreshUnits();
            GameScreens.showLoading(10, 11, true);
            this.setState(3);
            // A damaged save cleared saveIntact, and its note's wait (state 17) was overridden
            // above; it shows now, returning to state 3.
            if (!saveIntact) {
                saveIntact = true;
                this.setState(17);
            }
            // A new game plays the opening block (0) first; its end returns to state 3.
            if (startChoice == 0) {
                startScript(0);
            }
            BattleUtil.sleep(100);
        } catch (Exception ex) {
        }
    }

    /**
     * Chains the map actors in squad order. The first member becomes ActorMotion.current with no
     * next, and each later member is linked behind the one before. Members with no motion on this
     * map are skipped, and maps in excludedMapIds are left as they are.
     */
    public void refreshUnits() {
        if (BattleUtil.contains(team.mapId, BattleUtil.excludedMapIds)) {
            return;
        }
        ActorMotion last = null;
        // squad.count ids are copied into a local array, so only active squad members are chained
        // even if memberIds is longer.
        short[] ids = new short[squad.count];
        BattleUtil.copyArray(squad.memberIds, 0, ids, 0, ids.length);
        for (int i = 0; i < ids.length; i++) {
            if (ActorMotion.motionsById[ids[i]] == null) {
                continue;
            }
            if (i == 0) {
                ActorMotion.current = ActorMotion.motionsById[ids[i]];
                ActorMotion.current.next = null;
                last = ActorMotion.current;
            } else {
                ActorMotion.motionsById[ids[i]].linkTo(last);
                last = ActorMotion.motionsById[ids[i]];
            }
            // Each chained member is marked active so the map draws and moves it.
            last.active = true;
        }
    }

    /**
     * The order matters: strings must exist before Hud and TeamManager are built, and
     * monsterOffsets must be read before any battle calls loadMonsters(). Loading steps 1 to 5 of
     * 11 are shown along the way.
     */
    private void loadData() {
        GameScreens.showLoading(1, 11, false);
        this.loadStrings();
        this.hud = new Hud(this.engine, this.strings);
        this.team = new TeamManager(this.hud, this.strings);
        GameScreens.showLoading(2, 11, false);
        this.mates = this.loadMates();
        this.arms = this.loadArms();
        GameScreens.showLoading(3, 11, false);
        this.items = this.loadItems();
        this.skills = this.loadSkills();
        GameScreens.showLoading(4, 11, false);
        // Offsets are stored in a .png resource but read as plain data by loadIntImage().
        GameMain2.monsterOffsets = loadIntImage("/MonsterData.png");
        this.loadOwnTeam();
        GameScreens.showLoading(5, 11, false);
    }

    private void loadStrings() {
        try {
            // Resource layout: a short count followed by that many UTF strings. Any read error is
            // swallowed, leaving strings partly filled, or null if the count itself could not be
            // read.
            DataInputStream input = new DataInputStream("/z".getClass().getResourceAsStream("/z"));
            short count = input.readShort();
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = input.readUTF();
            }
            input.close();
            input = null;
        } catch (Exception ex) {
        }
    }

    /**
     * Fills Character.characters and returns that same array, so mates and the static table are
     * one array. Layout: a short count, then one record per character read by
     * Character.readFrom().
     */
    private Character[] loadMates() {
        DataInputStream input = new DataInputStream("/MateData.bin".getClass().getResourceAsStream("/MateData.bin"));
        Character.characters = null;
        try {
            Character.characters = new Character[input.readShort()];
        } catch (IOException ex) {
        }

        for (int i = 0; i < Character.characters.length; ++i) {
            Character.characters[i] = new Character();
            Character.characters[i].readFrom(input);
        }

        try {
            input.close();
        } catch (IOException ex) {
        }

        input = null;
        return Character.characters;
    }

    /**
     * Layout is a short count followed by Skill records. If the count cannot be read it stays 0,
     * giving empty tables. armNames is filled in the same order, so index i names Skill.arms[i].
     */
    private Skill[] loadArms() {
        DataInputStream input = new DataInputStream("/ArmData.bin".getClass().getResourceAsStream("/ArmData.bin"));
        short s = 0;
        try {
            s = input.readShort();
        } catch (IOException ex) {
        }

        armNames = new String[s];
        Skill.arms = new Skill[s];
        for (int i = 0; i < Skill.arms.length; ++i) {
            Skill.arms[i] = new Skill();
            Skill.arms[i].readFrom(input);
            armNames[i] = Skill.arms[i].name;
        }

        try {
            input.close();
        } catch (IOException ex) {
        }

        input = null;
        armImageIds = loadIntImage("/ArmData.png");
        return Skill.arms;
    }

    /**
     * Same layout as loadArms(), with Attack records and names in itemNames; the ids for their
     * images come from /ItemData.png.
     */
    private Attack[] loadItems() {
        DataInputStream input = new DataInputStream("/ItemData.bin".getClass().getResourceAsStream("/ItemData.bin"));
        short s = 0;
        try {
            s = input.readShort();
        } catch (IOException ex) {
        }

        itemNames = null;
        itemNames = new String[s];
        Attack.attacks = new Attack[s];
        for (int i = 0; i < Attack.attacks.length; ++i) {
            Attack.attacks[i] = new Attack();
            Attack.attacks[i].readFrom(input);
            itemNames[i] = Attack.attacks[i].name;
        }

        try {
            input.close();
        } catch (IOException ex) {
        }

        input = null;
        itemImageIds = loadIntImage("/ItemData.png");
        return Attack.attacks;
    }

    /**
     * Same layout as loadArms(), with Item records and names in skillNames; the ids for their
     * images come from /SkillData.png.
     */
    private Item[] loadSkills() {
        DataInputStream input = new DataInputStream("/SkillData.bin".getClass().getResourceAsStream("/SkillData.bin"));
        short s = 0;
        try {
            s = input.readShort();
        } catch (IOException ex) {
        }

        skillNames = new String[s];
        Item.items = new Item[s];
        for (int i = 0; i < Item.items.length; ++i) {
            Item.items[i] = new Item();
            Item.items[i].readFrom(input);
            skillNames[i] = Item.items[i].name;
        }

        try {
            input.close();
        } catch (IOException ex) {
        }

        input = null;
        skillImageIds = loadIntImage("/SkillData.png");
        return Item.items;
    }

    /**
     * Reads the starting squad from /OwnTeam.bin. The stream field is used only during this call
     * and is nulled afterwards.
     */
    private void loadOwnTeam() {
        stream = new DataInputStream("/OwnTeam.bin".getClass().getResourceAsStream("/OwnTeam.bin"));
        squad = new Game();
        squad.readFrom(stream);
        try {
            stream.close();
        } catch (IOException ex) {
        }
        stream = null;
    }

    /**
     * Shows the text as the subtitle and starts messageTimer at 15.
     */
    public void showMessage(String msg) {
        GameScreens.setSubtitle(msg);
        messageTimer = 15;
        messageShown = true;
    }

    /**
     * Layout: an int count followed by count unsigned shorts, so each value is 0..65535 even
     * though the array is int. Returns null if the resource is missing or cannot be read.
     */
    public static int[] loadIntImage(String path) {
        int[] ids = null;
        try {
            DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            ids = new int[stream.readInt()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = stream.readUnsignedShort();
            }
            stream.close();
            stream = null;
        } catch (Exception ex) {
        }
        return ids;
    }

    /**
     * Reads only the monsters whose ids are listed, skipping the others by their offsets.
     */
    public static Monster[] loadMonsters(short[] ids) {
        Monster[] table = null;
        try {
            DataInputStream stream = new DataInputStream("/MonsterData.bin".getClass().getResourceAsStream("/MonsterData.bin"));
            short count = stream.readShort();
            table = new Monster[count];
            for (short i = 0; i < count; i++) {
                // Example with offsets {0, 40, 95} and ids {1}: id 0 skips 40 bytes, id 1 is
                // parsed, and id 2 needs no skip because it is the last and the stream is closed
                // next.
                if (BattleUtil.contains(i, ids)) {
                    if (table[i] == null) {
                        table[i] = new Monster();
                        table[i].readFrom(stream);
                    }
                } else {
                    table[i] = null;
                    if (i < monsterOffsets.length - 1) {
                        stream.skip((monsterOffsets[i + 1] - monsterOffsets[i]));
                    }
                }
            }
            stream.close();
            stream = null;
        } catch (IOException ex) {
        }
        return table;
    }

    /**
     * Draw order: map layer, actors, system panel 3, then the letterbox banner on top. With
     * updateSprites true the actors are also refreshed, so their animations move on.
     */
    public void render(boolean updateSprites) {
        hud.update();
        if (updateSprites) {
            team.refresh();
        }
        this.team.draw(updateSprites);
        GameScreens.sysUi.panels[3].paint(graphics, 0L, 0);
        if (bannerShown) {
            drawBanner();
        }
    }

    /**
     * Bar heights use the same formula as substates 21 and 22. With the defaults 320 / 11 = 29, so
     * the top bar is 58 px and the bottom bar 87 px, matching where the grow animation stops.
     */
    private void drawBanner() {
        int top = (320 / panelDivisor) * topPanelUnits;
        int bottom = (320 / panelDivisor) * bottomPanelUnits;
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, 240, top);
        graphics.fillRect(0, 320 - bottom, 240, bottom);
        if (textScrolling) {
            this.textTimer++;
            // Each line stays up for lineFrames frames. The first frame after that advances the
            // line without drawing it.
            if (this.textTimer < this.lineFrames) {
                graphics.setColor(0xFFFFFF);
                // The caption is centred horizontally at x 120 and vertically inside the top bar.
                graphics.drawString(this.textLines[this.textLine], 120, top / 2 - GameMain.font.getHeight() / 2, (Graphics.TOP | Graphics.HCENTER));
            } else {
                this.textLine++;
                if (this.textLine >= this.textLines.length) {
                    // After the last line the banner bars stay up but no text is drawn, until
                    // command 64 loads new lines.
                    textScrolling = false;
                } else {
                    this.textTimer = 0;
                }
            }
        }
    }

    /**
     * Shows two lines starting at scrollIndex and pads with empty strings past the end. Example: 3
     * lines with scrollIndex 2 gives the third line and "".
     */
    public void refreshMenu() {
        String[] ss = new String[2];
        for (int i = 0; i < 2; i++) {
            ss[i] = i + scrollIndex >= menuLines.length ? "" : menuLines[i + scrollIndex];
        }

        GameScreens.setOptions(ss, menuStyle);
    }

    /**
     * Paging forward past the last page ends the menu by setting subState 0, and the script
     * continues. Paging back stops at the first page.
     */
    public void scrollMenu() {
        GameScreens.drawOptionsPanel();
        if (GameMain.wasPressed(16) || GameMain.anyKeyPressed()) {
            scrollIndex += 2;
            if (scrollIndex >= menuLines.length) {
                scrollIndex = 0;
                subState = 0;
            }
            refreshMenu();
        } else if (GameMain.wasPressed(1)) {
            scrollIndex -= 2;
            if (scrollIndex < 0) {
                scrollIndex = 0;
            }
            refreshMenu();
        }
    }

    /**
     * When subState is 0 the map is drawn and the script runs first. The switch then reads
     * subState again, so a substate set by the script starts being handled in the same frame.
     */
    public void updateSubState() {
        if (subState == 0) {
            hud.setVisible(true);
            if (!skipRender) {
                render(false);
            }
            ScriptRunner.run();
        }
        switch (subState) {
            // Nothing in this case sets subState back to 0; the map keeps updating until something
            // else changes subState.
            case 1:
                hud.setVisible(true);
                render(true);
                break;
            case 2:
                team.dialog.update(false);
                render(true);
                if (!team.dialog.active) {
                    subState = 0;
                }
                break;
            case 3:
                // Same countdown as state 17. waitFrames comes from showNote(), and a key press
                // ends the note early.
                if (waitFrames > 0 && !GameMain.anyKeyPressed()) {
                    waitFrames--;
                    GameScreens.drawTipPanel();
                } else {
                    subState = 0;
                }
                break;
            case 4:
                if (!skipRender) {
                    hud.setVisible(true);
                    render(false);
                } else {
                    graphics.setColor(0x000000);
                    graphics.fillRect(0, 0, 240, 320);
                }
                // The portrait of motion motionIndex is drawn at x 40, 57 px above the bottom
                // edge, when that index is inside the table and filled.
                if (motionIndex < ActorMotion.motionTable.length) {
                    int top = 320 - 57;
                    graphics.setClip(0, 0, 240, 320);
                    if (ActorMotion.motionTable[motionIndex] != null) {
                        ActorMotion.motionTable[motionIndex].sprite.draw(engine, 40, top, false, false, 0);
                    }
                }
                scrollMenu();
                break;
            case 6:
                hud.setVisible(true);
                render(false);
                // Waits waitCount frames: command 1 with 5 renders 5 frames before the script
                // resumes, and 0 or less still renders one frame.
                waitCount--;
                if (waitCount <= 0) {
                    subState = 0;
                }
                break;
            case 7:
                hud.setVisible(true);
                render(false);
                drawNotice();
                // A yes writes 0 and a no writes 1 into the flag chosen by command 13, for the
                // script to branch on.
                if (GameMain.confirmPressed()) {
                    ScriptRunner.flags[menuArg] = 0;
                    subState = 0;
                }
                if (GameMain.cancelPressed()) {
                    ScriptRunner.flags[menuArg] = 1;
                    subState = 0;
                }
                break;
            case 9:
                hud.setVisible(true);
                render(false);
                if (GameMain.anyKeyPressed()) {
                    subState = 0;
                }
                break;
            case 11:
                hud.setVisible(true);
                render(false);
                // Panel 4 plays forward from the frame command 6 recorded. When it has run
                // cycleLength frames it sets skipRender, so the next map frame is not drawn over
                // the finished panel.
                GameScreens.sysUi.panels[4].paint(graphics, frameCount - stateTarget, 0);
                if (frameCount - this.stateTarget >= GameScreens.sysUi.panels[4].cycleLength) {
                    subState = 0;
                    skipRender = true;
                }
                break;
            case 12:
                hud.setVisible(true);
                // The first frame after substate 11 only clears skipRender and draws nothing, so
                // the map reappears from the next frame.
                if (skipRender) {
                    skipRender = false;
                    break;
                }
                render(false);
                if (frameCount > stateTarget) {
                    subState = 0;
                    break;
                }
                // Plays panel 4 backward. Example: cycleLength 10 set at frame 100 gives
                // stateTarget 110, so the time value counts 9, 8 and so on down to 0, and the
                // substate ends at frame 111.
                GameScreens.sysUi.panels[4].paint(graphics, stateTarget - frameCount, 0);
                break;
            case 15:
                hud.setVisible(true);
                render(true);
                waitCount--;
                if (waitCount <= 0) {
                    subState = 0;
                    // The wait lets the animation from command 41 or 66 play; afterwards the
                    // motion in ActorMotion.lastMotion is made inactive.
                    ActorMotion.lastMotion.active = false;
                }
                break;
            case 18:
                enterBattle(false, 4);
                // The battle result is stored as a byte in the script flag given by command 31.
                // setState(9) replaces the setState(3) done by afterBattle(), so the script goes
                // on.
                ScriptRunner.flags[resultFlag] = (byte) battleResult;
                subState = 0;
                setState(9);
                BattleUtil.playMusic(1);
                break;
            case 19:
                // Fills the screen white for a single frame, then hands control back to the
                // script.
                graphics.setColor(0xFFFFFF);
                graphics.setClip(0, 0, 240, 320);
                graphics.clipRect(0, 0, 240, 320);
                graphics.fillRect(0, 0, 240, 320);
                subState = 0;
                break;
            case 21:
                hud.setVisible(true);
                render(false);
                // The bars grow by topPanelUnits and bottomPanelUnits pixels per frame until
                // scrollPos reaches 320 / panelDivisor. Then bannerShown lets drawBanner() keep
                // them at the same final size. Example: divisor 11 with units 2 and 2 takes 29
                // frames and ends with 58 px bars.
                scrollPos++;
                if (scrollPos >= stateTarget) {
                    subState = 0;
                    bannerShown = true;
                    textScrolling = false;
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, scrollPos * topPanelUnits);
                graphics.fillRect(0, 320 - scrollPos * bottomPanelUnits, 240, scrollPos * bottomPanelUnits);
                break;
            case 22:
                hud.setVisible(true);
                render(false);
                // Reverse of substate 21: the bars shrink one step per frame from full size and
                // the substate ends when scrollPos reaches 0.
                scrollPos--;
                if (scrollPos <= 0) {
                    subState = 0;
                    break;
                }
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, scrollPos * topPanelUnits);
                graphics.fillRect(0, 320 - scrollPos * bottomPanelUnits, 240, scrollPos * bottomPanelUnits);
                break;
            case 23:
                hud.setVisible(true);
                render(true);
                waitCount--;
                if (waitCount <= 0) {
                    subState = 0;
                    ActorMotion.hidingMotion.active = false;
                }
                break;
            // Text scrolls up one pixel per frame between black bars. Whenever scrollPos is a
            // multiple of scrollLength it holds for scrollDelay frames. It ends once the whole
            // text, (font height + 5) per line, has scrolled by.
            case 24: {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, 320);
                int top = (320 / panelDivisor) * topPanelUnits;
                int bottom = (320 / panelDivisor) * topPanelUnits;
                graphics.setClip(0, top, 240, 320 - top - bottom);
                graphics.clipRect(0, top, 240, 320 - top - bottom);
                // Example with a 16 px font and command 69's args[1] of 2: scrollLength is 42, so
                // the text pauses after every two lines.
                if (scrollPos % this.scrollLength == 0) {
                    waitCount--;
                    if (waitCount <= 0) {
                        waitCount = scrollDelay;
                        scrollPos++;
                        if (scrollPos >= (GameMain.font.getHeight() + 5) * menuLines.length) {
                            subState = 0;
                        }
                    }
                } else {
                    scrollPos++;
                }
                // The text is drawn twice: grey across the whole band, then white clipped to a
                // middle strip three lines plus 20 px tall. With a 16 px font the strip starts at
                // (320 - 48 - 20) >> 1 = 126 and is 68 px tall.
                graphics.setColor(0x555555);
                for (int k = 0; k < menuLines.length; k++) {
                    graphics.drawString(menuLines[k], 120,
                            320 - bottom - scrollPos + 5 + (5 + GameMain.font.getHeight()) * k,
                            (Graphics.TOP | Graphics.HCENTER));
                }
                graphics.setColor(0xFFFFFF);
                graphics.setClip(0, (320 - GameMain.font.getHeight() * 3 - 20) >> 1, 240,
                        20 + GameMain.font.getHeight() * 3);
                graphics.clipRect(0, (320 - GameMain.font.getHeight() * 3 - 20) >> 1, 240,
                        20 + GameMain.font.getHeight() * 3);
                for (int k = 0; k < menuLines.length; k++) {
                    graphics.drawString(menuLines[k], 120,
                            320 - bottom - scrollPos + 5 + (5 + GameMain.font.getHeight()) * k,
                            (Graphics.TOP | Graphics.HCENTER));
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.clipRect(0, 0, 240, 320);
                break;
            }
            // Shows the picture from command 71 in a 98 px band under the top bar, with its text
            // scrolling up below at half speed (scrollPos / 2). At scrollLength frames the picture
            // is released and the script goes on.
            case 25: {
                if (scrollPos >= scrollLength) {
                    cgImage = null;
                    subState = 0;
                    break;
                }

                int top = (320 / panelDivisor) * topPanelUnits;
                graphics.setColor(0x000000);
                graphics.fillRect(0, top, 240, 98);

                graphics.drawImage(cgImage, (240 - cgImage.getWidth()) >> 1,
                        top + (98 - cgImage.getHeight()) / 2, 0);
                GameScreens.sysUi.panels[6].paint(graphics, 0L, 0);

                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, 240, top);
                graphics.fillRect(0, top + 98, 240, 320 - top - 98);
                graphics.setClip(0, top + 98 + 5, 240, 320 - top - 98 - 10);
                graphics.clipRect(0, top + 98 + 5, 240, 320 - top - 98 - 10);
                graphics.setColor(0x555555);
                for (int k = 0; k < menuLines.length; k++) {
                    graphics.drawString(menuLines[k], 120,
                            320 - scrollPos / 2 + 5 + (5 + GameMain.font.getHeight()) * k,
                            (Graphics.TOP | Graphics.HCENTER));
                }
                graphics.setColor(0xFFFFFF);
                // The white highlight strip is font height plus 10 px tall, centred halfway
                // between the picture's bottom edge (top + 98) and the screen bottom: (320 + 98 +
                // top) / 2, which is why 418 appears. With top 58 and a 16 px font it starts at y
                // 225.
                graphics.setClip(0, (418 + top - GameMain.font.getHeight() - 10) >> 1, 240,
                        GameMain.font.getHeight() + 10);
                graphics.clipRect(0, (418 + top - GameMain.font.getHeight() - 10) >> 1, 240,
                        GameMain.font.getHeight() + 10);
                for (int k = 0; k < menuLines.length; k++) {
                    graphics.drawString(menuLines[k], 120,
                            320 - scrollPos / 2 + 5 + (5 + GameMain.font.getHeight()) * k,
                            (Graphics.TOP | Graphics.HCENTER));
                }
                graphics.setClip(0, 0, 240, 320);
                graphics.clipRect(0, 0, 240, 320);
                scrollPos++;
                break;
            }
            case 26:
                drawNotice();
                // A yes counts only if reward flag 28 passes: then the answer is 0 and
                // rewardPending is set. A failed check or a no gives 1.
                if (GameMain.confirmPressed()) {
                    if (BattleUtil.hasFlag(28)) {
                        ScriptRunner.flags[menuArg] = 0;
                        rewardPending = true;
                    } else {
                        ScriptRunner.flags[menuArg] = 1;
                    }
                    subState = 0;
                }
                if (GameMain.cancelPressed()) {
                    ScriptRunner.flags[menuArg] = 1;
                    subState = 0;
                }
                break;
            default:
                break;
        }
    }

    private void drawNotice() {
        GameScreens.drawMenus();
    }

    /**
     * Executes one script command; commands that fall out of the switch set flag args[0] to 1.
     */
    public void handleCommand(int code, short[] args) {
        // Most commands only set fields and a new subState, which updateSubState() then plays out.
        // Only commands 75 and 76 leave the switch with break; every other case returns.
        switch (code) {
            case 1:
                subState = 6;
                waitCount = args[0];
                return;
            case 2:
                // Paged text box: the string is wrapped to 230 px, or to 215 px when portrait 11
                // or 12 has a level or experience value added to the end.
                subState = 4;
                motionIndex = args[1];
                scrollIndex = 0;
                menuStyle = args[2];
                switch (motionIndex) {
                    case 11:
                    {
                        StringBuffer levelText = new StringBuffer();
                        levelText.append((String) ScriptRunner.strings.elementAt(args[0]));
                        levelText.append(ActorMotion.levelValue);
                        levelText.append("级");
                        menuLines = BattleUtil.wrapText(levelText.toString(), 215);
                    }
                        break;
                    case 12:
                    {
                        StringBuffer expText = new StringBuffer();
                        expText.append((String) ScriptRunner.strings.elementAt(args[0]));
                        expText.append(ActorMotion.expValue);
                        menuLines = BattleUtil.wrapText(expText.toString(), 215);
                    }
                        break;
                    default:
                        menuLines = BattleUtil.wrapText(
                                (String) ScriptRunner.strings.elementAt(args[0]), 230);
                        break;
                }
                refreshMenu();
                return;
            case 3:
                subState = 3;
                // args[1] is the text colour and args[2] how many frames it stays up, waited out
                // by substate 3.
                showNote((String) ScriptRunner.strings.elementAt(args[0]), args[1], args[2]);
                return;
            case 4: {
                ActorMotion actor = team.motions[args[0]];
                actor.active = true;
                actor.moving = true;
                destX = args[1];
                destY = args[2];
                actor.updated = true;
                // dx is set only when the actor is not already at the target column, and dy only
                // when not at the target row. args[5] and args[6] negate them. Animation 7 or 6 is
                // chosen by horizontal direction, then 5 or 4 replaces it when there is vertical
                // movement.
                if (destX != actor.posX) {
                    actor.dx = args[3];
                }
                if (args[5] == 1) {
                    actor.dx = -actor.dx;
                }
                if (destY != actor.posY) {
                    actor.dy = args[4];
                    if (args[6] == 1) {
                        actor.dy = -actor.dy;
                    }
                }
                if (actor.dx > 0) {
                    actor.playAnimation(7, false);
                    actor.faceLeft = false;
                } else if (actor.dx < 0) {
                    actor.playAnimation(6, false);
                    actor.faceLeft = true;
                }
                if (actor.dy > 0) {
                    actor.playAnimation(5, false);
                } else if (actor.dy < 0) {
                    actor.playAnimation(4, false);
                }
                // faceRight follows the horizontal negate flag, args[5].
                faceRight = args[5] == 1;
                return;
            }
            case 5:
                subState = 2;
                team.dialog.active = true;
                // The dialog plays lines startId through endId; substate 2 waits until the dialog
                // marks itself inactive.
                team.dialog.startId = args[0];
                team.dialog.endId = args[1];
                team.dialog.option = args[2] == 1;
                return;
            case 6:
                subState = 11;
                // Substate 11 measures its panel from this frame; command 7 instead records the
                // frame where the reversed panel ends.
                stateTarget = frameCount;
                return;
            case 7:
                subState = 12;
                stateTarget = GameScreens.sysUi.panels[4].cycleLength + frameCount;
                return;
            case 8:
                chapter = args[0];
                return;
            case 9:
                ScriptRunner.flags[args[0]] = ActorMotion.valueTable[args[1]];
                return;
            case 10:
                ScriptRunner.flags[args[0]] = ActorMotion.lookupLevel(args[1]);
                return;
            case 11:
                ActorMotion.hideMotion(args[0]);
                return;
            case 12:
                ActorMotion.showMotion(args[0]);
                return;
            case 13: {
                subState = 7;
                menuArg = args[0];
                scrollIndex = 0;
                String cmd = (String) ScriptRunner.strings.elementAt(args[1]);
                // A trailing "#" in the prompt is replaced with the cost line. Prompts from script
                // blocks itemIdA or itemIdB get the cost line appended and use notice style 3
                // instead of 1.
                if (cmd.endsWith("#")) {
                    cmd = cmd.substring(0, cmd.length() - 1) + "|需支付1200银";
                }
                if (ScriptRunner.currentBlock == (short) ActorMotion.itemIdA ||
                        ScriptRunner.currentBlock == (short) ActorMotion.itemIdB) {
                    StringBuffer promptText = new StringBuffer();
                    promptText.append(cmd);
                    promptText.append("|需支付1200银");
                    GameScreens.showNotice(promptText.toString(), 3, 2);
                    return;
                }
                GameScreens.showNotice(cmd, 1, 2);
                return;
            }
            case 14:
                squad.setSlot(args[0], args[1]);
                return;
            case 15: {
                subState = 3;
                StringBuffer rewardText = new StringBuffer();
                // Target 4 gives experience to every active squad member and the note names the
                // whole group. Any other value is a character index, and the note shows that
                // character's name without its first character.
                switch (args[0]) {
                    case 4:
                        for (int i = 0; i < squad.count; i++) {
                            squad.actors[i].expPoints += args[1];
                        }
                        rewardText.append("全体");
                        break;
                    default:
                        Character.characters[args[0]].expPoints += args[1];
                        rewardText.append(Character.characters[args[0]].name.substring(1));
                        break;
                }
                rewardText.append("获取");
                rewardText.append(args[1]);
                rewardText.append("经验");
                showNote(rewardText.toString(), 0, 10);
                return;
            }
            case 16: {
                Actor member = squad.actors[args[0]];
                short slot = args[1];
                ScriptRunner.flags[args[2]] = -1;
                int i = 0;
                // Item ids form groups of four (id / 4). Example with slot 9 (group 2, ids 8..11):
                // an owned 8 is replaced by 9 and the flag is 0; an owned 10 is kept and the flag
                // is 1; no id from the group means 9 is appended to a new array one longer, and
                // the flag is 0.
                while (i < member.itemIds.length) {
                    if (member.itemIds[i] / 4 == slot / 4) {
                        if (slot > member.itemIds[i]) {
                            member.itemIds[i] = slot;
                            ScriptRunner.flags[args[2]] = 0;
                        } else {
                            ScriptRunner.flags[args[2]] = 1;
                        }
                        break;
                    }
                    i++;
                }
                if (ScriptRunner.flags[args[2]] == -1) {
                    short[] ids = new short[member.itemIds.length + 1];
                    BattleUtil.copyArray(member.itemIds, 0, ids, 0, member.itemIds.length);
                    ids[member.itemIds.length] = slot;
                    member.itemIds = ids;
                    ScriptRunner.flags[args[2]] = 0;
                }
                return;
            }
            case 18: {
                // The motion index is read from a script flag, as set by command 42, rather than
                // given directly as in command 49.
                ActorMotion motion = team.motions[ScriptRunner.flags[args[0]]];
                motion.active = true;
                motion.playAnimation(args[1], false);
                motion.posX = motion.targetX = args[2];
                motion.posY = motion.targetY = args[3];
                subState = 0;
                return;
            }
            case 19:
                setState(1);
                return;
            case 20:
                // The shop (state 8) opens when the script ends: bag mode and shelf.
                bagMode = args[0];
                bagTab = args[1];
                // The shop does not open right away; nextState asks ScriptRunner to switch to
                // state 8 when this script finishes.
                ScriptRunner.nextState = 8;
                return;
            case 25:
                // While a reward is pending the prompt is skipped and nothing is written to the
                // flag, so the script sees the value it already had.
                if (!rewardPending) {
                    subState = 26;
                    menuArg = args[0];
                    scrollIndex = 0;

                    StringBuffer buffer = new StringBuffer();
                    buffer.append((String) ScriptRunner.strings.elementAt(args[1]));
                    buffer.append("|需支付1200银");
                    GameScreens.showNotice(buffer.toString(), 3, 2);
                }
                return;
            case 29:
                subState = 9;
                return;
            case 30:
                subState = 1;
                return;
            case 31:
                subState = 18;
                // waitFrames is cleared so an earlier note does not hold up the frames after the
                // battle.
                waitFrames = 0;
                stageId = args[0];
                resultFlag = args[1];
                return;
            case 32:
                team.motions[ScriptRunner.flags[args[0]]].active = false;
                subState = 0;
                return;
            case 33:
                subState = 0;
                return;
            case 34:
                squad.joinMember(args[0]);
                // Joining or leaving changes squad order, so the follow chain is rebuilt. Command
                // 36 joins without rebuilding.
                refreshUnits();
                return;
            case 35:
                squad.leaveMember(args[0]);
                refreshUnits();
                return;
            case 36:
                squad.joinMember(args[0]);
                return;
            case 37: {
                resetFlag = 0;
                StringBuffer buffer = new StringBuffer();
                buffer.delete(0, buffer.length());
                buffer.append("激活游戏|需支付信息费4元|需发送2条短信|2元/条|(不含通信费)|客服电话：010-00000000");
                // Moving to map 3 without paidUnlock asks for payment first. Success sets
                // paidUnlock and saves record 2; a failed check or a refusal stops the game. The
                // map load below still runs, and the loop ends after this frame.
                if (team.mapId == 3 && !paidUnlock) {
                    if (GameScreens.confirmPrompt(buffer.toString(), true)) {
                        if (BattleUtil.hasFlag(21)) {
                            GameMain.clearInput();
                            GameScreens.showTip("付费成功");
                            paidUnlock = true;
                            subState = 3;
                            saveGame(2);
                        } else {
                            GameMain.clearInput();
                            GameScreens.showTip("付费失败退出");
                            subState = 3;
                            stopRunning();
                        }
                    } else {
                        GameScreens.showTip("退出游戏");
                        stopRunning();
                    }
                }
                // Reloads the map named by command 70. Load errors are ignored, and the leader is
                // placed at entry point posId with facing entryFacing % 8.
                team.release();
                team.clearTrigger();
                this.hud.reset(true);
                try {
                    this.hud.load("/m", team.mapId);
                    this.hud.setActive(true);
                    BattleUtil.sleep(50);
                    team.load("/a", firstRun);
                    team.load("/s", team.mapId);
                } catch (Exception ex) {
                }
                chapter = team.mapId;
                team.reset();
                team.clearFocus();
                int[] pos = team.getPosition(team.posId);
                ActorMotion.current.posX = pos[0];
                ActorMotion.current.posY = pos[1];
                ActorMotion.current.playAnimation(team.entryFacing % 8, false);
                ActorMotion.current.pauseTimer = 0;
                ActorMotion.sideIndex = 0;
                for (int i = 0; i < team.motions.length; i++) {
                    ActorMotion motion = team.motions[i];
                    if (motion != null) {
                        motion.reset();
                    }
                }
                ActorMotion.current.refresh();
                refreshUnits();
                int tip = BattleUtil.clamp(team.mapId, 0, BattleUtil.tips.length - 1);
                showMessage(BattleUtil.tips[tip]);
                return;
            }
            case 38:
                ScriptRunner.flags[args[0]] = (byte) ActorMotion.dialogChoice;
                return;
            case 39:
                if (ScriptRunner.flags[args[0]] == 0) {
                    if (BattleUtil.hasFlag(18)) {
                        rewardA = true;
                        subState = 3;
                        showNote("恭喜领悟妙手空空", 0, 20);
                        saveGame(2);
                    } else {
                        subState = 3;
                        showNote("你错过了太多", 0, 20);
                    }
                    // State 17 now shows the note and uses up waitFrames. When it returns to state
                    // 9, substate 3 finds no frames left and ends at once.
                    setState(17);
                }
                return;
            case 40:
                if (ScriptRunner.flags[args[0]] == 0) {
                    if (BattleUtil.hasFlag(17)) {
                        rewardB = true;
                        subState = 3;
                        showNote("领悟御扇飞行!", 0, 20);
                        saveGame(2);
                    } else {
                        subState = 3;
                        showNote("脚踏实地也很好", 0, 20);
                    }
                    setState(17);
                }
                return;
            case 41:
                team.motions[ScriptRunner.flags[args[1]]].playAnimation((int) args[0]);
                subState = 15;
                waitCount = args[2];
                return;
            case 42:
                for (int i = 0; i < team.motions.length; i++) {
                    // Stores the index of the first motion whose id is args[1]. If none matches,
                    // the flag keeps its old value.
                    if (team.motions[i].id == args[1]) {
                        ScriptRunner.flags[args[0]] = (byte) i;
                        return;
                    }
                }
                return;
            case 43:
                // Reads or sets one bit of team.unlockFlags; args[1] is the bit number, so 3 tests
                // or sets the bit worth 8.
                ScriptRunner.flags[args[0]] = (byte) (team.unlockFlags >> args[1] & 1);
                return;
            case 44:
                team.unlockFlags |= 1 << args[1];
                return;
            case 45: {
                byte index = ScriptRunner.flags[args[0]];
                team.motions[index].playAnimation(args[1], false);
                team.motions[index].dx = 0;
                team.motions[index].dy = 0;
                return;
            }
            case 46:
            case 60:
            {
                ActorMotion motion2 = null;
                if (code == 60) {
                    motion2 = team.motions[args[0]];
                } else {
                    motion2 = team.motions[ScriptRunner.flags[args[0]]];
                }
                motion2.active = true;
                motion2.moving = true;
                motion2.updated = true;
                faceRight = false;
                motion2.duration = args[2];
                // Moves args[1] pixels at speed args[2] relative to the current position: 0 right,
                // 1 left, 2 down, 3 up. Any other value keeps the old dx and dy.
                switch (args[3]) {
                    case 0:
                        destX = motion2.posX + args[1];
                        destY = motion2.posY;
                        motion2.dx = args[2];
                        motion2.dy = 0;
                        break;
                    case 1:
                        destX = motion2.posX - args[1];
                        destY = motion2.posY;
                        motion2.dx = -args[2];
                        motion2.dy = 0;
                        break;
                    case 2:
                        destY = motion2.posY + args[1];
                        destX = motion2.posX;
                        motion2.dy = args[2];
                        motion2.dx = 0;
                        break;
                    case 3:
                        destY = motion2.posY - args[1];
                        destX = motion2.posX;
                        motion2.dy = -args[2];
                        motion2.dx = 0;
                        break;
                    default:
                        break;
                }
                // Sprites with more than four frames move to animationId % 4 + 4, so facing 2
                // becomes animation 6.
                if (motion2.sprite.frames.length > 4) {
                    motion2.playAnimation(motion2.animationId % 4 + 4, false);
                }
            }
                return;
            case 47:
                for (int i = 0; i < team.motions.length; i++) {
                    if (team.motions[i].id == 0) {
                        team.motions[i].active = false;
                    }
                }
                return;
            case 48:
                for (int i = 0; i < squad.count; i++) {
                    squad.actors[i].dirty = true;
                    ((Character) squad.actors[i]).resetForBattle();
                }
                return;
            case 49: {
                ActorMotion motion3 = team.motions[args[0]];
                motion3.active = true;
                motion3.playAnimation(args[1], false);
                motion3.posX = motion3.targetX = args[2];
                motion3.posY = motion3.targetY = args[3];
                subState = 0;
                return;
            }
            case 50:
                team.motions[args[0]].active = false;
                subState = 0;
                return;
            case 51:
                // progress only grows: with progress 3, args 1 (giving 2) leaves it, while args 4
                // raises it to 5.
                if (args[0] + 1 >= this.progress) {
                    this.progress = args[0] + 1;
                }
                return;
            case 52: {
                ((Character) squad.actors[args[0]]).addBonuses(args[1],
                        args[2], args[3], args[4], args[5], args[6], args[7]);
                return;
            }
            case 53:
                Hud.focusedMotion = team.motions[args[0]];
                return;
            case 54:
                // args[0] 0 pays out args[1] silver with a note. Anything else tries to spend it:
                // enough silver pays and sets the flag to 0, too little sets 1 and changes
                // nothing.
                if (args[0] == 0) {
                    squad.gold += args[1];
                    ScriptRunner.flags[args[2]] = 0;
                    subState = 3;
                    StringBuffer goldText = new StringBuffer();
                    goldText.append("恭喜获取");
                    goldText.append(args[1]);
                    goldText.append("银");
                    showNote(goldText.toString(), 0, 10);
                } else {
                    if (args[1] <= squad.gold) {
                        ScriptRunner.flags[args[2]] = 0;
                        squad.gold -= args[1];
                    } else {
                        ScriptRunner.flags[args[2]] = 1;
                    }
                }
                return;
            case 55:
                // The random value 0..99 is stored in a script flag for later range tests with
                // command 56.
                ScriptRunner.flags[args[0]] = (byte) BattleUtil.random(0, 99);
                return;
            case 56: {
                short value = ScriptRunner.flags[args[0]];
                // The flag is 0 when the value lies in [args[1], args[2]) and 1 outside. Example
                // with range 10..20: 15 gives 0, and 20 gives 1.
                if (value < args[1] || value >= args[2]) {
                    ScriptRunner.flags[args[3]] = 1;
                } else {
                    ScriptRunner.flags[args[3]] = 0;
                }
                return;
            }
            case 57:
                ScriptRunner.flags[args[2]] = (byte) lookupTableValue(args[0], args[1]);
                return;
            case 58:
                squad.setTableValue(args[0], args[1], args[2]);
                return;
            case 59:
                team.motions[args[0]].playAnimation(args[1], false);
                team.motions[args[0]].dx = 0;
                team.motions[args[0]].dy = 0;
                return;
            case 61:
                subState = 19;
                return;
            case 62:
                // Zero or negative arguments keep the current geometry. A bottom unit count of 3
                // is stored as 2. stateTarget is the step count, so divisor 11 gives 29 frames.
                if (args[0] > 0) {
                    panelDivisor = args[0];
                }
                if (args[1] > 0) {
                    topPanelUnits = args[1];
                }
                if (args[2] > 0) {
                    bottomPanelUnits = args[2];
                    if (bottomPanelUnits == 3) {
                        bottomPanelUnits = 2;
                    }
                }
                stateTarget = 320 / panelDivisor;
                scrollPos = 0;
                subState = 21;
                return;
            case 63:
                if (args[0] > 0) {
                    panelDivisor = args[0];
                }
                if (args[1] > 0) {
                    topPanelUnits = args[1];
                }
                if (args[2] > 0) {
                    bottomPanelUnits = args[2];
                    if (bottomPanelUnits == 3) {
                        bottomPanelUnits = 2;
                    }
                }
                // The banner stops drawing at once, and the shrinking bars of substate 22 take
                // over from full size.
                bannerShown = false;
                stateTarget = 320 / panelDivisor;
                scrollPos = stateTarget;
                subState = 22;
                return;
            case 64:
                textLines = BattleUtil.wrapText(
                        (String) ScriptRunner.strings.elementAt(args[0]), 220);
                lineFrames = args[1];
                // The caption restarts at its first line; drawBanner() shows each line for args[1]
                // frames.
                textScrolling = true;
                textTimer = 0;
                textLine = 0;
                return;
            case 65:
                rewardA = args[0] == 0;
                return;
            case 66:
                team.motions[args[1]].playAnimation((int) args[0]);
                subState = 15;
                waitCount = args[2];
                return;
            case 67:
                team.motions[args[1]].playAnimation(args[0]);
                subState = 23;
                waitCount = args[2];
                return;
            case 68:
                lastNote = (String) ScriptRunner.strings.elementAt(args[0]);
                return;
            case 69:
                menuLines = BattleUtil.wrapText(
                        (String) ScriptRunner.strings.elementAt(args[0]), 220);
                subState = 24;
                // scrollLength is the distance between pauses, args[1] text lines of font height +
                // 5 px each; scrollDelay is the pause length in frames.
                scrollLength = args[1] * (GameMain.font.getHeight() + 5);
                scrollDelay = args[2];
                scrollPos = 1;
                waitCount = scrollDelay;
                return;
            case 70:
                // Where command 37 goes: map, entry point and facing.
                team.mapId = args[0];
                team.posId = args[1];
                team.entryFacing = args[2];
                return;
            case 71: {
                StringBuffer fileBuffer = new StringBuffer("/u_cg0");
                // The byte is printed as a number, so args[0] 0 loads "/u_cg01.png" and 9 loads
                // "/u_cg010.png".
                fileBuffer.append((byte) (args[0] + 1));
                fileBuffer.append(".png");
                cgImage = BattleUtil.loadImage(0, fileBuffer.toString());
                menuLines = BattleUtil.wrapText(
                        (String) ScriptRunner.strings.elementAt(args[1]), 220);
                // Frame count for substate 25: the text height plus the space under the picture
                // band, doubled because the text moves at half speed. With 3 lines, a 16 px font
                // and a 58 px top bar: (63 + 320 - 58 - 108) * 2 = 434 frames.
                scrollLength = (menuLines.length * (GameMain.font.getHeight() + 5) + 320
                        - (320 / panelDivisor) * topPanelUnits
                        - 98 - 10) * 2;
                scrollPos = 1;
                subState = 25;
                return;
            }
            case 72:
                ScriptRunner.flags[args[0]] = 1;
                return;
            case 73:
                try {
                    String[] urls = {
                            "http://wap.publisher.example/content.asp?StapleId=57&PageNo=1&ContentId=566&Intime=1229329928&MEMID=MEMBER_ID",
                            "http://wap.publisher.example/content.asp?StapleId=57&PageNo=1&CateId=0&ContentId=567&Intime=1229330013&PageId=1&MEMID=MEMBER_ID",
                            "http://wap.publisher.example/content.asp?StapleId=57&PageNo=1&CateId=0&ContentId=568&Intime=1229330041&PageId=1&MEMID=MEMBER_ID"
                    };
                    // args[0] picks an entry starting at 1. The loop is stopped before the
                    // platform request, and any exception, such as an index outside the list, just
                    // returns.
                    int index = args[0] - 1;
                    stopRunning();
                    midlet.platformRequest(urls[index]);
                    return;
                } catch (Exception ex) {
                    return;
                }
            case 74:
                saveGame(1);
                return;
            case 75:
                // Script music control is separate from the player's setting: scriptMusicOn is
                // always updated, but the music only starts or stops when musicOn is true.
                if (args[0] == 0) {
                    BattleUtil.scriptMusicOn = false;
                    if (BattleUtil.musicOn) {
                        BattleUtil.stopMusic();
                    }
                    break;
                }
                BattleUtil.scriptMusicOn = true;
                if (BattleUtil.musicOn) {
                    BattleUtil.playMusic(BattleUtil.musicTrackId);
                }
                break;
            case 76:
                break;
            case 77: {
                boolean result = false;
                if (args[1] == 1) {
                    result = BattleUtil.hasFlag(28);
                } else if (args[1] == 3) {
                    result = BattleUtil.hasFlag(29);
                }
                if (result) {
                    rewardCode = args[1];
                    ScriptRunner.flags[args[0]] = (byte) args[1];
                    saveGame(2);
                }
                return;
            }
            default:
                return;
        }
        ScriptRunner.flags[args[0]] = 1;
    }

    /**
     * Type 0 searches squad.slotIds and returns the matching slotValues entry; type 1 searches
     * typeIds and typeValues. The first match wins, no match gives 0, and the result is cut to a
     * byte (-128..127).
     */
    private int lookupTableValue(int type, int id) {
        short[] ids = null;
        switch (type) {
            case 0:
                ids = squad.slotIds;
                break;
            case 1:
                ids = squad.typeIds;
                break;
            default:
                break;
        }
        byte result = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                if (type == 0) {
                    result = (byte) squad.slotValues[i];
                } else if (type == 1) {
                    result = (byte) squad.typeValues[i];
                }
                break;
            }
        }
        return result;
    }

    /**
     * Only fills in the note. The caller must also enter state 17 or substate 3, because those are
     * what draw the note and count waitFrames down.
     */
    public void showNote(String text, int color, int frames) {
        GameScreens.setTipText(text, color);
        waitFrames = frames;
        if (BattleUtil.debugMode) {
        }
    }

    /**
     * Record 1 holds the stage save, record 2 the global progress; each ends with a checksum.
     */
    public boolean saveGame(int saveType) {
        // The store is created if missing. Record ids start at 1 and addRecord hands them out in
        // order, so record 1 must exist before record 2.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("p28save", true);
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos2);
            writeSave(saveType, dos);
            byte[] data = baos2.toByteArray();
            // The checksum covers only the payload and is appended as a 4-byte int, so each record
            // is payload plus 4 bytes. readSaveRecord() checks those last 4 bytes.
            long crc = BattleUtil.checksum(data, 0, data.length);
            dos.writeInt((int) crc);
            dos.flush();
            data = baos2.toByteArray();
            if (saveType == 1) {
                if (store.getNumRecords() < 1) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else if (saveType == 2) {
                if (store.getNumRecords() < 1) {
                    // Saving progress into an empty store first adds a 1-byte placeholder as
                    // record 1. readSaveRecord() treats a 1-byte record as no stage save.
                    store.addRecord(new byte[1], 0, 1);
                    store.addRecord(data, 0, data.length);
                } else if (store.getNumRecords() < 2) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(2, data, 0, data.length);
                }
            }
            store.closeRecordStore();
            dos.close();
            baos2.close();
            dos = null;
            baos2 = null;
            data = null;
            // After a stage save the confirmation note is shown in state 17; progress saves (type
            // 2) return without changing the state.
            if (saveType == 1) {
                setState(17);
                showNote("关卡存储完成", 2, 10);
            }
            return true;
        } catch (Exception ex) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * The write order for each type must match readSaveRecord() field by field, because records
     * carry no field tags.
     */
    private void writeSave(int type, DataOutputStream dos) throws IOException {
        switch (type) {
            case 1:
                writeGlobals(dos);
                Game.instance.writeState(dos);
                ScriptRunner.writeData(dos);
                TeamManager.writeTeam(dos);
                dos.writeUTF(lastNote);
                break;
            case 2:
                writeProgress(dos);
                break;
            default:
                break;
        }
    }

    private void writeGlobals(DataOutputStream dos) throws IOException {
        // chapter and progress take one byte each and readGlobals() reads them signed, so only
        // values from -128 to 127 come back unchanged.
        dos.writeByte(chapter);
        dos.writeByte(progress);
        for (int i = 0; i < flags.length; i++) {
            dos.writeBoolean(flags[i]);
        }
    }

    private void writeProgress(DataOutputStream dos) throws IOException {
        dos.writeBoolean(rewardB);
        dos.writeBoolean(paidUnlock);
        dos.writeBoolean(rewardA);
        dos.writeBoolean(rewardC);
        dos.writeBoolean(rewardPending);
        dos.writeBoolean(cheatUnlock);
        dos.writeShort(gold);
        dos.writeByte(BattleUtil.volume);
        dos.writeByte(BattleUtil.mode);
        // One boolean per character, so the character table must be the same length when the
        // record is read back.
        for (int i = 0; i < Character.characters.length; i++) {
            dos.writeBoolean(Character.characters[i].loaded);
        }
        dos.writeShort(rewardCode);
    }

    /**
     * Reads record 1 and then record 2 if it exists. An empty store starts a new game instead.
     * Errors are swallowed, leaving whatever was read so far.
     */
    public void loadSaveData() {
        try {
            RecordStore record = RecordStore.openRecordStore("p28save", true);
            if (record.getNumRecords() > 0) {
                readSaveRecord(1, record);
                if (record.getNumRecords() > 1) {
                    readSaveRecord(2, record);
                }
            } else {
                resetGame();
            }
            record.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void readSaveRecord(int recordId, RecordStore store) throws Exception {
        byte[] data = store.getRecord(recordId);
        // A 1-byte record is the placeholder from saveGame(2), so there is no stage to restore;
        // resetGame() runs, and loadSaveData() then reads record 2 again.
        if (data.length == 1) {
            resetGame();
            return;
        }
        // The last 4 bytes are widened to an unsigned long so they can be compared with the long
        // from checksum() over the rest of the record.
        long expected = BattleUtil.toInt(data[data.length - 4],
                data[data.length - 3], data[data.length - 2],
                data[data.length - 1]) & 0xffffffffL;
        long crc = BattleUtil.checksum(data, 0, data.length - 4);
        // A mismatch sets saveIntact to false and queues the error note. Fields read before this
        // point are not affected.
        if (crc == expected) {
            // The stream starts at the front of the record; the readers take a fixed set of fields
            // and never reach the checksum bytes.
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream reader = new DataInputStream(bais);
            switch (recordId) {
                case 1:
                    readGlobals(reader);
                    Game.instance.readState(reader);
                    ScriptRunner.readData(reader);
                    TeamManager.readTeam(reader);
                    lastNote = reader.readUTF();
                    break;
                case 2:
                    readProgress(reader);
                    break;
                default:
                    break;
            }
            reader.close();
            bais.close();
        } else {
            setState(17);
            showNote("存档数据异常", 0, 10);
            saveIntact = false;
        }
    }

    private void readGlobals(DataInputStream dis) throws IOException {
        chapter = dis.readByte();
        progress = dis.readByte();
        for (int i = 0; i < flags.length; i++) {
            flags[i] = dis.readBoolean();
        }
    }

    /**
     * Mirrors writeProgress() field by field. cheatUnlock sets every character's base and max MP
     * to 300, and gold below 28 (for example a saved 10) is raised to 28.
     */
    private void readProgress(DataInputStream dis) throws IOException {
        rewardB = dis.readBoolean();
        paidUnlock = dis.readBoolean();
        rewardA = dis.readBoolean();
        rewardC = dis.readBoolean();
        rewardPending = dis.readBoolean();
        cheatUnlock = dis.readBoolean();
        if (cheatUnlock) {
            for (int i = 0; i < Character.characters.length; i++) {
                Character.characters[i].baseMp = 300;
                Character.characters[i].maxMp = 300;
            }
        }
        gold = dis.readShort();
        if (gold < levelCosts[0]) {
            gold = levelCosts[0];
        }
        BattleUtil.volume = dis.readByte();
        BattleUtil.mode = dis.readByte();
        for (int i = 0; i < Character.characters.length; i++) {
            Character.characters[i].loaded = dis.readBoolean();
        }
        rewardCode = dis.readShort();
    }

    /**
     * Returns to chapter 0 with reset squad, script and characters. Record 2 is then read again,
     * so global flags and rewards survive a new game.
     */
    private void resetGame() {
        chapter = 0;
        progress = 0;
        squad.clearSquad();
        ScriptRunner.initialize("/r.bin");
        TeamManager.resetAll();
        // This loops over squad.actors.length but indexes mates, so mates must be at least as
        // long as squad.members.
        for (int i = 0; i < squad.actors.length; i++) {
            mates[i].dirty = true;
            mates[i].resetForBattle();
            mates[i].expPoints = 0;
        }
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        // Each character's skill and item lists are rebuilt from its backup arrays as new arrays.
        // refreshStats() gets initialLevel - level, so a level-12 character with initial level 1
        // gets -11.
        for (int i = 0; i < Character.characters.length; i++) {
            Character mate = Character.characters[i];
            mate.skillIds = null;
            mate.skillIds = new short[mate.backupSkillIds.length];
            BattleUtil.copyArray(mate.backupSkillIds, 0, mate.skillIds, 0, mate.backupSkillIds.length);
            mate.itemIds = null;
            mate.itemIds = new short[mate.backupIds.length];
            BattleUtil.copyArray(mate.backupIds, 0, mate.itemIds, 0, mate.backupIds.length);
            mate.refreshStats(mate.initialLevel - mate.level);
            mate.resetForNewBattle();
            mate.dirty = true;
        }
        RecordStore store;
        try {
            // Errors here are ignored, leaving the global fields as they were before the reset.
            store = RecordStore.openRecordStore("p28save", true);
            if (store.getNumRecords() > 1) {
                readSaveRecord(2, store);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

}
