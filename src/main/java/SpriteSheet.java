/**
 * Sprite transforms and, for map sprites, their animation frames.
 */
public class SpriteSheet {
    public int[] frames = new int[0];

    /**
     * The stored two bits map straight onto the MIDP transforms: 2 mirror, 1 mirror and rotate 180,
     * 3 rotate 180.
     */
    public static int toFlags(boolean mirror, boolean flip) {
	return (mirror ? 2 : 0) | (flip ? 1 : 0);
    }

    public void draw(GameMain engine, int x, int y, boolean mirror, boolean flip, int frame) {
    }
}
