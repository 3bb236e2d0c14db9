import java.io.DataInputStream;
import java.io.IOException;

/**
 * A record that can be bought and sold; sellPrice 0 or less means it cannot be sold.
 */
public class Goods extends Named {
    public int price = 0;
    public int sellPrice = 0;

    public void readFrom(DataInputStream ds) {
	super.readFrom(ds);
	try {
	    // Both prices are signed 16-bit, so at most 32767.
	    price = ds.readShort();
	    sellPrice = ds.readShort();
	} catch (IOException ex) {
	}
    }
}
