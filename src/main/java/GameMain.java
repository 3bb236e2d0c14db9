/*
 * Draws each frame into a 240x320 off-screen image that paint copies to the screen, and turns key
 * events into bit flags. keyPressed and keyReleased map key codes through toBit into the pending
 * and held masks. pollInput moves pending into cur, and wasPressed, anyKeyPressed, confirmPressed
 * and cancelPressed then test cur, while isDown tests held. All of these hold the class lock.
 * drawSprite and drawText draw with their own clipping and anchoring.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画布：240x320 的离屏缓冲、按键锁存与绘制辅助。
 */
public class GameMain extends Canvas {
    /**
     * 离屏缓冲的画笔，只创建一次。
     */
    public Graphics graphics;
    /**
     * Set on the buffer's graphics and also used by drawText to measure width and height, so
     * measured and drawn text agree.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * 为 true 时右软键为确定键：标签和按键位 4096/8192 对调。
     */
    public static boolean mirrored = false;
    private Image buffer;
    /**
     * pending 保存到达后尚未被轮询的按键，cur 为本次轮询看到的按键，held 为仍按住的按键。
     */
    private static int pending = 0;
    private static int cur = 0;
    private static int held = 0;

    public GameMain(MIDlet midlet) {
        setFullScreenMode(true);
        // The buffer has a fixed size whatever the real screen is, and paint copies it unscaled at
        // the top left.
        buffer = Image.createImage(240, 320);
        graphics = buffer.getGraphics();
        graphics.setFont(font);
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 把缓冲送到屏幕；缓冲内容保留。
     */
    public void flushScreen() {
        repaint();
        // serviceRepaints waits until the queued paint has run, so the frame is on screen before
        // the caller draws over the buffer again.
        serviceRepaints();
    }

    /**
     * 键码转按键位：1 上, 2 三键, 4 右, 8 九键, 16 下, 32 七键, 64 左, 128 一键, 256 确定, 4096 左软键, 8192 右软键。
     */
    private int toBit(int keyCode) {
        // Raw soft key codes and the digit constants are tested first, so digits never reach
        // getGameAction and 5 always gives 256.
        switch (keyCode) {
            case -6:
            case -21:
                return mirrored ? 8192 : 4096;
            case -7:
            case -22:
                return mirrored ? 4096 : 8192;
            case KEY_NUM1:
                return 128;
            case KEY_NUM2:
                return 1;
            case KEY_NUM3:
                return 2;
            case KEY_NUM4:
                return 64;
            case KEY_NUM5:
                return 256;
            case KEY_NUM6:
                return 4;
            case KEY_NUM7:
                return 32;
            case KEY_NUM8:
                return 16;
            case KEY_NUM9:
                return 8;
            default:
                break;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a key. That code,
        // and any key that matches nothing, gives 0, and press and release then change nothing.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 16;
                case LEFT:
                    return 64;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 256;
                default:
                    break;
            }
        } catch (IllegalArgumentException ex) {
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        press(toBit(keyCode));
    }

    protected void keyReleased(int keyCode) {
        release(toBit(keyCode));
    }

    static synchronized void press(int bit) {
        // The bit is latched in pending until the next poll and kept in held until release, so a
        // press and release between two polls still shows once.
        pending |= bit;
        held |= bit;
    }

    static synchronized void release(int bit) {
        // Only held is cleared, so a short tap stays latched in pending.
        held &= ~bit;
    }

    /**
     * 取出锁存的按键，每次按键只被一次轮询看到。
     */
    public static synchronized void pollInput() {
        // cur is replaced, not ORed into, so keys from the previous poll stop counting.
        cur = pending;
        pending = 0;
    }

    public static synchronized void clearInput() {
        // Only cur is emptied; keys already waiting in pending still show at the next poll.
        cur = 0;
    }

    public static synchronized boolean wasPressed(int mask) {
        return (cur & mask) != 0;
    }

    /**
     * 仍按住的按键，用于地图行走。
     */
    public static synchronized boolean isDown(int mask) {
        return (held & mask) != 0;
    }

    /**
     * 上下键不算，菜单用它们移动光标。
     */
    public static synchronized boolean anyKeyPressed() {
        // With cur 17 (up and down) this is false; with 272 (down and confirm) it is true.
        return (cur & ~(1 | 16)) != 0;
    }

    public static synchronized boolean confirmPressed() {
        // With mirrored set, the right physical soft key yields 4096 and so counts as confirm
        // here.
        return (cur & (4096 | 256)) != 0;
    }

    public static synchronized boolean cancelPressed() {
        return (cur & 8192) != 0;
    }

    /**
     * 区域裁到图片范围内再画；区域完全在图片外（如帧 -1）时不画。
     */
    public void drawSprite(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        if (image == null) {
            return;
        }
        // Example: sx -8 and w 16 on an image 32 wide give x0 0 and x1 8, an 8 pixel wide region.
        int x0 = Math.max(sx, 0);
        int y0 = Math.max(sy, 0);
        int x1 = Math.min(sx + w, image.getWidth());
        int y1 = Math.min(sy + h, image.getHeight());
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        // Only untransformed drawing moves the destination by the part cut off at the left or top.
        // In the example above, dx grows by 8, so the visible half lands where it would have been.
        if (transform == 0) {
            dx += x0 - sx;
            dy += y0 - sy;
        }
        // Anchor 0 is passed on as top left.
        g.drawRegion(image, x0, y0, x1 - x0, y1 - y0, transform, dx, dy, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * 锚点 2 为垂直居中；方括号不占宽度，括号内的文字用高亮色画。
     */
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        // VCENTER is turned into TOP by moving y up half a line: with a font height of 20, y 100
        // draws from 90.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        // Brackets are not drawn, so the width is measured without them and centring or right
        // alignment uses only the visible text.
        StringBuffer plain = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '[' && text.charAt(i) != ']') {
                plain.append(text.charAt(i));
            }
        }
        int width = font.stringWidth(plain.toString());
        // Example: "a[b]c" centred at x 120 starts at 120 minus half the width of "abc".
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        int color = g.getColor();
        int start = 0;
        // i runs up to text.length() so the text after the last bracket is drawn too. '[' switches
        // to yellow and ']' back to the caller's colour, and each part starts where the previous
        // one ended.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '[' || text.charAt(i) == ']') {
                String part = text.substring(start, i);
                g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(part);
                if (i < text.length()) {
                    g.setColor(text.charAt(i) == '[' ? 0xFFFF00 : color);
                }
                start = i + 1;
            }
        }
        // The caller's colour is restored even if a '[' was never closed.
        g.setColor(color);
    }
}
