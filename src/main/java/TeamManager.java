import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The party's sprites and the objects of the loaded map.
 */
public class TeamManager {
    public ActorMotion[] motions = new ActorMotion[0];
    public Dialog dialog = new Dialog();
    public int mapId = 0;
    public int posId = 0;
    public int posIndex = 0;
    public int unlockFlags = 0;

    /**
     * The dialog box of script command 5.
     */
    public static class Dialog {
	public boolean active = false;
	public int startId = 0;
	public int endId = 0;
	public boolean option = false;

	public void update(boolean draw) {
	}
    }

    public TeamManager(Hud hud, String[] strings) {
    }

    public int[] getPosition(int id) {
	return new int[2];
    }

    public void load() {
    }

    public void load(String path, boolean images) {
    }

    public void load(String prefix, int id) {
    }

    public void release() {
    }

    public void reset() {
    }

    public void rebuild() {
    }

    public void refresh() {
    }

    public void setActive(boolean draw) {
    }

    public static void writeTeam(DataOutputStream ds) throws IOException {
    }

    public static void readTeam(DataInputStream ds) throws IOException {
    }

    public static void resetAll() {
    }
}
