/**
 * The map view.
 */
public class Hud {
    public static ActorMotion focusedMotion = null;
    public boolean dirty = false;

    public Hud(GameMain engine, String[] strings) {
    }

    public void reset(boolean all) {
    }

    public void load(String prefix, int id) {
    }

    public void setActive(boolean active) {
    }

    public void setVisible(boolean visible) {
    }

    public void update() {
    }
}
