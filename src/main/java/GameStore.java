import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the settings and one saved game in the phone's record store, each as the single record
 * of a store of its own.
 */
public class GameStore {
    private static final String SETTINGS_STORE = "settings";
    private static final String GAME_STORE = "savegame";

    private GameCanvas canvas;

    public GameStore(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * With nothing stored yet, the flags keep their defaults.
     */
    public void loadSettings() {
        DataInputStream in = read(SETTINGS_STORE);
        if (in != null) {
            try {
                boolean lowPower = in.readBoolean();
                boolean sound = in.readBoolean();
                GameCanvas.lowPowerDevice = lowPower;
                GameCanvas.sfxEnabled = sound;
            } catch (IOException e) {}
        }
    }

    public void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(GameCanvas.lowPowerDevice);
            out.writeBoolean(GameCanvas.sfxEnabled);
            write(SETTINGS_STORE, bytes.toByteArray());
        } catch (IOException e) {}
    }

    /**
     * Stores the board with the score, the level and the rise mode. Returns false when the game
     * can't be stored.
     */
    public boolean saveGame(int columns, int rows, byte[][] grid) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(columns);
            out.writeInt(rows);
            out.writeInt(canvas.score);
            out.writeInt(canvas.level);
            out.writeInt(GameCanvas.riseMode);
            for (int column = 0; column < columns; column++) {
                out.write(grid[column], 0, rows);
            }
            return write(GAME_STORE, bytes.toByteArray());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the saved game into grid and restores the score, the level and the rise mode. Returns
     * false, changing nothing, when no game is saved, it can't be read, or it was saved for a board
     * of another size.
     */
    public boolean loadGame(byte[][] grid) {
        DataInputStream in = read(GAME_STORE);
        if (in == null) {
            return false;
        }
        try {
            int columns = in.readInt();
            int rows = in.readInt();
            if (columns != GameCanvas.columns || rows != GameCanvas.rows) {
                return false;
            }
            int score = in.readInt();
            int level = in.readInt();
            int riseMode = in.readInt();
            byte[] cells = new byte[columns * rows];
            in.readFully(cells);
            for (int column = 0; column < columns; column++) {
                System.arraycopy(cells, column * rows, grid[column], 0, rows);
            }
            canvas.score = score;
            canvas.level = level;
            GameCanvas.riseMode = riseMode;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isSaveSlotEmpty() {
        return read(GAME_STORE) == null;
    }

    /**
     * Called once the next level's rows are filled, so that Load goes on from its start.
     */
    public void onLevelComplete() {
        saveGame(GameCanvas.columns, GameCanvas.rows, canvas.grid);
    }

    /**
     * The store's record as a stream, or null when there is none.
     */
    static DataInputStream read(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Makes data the store's record. Returns false when it can't be stored.
     */
    static boolean write(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }
}
