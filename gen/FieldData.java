import java.io.IOException;

/**
 * The field: /z (the dialog lines).
 */
class FieldData {
    static void write() throws IOException {
        DataGen.Bin z = new DataGen.Bin();
        String[] lines = {"……"};
        z.writeShort(lines.length);
        for (String line : lines) {
            z.writeUTF(line);
        }
        z.save("/z");
    }
}
