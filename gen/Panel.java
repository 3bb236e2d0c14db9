import java.io.IOException;

/**
 * One EntryPanel record, written in the order EntryPanel.load, readEntryHeader and the type readers
 * read it. at() starts an entry; window(), move() and clip() change it; a type method writes it.
 */
class Panel {
    /**
     * Entry records accumulate here; bytes() puts the panel header and the entry count in front of
     * them.
     */
    private final DataGen.Bin entries = new DataGen.Bin();
    private int count;
    private int cycle;
    private boolean cyclic;
    private final int counters;
    private int[] leftRight = {};
    private int[] upDown = {};
    private int x, y, w, h, from, to;
    private int[] move, clip;

    Panel(int counters) {
        this.counters = counters;
    }

    /** Frames 0 to length are painted; a cyclic panel repeats them. */
    Panel cycle(int length, boolean repeat) {
        cycle = length;
        cyclic = repeat;
        return this;
    }

    /** Counters moved by LEFT/RIGHT and by UP/DOWN while the panel is painted. */
    Panel lists(int[] lr, int[] ud) {
        leftRight = lr;
        upDown = ud;
        return this;
    }

    /**
     * Starts a new entry. It resets the window to 0..32767, the largest signed short, and drops
     * move and clip. So window(), move() and clip() must come after at() and before the type
     * method, and they never carry over to the next entry.
     */
    Panel at(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        from = 0;
        to = 32767;
        move = null;
        clip = null;
        return this;
    }

    /** Shown from frame from to frame to. */
    Panel window(int from, int to) {
        this.from = from;
        this.to = to;
        return this;
    }

    /** Moves by (dx, dy) a frame from frame f0 to f1, ending at (endX, endY). */
    Panel move(int f0, int f1, int endX, int endY, int dx, int dy) {
        move = new int[]{f0, f1, endX, endY, dx, dy};
        return this;
    }

    /** Uncovers the region by (sx, sy) pixels a frame from frame f0 to f1. */
    Panel clip(int f0, int f1, int sx, int sy) {
        clip = new int[]{f0, f1, sx, sy};
        return this;
    }

    /**
     * Common entry head: the bounds, a true flag and a one-window list (1, from, to), then move
     * and clip, each behind a presence flag, then the type. It returns entries so the caller
     * appends the type's own fields right after, and count grows by one per entry.
     */
    private DataGen.Bin entry(int type) throws IOException {
        entries.shorts(x, y, w, h);
        entries.writeBoolean(true);
        entries.shorts(1, from, to);
        entries.writeBoolean(false);
        entries.writeBoolean(move != null);
        if (move != null) {
            entries.shorts(move);
            entries.writeBoolean(false);
        }
        entries.writeBoolean(clip != null);
        if (clip != null) {
            entries.shorts(clip);
            entries.writeBoolean(false);
        }
        entries.writeBoolean(false);
        entries.writeShort(type);
        count++;
        return entries;
    }

    /** Type 1: a rectangle, filled or outlined. */
    Panel rect(int color, boolean fill) throws IOException {
        entry(1).writeInt(color);
        entries.writeBoolean(fill);
        return this;
    }

    /** Type 2: one image region (sx, sy, w, h) drawn at the entry plus (sx, sy). */
    Panel image(int image, int sx, int sy, int w, int h) throws IOException {
        // The trailing 0 is written for every image entry.
        entry(2).shorts(image, sx, sy, w, h, 0);
        return this;
    }

    /**
     * Type 3: cells of w x h from image row (srcX, srcY), frame f read at srcX + f * w; the selected
     * cell is drawn from the same place.
     */
    Panel frames(int image, int srcX, int srcY, int cells, int counter, int... frames) throws IOException {
        // The entry's own x and y are written again, and srcX, srcY twice, so the selected cell
        // reads the same place as the others.
        entry(3).shorts(image, x, y, srcX, srcY, srcX, srcY);
        entries.writeBoolean(false);
        entries.shorts(0, 0, cells, counter);
        entries.table(frames);
        return this;
    }

    /**
     * Type 4: a list of texts, rows of height h (or a row stepping by h when across); counter -1
     * highlights nothing; align 0 left, 1 right, 2 centre.
     */
    Panel text(int color, int selected, boolean down, int align, int rows, int counter, String... texts)
            throws IOException {
        entry(4).shorts(x, y);
        entries.writeInt(color);
        entries.writeInt(selected);
        entries.writeBoolean(down);
        // The text count precedes the strings; an empty texts array writes 0 and no strings.
        entries.shorts(0, align, rows, counter, texts.length);
        for (String text : texts) {
            entries.writeUTF(text);
        }
        return this;
    }

    /** Type 8: steps colour bands from one colour to another. */
    Panel bands(int fromColor, int toColor, int steps) throws IOException {
        entry(8).writeInt(fromColor);
        entries.writeInt(toColor);
        entries.writeBoolean(false);
        entries.writeShort(steps);
        return this;
    }

    /** Type 9: a label wrapped to the entry width, clipped to the entry. */
    Panel label(int color, String text) throws IOException {
        entry(9).writeUTF(text);
        entries.writeInt(color);
        entries.shorts(0, x, y, w, h, 0);
        entries.writeBoolean(false);
        entries.writeShort(0);
        return this;
    }

    /** Type 12: draws nothing; a place the code only flags. */
    Panel blank() throws IOException {
        entry(12);
        return this;
    }

    /** blank() n times. */
    Panel blanks(int n) throws IOException {
        for (int i = 0; i < n; i++) {
            // at(0, 0, 0, 0) also clears window, move and clip and leaves the position zeroed, so
            // the next real entry needs its own at().
            at(0, 0, 0, 0).blank();
        }
        return this;
    }

    /**
     * Type 16: a text grid of columns, cell i showing texts[i]; counter -1 highlights cell 0.
     */
    Panel grid(int color, int selected, int columns, int columnGap, int rows, int counter, int[] frames,
               String... texts) throws IOException {
        entry(16).shorts(-1, x, y, 0, 0, 0, 0, columns, 0, 0, rows, counter, columnGap);
        entries.writeInt(color);
        entries.writeInt(selected);
        entries.table(frames);
        entries.writeShort(texts.length);
        for (String text : texts) {
            entries.writeUTF(text);
        }
        return this;
    }

    byte[] bytes() throws IOException {
        DataGen.Bin b = new DataGen.Bin();
        // The fourth short is the cycle length set by cycle().
        b.shorts(0, 0, 0, cycle, 0);
        b.writeBoolean(false);
        b.writeBoolean(cyclic);
        b.writeBoolean(false);
        b.writeShort(counters);
        b.table(leftRight);
        b.table(upDown);
        // count is written here, so every entry must be added before bytes().
        b.writeShort(count);
        b.write(entries.bytes());
        return b.bytes();
    }
}
