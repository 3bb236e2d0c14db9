/*
 * Shared helpers: array search and copy, clamping and inclusive random ranges, CRC-32 over a byte
 * range, digit glyphs and text wrapping, image loading, and looping MIDI playback. It also holds
 * static game tables that battle, shop and leveling code read. The random source and the music
 * player are single shared states. playMusic and stopMusic both work through the one player field,
 * so at most one track is open at a time.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 公用工具：数组、随机数、校验、文字换行、图片、音乐和游戏数值表。
 */
public class BattleUtil {
    public static boolean musicOn = false;
    /**
     * 为 true 时命令 75 恢复音乐。
     */
    public static boolean scriptMusicOn = false;
    public static int musicTrackId = 1;
    public static int volume = 100;
    public static int mode = 0;
    public static boolean debugMode = false;
    private static Player player = null;
    private static Random rand = new Random();
    /**
     * Built on the first checksum call and reused for every later call.
     */
    private static int[] crcTable = null;

    /**
     * 经验公式：等级差每级加 expLevelPercent%，上限 expPoints*expCapMult，再乘 expFactor/5。
     */
    public static int expLevelPercent = 20;
    public static int expCapMult = 3;
    public static int expFactor = 5;

    /**
     * 读取画面和地图副标题，下标为地图编号。
     */
    public static String[] tips = {"扬州城外", "扬州城内", "江南小道", "紫禁城"};
    /**
     * 商店货架，只读偶数行 itemLists[bagTab * 2]：bagMode 0 为装备编号，1 为物品编号。
     */
    public static short[][] itemLists = {{0, 1, 2, 3}, {}, {0, 1, 2, 3, 16, 20}, {}};
    /**
     * 升到 L 级所需的累计经验为 expTable[L]。
     */
    public static int[] expTable = {0, 0, 30, 80, 150, 250, 400, 600, 850, 1200, 1600};
    /**
     * 秘籍 16+d 需要的角色等级。
     */
    public static int[] levelThresholds = {1, 3, 5, 8, 1, 4, 6, 9};
    /**
     * bgIds[k] 为使用 /u_bat_bg(k+1).png 的章节。
     */
    public static short[][] bgIds = {{0}, {1, 3}};
    /**
     * 不能逃跑的关卡。
     */
    public static short[] noEscapeStages = {2};
    /**
     * 队员不跟随的地图。
     */
    public static short[] excludedMapIds = {};
    public static short[] blockLimits = {};
    /**
     * 战斗商店出售的物品编号；战斗中使用这些药不耗出手次数。
     */
    public static short[] attackIndexes = {1, 2, 3};

    public static void init() {
        // Reseeds the already created generator from the clock, so random sequences differ between
        // runs from this call on.
        rand = new Random(System.currentTimeMillis());
    }

    /**
     * JAD 属性 Mirrored-Keys: true 表示右软键为确定键。
     */
    public static void loadConfig() {
        // A missing property makes getAppProperty return null, and "true".equals(null) is false,
        // so keys stay unmirrored.
        GameMain.mirrored = "true".equals(MainMidlet.instance.getAppProperty("Mirrored-Keys"));
    }

    public static String getVersion() {
        return " " + MainMidlet.instance.getAppProperty("MIDlet-Version");
    }

