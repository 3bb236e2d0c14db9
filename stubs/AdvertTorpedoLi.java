import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the advertising service shown before the game by ExtendTorpedoMidlet: no ad server
 * can be reached here, so it is a plain screen that says it is the ad. Left soft key or 5 skips it
 * (startOriginApp), the right soft key leaves (destroyOriginApp).
 */
public class AdvertTorpedoLi extends Canvas {
    private final ExtendTorpedoMidlet midlet;

    private AdvertTorpedoLi(MIDlet midlet) {
	this.midlet = (ExtendTorpedoMidlet) midlet;
	setFullScreenMode(true);
    }

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
	return new AdvertTorpedoLi(midlet);
    }

    public boolean isStartScreen() {
	return true;
    }

    protected void paint(Graphics g) {
	g.setColor(0x000040);
	g.fillRect(0, 0, getWidth(), getHeight());
	g.setColor(0xFFFFFF);
	g.drawString("广告", getWidth() / 2, 100, Graphics.TOP | Graphics.HCENTER);
	g.drawString("左软键/5：进入游戏", getWidth() / 2, 160, Graphics.TOP | Graphics.HCENTER);
	g.drawString("右软键：退出", getWidth() / 2, 190, Graphics.TOP | Graphics.HCENTER);
    }

    protected void keyPressed(final int keyCode) {
	// The MIDlet is called back from its own thread, as the service did, so this key event returns.
	new Thread() {
	    public void run() {
		if (keyCode == -7 || keyCode == -22) {
		    midlet.destroyOriginApp();
		} else if (keyCode == -6 || keyCode == -21 || keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
		    midlet.startOriginApp();
		}
	    }
	}.start();
    }
}
