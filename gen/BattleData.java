import java.io.IOException;

/**
 * The battle scene's data.
 */
class BattleData {
    static void write() throws IOException {
    }
}
