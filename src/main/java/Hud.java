import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map view: the tiles of "/m"+id, drawn each frame with the view on focusedMotion (a script's
 * choice, command 53) or the leader, and the walls.
 */
public class Hud {
    /**
     * Tiles are square, this many pixels.
     */
    public static final int TILE = 16;
    public static ActorMotion focusedMotion = null;
    public boolean dirty = false;
    /**
     * The map point at the screen's top left corner.
     */
    public int viewX = 0;
    public int viewY = 0;
    private GameMain engine;
    private Image tiles = null;
    private int columns = 0;
    private int rows = 0;
    private byte[] cells = null;
    private boolean[] walls = null;
    private boolean active = false;
    private boolean visible = false;

    public Hud(GameMain engine, String[] strings) {
	this.engine = engine;
    }

    /**
     * Drops the map.
     */
    public void reset(boolean all) {
	active = false;
	tiles = null;
	cells = null;
    }

    /**
     * prefix+id: UTF tile strip, s16 columns, rows, then a tile number (s8) per cell row by row,
     * then s16 n + n booleans: which tile numbers are walls.
     */
    public void load(String prefix, int id) throws IOException {
	String path = prefix + id;
	// Tile number n is drawn from x = n*16 in the strip and looked up as walls[n].
	DataInputStream ds = new DataInputStream(path.getClass().getResourceAsStream(path));
	tiles = BattleUtil.loadImage(0, ds.readUTF());
	columns = ds.readShort();
	rows = ds.readShort();
	cells = new byte[columns * rows];
	ds.readFully(cells);
	walls = new boolean[ds.readShort()];
	for (int i = 0; i < walls.length; i++) {
	    walls[i] = ds.readBoolean();
	}
	ds.close();
    }

    public void setActive(boolean active) {
	this.active = active;
    }

    public void setVisible(boolean visible) {
	this.visible = visible;
    }

    /**
     * Centres the view on its motion within the map and draws the map; the sprites come after.
     */
    public void update() {
	// Nothing is drawn unless the map is both active and visible.
	if (!active || !visible) {
	    return;
	}
	ActorMotion target = focusedMotion != null ? focusedMotion : ActorMotion.current;
	// Keeps the target at screen centre (120, 160) except near the map edges. Example: a
	// 320-pixel-wide map with target x 300 gives viewX 80, its largest value.
	viewX = BattleUtil.clamp(target.posX - 120, 0, columns * TILE - 240);
	viewY = BattleUtil.clamp(target.posY - 160, 0, rows * TILE - 320);
	Graphics g = engine.graphics;
	g.setClip(0, 0, 240, 320);
	// Starts at the first row in view and stops at the map end or the bottom of the screen.
	for (int r = viewY / TILE; r < rows && r * TILE < viewY + 320; r++) {
	    for (int c = viewX / TILE; c < columns && c * TILE < viewX + 240; c++) {
		engine.drawSprite(g, tiles, cells[r * columns + c] * TILE, 0, TILE, TILE, 0, c * TILE - viewX,
			r * TILE - viewY, 0);
	    }
	}
    }

    /**
     * True when the feet of a sprite standing at (x, y), a box 12 by 8 pixels above that point,
     * touch a wall or leave the map.
     */
    public boolean blocked(int x, int y) {
	// The corners span x-6..x+5 and y-8..y-1. Checking corners is enough because the box is
	// smaller than a 16-pixel tile.
	return isWall(x - 6, y - 8) || isWall(x + 5, y - 8) || isWall(x - 6, y - 1) || isWall(x + 5, y - 1);
    }

    private boolean isWall(int x, int y) {
	// The bounds tests come first, so cells is indexed only inside the map.
	return x < 0 || y < 0 || x >= columns * TILE || y >= rows * TILE || walls[cells[y / TILE * columns + x / TILE]];
    }
}
