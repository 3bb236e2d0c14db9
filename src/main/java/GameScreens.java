/*
 * Builds and drives the game's menu screens on top of three scene loaders: a system layer, an
 * in-game layer and a cover layer. Each loader is filled from a resource binary and holds
 * EntryPanel instances addressed by index. Helpers fill panel entries (wrapped text, glyph
 * numbers, gauge widths, visibility flags and counters) and paint through the shared Graphics and
 * GameMain screen. Blocking loops poll input, repaint, flush and sleep until a key ends them, and
 * they leave the input state for the caller to read with confirmPressed or cancelPressed. The
 * party, bag, shop and equipment screens read and change the squad held by the shared GameMain2
 * state, so screen, graphics and the needed loader must be set or opened before any drawing call.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI panel composition helpers.
 */
public class GameScreens {
   /**
    * System-layer panels from /sysui.bin; null until openSysUi and again after closeSysUi, so
    * every helper that indexes sysUi.panels needs it open first.
    */
   public static SceneLoader sysUi;
   /**
    * In-game menu panels from /gameui.bin, with the same null-while-closed rule as sysUi, managed
    * by openGameUi and closeGameUi.
    */
   public static SceneLoader gameUi;
   /**
    * Title-screen panels; openCover reuses this loader once it exists but reloads /cover.bin on
    * every call.
    */
   public static SceneLoader coverUi;
   /**
    * Captured from GameMain2.instance when this class is first initialised, so that instance must
    * exist before any GameScreens member is touched, or state stays null for good.
    */
   public static final GameMain2 state;
   /**
    * Target used for flushing, sprite and text drawing and some input checks; it must be assigned
    * externally before any screen is shown.
    */
   public static GameMain screen;
   public static Graphics graphics;
   /**
    * Progress artwork for showLoading, loaded lazily by pickLoadingTip, which must therefore run
    * before the first showLoading call.
    */
   private static Image loadingImage;
   private static final String[] logoPaths;
   /**
    * Frame list installed into cover panel 1 by openCover.
    */
   public static short[] coverFrames;
   /**
    * Maps the cover menu's selected row to the value getCoverChoice returns, for example row 3
    * maps to 4.
    */
   public static byte[] coverChoices;
   private static String loadingTip;
   /**
    * Snapshot of the squad's actors that exists only while runUnitList runs; unitIndex selects the
    * unit shown, and the stat, equipment and skill screens read it.
    */
   private static Character[] partyUnits;
   private static int unitIndex;
   private static final String[] roleMenuLabels;
   /**
    * Ids of the list last built by loadItemList; in mode 1 this is the squad's own arm bag array,
    * not a copy, so the bag and the list stay in step.
    */
   private static short[] selectedItemIds;
   /**
    * Counts that run parallel to selectedItemIds; they are left as they were in shop mode 5, which
    * fills only the ids.
    */
   private static short[] selectedItemCounts;
   private static final String[] detailMenuLabels;
   private static final String[] buyMenuLabels;
   private static final String[] equipErrors;
   /**
    * Palette indexed by the color argument of setTipText and setOptions; an index outside 0..9
    * throws.
    */
   private static final int[] colorTable;
   private static final String[] skillTexts;
   private static final String[][] menuTexts;


   /**
    * Names follow squad order and are looked up through memberIds in the mates table, so entry i
    * is the i-th squad member's name.
    */
   private static String[] partyNames() {
      String[] names = new String[state.squad.count];

      for(int i = 0; i < state.squad.count; ++i) {
         names[i] = state.mates[state.squad.memberIds[i]].name;
      }

      return names;
   }

   /**
    * Paints the sysUi panel 7 frame with its text entry emptied, as a backdrop; this overwrites
    * any text set earlier by confirmPrompt or showNotice.
    */
   private static void drawBlankPanel() {
      EntryPanel panel = sysUi.panels[7];
      panel.entryTexts[5] = new String[]{""};
      panel.paint(graphics, 0L, 0);
   }

   /**
    * Wraps the text to the entry's width (entryShorts[entry][3]) less 20, and zeroes the panel's
    * first counter so the new lines start from the top.
    */
   private static void setMenuText(String text, EntryPanel panel, int entry) {
      String[] lines = BattleUtil.wrapText(text, panel.entryShorts[entry][3] - 20);
      panel.counters[0] = 0;
      panel.entryTexts[entry] = lines;
   }

   /**
    * Blocks until a key ends the loop: with exitKey 0 any key ends it, otherwise only a press that
    * matches exitKey does, and other presses are cleared each frame. The loop returns before
    * clearInput, so the caller can still query which key ended it. The frame counter goes up once
    * per painted panel, so with two panels the second one gets the odd frame numbers.
    */
   private static void runMenuLoop(int exitKey, EntryPanel first, EntryPanel second) {
      boolean done = false;
      long frame = 0L;

      while(!done) {
         GameMain.pollInput();
         if(first != null) {
            first.paint(graphics, frame++, 0);
         }

         if(second != null) {
            second.paint(graphics, frame++, 0);
         }

         if(GameMain.anyKeyPressed()) {
            if(exitKey == 0) {
               return;
            }

            if(GameMain.wasPressed(exitKey)) {
               return;
            }
         }

         GameMain.clearInput();
         screen.flushScreen();
         BattleUtil.sleep(60L);
      }

   }

   /**
    * Waits on the exit mask 12544 and reports whether the key that ended the wait counts as
    * confirm; false covers cancel or any other exit key in that mask.
    */
   private static boolean runDualMenu(EntryPanel first, EntryPanel second) {
      runMenuLoop(12544, first, second);
      return GameMain.confirmPressed();
   }

   /**
    * The width scales linearly, for example value 50, max 100 and fullWidth 42 give 21. A max of
    * zero or less is replaced by 9999 so the division cannot fail, which leaves the gauge at or
    * near zero.
    */
   public static void setGauge(EntryPanel panel, int entry, int value, int max, int fullWidth) {
      int width = fullWidth * value / (max <= 0?9999:max);
      panel.entryShorts[entry][3] = (short)width;
   }

   /**
    * Formats "value/max" as glyphs. When minLength is positive and the glyph array is shorter, it
    * is centred in a buffer filled with -1: 6 glyphs with minLength 9 are copied starting at index
    * (9-6)/2 = 1. A minLength of zero or less keeps the raw length.
    */
   public static void setFraction(EntryPanel panel, int entry, int value, int max, int minLength) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(value);
      buffer.append('/');
      buffer.append(max);
      short[] digits = BattleUtil.toGlyphs(buffer.toString());
      if(minLength > 0 && digits.length < minLength) {
         short[] padded = new short[minLength];

         for(int i = 0; i < padded.length; ++i) {
            padded[i] = -1;
         }

         BattleUtil.copyArray(digits, 0, padded, (padded.length - digits.length) / 2, digits.length);
         digits = padded;
      }

