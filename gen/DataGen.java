import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every data file, placeholder image and placeholder track the game reads into the
 * directory given as the argument (the jar's classes). Each writer keeps the order of the reader
 * named beside it. Numbers are big-endian, booleans one byte, strings modified UTF-8.
 */
public class DataGen {
    /**
     * Set by main before any writer runs; every output path is resolved against it.
     */
    static File out;

    public static void main(String[] args) throws IOException {
        // args[0] is required; without it the run stops before anything is written.
        out = new File(args[0]);
        out.mkdirs();
        UiData.write();
        PartyData.write();
        FieldData.write();
        BattleData.write();
    }

    /**
     * A growing big-endian buffer that can be saved as a resource.
     */
    static class Bin extends DataOutputStream {
        Bin() {
            super(new ByteArrayOutputStream());
        }

        /**
         * Here out is the stream field inherited from DataOutputStream, the ByteArrayOutputStream
         * passed to super, not DataGen.out.
         */
        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }

        /**
         * writeShort keeps only the low 16 bits, so 65535 and -1 produce the same two bytes.
         */
        Bin shorts(int... values) throws IOException {
            for (int value : values) {
                writeShort(value);
            }
            return this;
        }

        /** s16 length, then the values as s16. */
        Bin table(int... values) throws IOException {
            writeShort(values.length);
            return shorts(values);
        }

        void save(String name) throws IOException {
            DataGen.save(name, bytes());
        }
    }

    static void save(String name, byte[] data) throws IOException {
        // An existing file of the same name is overwritten.
        FileOutputStream file = new FileOutputStream(new File(out, name));
        file.write(data);
        file.close();
    }

    /** A blank placeholder image in one colour. */
    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(out, name));
    }

    /** Saves an image built by the caller. */
    static void png(String name, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", new File(out, name));
    }

    /**
     * An int table (GameMain2.loadIntImage): s32 n, then n unsigned s16.
     */
    static void intTable(String name, int... values) throws IOException {
        Bin b = new Bin();
        // The count is s32 here, unlike the s16 count of Bin.table.
        b.writeInt(values.length);
        b.shorts(values);
        b.save(name);
    }

    /**
     * A UI scene (SceneLoader.load): s16 image count + UTF paths, s16 panel count, then each panel
     * as s32 length + EntryPanel record.
     */
    static void scene(String name, String[] images, Panel... panels) throws IOException {
        Bin b = new Bin();
        b.writeShort(images.length);
        for (String image : images) {
            b.writeUTF(image);
        }
        b.writeShort(panels.length);
        for (Panel panel : panels) {
            byte[] record = panel.bytes();
            // The length prefix lets the reader find each panel's end without parsing the record.
            b.writeInt(record.length);
            b.write(record);
        }
        b.save(name);
    }
}
