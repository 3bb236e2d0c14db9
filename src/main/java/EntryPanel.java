/*
 * Loads a binary panel description into parallel per-entry arrays and draws it frame by frame;
 * each entry is a typed element such as a line, rectangle, image cell list, string list, wrapped
 * text, arc, colour gradient, bar gauge, particle field or text grid. load reads the panel header
 * and key bindings, then readEntry handles each entry as a shared header, a type code, per-type
 * storage from allocateEntryStorage and a type-specific reader. paint turns a time into a frame,
 * applies key presses to the shared counters that drive list selections, and calls paintEntry,
 * which works out the entry's position and size into scratch fields before dispatching to the
 * drawing method for its type. The public setters at the end write battle data into fixed entry
 * indices, so they rely on a panel loaded with a matching layout.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EntryPanel {
  GameMain owner;
  /**
   * Captured from the owner at construction; paintImageRegion, paintBars, paintLines and
   * paintLabel draw on this rather than on the Graphics passed to paint.
   */
  Graphics graphics;
  int layoutType;
  int originX;
  int originY;
  /**
   * Last frame index of the timeline; paint derives frames that run up to this value.
   */
  int cycleLength;
  int speed;
  boolean looping;
  /**
   * When true, time wraps around the timeline; otherwise it stops on cycleLength.
   */
  boolean cyclic;
  boolean hidden;
  /**
   * Selection counters shared by entries: an entry whose entryParams[6] holds a counter index
   * reads its selected item from here, key presses in paint change them, and the painters write
   * the wrapped value back.
   */
  int[] counters;
  /**
   * Counter indices stepped when GameMain.wasPressed(68) is true; the list ends at its first
   * negative value.
   */
  int[] leftRightIndices;
  /**
   * Counter indices stepped by the GameMain.wasPressed(17) test, with the same negative-terminated
   * list rule.
   */
  int[] upDownIndices;
  public int entryCount = 0;
  /**
   * Offsets added to coordinates as they are read and to particle start positions; load zeroes
   * both before reading entries.
   */
  public static int baseX = 0;
  public static int baseY = 0;
  /**
   * Per-entry header of 25 shorts: [0] type code, [1] and [2] position, [3] and [4] size, [5] to
   * [7] visibility window and period, [8] to [13] motion, [14] to [17] clip growth, [18] to [22]
   * bounce, and [24] the first visible item of scrolling lists.
   */
  public short[][] entryShorts = null;
  /**
   * Per-entry string lists for list and grid entries; every row starts as an empty array so length
   * checks work for any entry.
   */
  public String[][] entryTexts = null;
  /**
   * Wrapped lines of type 9 text, built on first paint; setting a slot back to null forces
   * rewrapping.
   */
  public String[][] textLines = null;
  public String[] labels = null;
  public Image[] images = null;
  /**
   * Per-entry flags: [0] visible, [1] motion, [2] clip growth, [3] periodic visibility, [6] bounce
   * and [8] bounce along y; the header reader sets them and the public setters toggle [0].
   */
  public boolean[][] entryFlags = null;
  /**
   * Index into SceneLoader.images for each entry, or -1 when the entry has no shared image.
   */
  public short[] imageIndices = null;
  /**
   * Per-type parameters whose meaning depends on the entry type; allocateEntryStorage sizes each
   * row for its type's reader.
   */
  public short[][] entryParams = null;
  public int[][] colors = null;
  public boolean[][] fillFlags = null;
  /**
   * Per-type short arrays: glyph or frame lists in row 0, and for particle entries rows 1 and 2
   * hold positions and rows 3 and 4 per-particle offsets.
   */
  public short[][][] frameData = null;
  /**
   * Scratch position of the entry being painted; paintEntry sets it before dispatching and the
   * painters read it, so it means nothing between entries.
   */
  private int cursorX;
  private int cursorY;
  /**
   * Scratch drawn size, set the same way as the cursor; updateClip can shrink it to reveal an
   * entry gradually.
   */
  private int regionWidth;
  private int regionHeight;
  /**
   * Line step for type 9 text, chosen by entryParams[0] (0 to 2) and added to the extra spacing in
   * entryParams[1].
   */
  private static final int[] textOffsets = new int[] { 12, 14, 16 };
  public boolean keysEnabled = true;
  private int barWidth = 0;
  /**
   * Fixed glyph sequence returned by buildDigits in place of a number; the same array instance
   * goes to every caller.
   */
  private static final short[] placeholderGlyphs = new short[] { 13, 14, 15, 16 };
  private static final String[] statusTexts = new String[] { "未完成", "已完成" };
  public static String[] strings = new String[0];

  /**
   * Caches the owner's Graphics at this moment; reassigning owner.graphics later is not seen
   * through this.graphics.
   */
  public EntryPanel(GameMain gameMain) {
    this.owner = gameMain;
    this.graphics = gameMain.graphics;
  }

  /**
   * Reads the panel in stream order: header values, counter count, the two key-binding lists, the
   * entry count and then every entry. Any exception, including running out of data, is swallowed
   * and stops reading; entries not yet read keep a false visibility flag, so paint skips them.
   */
  public void load(DataInputStream dataInputStream) {
    try {
      this.layoutType = dataInputStream.readShort();
      this.originX = dataInputStream.readShort();
      this.originY = dataInputStream.readShort();
      this.cycleLength = dataInputStream.readShort();
      this.speed = dataInputStream.readShort();
      this.looping = dataInputStream.readBoolean();
      this.cyclic = dataInputStream.readBoolean();
      this.hidden = dataInputStream.readBoolean();
      // Only the count is stored in the stream; every counter starts at zero.
      this.counters = new int[dataInputStream.readShort()];

      for (int i = 0; i < this.counters.length; ++i) {
        this.counters[i] = 0;
      }

      this.leftRightIndices = new int[dataInputStream.readShort()];

      for (int i = 0; i < this.leftRightIndices.length; ++i) {
        this.leftRightIndices[i] = dataInputStream.readShort();
      }

      this.upDownIndices = new int[dataInputStream.readShort()];

      for (int i = 0; i < this.upDownIndices.length; ++i) {
        this.upDownIndices[i] = dataInputStream.readShort();
      }

      this.entryCount = dataInputStream.readShort();
      // Must run before any readEntry call, since the readers write straight into the per-entry
      // arrays.
      this.allocateArrays(this.entryCount);
      // Reset here so no offset left from earlier use is added to this panel's coordinates.
      baseX = 0;
      baseY = 0;

      for (int i = 0; i < this.entryCount; ++i) {
        this.readEntry(dataInputStream, i);
        if (this.entryShorts[i][0] == 12) {
        }
      }
    } catch (Exception e) {
    }

  }

  /**
   * Hands the other per-entry arrays to BattleUtil.clear; imageIndices is dropped outright, so
   * rebuildImages needs a new load before it can run.
   */
  public void releaseResources() {
    BattleUtil.clear(this.entryShorts);
    BattleUtil.clear(this.entryTexts);
    BattleUtil.clear(this.textLines);
    BattleUtil.clear(this.labels);
    BattleUtil.clear(this.images);
    BattleUtil.clear(this.entryFlags);
    this.imageIndices = null;
    BattleUtil.clear(this.entryParams);
    BattleUtil.clear(this.colors);
    BattleUtil.clear(this.fillFlags);
    BattleUtil.clear(this.frameData);
  }

  /**
   * Restores entry images after clearImages: entries with a shared image index take it again from
   * SceneLoader.images, and type 8 entries without one get a new image of their header size
   * painted with their colour bands.
   */
  public void rebuildImages() {
    for (int i = 0; i < this.imageIndices.length; ++i) {
      if (this.imageIndices[i] != -1) {
        this.images[i] = SceneLoader.images[this.imageIndices[i]];
      } else if (this.entryShorts[i][0] == 8) {
        // gradient entries render their bands into a fresh image
        this.images[i] = BattleUtil.createImage(this.entryShorts[i][3], this.entryShorts[i][4]);
        // Each band is extent / steps pixels, where steps is entryParams[i][0]; a 40-pixel-tall
        // image with 4 steps gets horizontal bands 10 tall at y 0, 10, 20 and 30 when
        // fillFlags[i][0] is true, and vertical bands otherwise.
        for (int k = 0; k < this.entryParams[i][0]; ++k) {
          Graphics graphics = this.images[i].getGraphics();
          graphics.setColor(this.colors[i][k]);
          if (this.fillFlags[i][0]) {
            graphics.fillRect(0, k * this.entryShorts[i][4] / this.entryParams[i][0], this.entryShorts[i][3], this.entryShorts[i][4] / this.entryParams[i][0]);
          } else {
            graphics.fillRect(k * this.entryShorts[i][3] / this.entryParams[i][0], 0, this.entryShorts[i][3] / this.entryParams[i][0], this.entryShorts[i][4]);
          }
        }
      }
    }

  }

  /**
   * Drops image references only; rebuildImages brings them back.
   */
  public void clearImages() {
    for (int i = 0; i < this.images.length; ++i) {
      this.images[i] = null;
    }

  }

  private void allocateArrays(int count) {
    // Each entry reserves 25 header shorts and 9 flags, indexed by readEntryHeader and the
    // painters.
    this.entryShorts = new short[count][25];
    // Zero-length rows rather than null, so entries whose readers store no strings still report
    // length 0.
    this.entryTexts = new String[count][0];
    // Null until type 9 painting wraps the label.
    this.textLines = new String[count][];
    this.labels = new String[count];
    this.images = new Image[count];
    this.entryFlags = new boolean[count][9];
    this.imageIndices = new short[count];

    // Every entry starts with no shared image and its list window on the first item.
    for (int j = 0; j < this.imageIndices.length; ++j) {
      this.imageIndices[j] = -1;
      this.entryShorts[j][24] = 0;
    }

    // Left null here; allocateEntryStorage fills each row once the entry's type code is known.
    this.entryParams = new short[count][];
    this.colors = new int[count][];
    this.fillFlags = new boolean[count][];
    this.frameData = new short[count][][];
  }

  /**
   * Type 4 reader for the string list: highlight position in params 2 and 3, normal and highlight
   * colours, the vertical-list flag, item gap in params 1, alignment in params 5, visible item
   * count in params 4, counter index in params 6, then the item strings.
   */
  private void readBasicEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.entryParams[i][2] = dataInputStream.readShort();
    this.entryParams[i][2] += baseX;
    this.entryParams[i][3] = dataInputStream.readShort();
    this.entryParams[i][3] += baseY;
    this.colors[i][0] = dataInputStream.readInt();
    this.colors[i][1] = dataInputStream.readInt();
    this.fillFlags[i][0] = dataInputStream.readBoolean();
    this.entryParams[i][1] = dataInputStream.readShort();
    this.entryParams[i][5] = dataInputStream.readShort();
    this.entryParams[i][4] = dataInputStream.readShort();
    this.entryParams[i][6] = dataInputStream.readShort();
    // The string count comes first in the stream, followed by that many UTF strings.
    this.entryTexts[i] = new String[dataInputStream.readShort()];

    for (int j = 0; j < this.entryTexts[i].length; ++j) {
      this.entryTexts[i][j] = dataInputStream.readUTF();
    }

  }

  /**
   * Type 0 (line) needs only its colour; position and size come from the header.
   */
  private void readValueEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.colors[i][0] = dataInputStream.readInt();
  }

  /**
   * Type 1 reader, also the first half of types 5 and 6: colour, then the fill-or-outline flag.
   */
  private void readFlaggedEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.colors[i][0] = dataInputStream.readInt();
    this.fillFlags[i][0] = dataInputStream.readBoolean();
  }

  /**
   * Type 2 reader, also used by particle entries: the shared image index, four values handed on to
   * owner.drawSprite, and a flags value; the image is attached at once when the index is not -1.
   */
  private void readImageEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.imageIndices[i] = dataInputStream.readShort();
    if (this.imageIndices[i] != -1) {
      this.images[i] = SceneLoader.images[this.imageIndices[i]];
    }

    this.entryParams[i][1] = dataInputStream.readShort();
    this.entryParams[i][2] = dataInputStream.readShort();
    this.entryParams[i][3] = dataInputStream.readShort();
    this.entryParams[i][4] = dataInputStream.readShort();
    this.entryParams[i][5] = dataInputStream.readShort();
    // Only the two low bits of the stored value are kept and passed to SpriteSheet.toFlags; a
    // stored 3 passes true for both.
    this.entryParams[i][5] = (short)SpriteSheet.toFlags((this.entryParams[i][5] & 2) != 0, (this.entryParams[i][5] & 1) != 0);
  }

  /**
   * Type 3 reader for the image cell list: image, highlight position, the coordinates handed to
   * drawSprite for normal (7, 8) and highlighted (9, 10) cells, list direction flag, gap, flags,
   * visible count, counter index and the frame number of each item.
   */
  private void readClippedEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.imageIndices[i] = dataInputStream.readShort();
    if (this.imageIndices[i] != -1) {
      this.images[i] = SceneLoader.images[this.imageIndices[i]];
    }

    this.entryParams[i][2] = dataInputStream.readShort();
    this.entryParams[i][2] += baseX;
    this.entryParams[i][3] = dataInputStream.readShort();
    this.entryParams[i][3] += baseY;
    this.entryParams[i][7] = dataInputStream.readShort();
    this.entryParams[i][8] = dataInputStream.readShort();
    this.entryParams[i][9] = dataInputStream.readShort();
    this.entryParams[i][10] = dataInputStream.readShort();
    this.fillFlags[i][0] = dataInputStream.readBoolean();
    this.entryParams[i][1] = dataInputStream.readShort();
    this.entryParams[i][5] = dataInputStream.readShort();
    this.entryParams[i][5] = (short)SpriteSheet.toFlags((this.entryParams[i][5] & 2) != 0, (this.entryParams[i][5] & 1) != 0);
    this.entryParams[i][4] = dataInputStream.readShort();
    this.entryParams[i][6] = dataInputStream.readShort();
    // One frame number per list item; paintFrames takes the item count from this array's length.
    this.frameData[i][0] = new short[dataInputStream.readShort()];

    for (int j = 0; j < this.frameData[i][0].length; ++j) {
      this.frameData[i][0][j] = dataInputStream.readShort();
    }

  }

  /**
   * Type 16 reader for the text grid; unlike type 3 the flags value in params 5 is stored as read,
   * and params 11 and 12 add the column gap and the column count.
   */
  private void readGridEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.imageIndices[i] = dataInputStream.readShort();
    if (this.imageIndices[i] != -1) {
      this.images[i] = SceneLoader.images[this.imageIndices[i]];
    }

    this.entryParams[i][2] = dataInputStream.readShort();
    this.entryParams[i][2] += baseX;
    this.entryParams[i][3] = dataInputStream.readShort();
    this.entryParams[i][3] += baseY;
    this.entryParams[i][7] = dataInputStream.readShort();
    this.entryParams[i][8] = dataInputStream.readShort();
    this.entryParams[i][9] = dataInputStream.readShort();
    this.entryParams[i][10] = dataInputStream.readShort();
    this.entryParams[i][12] = dataInputStream.readShort();
    this.entryParams[i][1] = dataInputStream.readShort();
    this.entryParams[i][5] = dataInputStream.readShort();
    this.entryParams[i][4] = dataInputStream.readShort();
    this.entryParams[i][6] = dataInputStream.readShort();
    this.entryParams[i][11] = dataInputStream.readShort();
    this.colors[i][0] = dataInputStream.readInt();
    this.colors[i][1] = dataInputStream.readInt();
    // The length of this array sets how many grid cells exist; strings past it are never drawn,
    // and cells past the string list draw nothing.
    this.frameData[i][0] = new short[dataInputStream.readShort()];

    for (int j = 0; j < this.frameData[i][0].length; ++j) {
      this.frameData[i][0][j] = dataInputStream.readShort();
    }

    this.entryTexts[i] = new String[dataInputStream.readShort()];

    for (int j = 0; j < this.entryTexts[i].length; ++j) {
      this.entryTexts[i][j] = dataInputStream.readUTF();
    }

  }

  /**
   * Type 7 reader: colour, two coordinate pairs each offset by baseX and baseY, and a flag;
   * paintEntry draws nothing for type 7.
   */
  private void readTileEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.colors[i][0] = dataInputStream.readInt();
    this.entryParams[i][0] = dataInputStream.readShort();
    this.entryParams[i][0] += baseX;
    this.entryParams[i][1] = dataInputStream.readShort();
    this.entryParams[i][1] += baseY;
    this.entryParams[i][2] = dataInputStream.readShort();
    this.entryParams[i][2] += baseX;
    this.entryParams[i][3] = dataInputStream.readShort();
    this.entryParams[i][3] += baseY;
    this.fillFlags[i][0] = dataInputStream.readBoolean();
  }

  /**
   * Type 6 reader: the flagged colour, then the two angles that paintEntry passes to fillArc or
   * drawArc.
   */
  private void readArcEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.readFlaggedEntry(dataInputStream, i);
    this.entryParams[i][0] = dataInputStream.readShort();
    this.entryParams[i][1] = dataInputStream.readShort();
  }

  /**
   * Type 5 reader, with the same stream layout as type 6; paintEntry draws nothing for type 5.
   */
  private void readLabelEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.readFlaggedEntry(dataInputStream, i);
    this.entryParams[i][0] = dataInputStream.readShort();
    this.entryParams[i][1] = dataInputStream.readShort();
  }

  /**
   * Type 8 reader: two end colours, the band direction flag and the band count; the colours are
   * expanded here into one interpolated colour per band, and only that table is kept.
   */
  private void readColorEntry(DataInputStream dataInputStream, int i) throws IOException {
    int fromColor = dataInputStream.readInt();
    int toColor = dataInputStream.readInt();
    this.fillFlags[i][0] = dataInputStream.readBoolean();
    short steps = dataInputStream.readShort();
    // Replaces the zero-length params row from allocateEntryStorage with a one-element row holding
    // the band count.
    this.entryParams[i] = new short[] { steps };
    this.colors[i] = new int[steps];

    for (int step = 0; step < steps; ++step) {
      this.colors[i][step] = this.blendColor(step, steps, fromColor, toColor);
    }

  }

  /**
   * Linearly interpolates each 8-bit channel between the two colours with integer division; step 0
   * returns fromColor, and readColorEntry never passes step equal to steps, so toColor itself is
   * not produced. Blue from 0 to 255 over 4 steps gives 0, 63, 127 and 191.
   */
  public int blendColor(int step, int steps, int fromColor, int toColor) {
    int red = fromColor >> 16 & 255;
    int green = fromColor >> 8 & 255;
    int blue = fromColor & 255;
    // Shift binds looser than addition, so each channel is summed before being shifted into place;
    // division truncates toward zero, so red falling from 255 to 0 at step 1 of 4 gives 255 +
    // (-255 / 4) = 255 - 63 = 192.
    return (red + ((toColor >> 16 & 255) - red) * step / steps << 16) + (green + ((toColor >> 8 & 255) - green) * step / steps << 8) + (blue + ((toColor & 255) - blue) * step / steps);
  }

  /**
   * Type 9 reader for wrapped text: the string, colour, line step index, clip rectangle in params
   * 2 to 5, extra line spacing, a flag and a counter index; with motion enabled and the flag
   * false, updateOffset scrolls the text by that counter instead of the timeline.
   */
  private void readTextEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.labels[i] = dataInputStream.readUTF();
    this.colors[i][0] = dataInputStream.readInt();
    this.entryParams[i][0] = dataInputStream.readShort();
    this.entryParams[i][2] = dataInputStream.readShort();
    this.entryParams[i][2] += baseX;
    this.entryParams[i][3] = dataInputStream.readShort();
    this.entryParams[i][3] += baseY;
    this.entryParams[i][4] = dataInputStream.readShort();
    this.entryParams[i][5] = dataInputStream.readShort();
    this.entryParams[i][1] = dataInputStream.readShort();
    this.fillFlags[i][0] = dataInputStream.readBoolean();
    this.entryParams[i][6] = dataInputStream.readShort();
  }

  /**
   * Type 10 keeps one value; paintEntry draws nothing for it.
   */
  private void readIndexEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.entryParams[i][0] = dataInputStream.readShort();
  }

  /**
   * Type 11 gauge reader: colour, flag, bar count, orientation in params 0 and fill mode in params
   * 2; only the bar count is read for frameData, and initGauge fills the bar values.
   */
  private void readGaugeEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.colors[i][0] = dataInputStream.readInt();
    this.fillFlags[i][0] = dataInputStream.readBoolean();
    this.frameData[i][0] = new short[dataInputStream.readShort()];
    this.entryParams[i][0] = dataInputStream.readShort();
    this.entryParams[i][2] = dataInputStream.readShort();
    // Runs after the header has been read, since the bar thickness is derived from the header
    // size.
    this.initGauge(this.frameData[i][0].length, i);
  }

  /**
   * Sets the thickness of each bar in params 1, then the bar values for the chosen fill mode; a
   * 40-pixel-wide gauge with 8 vertical bars gets thickness 5.
   */
  private void initGauge(int count, int i) {
    switch (this.entryParams[i][0]) {
      case 0:
      case 1:
        // The bar thickness is the panel extent divided by the bar count. Vertical bars
        // (orientation 0 or 1) divide the width, and horizontal bars (2 or 3) divide the height.
        this.entryParams[i][1] = (short)(this.entryShorts[i][3] / count);
        break;
      case 2:
      case 3:
        this.entryParams[i][1] = (short)(this.entryShorts[i][4] / count);
    }

    // 0: random bar heights, 1: rising ramp, 2: falling ramp
    switch (this.entryParams[i][2]) {
      case 0:
        for (int j = 0; j < this.frameData[i][0].length; ++j) {
          // Random heights are drawn across the whole short range. paintBars reduces them modulo
          // the panel size for fill mode 0.
          this.frameData[i][0][j] = (short)BattleUtil.random(0, 32767);
        }
        break;
      case 1:
        for (int j = 0; j < this.frameData[i][0].length; ++j) {
          // Rising ramp: with thickness 5 and 8 bars the values are 0, 5, 10 up to 35.
          this.frameData[i][0][j] = (short)(j * this.entryParams[i][1]);
        }
        break;
      case 2:
        for (int j = 0; j < this.frameData[i][0].length; ++j) {
          // Falling ramp, the mirror image: 35, 30 down to 0 for the same gauge.
          this.frameData[i][0][j] = (short)((this.frameData[i][0].length - 1 - j) * this.entryParams[i][1]);
        }
        break;
      default:
    }
  }

  /**
   * Particle reader (type 13): the image fields from readImageEntry, then count (6), horizontal
   * and vertical speed (7, 8), horizontal and vertical direction (9, 10), motion mode (11), and a
   * list whose first value caps the spread in mode 1.
   */
  private void readParticleEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.readImageEntry(dataInputStream, i);
    this.entryParams[i][6] = dataInputStream.readShort();
    this.entryParams[i][7] = dataInputStream.readShort();
    this.entryParams[i][8] = dataInputStream.readShort();
    this.entryParams[i][9] = dataInputStream.readShort();
    this.entryParams[i][10] = dataInputStream.readShort();
    this.entryParams[i][11] = dataInputStream.readShort();
    this.frameData[i][0] = new short[dataInputStream.readShort()];

    for (int j = 0; j < this.frameData[i][0].length; ++j) {
      this.frameData[i][0][j] = dataInputStream.readShort();
    }

    // The stored start offsets must still be read in modes 0 and 1 so the stream stays aligned for
    // the next entry.
    if (this.entryParams[i][11] == 0 || this.entryParams[i][11] == 1) {
      this.frameData[i][3] = new short[this.entryParams[i][6]];
      this.frameData[i][4] = new short[this.entryParams[i][6]];

      for (int j = 0; j < this.entryParams[i][6]; ++j) {
        this.frameData[i][3][j] = dataInputStream.readShort();
        this.frameData[i][4][j] = dataInputStream.readShort();
      }
    }

    // Must follow the reads above: it sizes the particle arrays from params 6 and uses the header
    // size.
    this.initAnimation(i);
  }

  public void initAnimation(int i) {
    // All per-particle arrays are rebuilt at the size entryParams[6]. The start offsets read in
    // readParticleEntry are replaced here by random ones.
    short particleCount = this.entryParams[i][6];
    this.frameData[i][1] = new short[particleCount];
    this.frameData[i][2] = new short[particleCount];
    this.frameData[i][3] = null;
    this.frameData[i][4] = null;
    this.frameData[i][3] = new short[particleCount];
    this.frameData[i][4] = new short[particleCount];

    for (int j = 0; j < particleCount; ++j) {
      this.frameData[i][3][j] = (short)BattleUtil.random(0, this.entryShorts[i][3]);
      this.frameData[i][4][j] = (short)BattleUtil.random(0, this.entryShorts[i][4]);
    }

    // Mode 0 computes a respawn origin in params 12 and 13 on the side the particles drift away
    // from; with no vertical speed, x 100, width 60 and direction 1 put the origin x at 100 - 60 =
    // 40.
    switch (this.entryParams[i][11]) {
      case 0:
        if (this.entryParams[i][8] == 0) {
          this.entryParams[i][12] = (short)(this.entryShorts[i][1] - this.entryShorts[i][3] * this.entryParams[i][9]);
          this.entryParams[i][13] = this.entryShorts[i][2];
        } else {
          // With vertical speed the horizontal origin is shifted by height × horizontal speed ×
          // direction / vertical speed, and the vertical origin moves against the direction:
          // height 40 with direction 1 gives y + 20 - 60 = y - 40.
          this.entryParams[i][12] = (short)(this.entryShorts[i][1] - this.entryShorts[i][4] * this.entryParams[i][7] * this.entryParams[i][9] / this.entryParams[i][8]);
          this.entryParams[i][13] = (short)(this.entryShorts[i][2] + this.entryShorts[i][4] / 2 - this.entryShorts[i][4] * this.entryParams[i][10] * 3 / 2);
        }

        // particle positions are kept in 1/16 pixel units
        for (int j = 0; j < this.entryParams[i][6]; ++j) {
          // An offset of 10 becomes 160 before baseX or baseY is added.
          this.frameData[i][1][j] = (short)(this.frameData[i][3][j] << 4);
          this.frameData[i][1][j] += baseX;
          this.frameData[i][2][j] = (short)(this.frameData[i][4][j] << 4);
          this.frameData[i][2][j] += baseY;
        }
        break;
      default:
    }

  }

  /**
   * Stream order per entry is header, type code, then the type body; storage is allocated between
   * the last two because every type reader writes into rows sized there.
   */
  private void readEntry(DataInputStream dataInputStream, int i) throws IOException {
    this.readEntryHeader(dataInputStream, i);
    this.entryShorts[i][0] = dataInputStream.readShort();
    this.allocateEntryStorage(this.entryShorts[i][0], i);
    switch (this.entryShorts[i][0]) {
      case 0:
        this.readValueEntry(dataInputStream, i);
        break;
      case 1:
        this.readFlaggedEntry(dataInputStream, i);
        break;
      case 2:
        this.readImageEntry(dataInputStream, i);
        break;
      case 3:
        this.readClippedEntry(dataInputStream, i);
        break;
      case 4:
        this.readBasicEntry(dataInputStream, i);
        break;
      case 5:
        this.readLabelEntry(dataInputStream, i);
        break;
      case 6:
        this.readArcEntry(dataInputStream, i);
        break;
      case 7:
        this.readTileEntry(dataInputStream, i);
        break;
      case 8:
        this.readColorEntry(dataInputStream, i);
        break;
      case 9:
        this.readTextEntry(dataInputStream, i);
        break;
      case 10:
        this.readIndexEntry(dataInputStream, i);
        break;
      case 11:
        this.readGaugeEntry(dataInputStream, i);
        break;
      case 12:
      case 14:
      case 15:
      default:
        break;
      case 13:
        this.readParticleEntry(dataInputStream, i);
        break;
      case 16:
        this.readGridEntry(dataInputStream, i);
    }

  }

  /**
   * Reads the shared header: position and size, then four optional blocks, each introduced by a
   * boolean stored as its enable flag: visibility window, motion, clip growth and bounce. A false
   * boolean skips the block's fields entirely, so they keep zero.
   */
  private void readEntryHeader(DataInputStream dataInputStream, int i) throws IOException {
    short[] shorts = this.entryShorts[i];
    boolean[] flags = this.entryFlags[i];
    shorts[1] = dataInputStream.readShort();
    shorts[1] += baseX;
    shorts[2] = dataInputStream.readShort();
    shorts[2] += baseY;
    shorts[3] = dataInputStream.readShort();
    shorts[4] = dataInputStream.readShort();
    // A false here leaves flags[0] false, and isVisible then hides the entry until a setter turns
    // it on.
    if (flags[0] = dataInputStream.readBoolean()) {
      shorts[7] = dataInputStream.readShort();
      shorts[5] = dataInputStream.readShort();
      shorts[6] = dataInputStream.readShort();
      flags[3] = dataInputStream.readBoolean();
    }

    // Motion block: start and end frames, end position (offset like the start position) and
    // per-frame steps in 12 and 13.
    if (flags[1] = dataInputStream.readBoolean()) {
      shorts[8] = dataInputStream.readShort();
      shorts[9] = dataInputStream.readShort();
      shorts[10] = dataInputStream.readShort();
      shorts[10] += baseX;
      shorts[11] = dataInputStream.readShort();
      shorts[11] += baseY;
      shorts[12] = dataInputStream.readShort();
      shorts[13] = dataInputStream.readShort();
      flags[4] = dataInputStream.readBoolean();
    }

    // Clip growth block: frame range in 14 and 15 and growth per frame in 16 and 17.
    if (flags[2] = dataInputStream.readBoolean()) {
      shorts[14] = dataInputStream.readShort();
      shorts[15] = dataInputStream.readShort();
      shorts[16] = dataInputStream.readShort();
      shorts[17] = dataInputStream.readShort();
      flags[5] = dataInputStream.readBoolean();
    }

    // Bounce block: amplitude, quarter-wave length, amplitude change factor, frame range, then the
    // vertical-axis flag before flags[7].
    if (flags[6] = dataInputStream.readBoolean()) {
      shorts[18] = dataInputStream.readShort();
      shorts[19] = dataInputStream.readShort();
      shorts[20] = dataInputStream.readShort();
      shorts[21] = dataInputStream.readShort();
      shorts[22] = dataInputStream.readShort();
      flags[8] = dataInputStream.readBoolean();
      flags[7] = dataInputStream.readBoolean();
    }

  }

  /**
   * frameData rows start as zero-length arrays, so readers and painters can test their length
   * before anything is stored.
   */
  private void allocateEntry(int index, int paramCount, int colorCount, int fillCount, int frameCount) {
    this.entryParams[index] = new short[paramCount];
    this.colors[index] = new int[colorCount];
    this.fillFlags[index] = new boolean[fillCount];
    this.frameData[index] = new short[frameCount][0];
  }

  /**
   * Sizes the per-type rows as params, colours, fill flags and frameData rows; types 14, 15 and
   * unknown codes allocate nothing and have no reader, so their rows stay null.
   */
  private void allocateEntryStorage(short s, int i) {
    switch (s) {
      case 0:
        this.allocateEntry(i, 0, 1, 0, 0);
        break;
      case 1:
        this.allocateEntry(i, 0, 1, 1, 0);
        break;
      case 2:
        this.allocateEntry(i, 6, 0, 0, 0);
        break;
      case 3:
        this.allocateEntry(i, 11, 0, 1, 1);
        break;
      case 4:
        this.allocateEntry(i, 11, 2, 1, 0);
        break;
      case 5:
      case 6:
        this.allocateEntry(i, 2, 1, 1, 0);
        break;
      case 7:
        this.allocateEntry(i, 4, 1, 1, 0);
        break;
      case 8:
        this.allocateEntry(i, 0, 0, 1, 0);
        break;
      case 9:
        this.allocateEntry(i, 7, 1, 1, 0);
        break;
      case 10:
        this.allocateEntry(i, 2, 0, 0, 0);
        break;
      case 11:
        this.allocateEntry(i, 3, 1, 1, 1);
        break;
      // Type 12 gets empty rows and reads nothing further.
      case 12:
        this.allocateEntry(i, 0, 0, 0, 0);
        break;
      case 13:
        this.allocateEntry(i, 14, 0, 0, 5);
        break;
      case 14:
      case 15:
      default:
        break;
      case 16:
        this.allocateEntry(i, 13, 2, 0, 1);
    }

  }

  /**
   * Draws one frame of the panel; input handling happens here too, so counters change only while
   * paint is being called and keysEnabled is true.
   */
  public void paint(Graphics g, long time, int reserved) {
    int frame;
    if (this.cyclic) {
      // With cycleLength 9, time 23 gives frame 23 % 10 = 3.
      frame = (int)time % (this.cycleLength + 1);
    } else {
      // Non-cyclic panels hold on the last frame: time 23 with cycleLength 9 gives 9.
      frame = BattleUtil.clamp((int)time, 0, this.cycleLength);
    }

    // Turning keys off freezes the counters while the panel keeps drawing.
    if (this.keysEnabled) {
      int j;
      // A second wasPressed test inside the loop chooses the direction, decrementing when true and
      // incrementing otherwise; each press moves every listed counter by one.
      if (GameMain.wasPressed(68)) {
        for (j = 0; j < this.leftRightIndices.length && this.leftRightIndices[j] >= 0; ++j) {
          if (GameMain.wasPressed(64)) {
            --this.counters[this.leftRightIndices[j]];
          } else {
            ++this.counters[this.leftRightIndices[j]];
          }
        }
      }

      if (GameMain.wasPressed(17)) {
        for (j = 0; j < this.upDownIndices.length && this.upDownIndices[j] >= 0; ++j) {
          if (GameMain.wasPressed(1)) {
            --this.counters[this.upDownIndices[j]];
          } else {
            ++this.counters[this.upDownIndices[j]];
          }
        }
      }
    }

    // Entries are drawn in index order, so later entries paint over earlier ones.
    for (int i = 0; i < this.entryCount; ++i) {
      this.paintEntry(g, i, frame, this.cycleLength, 0);
    }

  }

  /**
   * Builds the position and size into the scratch fields in a fixed order before drawing: motion
   * first, then bounce, which adds to the position motion just set, then the clip or list extent,
   * which for type 4 works from that position, then particle movement.
   */
  private void paintEntry(Graphics g, int n, int frame, int lastFrame, int reserved) {
    if (this.isVisible(frame, lastFrame, n)) {
      if (this.entryFlags[n][1]) {
        this.updateOffset(frame, lastFrame, n);
      } else {
        this.cursorX = this.entryShorts[n][1];
        this.cursorY = this.entryShorts[n][2];
      }

      if (this.entryFlags[n][6]) {
        this.applyBounce(frame, lastFrame, n);
      }

      if (this.entryFlags[n][2]) {
        this.updateClip(frame, lastFrame, n);
      } else if (this.entryShorts[n][0] == 4) {
        // A type 4 list without clip growth covers all its items: 5 items 12 tall with gap 4 give
        // a height of (12 + 4) × 5 = 80 when stacked.
        if (this.fillFlags[n][0]) {
          this.regionWidth = this.entryShorts[n][3];
          this.regionHeight = (this.entryShorts[n][4] + this.entryParams[n][1]) * this.entryTexts[n].length;
        } else {
          this.regionWidth = (this.entryShorts[n][3] + this.entryParams[n][1]) * this.entryTexts[n].length;
          this.regionHeight = this.entryShorts[n][4];
        }
      } else {
        this.regionWidth = this.entryShorts[n][3];
        this.regionHeight = this.entryShorts[n][4];
      }

      // Runs for every visible entry but only acts on type 13; mode 0 particles move once per
      // paint call, however far the timeline moved.
      this.updateParticles(frame, lastFrame, n);
      switch (this.entryShorts[n][0]) {
        case 0:
          g.setColor(this.colors[n][0]);
          g.drawLine(this.cursorX, this.cursorY, this.cursorX + this.regionWidth, this.cursorY + this.regionHeight);
          break;
        case 1:
          g.setColor(this.colors[n][0]);
          if (this.fillFlags[n][0]) {
            g.fillRect(this.cursorX, this.cursorY, this.regionWidth, this.regionHeight);
          } else {
            g.drawRect(this.cursorX, this.cursorY, this.regionWidth, this.regionHeight);
          }
          break;
        case 2:
          // The destination adds params 1 and 2 to the cursor.
          this.owner.drawSprite(g, this.images[n], this.entryParams[n][1], this.entryParams[n][2], this.entryParams[n][3], this.entryParams[n][4], this.entryParams[n][5], this.cursorX + this.entryParams[n][1], this.cursorY + this.entryParams[n][2], 0);
          break;
        case 3:
          this.paintFrames(n);
          break;
        case 4:
          this.paintLabel(n);
          break;
        case 5:
        case 7:
        case 10:
        case 12:
        case 14:
        case 15:
        default:
          break;
        case 6:
          g.setColor(this.colors[n][0]);
          if (this.fillFlags[n][0]) {
            // Start and arc angles come from params 0 and 1, in degrees as Graphics.fillArc and
            // drawArc take them.
            g.fillArc(this.cursorX, this.cursorY, this.regionWidth, this.regionHeight, this.entryParams[n][0], this.entryParams[n][1]);
          } else {
            g.drawArc(this.cursorX, this.cursorY, this.regionWidth, this.regionHeight, this.entryParams[n][0], this.entryParams[n][1]);
          }
          break;
        case 8: {
          // Bands are drawn at the header position and size, ignoring motion, bounce and clip;
          // bandCount equals steps because readColorEntry sizes both from the same value, so a
          // 60-wide entry with 3 vertical bands draws them 20 wide.
          int bandCount = this.colors[n].length;
          short steps = this.entryParams[n][0];
          if (this.fillFlags[n][0]) {
            for (int band = 0; band < steps; ++band) {
              g.setColor(this.colors[n][band]);
              g.fillRect(this.entryShorts[n][1], this.entryShorts[n][2] + band * this.entryShorts[n][4] / bandCount, this.entryShorts[n][3], this.entryShorts[n][4] / bandCount);
            }
          } else {
            for (int band = 0; band < steps; ++band) {
              g.setColor(this.colors[n][band]);
              g.fillRect(this.entryShorts[n][1] + band * this.entryShorts[n][3] / bandCount, this.entryShorts[n][2], this.entryShorts[n][3] / bandCount, this.entryShorts[n][4]);
            }
          }
          break;
        }
        case 9: {
          // wrap the label lazily, then draw it clipped to its box
          if (this.textLines[n] == null) {
            this.textLines[n] = wrapText(g, this.labels[n], this.entryShorts[n][3]);
            g.setFont(GameMain.font);
          }

          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipW = g.getClipWidth();
          int clipH = g.getClipHeight();
          // The clip comes from params 2 to 5 rather than the drawn region, and the previous clip
          // is restored afterwards so later entries are not cut.
          g.setClip(this.entryParams[n][2], this.entryParams[n][3], this.entryParams[n][4], this.entryParams[n][5]);
          g.setColor(this.colors[n][0]);

          for (int line = 0; line < this.textLines[n].length; ++line) {
            // With line step index 1 and spacing 2 the lines sit 14 + 2 = 16 pixels apart,
            // starting 2 below the cursor.
            g.drawString(this.textLines[n][line], this.cursorX, this.cursorY + (textOffsets[this.entryParams[n][0]] + this.entryParams[n][1]) * line + 2, 0);
          }

          g.setClip(clipX, clipY, clipW, clipH);
          break;
        }
        case 11:
          this.paintBars(n);
          break;
        case 13:
          this.paintImageRegion(n);
          break;
        case 16:
          this.paintLines(n);
      }

    }
  }

  /**
   * Entries are hidden unless flags[0] is set; otherwise the frame, taken modulo the period when
   * flags[3] is set, must fall within [5]..[6] inclusive. Period 20, window 5..8 and frame 45 give
   * 45 % 20 = 5, which is visible.
   */
  private boolean isVisible(int frame, int lastFrame, int i) {
    if (!this.entryFlags[i][0]) {
      return false;
    } else {
      int localFrame = frame;
      if (this.entryFlags[i][3]) {
        localFrame = frame % this.entryShorts[i][7];
      }

      return localFrame >= this.entryShorts[i][5] && localFrame <= this.entryShorts[i][6];
    }
  }

  /**
   * Sets the cursor from the motion block. For timeline motion with start 20, step 3, frames 5..15
   * and end 40, frame 9 gives 20 + 4 × 3 = 32, frames before 5 stay at 20 and frames after 15 jump
   * to 40.
   */
  private void updateOffset(int frame, int lastFrame, int i) {
    int step;
    if (this.entryShorts[i][0] == 9 && !this.fillFlags[i][0]) {
      // scrolled text follows its counter instead of the timeline
      step = this.counters[this.entryParams[i][6]];
      this.cursorX = this.entryShorts[i][1] + step * this.entryShorts[i][12];
      this.cursorX = BattleUtil.clamp(this.cursorX, this.entryShorts[i][1], this.entryShorts[i][10]);
      this.cursorY = this.entryShorts[i][2] + step * this.entryShorts[i][13];
      this.cursorY = BattleUtil.clamp(this.cursorY, this.entryShorts[i][2], this.entryShorts[i][11] + this.entryShorts[i][13]);
      // The counter is rewritten to the row actually reached, so pressing past the end builds up
      // no extra steps: start y 50, step 12, end 86 and counter 10 clamp y to 98 and the counter
      // to (98 - 50) / 12 = 4.
      if (this.entryShorts[i][13] != 0) {
        this.counters[this.entryParams[i][6]] = (this.cursorY - this.entryShorts[i][2]) / this.entryShorts[i][13];
      }

      // Recomputed from the stored counter so the text always sits on a whole row.
      this.cursorY = this.entryShorts[i][2] + this.counters[this.entryParams[i][6]] * this.entryShorts[i][13];
    } else if (frame >= this.entryShorts[i][8] && frame <= this.entryShorts[i][9]) {
      step = frame - this.entryShorts[i][8];
      this.cursorX = this.entryShorts[i][1] + step * this.entryShorts[i][12];
      this.cursorX = BattleUtil.clamp(this.cursorX, this.entryShorts[i][1], this.entryShorts[i][10]);
      this.cursorY = this.entryShorts[i][2] + step * this.entryShorts[i][13];
      this.cursorY = BattleUtil.clamp(this.cursorY, this.entryShorts[i][2], this.entryShorts[i][11]);
    } else if (frame < this.entryShorts[i][8]) {
      this.cursorX = this.entryShorts[i][1];
      this.cursorY = this.entryShorts[i][2];
    } else {
      this.cursorX = this.entryShorts[i][10];
      this.cursorY = this.entryShorts[i][11];
    }

  }

  /**
   * Adds a triangle wave to the cursor along one axis within frames [21]..[22]; [19] is the
   * quarter-wave length, and a value of 0 or less leaves the entry unmoved.
   */
  private void applyBounce(int frame, int lastFrame, int i) {
    if (this.entryFlags[i][6] && frame >= this.entryShorts[i][21] && frame <= this.entryShorts[i][22] && this.entryShorts[i][19] > 0) {
      int elapsed = frame - this.entryShorts[i][21];
      int halfCycles = elapsed / (2 * this.entryShorts[i][19]);
      int amplitude = this.entryShorts[i][18];

      // the amplitude grows or decays once per half cycle
      for (int c = 0; c < halfCycles; ++c) {
        // A factor of 0 zeroes the amplitude after the first half cycle, 1 keeps it, larger values
        // multiply it, and a negative value -k removes amplitude / k each time.
        if (this.entryShorts[i][20] >= 0) {
          amplitude *= this.entryShorts[i][20];
        } else {
          amplitude -= amplitude / -this.entryShorts[i][20];
        }
      }

      // Quarter 0 rises from 0 to the amplitude, 1 falls back, 2 goes negative and 3 returns. With
      // quarter length 5, amplitude 10, factor -2 and 12 frames elapsed, one half cycle halves the
      // amplitude to 5, and 12 is quarter 2 with 2 frames in, so the offset is -2 × 5 / 5 = -2.
      elapsed = elapsed % (4 * this.entryShorts[i][19]);
      int quarter = elapsed / this.entryShorts[i][19];
      elapsed %= this.entryShorts[i][19];
      int offset = 0;
      switch (quarter) {
        case 0:
          offset = elapsed * amplitude / this.entryShorts[i][19];
          break;
        case 1:
          offset = amplitude - elapsed * amplitude / this.entryShorts[i][19];
          break;
        case 2:
          offset = -elapsed * amplitude / this.entryShorts[i][19];
          break;
        case 3:
          offset = elapsed * amplitude / this.entryShorts[i][19] - amplitude;
          break;
        default:
          offset = 0;
      }

      // flags[8] picks the vertical axis; otherwise the offset moves x.
      if (this.entryFlags[i][8]) {
        this.cursorY += offset;
      } else {
        this.cursorX += offset;
      }
    }

  }

  /**
   * Computes the revealed size. A type 4 list reveals its extent outward from the cursor and keeps
   * its full extent outside the frame range; other types grow from zero, are empty before the
   * range and full after it.
   */
  private void updateClip(int frame, int lastFrame, int i) {
    int step;
    if (this.entryShorts[i][0] == 4) {
      if (this.fillFlags[i][0]) {
        this.regionWidth = this.entryShorts[i][3];
        this.regionHeight = (this.entryShorts[i][4] + this.entryParams[i][1]) * this.entryTexts[i].length;
      } else {
        this.regionWidth = (this.entryShorts[i][3] + this.entryParams[i][1]) * this.entryTexts[i].length;
        this.regionHeight = this.entryShorts[i][4];
      }

      if (this.entryFlags[i][2] && frame >= this.entryShorts[i][14] && frame <= this.entryShorts[i][15]) {
        step = frame - this.entryShorts[i][14];
        // With a positive [16] the cursor stays put and the width becomes the smaller of step ×
        // [16] and the full extent: step 3, growth 10 and extent 48 give 30.
        this.cursorX = BattleUtil.clamp(this.cursorX - step * this.entryShorts[i][16], this.cursorX, this.cursorX + this.regionWidth);
        this.regionWidth = BattleUtil.clamp(this.cursorX + step * this.entryShorts[i][16], this.cursorX, this.cursorX + this.regionWidth) - this.cursorX;
        this.cursorY = BattleUtil.clamp(this.cursorY - step * this.entryShorts[i][17], this.cursorY, this.cursorY + this.regionHeight);
        this.regionHeight = BattleUtil.clamp(this.cursorY + step * this.entryShorts[i][17], this.cursorY, this.cursorY + this.regionHeight) - this.cursorY;
      }
    } else {
      // With growth 4, range 10..30 and width 50, frame 15 gives 20; frame 25 gives 60, capped by
      // the smaller of 4 × 20 = 80 and 50, so 50.
      if (frame >= this.entryShorts[i][14] && frame <= this.entryShorts[i][15]) {
        step = frame - this.entryShorts[i][14];
        this.regionWidth = step * this.entryShorts[i][16];
        this.regionWidth = BattleUtil.clamp(this.regionWidth, 0, Math.min(this.entryShorts[i][16] * (this.entryShorts[i][15] - this.entryShorts[i][14]), this.entryShorts[i][3]));
        this.regionHeight = step * this.entryShorts[i][17];
        this.regionHeight = BattleUtil.clamp(this.regionHeight, 0, Math.min(this.entryShorts[i][17] * (this.entryShorts[i][15] - this.entryShorts[i][14]), this.entryShorts[i][4]));
      } else if (frame < this.entryShorts[i][14]) {
        this.regionWidth = 0;
        this.regionHeight = 0;
      } else {
        this.regionWidth = this.entryShorts[i][3];
        this.regionHeight = this.entryShorts[i][4];
      }
    }

  }

  /**
   * Mode 0 moves particles by speed × direction from where they were, while mode 1 places them
   * from scratch from the frame each call.
   */
  private void updateParticles(int frame, int lastFrame, int i) {
    if (this.entryShorts[i][0] == 13) {
      switch (this.entryParams[i][11]) {
        case 0:
          // drifting particles respawn once they leave the far edge
          for (int j = 0; j < this.entryParams[i][6]; ++j) {
            // Speeds are in position units, so a speed of 16 with direction 1 moves one pixel per
            // paint.
            this.frameData[i][1][j] += this.entryParams[i][9] * this.entryParams[i][7];
            this.frameData[i][2][j] += this.entryParams[i][10] * this.entryParams[i][8];
            // The limit is the far edge in the travel direction: moving down it is the box bottom,
            // moving up it is one particle height above the top. With y 100, height 60, size 20 in
            // params 4 and direction 1 it is 100 + 20 + 40 = 160.
            int limitY = this.entryShorts[i][2] + (this.entryShorts[i][4] - this.entryParams[i][4]) / 2 + this.entryParams[i][10] * ((this.entryShorts[i][4] + this.entryParams[i][4]) / 2);
            int limitX = this.entryShorts[i][1] + (this.entryShorts[i][3] - this.entryParams[i][3]) / 2 + this.entryParams[i][9] * ((this.entryShorts[i][3] + this.entryParams[i][3]) / 2);
            // Multiplying both sides by the direction turns the test into "past the limit" for
            // either sign, and a zero direction means that axis never triggers.
            if ((this.frameData[i][2][j] >> 4) * this.entryParams[i][10] > limitY * this.entryParams[i][10] || (this.frameData[i][1][j] >> 4) * this.entryParams[i][9] > limitX * this.entryParams[i][9]) {
              // Respawns at a random point within one box size of the origin from initAnimation,
              // converted back to position units.
              this.frameData[i][1][j] = (short)(this.entryParams[i][12] + BattleUtil.random(0, this.entryShorts[i][3] - 1));
              this.frameData[i][2][j] = (short)(this.entryParams[i][13] + this.entryParams[i][10] * BattleUtil.random(0, this.entryShorts[i][4] - 1));
              this.frameData[i][1][j] <<= 4;
              this.frameData[i][2][j] <<= 4;
            }
          }
          break;
        case 1: {
          // particles spread out from the centre as the frame advances
          short maxSpread = 0;
          if (this.frameData[i][0].length > 0) {
            maxSpread = this.frameData[i][0][0];
          }

          // Spread grows by params 7 per frame since the visibility start [5] and is capped by
          // frameData[0][0], or by 0 when the list is empty, which keeps every particle at the
          // centre.
          int spread = BattleUtil.clamp((frame - this.entryShorts[i][5]) * this.entryParams[i][7], 0, maxSpread);
          for (int j = 0; j < this.entryParams[i][6]; ++j) {
            // Each particle sits at the box centre, less half of params 3 or 4, plus spread ×
            // offset / 256: spread 128 and offset 40 put it 20 pixels out.
            this.frameData[i][1][j] = (short)(this.entryShorts[i][1] + (this.entryShorts[i][3] - this.entryParams[i][3]) / 2 + (spread * this.frameData[i][3][j] >> 8));
            this.frameData[i][2][j] = (short)(this.entryShorts[i][2] + (this.entryShorts[i][4] - this.entryParams[i][4]) / 2 + (spread * this.frameData[i][4][j] >> 8));
            this.frameData[i][1][j] <<= 4;
            this.frameData[i][2][j] <<= 4;
          }
          break;
        }
        default:
      }
    }

  }

  /**
   * Draws every particle clipped to the entry box at the cursor, converting positions back to
   * pixels, and restores the clip of this.graphics afterwards.
   */
  private void paintImageRegion(int i) {
    int clipX = this.graphics.getClipX();
    int clipY = this.graphics.getClipY();
    int clipW = this.graphics.getClipWidth();
    int clipH = this.graphics.getClipHeight();
    this.graphics.setClip(this.cursorX, this.cursorY, this.entryShorts[i][3], this.entryShorts[i][4]);

    for (int j = 0; j < this.entryParams[i][6]; ++j) {
      this.owner.drawSprite(this.graphics, this.images[i], this.entryParams[i][1], this.entryParams[i][2], this.entryParams[i][3], this.entryParams[i][4], this.entryParams[i][5], this.frameData[i][1][j] >> 4, this.frameData[i][2][j] >> 4, 0);
    }

    this.graphics.setClip(clipX, clipY, clipW, clipH);
  }

  /**
   * Draws the gauge in colour 0. Orientation params 0: 0 bars rise from the bottom edge, 1 hang
   * from the top, 2 grow leftward from the right edge, 3 grow rightward from the left; fill mode
   * params 2 decides whether values are reduced modulo the panel size.
   */
  private void paintBars(int n) {
    this.graphics.setColor(this.colors[n][0]);
    switch (this.entryParams[n][2]) {
      case 0:
        switch (this.entryParams[n][0]) {
          case 0:
            for (int j = 0; j < this.frameData[n][0].length; ++j) {
              // A random value of 1234 in a 50-tall gauge draws a 34-pixel bar; a multiple of the
              // height draws nothing.
              this.graphics.fillRect(this.cursorX + j * this.entryParams[n][1], this.cursorY + this.entryShorts[n][4] - this.frameData[n][0][j] % this.entryShorts[n][4], this.entryParams[n][1], this.frameData[n][0][j] % this.entryShorts[n][4]);
            }
            break;
          case 1:
            for (int j = 0; j < this.frameData[n][0].length; ++j) {
              this.graphics.fillRect(this.cursorX + j * this.entryParams[n][1], this.cursorY, this.entryParams[n][1], this.frameData[n][0][j] % this.entryShorts[n][4]);
            }
            break;
          case 2:
            for (int j = 0; j < this.frameData[n][0].length; ++j) {
              this.graphics.fillRect(this.cursorX + this.entryShorts[n][3] - this.frameData[n][0][j] % this.entryShorts[n][3], this.cursorY + j * this.entryParams[n][1], this.frameData[n][0][j] % this.entryShorts[n][3], this.entryParams[n][1]);
            }
            break;
          case 3:
            for (int j = 0; j < this.frameData[n][0].length; ++j) {
              this.graphics.fillRect(this.cursorX, this.cursorY + j * this.entryParams[n][1], this.frameData[n][0][j] % this.entryShorts[n][3], this.entryParams[n][1]);
            }
        }
        break;
      // Ramp values were built as multiples of the thickness, so they are used as pixel lengths
      // directly.
      case 1:
      case 2:
        switch (this.entryParams[n][0]) {
          case 0:
            for (int j = 0; j < this.frameData[n][0].length; ++j) {
              this.graphics.fillRect(this.cursorX + j * this.entryParams[n][1], this.cursorY + this.entryShorts[n][4] - this.frameData[n][0][j], this.entryParams[n][1], this.frameData[n][0][j]);
            }
            break;
          case 1:
            for (int j = 0; j < this.frameData[n][0].length; ++j) {
              this.graphics.fillRect(this.cursorX + j * this.entryParams[n][1], this.cursorY, this.entryParams[n][1], this.frameData[n][0][j]);
            }
            break;
          case 2:
            for (int j = 0; j < this.frameData[n][0].length; ++j) {
              this.graphics.fillRect(this.cursorX + this.entryShorts[n][3] - this.frameData[n][0][j], this.cursorY + j * this.entryParams[n][1], this.frameData[n][0][j], this.entryParams[n][1]);
            }
            break;
          case 3:
            for (int j = 0; j < this.frameData[n][0].length; ++j) {
              this.graphics.fillRect(this.cursorX, this.cursorY + j * this.entryParams[n][1], this.frameData[n][0][j], this.entryParams[n][1]);
            }
        }
    }

  }

  /**
   * Splits text into lines narrower than maxWidth using the Graphics' current font; '|' and
   * newline are dropped, and '[' and ']' are kept but measured as zero width. Both passes must
   * break at the same places, because the first sizes the array the second fills. With 8-pixel
   * characters and maxWidth 30, "abcdefg" becomes "abc", "def" and "g".
   */
  public static String[] wrapText(Graphics graphics, String text, int maxWidth) {
    if (text.equals("")) {
      return new String[0];
    } else {
      int lineStart = 0;
      int pixelWidth = 0;
      boolean isNewline = false;
      int lineCount = 1;

      // first pass: count the lines; '|' and '\n' break, '[' and ']' take no width
      for (int pos = 0; pos < text.length(); ++pos) {
        // The count rises on the next character, so a break at the very end of the text adds no
        // empty line.
        if (isNewline) {
          ++lineCount;
          isNewline = false;
        }

        if (text.charAt(pos) != '|' && text.charAt(pos) != '\n' && text.charAt(pos) != '[' && text.charAt(pos) != ']') {
          // The test is >=, so a line stays strictly narrower than maxWidth: three 8-pixel
          // characters (24) fit under 30, a fourth (32) does not.
          if (pixelWidth + graphics.getFont().charWidth(text.charAt(pos)) >= maxWidth) {
            pixelWidth = 0;
            isNewline = true;
            // Stepping back makes the loop examine the same character again as the first one of
            // the new line.
            --pos;
          } else {
            pixelWidth += graphics.getFont().charWidth(text.charAt(pos));
          }
        } else if (text.charAt(pos) == '|' || text.charAt(pos) == '\n') {
          pixelWidth = 0;
          isNewline = true;
        }
      }

      String[] lines = new String[lineCount];
      int line = 0;
      int pixelPos = 0;
      int lineWidth = 0;
      boolean isEscaped = false;
      boolean reopenBracket = false;

      // second pass: cut the lines, closing and reopening brackets that span a break
      while (pixelPos < text.length()) {
        // Scans to the next forced break or to the first character that would overflow; the
        // bracket characters toggle whether the cut falls inside a bracketed span.
        for (; pixelPos < text.length() && text.charAt(pixelPos) != '|' && text.charAt(pixelPos) != '\n'; ++pixelPos) {
          if (text.charAt(pixelPos) == '[') {
            isEscaped = true;
          } else if (text.charAt(pixelPos) == ']') {
            isEscaped = false;
          } else {
            if (lineWidth + graphics.getFont().charWidth(text.charAt(pixelPos)) >= maxWidth) {
              break;
            }

            lineWidth += graphics.getFont().charWidth(text.charAt(pixelPos));
          }
        }

        // A cut inside a bracketed span closes it with ']' and the next line reopens it with '[',
        // so each line is balanced on its own.
        lines[line] = text.substring(lineStart, pixelPos);
        if (reopenBracket) {
          lines[line] = "[" + lines[line];
        }

        if (isEscaped) {
          lines[line] = lines[line] + "]";
          reopenBracket = true;
        } else {
          reopenBracket = false;
        }

        ++line;
        lineWidth = 0;
        // A forced break character is skipped so it does not start the next line; an overflow cut
        // leaves the position on the character that did not fit.
        if (pixelPos < text.length() && (text.charAt(pixelPos) == '|' || text.charAt(pixelPos) == '\n')) {
          ++pixelPos;
        }

        lineStart = pixelPos;
      }

      return lines;
    }
  }

  /**
   * Type 3 list of image cells: works out the selected item, scrolls the window of params 4
   * visible items to keep it in view, then draws each visible cell, the selected one with its own
   * drawSprite coordinates and position.
   */
  private void paintFrames(int n) {
    int selected = 0;
    // With no valid counter index the first item is treated as selected.
    if (this.entryParams[n][6] >= 0 && this.entryParams[n][6] < this.counters.length) {
      int value = this.counters[this.entryParams[n][6]];
      if (value < 0) {
        value += this.frameData[n][0].length;
      }

      // Wraps the counter once from below: with 5 items, -1 becomes 4 and 7 becomes 2; the wrapped
      // value is stored so later key presses continue from it.
      selected = value % this.frameData[n][0].length;
      this.counters[this.entryParams[n][6]] = selected;
    }

    // keep the selected cell inside the visible window
    if (selected <= this.entryShorts[n][24]) {
      this.entryShorts[n][24] = (short)selected;
    } else if (selected >= this.entryShorts[n][24] + this.entryParams[n][4]) {
      // Scrolling forward puts the selection on the last visible slot: window 0 with 3 visible and
      // selection 4 moves to 2, and moving back to 1 then sets the window start to 1.
      this.entryShorts[n][24] = (short)(selected - this.entryParams[n][4] + 1);
    }

    int fullCells;
    int remainder;
    // Without clip growth the region spans exactly the visible items; with it, the partly revealed
    // region decides how many whole cells and how many extra pixels are drawn.
    if (this.fillFlags[n][0]) {
      if (!this.entryFlags[n][2]) {
        this.regionHeight = this.entryParams[n][4] * (this.entryShorts[n][4] + this.entryParams[n][1]);
      }

      // Cell height 20, gap 4 and revealed height 60 give 2 whole cells and 12 pixels of a third.
      fullCells = this.regionHeight / (this.entryShorts[n][4] + this.entryParams[n][1]);
      remainder = this.regionHeight % (this.entryShorts[n][4] + this.entryParams[n][1]);
    } else {
      if (!this.entryFlags[n][2]) {
        this.regionWidth = this.entryParams[n][4] * (this.entryShorts[n][3] + this.entryParams[n][1]);
      }

      fullCells = this.regionWidth / (this.entryShorts[n][3] + this.entryParams[n][1]);
      remainder = this.regionWidth % (this.entryShorts[n][3] + this.entryParams[n][1]);
    }

    // The loop stops at the end of the frame list or of the window, whichever comes first.
    for (int i = this.entryShorts[n][24]; i < Math.min(this.frameData[n][0].length, this.entryShorts[n][24] + this.entryParams[n][4]); ++i) {
      int cellWidth = 0;
      int cellHeight = 0;
      int cell = i - this.entryShorts[n][24];
      if (this.fillFlags[n][0]) {
        cellWidth = this.entryShorts[n][3];
        if (cell < fullCells) {
          cellHeight = this.entryShorts[n][4];
        } else {
          // Cells after the partial one cannot be revealed, and the loop only walks forward, so
          // returning ends drawing.
          if (cell != fullCells) {
            return;
          }

          cellHeight = BattleUtil.clamp(remainder, 0, this.entryShorts[n][4]);
        }
      } else {
        cellHeight = this.entryShorts[n][4];
        if (cell < fullCells) {
          cellWidth = this.entryShorts[n][3];
        } else {
          if (cell != fullCells) {
            return;
          }

          cellWidth = BattleUtil.clamp(remainder, 0, this.entryShorts[n][3]);
        }
      }

      // Normal cells pass params 7 and 8 to drawSprite with frame number × cell size added along
      // the list direction, and sit at gap-spaced offsets from the cursor.
      if (i != selected) {
        if (this.fillFlags[n][0]) {
          this.owner.drawSprite(this.owner.graphics, this.images[n], this.entryParams[n][7], this.entryParams[n][8] + this.frameData[n][0][i] * this.entryShorts[n][4], cellWidth, cellHeight, this.entryParams[n][5], this.cursorX, this.cursorY + (this.entryShorts[n][4] + this.entryParams[n][1]) * cell, 0);
        } else {
          this.owner.drawSprite(this.owner.graphics, this.images[n], this.entryParams[n][7] + this.frameData[n][0][i] * this.entryShorts[n][3], this.entryParams[n][8], cellWidth, cellHeight, this.entryParams[n][5], this.cursorX + (this.entryShorts[n][3] + this.entryParams[n][1]) * cell, this.cursorY, 0);
        }
      } else if (this.fillFlags[n][0]) {
        // The selected cell uses params 9 and 10 for drawSprite and the highlight position in
        // params 2 and 3, shifted by however far motion and bounce moved the cursor from the
        // header position.
        this.owner.drawSprite(this.owner.graphics, this.images[n], this.entryParams[n][9], this.entryParams[n][10] + this.frameData[n][0][i] * this.entryShorts[n][4], cellWidth, cellHeight, this.entryParams[n][5], this.cursorX - this.entryShorts[n][1] + this.entryParams[n][2], this.cursorY - this.entryShorts[n][2] + this.entryParams[n][3] + (this.entryShorts[n][4] + this.entryParams[n][1]) * cell, 0);
      } else {
        this.owner.drawSprite(this.owner.graphics, this.images[n], this.entryParams[n][9] + this.frameData[n][0][i] * this.entryShorts[n][3], this.entryParams[n][10], cellWidth, cellHeight, this.entryParams[n][5], this.cursorX - this.entryShorts[n][1] + this.entryParams[n][2] + (this.entryShorts[n][3] + this.entryParams[n][1]) * cell, this.cursorY - this.entryShorts[n][2] + this.entryParams[n][3], 0);
      }
    }

  }

  /**
   * Type 16 grid of strings in colour 0, the selected one in colour 1 at the highlight position;
   * params 12 is the column count and params 4 the visible row count, and nothing is drawn while
   * the frame list is empty.
   */
  private void paintLines(int n) {
    if (this.frameData[n][0].length != 0) {
      int selected = 0;
      if (this.entryParams[n][6] >= 0 && this.entryParams[n][6] < this.counters.length) {
        int value = this.counters[this.entryParams[n][6]];
        if (value < 0) {
          value += this.frameData[n][0].length;
        }

        selected = value % this.frameData[n][0].length;
        this.counters[this.entryParams[n][6]] = selected;
      }

      // scroll a whole row at a time
      if (selected <= this.entryShorts[n][24]) {
        // Snaps the window back to the start of the selection's row: window 6 with 3 columns and
        // selection 4 becomes 3.
        this.entryShorts[n][24] = (short)(selected / this.entryParams[n][12] * this.entryParams[n][12]);
      } else if (selected >= this.entryShorts[n][24] + this.entryParams[n][4] * this.entryParams[n][12]) {
        // Moves forward one row: 3 columns and 2 visible rows show items 0 to 5 from window 0, and
        // selecting 6 moves the window to 3.
        this.entryShorts[n][24] += this.entryParams[n][12];
      }

      for (int i = this.entryShorts[n][24]; i < Math.min(this.frameData[n][0].length, this.entryShorts[n][24] + this.entryParams[n][4] * this.entryParams[n][12]); ++i) {
        int cell = i - this.entryShorts[n][24];
        int row = cell / this.entryParams[n][12];
        int column = cell % this.entryParams[n][12];
        if (i != selected) {
          this.graphics.setColor(this.colors[n][0]);
          if (i < this.entryTexts[n].length) {
            // Strings start one cell width plus 2 pixels into each column, whose pitch is cell
            // width plus the column gap in params 11.
            this.graphics.drawString(this.entryTexts[n][i], this.cursorX + column * (this.entryParams[n][11] + this.entryShorts[n][3]) + this.entryShorts[n][3] + 2, this.cursorY + row * (this.entryParams[n][1] + this.entryShorts[n][4]), 0);
          }
        } else {
          this.graphics.setColor(this.colors[n][1]);
          if (i < this.entryTexts[n].length) {
            this.graphics.drawString(this.entryTexts[n][i], this.cursorX - this.entryShorts[n][1] + this.entryParams[n][2] + column * (this.entryParams[n][11] + this.entryShorts[n][3]) + this.entryShorts[n][3] + 2, this.cursorY - this.entryShorts[n][2] + this.entryParams[n][3] + row * (this.entryParams[n][1] + this.entryShorts[n][4]), 0);
          }
        }
      }

    }
  }

  /**
   * Type 4 list of strings: the same selection and window rules as paintFrames, counted over its
   * strings, drawn through owner.drawText in the panel font and clipped to the region plus 4 extra
   * pixels of height.
   */
  private void paintLabel(int i) {
    int selected = 0;
    if (this.entryParams[i][6] >= 0 && this.entryParams[i][6] < this.counters.length) {
      int value = this.counters[this.entryParams[i][6]];
      if (value < 0) {
        value += this.entryTexts[i].length;
      }

      selected = value % this.entryTexts[i].length;
      this.counters[this.entryParams[i][6]] = selected;
    }

    if (selected <= this.entryShorts[i][24]) {
      this.entryShorts[i][24] = (short)selected;
    } else if (selected >= this.entryShorts[i][24] + this.entryParams[i][4]) {
      this.entryShorts[i][24] = (short)(selected - this.entryParams[i][4] + 1);
    }

    // without a counter nothing is highlighted
    if (this.entryParams[i][6] == -1) {
      this.entryShorts[i][24] = 0;
      selected = -1;
    }

    this.graphics.setFont(GameMain.font);
    int clipX = this.graphics.getClipX();
    int clipY = this.graphics.getClipY();
    int clipW = this.graphics.getClipWidth();
    int clipH = this.graphics.getClipHeight();
    this.graphics.setClip(this.cursorX, this.cursorY, this.regionWidth, this.regionHeight + 4);

    for (int j = this.entryShorts[i][24]; j < Math.min(this.entryTexts[i].length, this.entryShorts[i][24] + this.entryParams[i][4]); ++j) {
      // params 0 is reused as per-item scratch for the alignment offset: params 5 value 1
      // right-aligns within the entry width and 2 centres, so a 30-pixel string in an 80-wide
      // entry shifts by 50 or 25.
      this.entryParams[i][0] = 0;
      switch (this.entryParams[i][5]) {
        case 0:
          this.entryParams[i][0] = 0;
          break;
        case 1:
          this.entryParams[i][0] = (short)(this.entryShorts[i][3] - GameMain.font.stringWidth(this.entryTexts[i][j]));
          break;
        case 2:
          this.entryParams[i][0] = (short)((this.entryShorts[i][3] - GameMain.font.stringWidth(this.entryTexts[i][j])) / 2);
      }

      if (j != selected) {
        this.graphics.setColor(this.colors[i][0]);
        if (this.fillFlags[i][0]) {
          this.owner.drawText(this.graphics, this.entryTexts[i][j], this.cursorX + this.entryParams[i][0], this.cursorY + (this.entryShorts[i][4] + this.entryParams[i][1]) * (j - this.entryShorts[i][24]) + this.entryShorts[i][4] / 2, 2);
        } else {
          this.owner.drawText(this.graphics, this.entryTexts[i][j], this.cursorX + (this.entryShorts[i][4] + this.entryParams[i][1]) * (j - this.entryShorts[i][24]), this.cursorY + this.entryShorts[i][4] / 2, 2);
        }
      } else {
        // The selected item uses colour 1 and the highlight position, shifted by how far the
        // cursor moved from the header position, as in paintFrames.
        this.graphics.setColor(this.colors[i][1]);
        if (this.fillFlags[i][0]) {
          this.owner.drawText(this.graphics, this.entryTexts[i][j], this.cursorX - this.entryShorts[i][1] + this.entryParams[i][2] + this.entryParams[i][0], this.cursorY - this.entryShorts[i][2] + this.entryParams[i][3] + (this.entryShorts[i][4] + this.entryParams[i][1]) * (j - this.entryShorts[i][24]) + this.entryShorts[i][4] / 2, 2);
        } else {
          this.owner.drawText(this.graphics, this.entryTexts[i][j], this.cursorX - this.entryShorts[i][1] + this.entryParams[i][2] + (this.entryShorts[i][4] + this.entryParams[i][1]) * (j - this.entryShorts[i][24]), this.cursorY - this.entryShorts[i][2] + this.entryParams[i][3] + this.entryShorts[i][4] / 2, 2);
        }
      }
    }

    this.graphics.setClip(clipX, clipY, clipW, clipH);
  }

  public void setKeysEnabled(boolean keysEnabled) {
    this.keysEnabled = keysEnabled;
  }

  /**
   * Positions battle markers from the live actors: entries 8 to 15 are made visible for active
   * actors, indices 0 to 2 for allies and 3 to 7 for enemies, while entries 0 to 7 are moved but
   * left hidden here.
   */
  public void updateFromParty(Battle battle) {
    for (int i = 0; i < 8; ++i) {
      this.entryFlags[i][0] = false;
      this.entryFlags[8 + i][0] = false;
      if (i < 3) {
        if (i < 0 + battle.allyTeam.count) {
          Actor ally = battle.allyTeam.actors[i];
          if (ally.active) {
            this.entryFlags[8 + i][0] = true;
          }

          // Entry 8+i is offset from the actor by its own params 1 and 2 and moved 9 pixels
          // further left and up, above the actor's height.
          this.entryShorts[i + 8][1] = (short)(ally.motion.posX - this.entryParams[i + 8][1] - 9);
          this.entryShorts[i + 8][2] = (short)(ally.motion.posY - this.entryParams[i + 8][2] - ally.height - 9);
          // Entry i is centred over the actor and sits 9 pixels above its top, so an ally at x 100
          // with width 20 puts it at x 90; copyEntries reads these positions as popup starts.
          this.entryShorts[i][1] = (short)(ally.motion.posX - ally.width / 2);
          this.entryShorts[i][2] = (short)(ally.motion.posY - ally.height - 9);
        }
      } else {
        // Enemy slots map to enemy actors 0 to 4 and, unlike allies, are only repositioned while
        // active.
        Actor enemy = battle.enemyTeam.actors[i - 3 - 0];
        if (enemy.active) {
          this.entryFlags[8 + i][0] = true;
          this.entryShorts[i + 8][1] = (short)(enemy.motion.posX - this.entryParams[i + 8][1] - 9);
          this.entryShorts[i + 8][2] = (short)(enemy.motion.posY - this.entryParams[i + 8][2] - enemy.height - 9);
          this.entryShorts[i][1] = (short)(enemy.motion.posX - enemy.width / 2);
          this.entryShorts[i][2] = (short)(enemy.motion.posY - enemy.height - 9);
        }
      }
    }

  }

  /**
   * Refreshes three status blocks of ten entries each, starting at entry 1 + 10 × ally index, and
   * hides the block of any absent ally; values are clamped into range on the character itself
   * before use.
   */
  public void updatePartyStatus(Battle battle) {
    for (int i = 0; i < 3; ++i) {
      if (i < battle.allyTeam.count) {
        int j;
        for (j = 0; j < 10; ++j) {
          this.entryFlags[1 + i * 10 + j][0] = true;
        }

        Character ch = (Character)battle.allyTeam.actors[i];
        this.barWidth = 0;
        ch.currentStats[5] = BattleUtil.clamp(ch.currentStats[5], 0, ch.stats[5]);
        if (ch.stats[5] != 0) {
          // Bars scale to 42 pixels: 30 of 120 gives 30 × 42 / 120 = 10, and a zero maximum leaves
          // width 0, which setSlots turns into a hidden bar.
          this.barWidth = ch.currentStats[5] * 42 / ch.stats[5];
        }

        // Within a block, +2 and +6 are bars, +3 and +7 value/max texts, and +8 the level.
        this.setSlots(1 + i * 10 + 2, 1, this.barWidth);
        this.barWidth = 0;
        ch.currentHp = BattleUtil.clamp(ch.currentHp, 0, ch.maxHp);
        if (ch.maxHp != 0) {
          this.barWidth = ch.currentHp * 42 / ch.maxHp;
        }

        this.setSlots(1 + i * 10 + 6, 1, this.barWidth);
        this.setFormatted(1 + i * 10 + 3, ch.currentStats[5], ch.stats[5], '/');
        this.setFormatted(1 + i * 10 + 7, ch.currentHp, ch.maxHp, '/');
        this.setNumber(1 + i * 10 + 8, ch.level);
      } else {
        for (int j = 0; j < 10; ++j) {
          this.entryFlags[1 + i * 10 + j][0] = false;
        }
      }
    }

  }

  /**
   * Lays out popups for actors with status flags: every entry is hidden, then flagged actors take
   * consecutive entries, allies first, each starting at the matching entry of the given panel
   * (ally k uses entry k, enemy k uses entry k + 3).
   */
  public void copyEntries(EntryPanel entryPanel, Battle battle) {
    for (int i = 0; i < this.entryCount; ++i) {
      this.entryFlags[i][0] = false;
    }

    int next = 0;

    for (int k = 0; k < battle.allyTeam.count; ++k) {
      next = this.copyEntry(entryPanel, battle.allyTeam.actors[k], next, k);
    }

    for (int k = 0; k < battle.enemyTeam.count; ++k) {
      next = this.copyEntry(entryPanel, battle.enemyTeam.actors[k], next, k + 3);
    }

    BattleUtil.clamp(next, 0, this.entryCount);
  }

  /**
   * Returns the next free entry index, advanced only when the actor's status flags are nonzero.
   */
  private int copyEntry(EntryPanel entryPanel, Actor actor, int slot, int source) {
    if (actor.statusFlags != 0) {
      this.entryFlags[slot][0] = true;
      // Digits of the damage taken, or the placeholder glyphs when flag bit 2 is set.
      this.frameData[slot][0] = this.buildDigits(actor.statusFlags, actor.damageTaken);
      this.entryShorts[slot][1] = entryPanel.entryShorts[source][1];
      this.entryShorts[slot][2] = entryPanel.entryShorts[source][2];
      // Start position, params 2 and 3, and the motion end x all take the same source position.
      this.entryParams[slot][2] = entryPanel.entryShorts[source][1];
      this.entryParams[slot][3] = entryPanel.entryShorts[source][2];
      this.entryShorts[slot][10] = entryPanel.entryShorts[source][1];
      // The end Y is the source Y minus 10, so the popup rises.
      this.entryShorts[slot][11] = (short)(entryPanel.entryShorts[source][2] - 10);
      // Motion is switched on and the counter index set to -1, so the entry follows the timeline
      // and takes no counter.
      this.entryFlags[slot][1] = true;
      this.entryParams[slot][6] = -1;
      ++slot;
    }

    return slot;
  }

  /**
   * Turns a value into glyph codes behind a leading sign glyph, or returns the shared
   * placeholderGlyphs for flag bit 2; the magnitude is capped at 9999, so -250 becomes the glyphs
   * of "250" behind one sign glyph, four in all.
   */
  private short[] buildDigits(int flags, int value) {
    if ((flags & 2) != 0) {
      return placeholderGlyphs;
    } else {
      short[] digits = BattleUtil.toGlyphs(String.valueOf(BattleUtil.clamp(Math.abs(value), 0, 9999)));
      short[] glyphs = new short[digits.length + 1];
      BattleUtil.copyArray(digits, 0, glyphs, 1, glyphs.length - 1);
      // the leading glyph is the sign
      if ((flags & 8) == 0 && (flags & 64) == 0 && (flags & 128) == 0) {
        glyphs[0] = 12;
      } else {
        glyphs[0] = 11;
      }

      return glyphs;
    }
  }

  /**
   * Shows an active ally's current MP in entry 0 and a bar of up to 35 pixels in entry 2's params
   * 0; each active ally overwrites the previous one, so the last is shown. 20 of 40 gives 700 / 40
   * = 17.
   */
  public void updateSpeedBar() {
    for (int i = 0; i < Battle.current.allyTeam.count; ++i) {
      if (Battle.current.allyTeam.actors[i].active) {
        Character ch = (Character)Battle.current.allyTeam.actors[i];
        this.setNumber(0, ch.currentMp);
        short barLength = (short)(ch.currentMp * 35 / ch.maxMp);
        // A zero or negative length hides the bar rather than drawing it empty.
        if (barLength <= 0) {
          this.entryFlags[2][0] = false;
        } else {
          this.entryFlags[2][0] = true;
          this.entryParams[2][0] = barLength;
        }
      }
    }

  }

  /**
   * Wraps index into the item count of entry 1, stores it in that entry's counter and returns it;
   * returns 0 without storing when entry 1 has no counter.
   */
  public int stepCursor(int index) {
    if (this.entryParams[1][6] == -1) {
      return 0;
    } else {
      // Only one wrap is applied: with 5 items, -1 becomes 4 and 5 becomes 0, so index must be at
      // least minus the item count.
      int wrapped = (index + this.frameData[1][0].length) % this.frameData[1][0].length;
      this.counters[this.entryParams[1][6]] = wrapped;
      return wrapped;
    }
  }

  /**
   * Shows entry 0 with the actor's name as its first text, or hides it for null.
   */
  public void setTarget(Actor actor) {
    if (actor == null) {
      this.entryFlags[0][0] = false;
    } else {
      this.entryFlags[0][0] = true;
      this.entryTexts[0][0] = actor.name;
    }

  }

  /**
   * Entry 3 gets the item's turn count as its single value, and entry 2 the glyphs of an effect
   * code's magnitude: code 2 for items with zero turns, code 4 otherwise.
   */
  public void setItem(int n) {
    Item item = Item.items[n];
    this.frameData[3][0] = new short[1];
    this.frameData[3][0][0] = (short)item.turns;
    if (item.turns == 0) {
      this.frameData[2][0] = BattleUtil.toGlyphs(String.valueOf(Math.abs(item.effectCodes[2])));
    } else {
      this.frameData[2][0] = BattleUtil.toGlyphs(String.valueOf(Math.abs(item.effectCodes[4])));
    }
  }

  /**
   * Writes into entry 3's first frame row, which setItem creates with one element, and reads
   * counters[0] as the selected item list index.
   */
  public void updateItemCount() {
    this.frameData[3][0][0] = 3;
    this.frameData[2][0] = BattleUtil.toGlyphs(String.valueOf(Battle.current.itemListCounts[this.counters[0]]));
  }

  /**
   * Entry 0 shows s; params 5 becomes 2, which paintLabel treats as centring when entry 0 is a
   * type 4 list.
   */
  public void setText(String s) {
    if (s == null) {
      this.entryFlags[0][0] = false;
    } else {
      this.entryFlags[0][0] = true;
      this.entryTexts[0][0] = s;
      this.entryParams[0][5] = 2;
    }

  }

  /**
   * Fills entry 8 with attack names and entry 9 with prices plus a fixed suffix, one per id in
   * order, then refreshes the hint for the current selection.
   */
  public void setNames(short[] attackIds) {
    this.entryTexts[8] = null;
    this.entryTexts[8] = new String[attackIds.length];

    for (int j = 0; j < this.entryTexts[8].length; ++j) {
      this.entryTexts[8][j] = Attack.attacks[attackIds[j]].name;
    }

    // One buffer is reused and cleared for each price string.
    StringBuffer buffer = new StringBuffer();
    this.entryTexts[9] = null;
    this.entryTexts[9] = new String[attackIds.length];

    for (int j = 0; j < this.entryTexts[9].length; ++j) {
      buffer.delete(0, buffer.length());
      buffer.append(Attack.attacks[attackIds[j]].price);
      buffer.append("银");
      this.entryTexts[9][j] = buffer.toString();
    }

    this.setHint(attackIds);
  }

  /**
   * counters[0] must be a valid index into attackIds; entry 7 takes the selected attack's
   * description.
   */
  public void setHint(short[] attackIds) {
    this.labels[7] = Attack.attacks[attackIds[this.counters[0]]].description;
    // Clearing the wrapped lines makes the next paint rewrap the new description.
    this.textLines[7] = null;
    // Entry 5 is shown while more items follow the selected one: of 5 items, selections 0 to 3
    // show it and 4 hides it.
    if (this.counters[0] < attackIds.length - 1) {
      this.entryFlags[5][0] = true;
    } else {
      this.entryFlags[5][0] = false;
    }

  }

  /**
   * Entry 3 shows the attack name, entry 8 the count and entry 11 the total price, e.g. 3 × 50 =
   * 150.
   */
  public void setPurchase(int slot, int reserved, int count) {
    Attack attack = Attack.attacks[BattleUtil.attackIndexes[slot]];
    this.entryTexts[3][0] = attack.name;
    this.setNumber(8, count);
    this.setNumber(11, count * attack.price);
  }

  /**
   * Shows count consecutive entries from first with the given width, or hides them all when width
   * is 0.
   */
  public void setSlots(int first, int count, int width) {
    for (int i = 0; i < count; ++i) {
      if (width == 0) {
        this.entryFlags[first + i][0] = false;
      } else {
        this.entryFlags[first + i][0] = true;
        this.entryShorts[first + i][3] = (short)width;
      }
    }

  }

  /**
   * The entry's first frame row becomes the glyphs of the decimal value.
   */
  public void setNumber(int index, int value) {
    this.frameData[index][0] = BattleUtil.toGlyphs(String.valueOf(value));
  }

  /**
   * Glyphs of value, separator and max in that order: 35, 120 and '/' give "35/120".
   */
  public void setFormatted(int index, int value, int max, char separator) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(value);
    buffer.append(separator);
    buffer.append(max);
    this.frameData[index][0] = BattleUtil.toGlyphs(buffer.toString());
  }

  /**
   * Hides entries 1 to 3 and shows entry 1 + n, so n of 0, 1 or 2 leaves exactly one of them
   * visible.
   */
  public void selectOne(int n) {
    for (int i = 0; i < 3; ++i) {
      this.entryFlags[1 + i][0] = false;
    }

    this.entryFlags[1 + n][0] = true;
  }
}