      panel.frameData[entry][0] = digits;
   }

   /**
    * A plus sign is added only when showPlus is set and the value is zero or more; negative values
    * keep the minus sign from append, so 5 becomes "+5" and -3 stays "-3".
    */
   public static void setSignedNumber(EntryPanel panel, int entry, int value, boolean showPlus) {
      StringBuffer buffer = new StringBuffer();
      if(showPlus && value >= 0) {
         buffer.append('+');
      }

      buffer.append(value);
      panel.frameData[entry][0] = BattleUtil.toGlyphs(buffer.toString());
   }

   /**
    * Writes the two command indices into sysUi panel 8, swapping them when the display is
    * mirrored, so (1, 2) is stored as 2, 1 when mirrored. A value of -1 hides that side's entry
    * through its flag.
    */
   public static void setCommandPair(int left, int right) {
      if(GameMain.mirrored) {
         int swap = left;
         left = right;
         right = swap;
      }

      EntryPanel panel = sysUi.panels[8];
      panel.counters[0] = left;
      panel.counters[1] = right;
      panel.entryFlags[1][0] = left != -1;
      panel.entryFlags[2][0] = right != -1;
   }

   /**
    * Same swap-and-hide rule as setCommandPair, applied to sysUi panel 9, which runMainMenu shows
    * beside its own menu.
    */
   public static void setSideChoices(int left, int right) {
      if(GameMain.mirrored) {
         int swap = left;
         left = right;
         right = swap;
      }

      EntryPanel panel = sysUi.panels[9];
      panel.counters[0] = left;
      panel.counters[1] = right;
      panel.entryFlags[1][0] = left != -1;
      panel.entryFlags[2][0] = right != -1;
   }

   /**
    * Lazy and idempotent: the file is loaded only when no loader is held, so repeated calls cost
    * nothing.
    */
   public static void openSysUi() {
      if(sysUi == null) {
         sysUi = new SceneLoader(screen);
         sysUi.load("/sysui.bin");
      }

   }

   public static void closeSysUi() {
      if(sysUi != null) {
         sysUi.release();
         sysUi = null;
      }

   }

   public static void openGameUi() {
      if(gameUi == null) {
         gameUi = new SceneLoader(screen);
         gameUi.load("/gameui.bin");
      }

   }

   public static void closeGameUi() {
      if(gameUi != null) {
         gameUi.release();
         gameUi = null;
      }

   }

   /**
    * The cover file is reloaded on each call even when the loader exists, so the frame list and
    * the mirrored ordering below are set again after every load.
    */
   public static void openCover() {
      if(coverUi == null) {
         coverUi = new SceneLoader(screen);
      }

      coverUi.load("/cover.bin");
      coverUi.panels[1].frameData[3][0] = coverFrames;
      coverUi.panels[1].hidden = false;
      // Mirroring flips the two-frame order of the same entry on cover panels 2, 3 and 4, giving
      // {1, 0} instead of {0, 1}.
      if(GameMain.mirrored) {
         coverUi.panels[2].frameData[5][0] = new short[]{1, 0};
         coverUi.panels[3].frameData[11][0] = new short[]{1, 0};
         coverUi.panels[4].frameData[3][0] = new short[]{1, 0};
      } else {
         coverUi.panels[2].frameData[5][0] = new short[]{0, 1};
         coverUi.panels[3].frameData[11][0] = new short[]{0, 1};
         coverUi.panels[4].frameData[3][0] = new short[]{0, 1};
      }
   }

   public static void closeCover() {
      if(coverUi != null) {
         coverUi.release();
         coverUi = null;
      }

   }

   /**
    * Shows each logo in logoPaths for at least 1500 ms after the previous screen, then asks
    * whether music should play and starts or stops it from the answer.
    */
   public static void showStartup() {
      long lastTime = System.currentTimeMillis();
      // Resets the clip to the full 240x320 screen before full-screen fills, since earlier panel
      // painting may have narrowed it.
      graphics.setClip(0, 0, 240, 320);
      graphics.clipRect(0, 0, 240, 320);
      Image copyright = BattleUtil.loadImage(0, "/u_x6@2008.png");

      for(int i = 0; i < logoPaths.length; ++i) {
         graphics.setColor(0);
         if(i == 0) {
            graphics.setColor(0);
         }

         if(i == 1) {
            graphics.setColor(0);
         }

         Image logo = BattleUtil.loadImage(0, logoPaths[i]);
         graphics.fillRect(0, 0, 240, 320);
         graphics.drawImage(logo, 120, 160, 3);
         if(i == 1) {
            graphics.drawImage(copyright, 120, 310, 3);
         }

         screen.flushScreen();
         // The cover binary is loaded while the first logo is on screen, so its load time counts
         // toward that logo's 1500 ms.
         if(i == 0) {
            openCover();
         }

         // Busy-waits with yield until 1500 ms have passed since lastTime, which is reset after
         // each logo so each one gets its own interval.
         while(lastTime + 1500L > System.currentTimeMillis()) {
            Thread.yield();
         }

         lastTime = System.currentTimeMillis();
      }

      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(16777215);
      graphics.drawString("是否开启音乐？", 120, 106, 17);
      Image confirm = BattleUtil.loadImage(0, "/u_confirm.png");
      // The confirm image holds two halves side by side; one half goes at the bottom-left corner
      // and the other at the bottom-right, with the halves swapped when the display is mirrored.
      if(GameMain.mirrored) {
         screen.drawSprite(graphics, confirm, confirm.getWidth() >> 1, 0, confirm.getWidth() >> 1, confirm.getHeight(), 0, 0, 320 - confirm.getHeight(), 0);
         screen.drawSprite(graphics, confirm, 0, 0, confirm.getWidth() >> 1, confirm.getHeight(), 0, 240 - (confirm.getWidth() >> 1), 320 - confirm.getHeight(), 0);
      } else {
         screen.drawSprite(graphics, confirm, 0, 0, confirm.getWidth() >> 1, confirm.getHeight(), 0, 0, 320 - confirm.getHeight(), 0);
         screen.drawSprite(graphics, confirm, confirm.getWidth() >> 1, 0, confirm.getWidth() >> 1, confirm.getHeight(), 0, 240 - (confirm.getWidth() >> 1), 320 - confirm.getHeight(), 0);
      }

      screen.flushScreen();
      // Also loads the loading artwork, which showLoading needs later.
      pickLoadingTip();
      GameMain.pollInput();
      // With no panels passed, this only waits for an exit key; a confirm answer turns music on.
      BattleUtil.musicOn = runDualMenu(null, null);
      if(BattleUtil.musicOn) {
         BattleUtil.playMusic(1);
      } else {
         BattleUtil.stopMusic();
      }

   }

   /**
    * Repaints cover panel 0 every 80 ms and overlays a blinking prompt until any key is pressed.
    */
   public static void waitAnyKey() {
      EntryPanel panel = coverUi.panels[0];
      long blink = 1L;
      boolean done = false;

      while(!done) {
         GameMain.pollInput();
         panel.paint(graphics, 0L, 0);
         if(GameMain.anyKeyPressed()) {
            GameMain.clearInput();
            done = true;
         }

         // The test uses the value before the increment: values 1 to 6 take the branch that draws
         // the prompt, values 7 to 12 take the blank branch, and the value 13 resets to 1. This
         // gives a 12-frame cycle of about 960 ms, half with the text visible.
         if(blink++ > 6L) {
            if(blink > 12L) {
               blink = 1L;
            }

            screen.flushScreen();
            BattleUtil.sleep(80L);
         } else {
            // 16711680 is 0xFF0000, pure red; anchor 17 centres the text horizontally at its top
            // edge.
            graphics.setColor(16711680);
            screen.drawText(graphics, "任意键继续", 120, 290, 17);
            screen.flushScreen();
            BattleUtil.sleep(80L);
            // Input is also cleared here, after the sleep, on the frames that show the prompt.
            GameMain.clearInput();
         }
      }

   }

   public static void drawCoverPanel(int frame) {
      coverUi.panels[1].paint(graphics, frame, 0);
   }

   /**
    * Paints the help backdrop once, then hands control to showScrollText with the help text, whose
    * sections are separated by '|'.
    */
   public static void showHelpText() {
      EntryPanel panel = coverUi.panels[2];
      panel.paint(graphics, 0L, 0);
      showScrollText(panel, "【描述】|　　乾隆即位不久，天下表面太平，但暗藏洪流。乾隆下江南 惩恶霸 治贪官 出塞外 平回疆 皇帝如同天上的红日 在他的光芒下 又有多少星星的光芒被掩盖，亲生兄弟分隔天下  儿女情长难长久 故事由此开始。|【规则】|          感受剧情，寻找隐藏支线，完成所有任务获得丰厚奖励，感受“普天之下，莫非王土；率土之滨，莫非王臣 。”的体验 |【操作】|    方向键控制移动,方向键中（5键）确定/对话/开启宝箱|【战斗商店】|         在战斗中可以随时进入“商店”购买不消耗出手次数的特级恢复药品。在战斗回合中使用灵药药品后，仍可进行“攻击”“技能”“防御”“道具”等操作。|7键：剧情提示|9键：御扇飞行|左软键：确定/游戏中调出系统菜单|右软键：返回/游戏中调出角色属性菜单");
   }

   public static void showVersion() {
      EntryPanel panel = coverUi.panels[3];
      // The version string is appended directly after "Version" with no separator, and the result
      // is wrapped into entry 1 of cover panel 4 before waiting for a key.
      setMenuText((new StringBuffer()).append("Version").append(BattleUtil.getVersion()).toString(), panel, 1);
      runDualMenu(panel, null);
   }

   /**
    * Prints the text in cover panel 4, paints it once, then waits for an exit key; it returns true
    * only when that key counts as confirm.
    */
   public static boolean confirmMessage(String text, boolean option) {
      System.out.println("chiahiahiahiahiahiahiah");
      EntryPanel panel = coverUi.panels[4];
      setMenuText(text, panel, 1);
      panel.paint(graphics, 0L, 0);
      runMenuLoop(12544, null, null);
      return GameMain.confirmPressed();
   }

   /**
    * Converts the cover menu row held in counters[0] into the value in coverChoices; a row past
    * index 4 throws.
    */
   public static int getCoverChoice() {
      return coverChoices[coverUi.panels[1].counters[0]];
   }

   /**
    * Puts the subtitle in the status panel and arms the shared state with a timer of 15 and the
    * shown flag; clearSubtitle undoes both.
    */
   public static void setSubtitle(String text) {
      sysUi.panels[3].entryTexts[5][0] = text;
      GameMain2.instance.messageTimer = 15;
      GameMain2.instance.messageShown = true;
   }

   /**
    * Draws one frame of the loading screen. The step is expected in 0..steps-1, and a new tip is
    * picked on step 1.
    */
   public static void showLoading(int step, int steps, boolean refresh) {
      if(step == 1) {
         pickLoadingTip();
      }

      // From step equal to steps onward the screen is not redrawn, but it is still flushed and the
      // 50 ms pause still happens.
      if(step < steps) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         int width = loadingImage.getWidth();
         // Only the top part of the artwork is drawn, and it grows with step. With steps 5 and an
         // image 100 px tall, step 2 shows 100*2/4 = 50 px, and step 4 shows the full height.
         int height = loadingImage.getHeight() * step / (steps - 1);
         // Subtraction binds tighter than shift, so this is (240 - width) / 2, which centres the
         // image; the y argument below centres it vertically the same way.
         int left = 240 - loadingImage.getWidth() >> 1;
         screen.drawSprite(graphics, loadingImage, 0, 0, width, height, 0, left, 320 - loadingImage.getHeight() >> 1, 0);
         graphics.setColor(16777215);
         // Anchor 32|1 is BOTTOM|HCENTER, so the tip sits centred with its bottom edge at y 300.
         graphics.drawString(loadingTip, 120, 300, 0 | 32 | 1);
      }

      screen.flushScreen();
      BattleUtil.sleep(50L);
   }

   public static void pickLoadingTip() {
      // random is called with an inclusive-looking upper bound of length - 1, and its result
      // indexes the tip table directly.
      loadingTip = BattleUtil.tips[BattleUtil.random(0, BattleUtil.tips.length - 1)];
      if(loadingImage == null) {
         loadingImage = BattleUtil.loadImage(0, "/u_loading.png");
      }

   }

   public static void drawStatusPanel(int frame) {
      sysUi.panels[3].paint(graphics, frame, 0);
   }

   /**
    * Sets the tip text of sysUi panel 5 and uses the same palette color for both color slots of
    * that entry.
    */
   public static void setTipText(String text, int color) {
      EntryPanel panel = sysUi.panels[5];
      panel.entryTexts[5][0] = text;
      panel.colors[5][0] = colorTable[color];
      panel.colors[5][1] = colorTable[color];
   }

   public static void drawTipPanel() {
      sysUi.panels[5].paint(graphics, 0L, 0);
   }

   public static void showTip(String text) {
      setTipText(text, 0);
      runDualMenu(sysUi.panels[5], null);
   }

   /**
    * Copies into the entry's existing text array, which must already hold at least options.length
    * slots; only the first color slot changes.
    */
   public static void setOptions(String[] options, int color) {
      for(int i = 0; i < options.length; ++i) {
         sysUi.panels[1].entryTexts[6][i] = options[i];
      }

      sysUi.panels[1].colors[6][0] = colorTable[color];
   }

   public static void drawOptionsPanel() {
      sysUi.panels[1].paint(graphics, 0L, 0);
   }

   /**
    * Shows one block per party slot on sysUi panel 2 and hides blocks for slots beyond the squad
    * size. Indices are per slot: for slot 1 the portrait id goes to entry 15, the fractions to 19
    * and 20, and the gauges to 31..34 and 35..38. The visibility flags cover 31..38 and 55..62.
    */
   public static void refreshUnits() {
      EntryPanel panel = sysUi.panels[2];
      int slots = state.mates.length;
      int members = state.squad.count;

      for(int slot = 0; slot < slots; ++slot) {
         boolean visible;
         if(slot < members) {
            Character unit = (Character)state.squad.actors[slot];
            panel.frameData[14 + slot][0][0] = (short)unit.id;
            // Index 5 of the stat arrays is treated as the second gauged resource beside hp,
            // comparing the current value with the base stat.
            int current = unit.currentStats[5];
            int max = unit.stats[5];
            int hp = unit.currentHp;
            int maxHp = unit.maxHp;
            setFraction(panel, 17 + slot * 2, current, max, 9);
            setFraction(panel, 18 + slot * 2, hp, maxHp, 9);

            for(int part = 0; part < 4; ++part) {
               setGauge(panel, 23 + slot * 8 + part, current, max, 42);
               setGauge(panel, 27 + slot * 8 + part, hp, maxHp, 42);
            }

            visible = true;
         } else {
            visible = false;
         }

         panel.entryFlags[14 + slot][0] = visible;
         panel.entryFlags[17 + slot * 2][0] = visible;
         panel.entryFlags[18 + slot * 2][0] = visible;

         for(int part = 0; part < 8; ++part) {
            panel.entryFlags[23 + slot * 8 + part][0] = visible;
            panel.entryFlags[47 + slot * 8 + part][0] = visible;
         }
      }

   }

   /**
    * Seeds the highlighted entry, paints panel 2 once as a backdrop, then returns the chosen index
    * on confirm or -1 otherwise.
    */
   public static int chooseMainEntry(int initial) {
      sysUi.panels[0].counters[0] = initial;
      sysUi.panels[2].paint(graphics, 0L, 0);
      if(runDualMenu(sysUi.panels[0], null)) {
         return sysUi.panels[0].counters[0];
      } else {
         return -1;
      }
   }

   /**
    * Fills gameUi panel 12 with names and per-member gauges (entries slot*2+1 and slot*2+2), hides
    * the rest, and waits for an exit key. Only the right command is shown.
    */
   public static void showPartyMenu() {
      EntryPanel panel = gameUi.panels[12];
      panel.entryTexts[0] = partyNames();
      int slots = state.mates.length;
      int members = state.squad.count;

      // Entries 7 to 10 each receive the member count in parameter 4.
      for(int i = 0; i < 4; ++i) {
         panel.entryParams[7 + i][4] = (short)members;
      }

      for(int slot = 0; slot < slots; ++slot) {
         boolean visible;
         if(slot < members) {
            Character unit = (Character)state.squad.actors[slot];
            int current = unit.currentStats[5];
            int max = unit.stats[5];
            int hp = unit.currentHp;
            int maxHp = unit.maxHp;
            setGauge(panel, slot * 2 + 1, current, max, 42);
            setGauge(panel, slot * 2 + 2, hp, maxHp, 42);
            visible = true;
         } else {
            visible = false;
         }

         panel.entryFlags[slot * 2 + 1][0] = visible;
         panel.entryFlags[slot * 2 + 2][0] = visible;
      }

      setCommandPair(-1, 0);
      drawBlankPanel();
      panel.paint(graphics, 0L, 0);
      sysUi.panels[8].paint(graphics, 0L, 0);
      runDualMenu(null, null);
   }

   /**
    * The main-menu choice is mirrored into gameUi panel 0's counter: 0 opens the unit list, 1 to 3
    * open the item menu in that mode, and other values do nothing.
    */
   public static void handleMainChoice() {
      int choice = sysUi.panels[0].counters[0];
      gameUi.panels[0].counters[0] = choice;
      switch(choice) {
      case 0:
         runUnitList();
         break;
      case 1:
      case 2:
      case 3:
         runItemMenu(choice);
      }

   }

   /**
    * Browses the squad one unit at a time. The wait returns on any key without clearing input, so
    * refreshUnitView on the next pass sees the key that ended the wait and moves the index when
    * that key was 64 or 4.
    */
   private static void runUnitList() {
      partyUnits = new Character[state.squad.count];

      for(int i = 0; i < state.squad.count; ++i) {
         partyUnits[i] = (Character)state.squad.actors[i];
      }

      unitIndex = 0;
      gameUi.panels[5].counters[0] = 0;
      EntryPanel view = gameUi.panels[1];
      boolean done = false;

      while(!done) {
         refreshUnitView();
         gameUi.panels[0].paint(graphics, 0L, 0);
         gameUi.panels[5].paint(graphics, 0L, 0);
         runMenuLoop(0, gameUi.panels[1], null);
         if(GameMain.confirmPressed()) {
            // The previous and next indicators (flags 16 and 17) are hidden while the role submenu
            // is open and restored afterwards.
            boolean showPrev = view.entryFlags[16][0];
            boolean showNext = view.entryFlags[17][0];
            view.entryFlags[16][0] = false;
            view.entryFlags[17][0] = false;
            runRoleMenu();
            view.entryFlags[16][0] = showPrev;
            view.entryFlags[17][0] = showNext;
         } else if(GameMain.cancelPressed()) {
            done = true;
         }
      }

      // Dropping the snapshot marks the end of browsing; the role screens must not be reached
      // outside this method.
      partyUnits = null;
   }

   /**
    * Repeats the role submenu until it is cancelled (-1); each pick opens its screen and then
    * returns here.
    */
   private static void runRoleMenu() {
      boolean done = false;

      while(!done) {
         switch(chooseFromList(roleMenuLabels)) {
         case -1:
            done = true;
            break;
         case 0:
            showUnitStats();
            break;
         case 1:
            showEquipment();
            break;
         case 2:
            showSkills();
         }
      }

   }

   /**
    * Fills gameUi panel 2 from the selected unit's stats; indices 3 and 4 are divided by 100
    * before display, in the order entry 4 gets index 4 and entry 5 gets index 3. The screen stays
    * until cancel, and confirm only redraws.
    */
   private static void showUnitStats() {
      EntryPanel panel = gameUi.panels[2];
      Actor unit = partyUnits[unitIndex];
      setFraction(panel, 2, unit.stats[0], unit.stats[1], -1);
      setSignedNumber(panel, 3, unit.stats[2], false);
      setSignedNumber(panel, 4, unit.stats[4] / 100, false);
      setSignedNumber(panel, 5, unit.stats[3] / 100, false);
      boolean done = false;

      while(!done) {
         gameUi.panels[0].paint(graphics, 0L, 0);
         gameUi.panels[1].paint(graphics, 0L, 0);
         if(!runDualMenu(panel, null)) {
            done = true;
         }
      }

   }

   /**
    * Lists the four slots in skillIds; an empty slot (-1) is labelled with the none text.
    * Confirming on a filled slot asks whether to remove that equipment.
    */
   private static void showEquipment() {
      EntryPanel panel = gameUi.panels[3];
      panel.counters[0] = 0;
      Character unit = partyUnits[unitIndex];
      int[] slots = new int[4];
      String[] labels = new String[4];

      for(int i = 0; i < 4; ++i) {
         slots[i] = unit.skillIds[i];
         if(unit.skillIds[i] != -1) {
            labels[i] = GameMain2.armNames[unit.skillIds[i]];
         } else {
            labels[i] = "无";
         }
      }

      panel.entryTexts[1] = labels;
      boolean done = false;

      while(!done) {
         gameUi.panels[0].paint(graphics, 0L, 0);
         gameUi.panels[1].paint(graphics, 0L, 0);
         if(runDualMenu(panel, null)) {
            int selected = panel.counters[0];
            if(slots[selected] == -1) {
               showTip("未装备");
            } else {
               // showNotice only sets the prompt and the command pair; the loop below paints
               // panels 7 and 8 and waits on mask 12288.
               showNotice((new StringBuffer()).append(Skill.arms[slots[selected]].description).append("|是否卸掉此装备？").toString(), 4, 0);
               runMenuLoop(12288, sysUi.panels[7], sysUi.panels[8]);
               if(GameMain.confirmPressed()) {
                  // Removal clears both the unit's slot and the local copy and label, so the next
                  // confirm on this slot reports it as empty.
                  unit.setSkillSlot(selected, -1);
                  slots[selected] = -1;
                  panel.entryTexts[1][selected] = "无";
               }
            }
         } else {
            done = true;
         }
      }

   }

   /**
    * Lists the unit's itemIds by name from skillNames; confirming opens a prompt with the entry's
    * name, description, upgrade condition and next-level text, which are read from Item.items.
    */
   private static void showSkills() {
      EntryPanel panel = gameUi.panels[4];
      panel.counters[0] = 0;
      Actor unit = partyUnits[unitIndex];
      String[] names = new String[unit.itemIds.length];

      for(int i = 0; i < names.length; ++i) {
         names[i] = GameMain2.skillNames[unit.itemIds[i]];
      }

      panel.entryTexts[2] = names;
      boolean done = false;

      while(!done) {
         gameUi.panels[0].paint(graphics, 0L, 0);
         gameUi.panels[1].paint(graphics, 0L, 0);
         if(runDualMenu(panel, null)) {
            Item skill = Item.items[unit.itemIds[panel.counters[0]]];
            confirmPrompt((new StringBuffer()).append("技能名称|").append(((Named)skill).name).append("|技能介绍|").append(((Named)skill).description).append("|升级条件|").append(skill.upgradeText).append("|下级说明|").append(skill.nextLevelText).toString(), false);
         } else {
            done = true;
         }
      }

   }

   /**
    * Applies a pending key from the previous wait: 64 steps back and 4 steps forward, clamped to
    * the party range. It then refreshes the portrait id, the level and the two fractions.
    */
   private static void refreshUnitView() {
      EntryPanel view = gameUi.panels[1];
      if(GameMain.wasPressed(64)) {
         if(unitIndex > 0) {
            --unitIndex;
         }
      } else if(GameMain.wasPressed(4) && unitIndex < partyUnits.length - 1) {
         ++unitIndex;
      }

      view.entryFlags[16][0] = unitIndex > 0;
      view.entryFlags[17][0] = unitIndex < partyUnits.length - 1;
      Character unit = partyUnits[unitIndex];
      view.frameData[7][0][0] = (short)unit.id;
      setSignedNumber(view, 11, unit.level, false);
      int current = unit.currentStats[5];
      int max = unit.stats[5];
      int hp = unit.currentHp;
      int maxHp = unit.maxHp;
      setFraction(view, 12, current, max, 9);
      setFraction(view, 13, hp, maxHp, 9);
      EntryPanel header = gameUi.panels[5];
      setSignedNumber(header, 12, unit.expPoints, false);
      // At the top of expTable there is no next threshold, so the fraction is shown against 0;
      // otherwise it shows the threshold for level + 1.
      if(unit.level + 1 >= BattleUtil.expTable.length) {
         setFraction(header, 12, unit.expPoints, 0, 13);
      } else {
         setFraction(header, 12, unit.expPoints, BattleUtil.expTable[unit.level + 1], 13);
      }

   }

   /**
    * Shows the bag or shop list for the given mode until cancel. Confirm opens the action menu
    * only when loadItemList found entries (flag 34).
    */
   private static void runItemMenu(int mode) {
      gameUi.panels[5].counters[0] = 1;
      EntryPanel list = gameUi.panels[7];
      // The panel's navigation index array is swapped out while browsing and restored on exit, so
      // other users of panel 7 see it unchanged.
      int[] savedIndices = list.upDownIndices;
      loadItemList(mode);
      list.counters[0] = 0;
      list.counters[1] = 0;
      boolean done = false;
      long frame = 0L;

      while(!done) {
         GameMain.pollInput();
         list.entryFlags[32][0] = list.counters[0] > 0;
         list.entryFlags[33][0] = list.counters[0] < list.entryTexts[30].length - 1;
         if(GameMain.wasPressed(16)) {
            // Pressing key 16 at the last item, or key 1 at the first, replaces the index array
            // with an empty one; otherwise the saved array is put back.
            list.upDownIndices = list.counters[0] >= selectedItemIds.length - 1?new int[0]:savedIndices;
         } else if(GameMain.wasPressed(1)) {
            list.upDownIndices = list.counters[0] <= 0?new int[0]:savedIndices;
         }

         // Derives the scroll offset from the selection and the value at entryShorts[30][24]; for
         // example selection 7 with a value of 5 gives offset 2, and smaller selections clamp to
         // 0.
         list.counters[1] = Math.max(0, list.counters[0] - list.entryShorts[30][24]);
         gameUi.panels[0].paint(graphics, frame, 0);
         gameUi.panels[5].paint(graphics, frame, 0);
         list.paint(graphics, frame, 0);
         if(GameMain.confirmPressed()) {
            if(list.entryFlags[34][0]) {
               runItemActions(mode, list.counters[0]);
            }
         } else if(GameMain.cancelPressed()) {
            done = true;
         }

         ++frame;
         GameMain.clearInput();
         screen.flushScreen();
         BattleUtil.sleep(60L);
      }

      list.upDownIndices = savedIndices;
   }

   /**
    * Rebuilds the names and counts columns for the mode and shows the squad's gold in header entry
    * 12. Mode 1 lists the arm bag, modes 2 and 3 split the item bag by attack kind, and mode 5
    * lists the current shop tab with prices.
    */
   private static void loadItemList(int mode) {
      EntryPanel list = gameUi.panels[7];
      setSignedNumber(gameUi.panels[5], 12, state.squad.gold, false);
      String[] names = null;
      String[] counts = null;
      switch(mode) {
      case 1: {
         selectedItemIds = state.squad.armBagIds;
         selectedItemCounts = state.squad.armBagCounts;
         int length = selectedItemCounts.length;
         names = new String[length];
         counts = new String[length];

         for(int i = 0; i < length; ++i) {
            names[i] = GameMain2.armNames[selectedItemIds[i]];
            counts[i] = (new StringBuffer()).append(String.valueOf(selectedItemCounts[i])).append("个").toString();
         }
         break;
      }
      case 2:
      case 3: {
         int matches = 0;

         for(int i = 0; i < state.squad.itemBagIds.length; ++i) {
            // Mode 2 keeps entries whose kind is not 1 and mode 3 keeps those whose kind is 1; the
            // first pass only counts matches so the arrays can be sized exactly.
            if(mode == 2 && Attack.attacks[state.squad.itemBagIds[i]].kind != 1 || mode == 3 && Attack.attacks[state.squad.itemBagIds[i]].kind == 1) {
               ++matches;
            }
         }

         selectedItemIds = new short[matches];
         selectedItemCounts = new short[matches];
         int filled = 0;

         for(int i = 0; i < state.squad.itemBagIds.length; ++i) {
            if(mode == 2 && Attack.attacks[state.squad.itemBagIds[i]].kind != 1 || mode == 3 && Attack.attacks[state.squad.itemBagIds[i]].kind == 1) {
               selectedItemIds[filled] = state.squad.itemBagIds[i];
               selectedItemCounts[filled++] = state.squad.itemBagCounts[i];
            }
         }

         names = new String[filled];
         counts = new String[filled];

         for(int i = 0; i < filled; ++i) {
            names[i] = Attack.attacks[selectedItemIds[i]].name;
            counts[i] = (new StringBuffer()).append(String.valueOf(selectedItemCounts[i])).append("个").toString();
         }
         break;
      }
      case 5: {
         // Shop ids come from every second entry of itemLists, chosen by the current tab, and
         // bagMode decides whether they are arms or items. Counts are not refilled here, so they
         // keep the last bag list.
         selectedItemIds = BattleUtil.itemLists[GameMain2.bagTab * 2];
         int length = selectedItemIds.length;
         names = new String[length];
         counts = new String[length];
         if(GameMain2.bagMode == 0) {
            for(int i = 0; i < length; ++i) {
               names[i] = GameMain2.armNames[selectedItemIds[i]];
               counts[i] = (new StringBuffer()).append(String.valueOf(Skill.arms[selectedItemIds[i]].price)).append("银").toString();
            }
         } else if(GameMain2.bagMode == 1) {
            for(int i = 0; i < length; ++i) {
               names[i] = GameMain2.itemNames[selectedItemIds[i]];
               counts[i] = (new StringBuffer()).append(String.valueOf(Attack.attacks[selectedItemIds[i]].price)).append("银").toString();
            }
         }
         break;
      }
      }

      list.entryTexts[30] = names;
      list.entryTexts[31] = counts;
      // An empty list hides the columns and arrows and clears flag 34, which runItemMenu checks
      // before acting on confirm.
      boolean visible = names.length > 0;
      list.entryFlags[34][0] = visible;
      list.entryFlags[30][0] = visible;
      list.entryFlags[31][0] = visible;
      list.entryFlags[32][0] = visible;
      list.entryFlags[33][0] = visible;
   }

   /**
    * Reuses gameUi panel 6 for every short pick list. The selection is reset to 0, and the
    * navigation indices are emptied because chooseFromList moves the selection itself.
    */
   private static EntryPanel prepareMenu(String[] labels) {
      EntryPanel menu = gameUi.panels[6];
      menu.upDownIndices = new int[0];
      menu.entryTexts[16] = labels;
      menu.counters[0] = 0;
      boolean tall = true;
      // Entries 10 to 14 are shown for any label count other than two and hidden for two labels.
      if(labels.length == 2) {
         tall = false;
      }

      for(int i = 10; i < 15; ++i) {
         menu.entryFlags[i][0] = tall;
      }

      return menu;
   }

   /**
    * Key 1 moves the selection up and key 16 moves it down, clamped to the label range. Confirm
    * returns the index and cancel returns -1. The input is not cleared when the method returns, so
    * the caller can still see the confirm.
    */
   private static int chooseFromList(String[] labels) {
      EntryPanel menu = prepareMenu(labels);
      long frame = 0L;

      while(true) {
         GameMain.pollInput();
         menu.paint(graphics, frame, 0);
         if(GameMain.wasPressed(1)) {
            if(menu.counters[0] > 0) {
               --menu.counters[0];
            }
         } else if(GameMain.wasPressed(16)) {
            if(menu.counters[0] < labels.length - 1) {
               ++menu.counters[0];
            }
         } else {
            if(GameMain.confirmPressed()) {
               return menu.counters[0];
            }

            if(GameMain.cancelPressed()) {
               break;
            }
         }

         screen.flushScreen();
         GameMain.clearInput();
         ++frame;
         BattleUtil.sleep(60L);
      }

      return -1;
   }

   /**
    * Repeats the action menu for the item at index until an action reports completion or the menu
    * is cancelled. The list is rebuilt after each action so counts and removed entries show at
    * once.
    */
   private static void runItemActions(int mode, int index) {
      String[] labels = mode == 5?buyMenuLabels:detailMenuLabels;
      boolean done = false;

      while(!done) {
         gameUi.panels[0].paint(graphics, 0L, 0);
         gameUi.panels[5].paint(graphics, 0L, 0);
         int action = chooseFromList(labels);
         if(action == -1) {
            done = true;
         } else {
            if(mode == 5) {
               done = applyItemTrade(action, index, mode);
            } else {
               done = applyBagAction(action, mode);
            }

            loadItemList(mode);
         }
      }

   }

   /**
    * Resolves the item from the list's current selection, treating mode 1 ids as arms and other
    * modes as attacks. Action 0 describes it, 1 uses it and 2 sells it; the return value tells the
    * caller whether to close the action menu.
    */
   private static boolean applyBagAction(int action, int mode) {
      boolean handled = false;
      Goods item;
      if(mode == 1) {
         item = Skill.arms[selectedItemIds[gameUi.panels[7].counters[0]]];
      } else {
         item = Attack.attacks[selectedItemIds[gameUi.panels[7].counters[0]]];
      }

      switch(action) {
      case 0:
         confirmPrompt(item.description, false);
         break;
      case 1:
         if(mode == 1) {
            if(useItemOnUnit(item, mode)) {
               handled = true;
            }
         } else {
            Attack attack = (Attack)item;
            // Category 2 applies the item to every squad member, uses up the item through
            // consumeItem, and then shows the party summary; other categories need a chosen unit.
            if(attack.category == 2) {
               for(int i = 0; i <= state.squad.count - 1; ++i) {
                  state.squad.actors[i].useBagItem(attack);
               }

               state.squad.consumeItem(attack.id);
               showPartyMenu();
               handled = true;
            } else if(useItemOnUnit(item, mode)) {
               handled = true;
            }
         }
         break;
      case 2:
         // Items with no sell price are refused; otherwise the sale quantity is capped at the
         // stack count shown for the selection.
         if(item.sellPrice <= 0) {
            showTip("该物品不能出售！");
         } else if(tradeItem(item, mode, false, selectedItemCounts[gameUi.panels[7].counters[0]])) {
            handled = true;
         }
      }

      return handled;
   }

   /**
    * Works out how many more of the shop item the bag can take under a 99 cap: 95 held leaves room
    * for 4, and an item not in the bag leaves 99. Action 1 refuses at zero room, and any purchase
    * attempt ends the action menu.
    */
   private static boolean applyItemTrade(int action, int index, int mode) {
      boolean handled = false;
      Goods item = null;
      int room = 99;
      short itemId = selectedItemIds[index];
      if(GameMain2.bagMode == 0) {
         item = Skill.arms[itemId];
         int slot = BattleUtil.indexOf(item.id, state.squad.armBagIds);
         if(slot >= 0) {
            room = 99 - state.squad.armBagCounts[slot];
         }
      } else if(GameMain2.bagMode == 1) {
         item = Attack.attacks[itemId];
         int slot = BattleUtil.indexOf(item.id, state.squad.itemBagIds);
         if(slot >= 0) {
            room = 99 - state.squad.itemBagCounts[slot];
         }
      }

      switch(action) {
      case 0:
         confirmPrompt(item.description, false);
         break;
      case 1:
         if(room == 0) {
            showTip("该物品数量已经达到上限！");
         } else {
            tradeItem(item, mode, true, room);
         }

         handled = true;
      }

      return handled;
   }

   /**
    * Picks a quantity between 1 and maxCount and shows a total of unit price times count, so a
    * price of 30 with count 3 shows 90. Confirm buys or sells and returns true even when gold was
    * short; cancel returns false.
    */
   private static boolean tradeItem(Goods item, int mode, boolean buying, int maxCount) {
      int count = 1;
      EntryPanel panel = gameUi.panels[8];
      String name = item.name;
      // Buying uses the list price and selling uses sellPrice, so the same screen serves both
      // directions.
      int unitPrice = buying?item.price:item.sellPrice;
      setMenuText(name, panel, 0);
      setMenuText(name, panel, 1);
      setSignedNumber(panel, 3, unitPrice, false);
      if(buying) {
         setCommandPair(3, 2);
      } else {
         setCommandPair(1, 2);
      }

      boolean done = false;

      while(!done) {
         GameMain.pollInput();
         if(GameMain.wasPressed(1)) {
            count = Math.max(1, count - 1);
         } else if(GameMain.wasPressed(16)) {
            count = Math.min(maxCount, count + 1);
         }

         setSignedNumber(panel, 7, unitPrice * count, false);
         if(GameMain.confirmPressed()) {
            if(buying) {
               // The purchase goes through only if the squad's gold covers the whole total; the
               // item is added to the bag that bagMode selects, and then the total is taken from
               // the gold.
               if(state.squad.gold >= unitPrice * count) {
                  if(GameMain2.bagMode == 0) {
                     state.squad.addToArmBag(item.id, count);
                  } else if(GameMain2.bagMode == 1) {
                     state.squad.addToItemBag(item.id, count);
                  }

                  state.squad.gold -= unitPrice * count;
                  showTip("购买成功！");
               } else {
                  showTip("您的金钱不够！");
               }
            } else {
               // Selling passes mode - 1 to sell, so mode 1 becomes 0 and modes 2 and 3 become 1
               // and 2.
               state.squad.sell(mode - 1, item.id, count);
               state.squad.gold += unitPrice * count;
               showTip((new StringBuffer()).append("售出").append(name).append(count).append("个！").toString());
            }

            return true;
         }

         if(GameMain.cancelPressed()) {
            return false;
         }

         setFraction(panel, 5, count, maxCount, 5);
         drawBlankPanel();
         panel.paint(graphics, 0L, 0);
         sysUi.panels[8].paint(graphics, 0L, 0);
         GameMain.clearInput();
         screen.flushScreen();
         BattleUtil.sleep(60L);
      }

      return false;
   }

   /**
    * Lets the player pick a squad member from gameUi panel 10 and applies the item to them,
    * returning true once it was actually used. The list is reloaded every frame so the counts stay
    * current.
    */
   private static boolean useItemOnUnit(Goods item, int mode) {
      EntryPanel picker = gameUi.panels[10];
      picker.counters[0] = 0;
      picker.entryTexts[1] = partyNames();
      picker.entryTexts[0] = new String[]{"选择使用人物"};
      boolean done = false;
      long frame = 0L;

      while(!done) {
         GameMain.pollInput();
         loadItemList(mode);
         gameUi.panels[0].paint(graphics, 0L, 0);
         gameUi.panels[5].paint(graphics, 0L, 0);
         drawBlankPanel();
         picker.paint(graphics, frame, 0);
         setCommandPair(1, 0);
         sysUi.panels[8].paint(graphics, 0L, 0);
         screen.flushScreen();
         if(GameMain.confirmPressed()) {
            Character unit = (Character)state.squad.actors[picker.counters[0]];
            boolean used = false;
            switch(mode) {
            case 1:
               used = equipArm(unit, (Skill)item) == 1;
               break;
            case 2:
            case 3:
               Attack attack = (Attack)item;
               // useBagItem runs before the mode-specific checks, and its result drives the
               // outcome: 4 means the unit is dead, and mode 3 passes the result on to
               // showBookResult.
               int result = unit.useBagItem(attack);
               if(result == 4) {
                  showTip("角色死亡无法使用！");
               } else if(mode == 2) {
                  // In mode 2 only kind 0 uses up the item and shows the party summary; any other
                  // kind shows the cannot-use tip. used is set in both cases, so the picker closes
                  // either way.
                  if(attack.kind == 0) {
                     state.squad.consumeItem(attack.id);
                     showPartyMenu();
                  } else {
                     showTip("此物品无法使用！");
                  }

                  used = true;
               } else if(mode == 3) {
                  used = showBookResult(unit, attack, result) == 1;
               }
            }

            if(used) {
               GameMain.clearInput();
               return true;
            }
         } else if(GameMain.cancelPressed()) {
            done = true;
         }

         GameMain.clearInput();
         BattleUtil.sleep(60L);
      }

      return false;
   }

   /**
    * Checks level, gender and owner in that order, each later failure replacing the earlier error
    * code, so a unit failing both level and gender sees the gender message. On failure it shows a
    * tip and returns -1; otherwise it shows stat deltas and returns 1 if equipped or 0 if
    * declined.
    */
   private static int equipArm(Character unit, Skill equipment) {
      EntryPanel panel = gameUi.panels[11];
      int error = -1;
      if(unit.level < equipment.reqLevel) {
         error = 0;
      }

      // reqGender values of 2 or more mean no restriction, and reqOwner values of 4 or more
      // likewise place no owner restriction.
      if(equipment.reqGender < 2 && unit.gender != equipment.reqGender) {
         error = 1;
      }

      if(equipment.reqOwner < 4 && unit.id != equipment.reqOwner) {
         error = 2;
      }

      if(error != -1) {
         showTip(equipErrors[error]);
         return -1;
      } else {
         // Each delta is new growth minus the growth of the piece in the same slot, or the new
         // growth alone when the slot is empty; 120 against a worn 80 shows +40.
         int[] deltas = new int[5];
         short current = unit.skillIds[equipment.slotIndex];
         if(current >= 0) {
            Named worn = Skill.arms[current];

            for(int i = 0; i < 5; ++i) {
               deltas[i] = equipment.growthStats[i] - worn.growthStats[i];
            }
         } else {
            for(int i = 0; i < 5; ++i) {
               deltas[i] = equipment.growthStats[i];
            }
         }

         // The display order matches showUnitStats: entry 1 shows index 1, entry 2 index 0, entry
         // 3 index 2, and entries 4 and 5 show indices 4 and 3 divided by 100, all with a forced
         // sign.
         setSignedNumber(panel, 1, deltas[1], true);
         setSignedNumber(panel, 2, deltas[0], true);
         setSignedNumber(panel, 3, deltas[2], true);
         setSignedNumber(panel, 4, deltas[4] / 100, true);
         setSignedNumber(panel, 5, deltas[3] / 100, true);
         drawBlankPanel();
         setCommandPair(1, 2);
         if(runDualMenu(panel, sysUi.panels[8])) {
            unit.setSkillSlot(equipment.slotIndex, equipment.id);
            return 1;
         } else {
            return 0;
         }
      }
   }

   /**
    * Turns a skill-book result into a message. Book ids start at 16, and offset + 60 gives the
    * skill name index, while offset % 4 + 1 gives the level. For example id 21 gives offset 5,
    * skill 65 and level 2, shown as a rise to level 2. Results 0 and 5 use up the book and return
    * 1; the rest return 0.
    */
   private static int showBookResult(Character unit, Attack book, int result) {
      int learned = 0;
      int offset = book.id - 16;
      int skillIndex = offset + 60;
      String skillName = GameMain2.skillNames[skillIndex];
      int level = offset % 4 + 1;
      StringBuffer message = new StringBuffer();
      switch(result) {
      case 0:
         if(level < 4) {
            message.append(skillName);
            message.append("升到");
            message.append(level);
            message.append("级");
         } else {
            message.append(GameMain2.skillNames[skillIndex - 1]);
            message.append("升级为");
            message.append(skillName);
         }

         state.squad.consumeItem(book.id);
         learned = 1;
         break;
      case 1:
         message.append("技能等级过低");
         break;
      case 2:
         message.append("已领悟该技能");
         break;
      case 3:
         message.append("生涩无法领悟");
         break;
      case 5:
         message.append(((Named)unit).name);
         message.append("领悟");
         message.append(skillName);
         state.squad.consumeItem(book.id);
         learned = 1;
      }

      // Results not handled above, such as 4, leave the message empty but still show the tip panel
      // and wait.
      setTipText(message.toString(), 0);
      runDualMenu(sysUi.panels[5], null);
      return learned;
   }

   /**
    * Wraps the text to 230 px and shows up to 13 lines of 20 px (270 / 20) in the 5,35 area,
    * redrawing the panel each frame. Scrolling stops when the last line is visible. This loop
    * reads input through the screen object rather than the GameMain statics.
    */
   private static boolean showScrollText(EntryPanel panel, String text) {
      int left = 5;
      int top = 35;
      int width = 230;
      int height = 270;
      String[] lines = BattleUtil.wrapText(text, width);
      int scroll = 0;
      int visibleLines = Math.min(height / 20, lines.length);
      boolean confirmed = true;
      boolean done = false;

      while(!done) {
         screen.pollInput();
         panel.paint(graphics, 0L, 0);
         graphics.setColor(16777215);

         for(int i = 0; i < visibleLines; ++i) {
            screen.drawText(graphics, lines[i + scroll], left, top + 2 + i * 20, 20);
         }

         screen.flushScreen();
         if(screen.wasPressed(1) && scroll > 0) {
            --scroll;
         }

         if(screen.wasPressed(16) && scroll + visibleLines < lines.length) {
            ++scroll;
         }

         if(screen.cancelPressed()) {
            done = true;
            confirmed = false;
         } else if(screen.confirmPressed()) {
            done = true;
            confirmed = true;
         }

         screen.clearInput();
         BattleUtil.sleep(60L);
      }

      return confirmed;
   }

   /**
    * Runs the in-game system menu on gameUi panel 9 until cancel or a choice closes it. Entry 0
    * resumes, 1 toggles music after confirmation, 2 loads a save and 3 returns to the main menu.
    */
   public static void runMainMenu() {
      EntryPanel menu = gameUi.panels[9];
      menu.counters[0] = 0;
      StringBuffer buffer = new StringBuffer();
      boolean done = false;
      setSideChoices(0, 1);

      while(!done) {
         menu.paint(graphics, 0L, 0);
         if(!runDualMenu(menu, sysUi.panels[9])) {
            done = true;
         } else {
            switch(menu.counters[0]) {
            case 0:
               done = true;
               break;
            case 1:
               buffer.delete(0, buffer.length());
               buffer.append("\n是否");
               // The question offers to close music when it is on and to open it when it is off;
               // when music is turned back on, the stored track id is played again.
               buffer.append(BattleUtil.musicOn?"关闭":"开启");
               buffer.append("音乐？");
               if(confirmPrompt(buffer.toString(), false)) {
                  BattleUtil.musicOn = !BattleUtil.musicOn;
                  if(BattleUtil.musicOn) {
                     BattleUtil.playMusic(BattleUtil.musicTrackId);
                  } else {
                     BattleUtil.stopMusic();
                  }
               }
               break;
            case 2:
               if(confirmPrompt("\n是否读取游戏记录？", true)) {
                  // Loading switches the shared state to 2 and records a start choice of 1 before
                  // the menu closes.
                  state.setState(2);
                  GameMain2.startChoice = 1;
                  done = true;
               }
               break;
            case 3:
               if(confirmPrompt("\n是否退出本次游戏返回到主菜单？", true)) {
                  state.setState(1);
                  done = true;
               }
            }
         }
      }

   }

   /**
    * Prints the wrapped text in sysUi panel 7 with commands 1 and 2 and paints it once. The wait
    * repaints only the command bar on top, so the prompt text stays from that single paint.
    */
   public static boolean confirmPrompt(String text, boolean option) {
      EntryPanel panel = sysUi.panels[7];
      setMenuText(text, panel, 5);
      setCommandPair(1, 2);
      panel.paint(graphics, 0L, 0);
      runMenuLoop(12544, sysUi.panels[8], null);
      return GameMain.confirmPressed();
   }

   /**
    * Prepares the same prompt panel and command pair without painting or waiting; callers draw
    * them through drawMenus or their own loop.
    */
   public static void showNotice(String text, int left, int right) {
      setMenuText(text, sysUi.panels[7], 5);
      setCommandPair(left, right);
   }

   public static void drawMenus() {
      sysUi.panels[7].paint(graphics, 0L, 0);
      sysUi.panels[8].paint(graphics, 0L, 0);
   }

   /**
    * Resets the clip to the full 240x320 screen before filling it black, so later drawing is not
    * limited by an earlier clip.
    */
   public static void clearScreen() {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
   }

   /**
    * Counterpart of setSubtitle: empties the status text and clears the shown flag, but leaves the
    * message timer as it is.
    */
   public static void clearSubtitle() {
      sysUi.panels[3].entryTexts[5][0] = "";
      state.messageShown = false;
   }

   public static void prepareLoading() {
      openSysUi();
      openGameUi();
   }

   /**
    * Reuses the unit picker panel (gameUi 10) for the shop greeting and its two choices.
    * Confirming the first choice opens the shop list in mode 5; any confirm or a cancel then
    * closes the shop.
    */
   public static void runShop() {
      EntryPanel panel = gameUi.panels[10];
      panel.counters[0] = 0;
      panel.entryTexts[0] = menuTexts[0];
      panel.entryTexts[1] = menuTexts[1];
      long frame = 0L;
      boolean done = false;

      while(!done) {
         GameMain.pollInput();
         drawBlankPanel();
         panel.paint(graphics, frame++, 0);
         if(GameMain.confirmPressed()) {
            switch(panel.counters[0]) {
            case 0:
               runItemMenu(5);
            case 1:
            default:
               break;
            }

            done = true;
         } else if(GameMain.cancelPressed()) {
            done = true;
         }

         GameMain.clearInput();
         screen.flushScreen();
         BattleUtil.sleep(60L);
      }

   }

   static {
      // Static initialisation fixes the shared state reference and the label, palette and cover
      // tables used by the methods above.
      state = GameMain2.instance;
      loadingImage = null;
      logoPaths = new String[]{"/u_logo1.png", "/u_logo.png"};
      coverFrames = new short[]{0, 1, 2, 9, 5};
      coverChoices = new byte[]{0, 1, 2, 4, 5};
      loadingTip = "云帆出品，必属精品！";
      unitIndex = 0;
      roleMenuLabels = new String[]{"角色状态", "角色装备", "武功查看"};
      selectedItemIds = null;
      selectedItemCounts = null;
      detailMenuLabels = new String[]{"详细查看", "立即使用", "淘汰出售"};
      buyMenuLabels = new String[]{"详细查看", "购买"};
      equipErrors = new String[]{"等级不够", "性别不对", "专属装备"};
      colorTable = new int[]{0, 3355443, 6710886, 10066329, 16777215, 16777215, 13421772, 10066329, 6710886, 0};
      skillTexts = new String[]{"获取经验双倍，永久有效，限购一次。", "双倍经验已经开启"};
      menuTexts = new String[][]{{"欢迎光临本店！"}, {"购买", "取消"}};
   }
}
