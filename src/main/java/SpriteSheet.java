import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite transforms and, for map sprites, their animation frames.
 */
public class SpriteSheet {
    /**
     * The cells of each animation, shown in turn: 0-3 standing facing up, down, left, right, 4-7
     * walking the same ways.
     */
    public int[][] frames = new int[0][];
    private Image image = null;
    private int width = 0;
    private int height = 0;

    /**
     * A sheet record of "/a" or "/s": UTF image (a strip of cells), s16 cell width, height, then
     * s16 animations, each s16 n + n cell numbers.
     */
    public static SpriteSheet read(DataInputStream ds) throws IOException {
	SpriteSheet sheet = new SpriteSheet();
	sheet.image = BattleUtil.loadImage(0, ds.readUTF());
	// The sizes are per cell; cell n sits at x = n*width in the strip.
	sheet.width = ds.readShort();
	sheet.height = ds.readShort();
	sheet.frames = new int[ds.readShort()][];
	for (int i = 0; i < sheet.frames.length; i++) {
	    sheet.frames[i] = new int[ds.readShort()];
	    for (int k = 0; k < sheet.frames[i].length; k++) {
		sheet.frames[i][k] = ds.readShort();
	    }
	}
	return sheet;
    }

    /**
     * The stored two bits map straight onto the MIDP transforms: 2 mirror, 1 mirror and rotate 180,
     * 3 rotate 180.
     */
    public static int toFlags(boolean mirror, boolean flip) {
	// Both flags together give 3, the 180-degree rotation.
	return (mirror ? 2 : 0) | (flip ? 1 : 0);
    }

    /**
     * Draws cell frame with its bottom centre (a map sprite's feet) at (x, y).
     */
    public void draw(GameMain engine, int x, int y, boolean mirror, boolean flip, int frame) {
	// A negative frame gives a source x outside the image, so drawSprite draws nothing.
	engine.drawSprite(engine.graphics, image, frame * width, 0, width, height, toFlags(mirror, flip), x, y,
		Graphics.BOTTOM | Graphics.HCENTER);
    }
}
