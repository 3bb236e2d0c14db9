import javax.microedition.lcdui.Image;

/**
 * The battle screen.
 */
public class BattleScene {
    public static boolean exitFlag = true;
    public int battleState = 0;

    public BattleScene(GameMain engine, Game squad, Battle formation, int mode, int arg1, int arg2, boolean flag,
		       Monster[] monsters, Item[] skills, Attack[] items) {
    }

    public void start() {
    }

    public void setBackground(int layer, Image image) {
    }

    public void run() {
    }
}
