/*
 * Ends Puzzle games with chosen scores and checks what the high-score table stores, reading it
 * back through a new HighScores, which loads from the record store, so each check sees what was
 * written and not what one object holds in memory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class HighScoresTest extends Phone {
    /**
     * Sets the score and then ends the game by filling the middle column.
     */
    private void gameOverWith(int score) throws Exception {
        newGame("New Puzzle Game");
        canvas.score = score;
        fillAColumn();
    }

    private void enterName(String name) throws Exception {
        waitFor("the new high score form", () -> current() instanceof Form);
        assertEquals("New High Score", current().getTitle());
        ((TextField) ((Form) current()).get(0)).setString(name);
        // Resume submits the typed name and closes the form.
        command(Strings.resumeLabel);
        waitFor("the table", () -> current() == canvas && canvas.state == 18);
    }

    @Test
    public void aScoreThatEntersTheTableIsNamedAndKept() throws Exception {
        start();
        gameOverWith(120);
        enterName("ABC");
        command(Strings.menuLabel);
        waitFor("the main menu", () -> current() == midlet.mainMenu);

        start();
        select(Strings.highScoresLabel);
        waitFor("the table", () -> current() == canvas && canvas.state == 18);
        HighScores table = new HighScores();
        assertArrayEquals(new String[] {"ABC", "", "", "", ""}, table.names);
        assertArrayEquals(new int[] {120, 0, 0, 0, 0}, table.scores);
    }

    @Test
    public void anEmptyNameAddsNothingAndALowScoreGoesToTheMenu() throws Exception {
        start();
        gameOverWith(120);
        // An empty name stores nothing, so every score stays zero even though 120 qualified.
        enterName("");
        assertArrayEquals(new int[5], new HighScores().scores);
        command(Strings.menuLabel);
        waitFor("the main menu", () -> current() == midlet.mainMenu);

        // A score of 0 is not above the lowest zero, so no name form appears and the Game Over box
        // leads to the menu.
        gameOverWith(0);
        leaveTheGameOverBox();
    }

    @Test
    public void entriesTakeTheirPlaceByScoreAndTheLowestDropsOut() throws Exception {
        start();
        HighScores table = new HighScores();
        int[] scores = {50, 200, 10, 70, 60, 120};
        for (int i = 0; i < scores.length; i++) {
            table.add(scores[i], "P" + i);
        }
        // Six entries into five places: 120 arrives when the lowest is 10, so 10 drops and the
        // rest shift down. Qualifying needs strictly more than the lowest, 50.
        assertFalse(table.qualifies(50));
        assertTrue(table.qualifies(51));
        table = new HighScores();
        assertArrayEquals(new String[] {"P1", "P5", "P3", "P4", "P0"}, table.names);
        assertArrayEquals(new int[] {200, 120, 70, 60, 50}, table.scores);
    }
}
