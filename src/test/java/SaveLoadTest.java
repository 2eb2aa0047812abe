/*
 * Tests saving and loading a game through the MIDlet's commands, using the helpers it inherits
 * from Phone. board() snapshots the grid so that a saved board can be compared with the loaded
 * one. load() sends the Load command itself, and loadFails() expects an error alert followed by a
 * return to an idle main menu. The tests cover a round trip across a restart, loads that fail with
 * nothing saved or with a save for a wider board, and the save that is made when a level is
 * completed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class SaveLoadTest extends Phone {
    /**
     * Copies each column separately, cut or zero-padded to GameCanvas.rows, so later writes to
     * canvas.grid leave the snapshot unchanged.
     */
    private byte[][] board() {
        byte[][] board = new byte[GameCanvas.columns][];
        for (int column = 0; column < board.length; column++) {
            board[column] = java.util.Arrays.copyOf(canvas.grid[column], GameCanvas.rows);
        }
        return board;
    }

    private void load() throws Exception {
        // The menu offers Load only while a game is saved, so the test gives the command itself.
        midlet.commandAction(new Command(Strings.loadLabel, Command.SCREEN, 2), canvas);
    }

    @Test
    public void aSavedGameComesBackAfterAStart() throws Exception {
        start();
        newGame("New Puzzle Game");
        // A score of 42 cannot come from a fresh game, so seeing it after the load shows that the
        // score was restored.
        canvas.score = 42;
        byte[][] saved = board();
        command(Strings.saveLabel);
        waitFor("the saved alert", () -> current() instanceof Alert);
        assertEquals(AlertType.CONFIRMATION, ((Alert) current()).getType());
        display().commandAction(Alert.DISMISS_COMMAND, current());
        waitFor("the game", () -> current() == canvas);
        assertEquals(1, canvas.state);
        endGame();
        // Once a save exists, the third menu entry reads Load.
        assertEquals(Strings.loadLabel, midlet.mainMenu.getString(2));

        start();
        assertEquals(Strings.loadLabel, midlet.mainMenu.getString(2));
        // Set before loading so that the load can be seen resetting riseMode to 0.
        GameCanvas.riseMode = 1;
        select(Strings.loadLabel);
        waitFor("the loaded game", () -> current() == canvas && canvas.state == 1);
        assertArrayEquals(saved, board());
        assertEquals(42, canvas.score);
        assertEquals(1, canvas.level);
        assertEquals(0, GameCanvas.riseMode);
        // The first entry becomes Continue while a loaded game is running.
        assertEquals(Strings.continueLabel, midlet.mainMenu.getString(0));
    }

    private void loadFails() throws Exception {
        load();
        waitFor("the load error", () -> current() instanceof Alert);
        assertEquals(AlertType.ERROR, ((Alert) current()).getType());
        display().commandAction(Alert.DISMISS_COMMAND, current());
        waitFor("the main menu", () -> current() == midlet.mainMenu);
        assertEquals(0, canvas.state);
        // The first entry stays "New Arcad Game" rather than Continue, which shows that no game
        // was left running.
        assertEquals("New Arcad Game", midlet.mainMenu.getString(0));
    }

    @Test
    public void loadFailsWithNoGameOrOneForAnotherBoard() throws Exception {
        start();
        loadFails();
        // The save itself succeeds with columns + 1, but loadGame rejects it because it does not
        // match the current grid, so a stored board must match the board size.
        assertTrue(midlet.gameStore.saveGame(GameCanvas.columns + 1, GameCanvas.rows, canvas.grid));
        assertFalse(midlet.gameStore.loadGame(canvas.grid));
        loadFails();
    }

    @Test
    public void completingALevelSavesTheLevelReached() throws Exception {
        start();
        newGame("New Puzzle Game");
        clearTheLastCluster();
        byte[][] levelStart = board();
        endGame();

        load();
        waitFor("the loaded game", () -> canvas.state == 1);
        // Completing level 1 saves the state at the start of level 2, with a score of 25.
        assertEquals(2, canvas.level);
        assertEquals(25, canvas.score);
        assertArrayEquals(levelStart, board());
    }
}
