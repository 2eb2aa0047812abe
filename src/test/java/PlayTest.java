/*
 * Plays through the game's rules on the emulated phone: each level's starting board, how Arcade
 * and Puzzle sets start moving, bursting and scoring, the level box and pauses, the level cycle,
 * the keys, and the Puzzle rule that moves the board down. Tests set up positions and read results
 * straight from the canvas's grid, score and level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends Phone {
    /**
     * Counts filled rows down column 0 until its first empty cell, marked -1.
     */
    private int filledRows() {
        int filled = 0;
        while (canvas.grid[0][filled] != -1) {
            filled++;
        }
        return filled;
    }

    @Test
    public void newGamesFillTheBoardAndOnlyArcadeLaunchesTheSets() throws Exception {
        start();
        newGame("New Puzzle Game");
        assertEquals(1, canvas.level);
        assertEquals(3, filledRows());
        // A second later the Puzzle set still waits, since Puzzle sets move only on a key.
        Thread.sleep(1000);
        assertEquals(1, canvas.state);
        endGame();

        newGame("New Arcad Game");
        assertEquals(3, filledRows());
        waitFor("the set to rise", () -> canvas.state == 2);
    }

    @Test
    public void aClusterOfThreeClearsScoresAndTheEmptyBoardCompletesTheLevel() throws Exception {
        start();
        newGame("New Puzzle Game");
        clearTheLastCluster();
        // Five bubbles on level 1 at 5 points each; level 2 then starts with 4 rows and sets of
        // three.
        assertEquals(5 * 5, canvas.score);
        assertEquals(4, filledRows());
        assertEquals(3, canvas.pieceCount);
    }

    @Test
    public void aPauseDuringTheLevelBoxHoldsTheNextLevelUntilResumed() throws Exception {
        start();
        newGame("New Puzzle Game");
        launchAtTheLastCluster();
        waitFor("the level box", () -> canvas.state == 9);
        // 0 during the level box pauses: after 3.5 seconds the level is still 1, and a second 0
        // lets level 2 start.
        press('0');
        Thread.sleep(3500);
        assertEquals(1, canvas.level);
        assertEquals(0, canvas.state);
        press('0');
        waitFor("the next level's set", () -> canvas.state == 1);
        assertEquals(2, canvas.level);
    }

    @Test
    public void theLevelAfterTwentyThreeStartsAgainWithTwoRows() throws Exception {
        start();
        newGame("New Puzzle Game");
        canvas.level = 23;
        clearTheLastCluster();
        // Level 24 takes the third step of the rows cycle, 2 rows.
        assertEquals(2, filledRows());
    }

    @Test
    public void keysMoveRotateSwapAndDropTheSet() throws Exception {
        start();
        newGame("New Puzzle Game");
        clearBoard();
        // Held, 4 moves the set left to the wall, where it lands at the top.
        hold('4', 4000);
        waitFor("the landing", () -> canvas.grid[0][0] != -1 && canvas.grid[1][0] != -1);
        waitFor("the next set", () -> canvas.state == 1);
        clearBoard();
        hold('6', 4000);
        waitFor("the landing", () -> canvas.grid[9][0] != -1 && canvas.grid[10][0] != -1);

        // Swapping shifts the colours of the waiting pair.
        int left;
        int right;
        // Resample until the pair has two colours, since swapping equal colours would change no
        // pixel.
        do {
            waitFor("the next set", () -> canvas.state == 1);
            clearBoard();
            canvas.state = 14;
            waitFor("the new set", () -> canvas.state == 1);
            left = pixel(88, 168);
            right = pixel(104, 168);
        } while (left == right);
        press('5');
        assertEquals(right, pixel(88, 168));
        assertEquals(left, pixel(104, 168));

        // 2 launches the set, 8 stands it upright in column 6, and 2 held drops it fast.
        press('2');
        press('8');
        long launched = System.currentTimeMillis();
        hold('2', 1500);
        // Column 5 staying empty shows the set lies in column 6 alone; the time bound checks that
        // the held key sped the drop.
        waitFor("the landing", () -> canvas.grid[6][0] != -1 && canvas.grid[6][1] != -1);
        assertTrue(System.currentTimeMillis() - launched < 4000);
        assertEquals(-1, canvas.grid[5][0]);
    }

    @Test
    public void zeroPausesAndResumes() throws Exception {
        start();
        newGame("New Arcad Game");
        waitFor("the set to rise", () -> canvas.state == 2);
        press('0');
        waitFor("the pause", () -> canvas.state == 0);
        Thread.sleep(500);
        assertEquals(0, canvas.state);
        press('0');
        waitFor("the game", () -> canvas.state == 2);
    }

    @Test
    public void inPuzzleTheBoardMovesDownAfterTwoSetsThatClearNothing() throws Exception {
        start();
        newGame("New Puzzle Game");
        clearBoard();
        hold('4', 4000);
        waitFor("the next set", () -> canvas.grid[0][0] != -1 && canvas.state == 1);
        hold('6', 4000);
        // The two pairs move down to row 1, and row 0 gets new bubbles.
        waitFor("the board to move down", () -> canvas.grid[0][1] != -1);
        assertNotEquals(-1, canvas.grid[10][1]);
        assertNotEquals(-1, canvas.grid[5][0]);
        assertEquals(-1, canvas.grid[5][1]);
    }
}