    /**
     * CRC-32（多项式 0xEDB88320），结果为无符号 32 位值。
     */
    public static long checksum(byte[] data, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // Reflected table step: when the low bit is set, shift right and XOR the
                    // polynomial; otherwise only shift.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                crcTable[n] = c;
            }
        }
        // The register starts at all ones and is inverted at the end. With len 0 the result is
        // therefore 0.
        int crc = 0xFFFFFFFF;
        for (int i = off; i < off + len; i++) {
            // The byte is sign-extended in the XOR, but the & 0xFF mask keeps the table index
            // within 0-255.
            crc = crcTable[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }
        // Masking with the long 0xFFFFFFFFL keeps the value unsigned. A crc int of -1 becomes
        // 4294967295 instead of -1.
        return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
    }

    public static int toInt(byte b0, byte b1, byte b2, byte b3) {
        // Big-endian. The masks stop sign extension, so bytes 0x00, 0x00, 0x01, 0xFF give 511
        // rather than -1.
        return (b0 & 0xFF) << 24 | (b1 & 0xFF) << 16 | (b2 & 0xFF) << 8 | (b3 & 0xFF);
    }

    /**
     * 付费请求，由短信计费服务回答。
     */
    public static boolean hasFlag(int code) {
        return SmsBilling.pay(code);
    }

    /**
     * 读取失败时返回 1x1 的空白图片。
     */
    public static Image loadImage(int source, String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return Image.createImage(1, 1);
        }
    }

    public static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    /**
     * 规则同 EntryPanel.wrapText，用 GameMain.font 计算宽度；空串得到一个空行。
     */
    public static String[] wrapText(String text, int width) {
        if (text.equals("")) {
            return new String[]{""};
        }
        return EntryPanel.wrapText(GameMain2.graphics, text, width);
    }

    /**
     * 数字字形：'0'-'9' 为 0-9，'/' 为 10，'+' 为 11，'-' 为 12，其余为 -1（空格）。
     */
    public static short[] toGlyphs(String text) {
        short[] glyphs = new short[text.length()];
        for (int i = 0; i < glyphs.length; i++) {
            char c = text.charAt(i);
            // Example: "12/-" gives 1, 2, 10, 12.
            glyphs[i] = (short) (c >= '0' && c <= '9' ? c - '0' : "/+-".indexOf(c) < 0 ? -1 : "/+-".indexOf(c) + 10);
        }
        return glyphs;
    }

    /**
     * lo 大于 hi 时两者对调，使条目可以向左或向上移动。
     */
    public static int clamp(int value, int lo, int hi) {
        if (lo > hi) {
            int swap = lo;
            lo = hi;
            hi = swap;
        }
        // Example: clamp(-9, 4, -4) is treated as the range -4..4 and returns -4.
        return value < lo ? lo : value > hi ? hi : value;
    }

    /**
     * 闭区间 [lo, hi] 的随机数；hi 不大于 lo 时返回 lo。
     */
    public static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // nextInt(hi - lo + 1) yields 0..hi-lo, so both ends can occur. random(0, 9999) draws from
        // 10000 values.
        return lo + rand.nextInt(hi - lo + 1);
    }

    public static boolean contains(int value, short[] values) {
        return indexOf(value, values) >= 0;
    }

    public static int indexOf(int value, short[] values) {
        // A null array is treated as empty and gives -1.
        for (int i = 0; values != null && i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 需要载入的怪物编号：阵容里的每一个。
     */
    public static short[] filterIds(short[] ids, boolean unique) {
        return ids;
    }

    public static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    /**
     * A null array is left alone; otherwise every slot is set to null.
     */
    public static void clear(Object[] array) {
        for (int i = 0; array != null && i < array.length; i++) {
            array[i] = null;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * 记下曲目；音乐开启且该曲目未在播放时循环播放 /music 曲目号 .mid。
     */
    public static void playMusic(int track) {
        // The same track, with a player open, keeps playing without a restart.
        if (player != null && track == musicTrackId) {
            return;
        }
        musicTrackId = track;
        // With music off, the track is still recorded in musicTrackId, so a later
        // playMusic(musicTrackId) can start it.
        if (!musicOn) {
            return;
        }
        // Closes any previous player first, so two tracks never overlap.
        stopMusic();
        try {
            String path = "/music" + track + ".mid";
            player = Manager.createPlayer(path.getClass().getResourceAsStream(path), "audio/midi");
            // A loop count of -1 repeats the track until the player is stopped.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
            // After a failure the player stays null, so a later call for the same track tries
            // again.
            player = null;
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.stop();
                player.close();
            } catch (Exception ex) {
            }
            // Cleared even when stop or close threw, so the next playMusic call builds a fresh
            // player.
            player = null;
        }
    }
}
