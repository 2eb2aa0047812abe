/*
 * Checks how the main menu's entries change as games start and end, and that About, the high-score
 * table and Exit lead where they should.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends Phone {
    /**
     * The entries as the menu holds them when no game runs, matched by exact text.
     */
    private static final String[] MAIN_MENU = {"New Arcad Game", "New Puzzle Game", "High Scores", "Settings", "Help", "About"};

    @Test
    public void theGameMenuOffersContinueAndEndGame() throws Exception {
        start();
        newGame("New Arcad Game");
        command(Strings.menuLabel);
        waitFor("the main menu", () -> current() == midlet.mainMenu);
        // While a game runs, the menu offers Continue and End Game in place of the new-game
        // entries and High Scores.
        assertArrayEquals(new String[] {"Continue", "End Game", "Settings", "Help", "About"}, menu());
        select(Strings.continueLabel);
        waitFor("the game", () -> current() == canvas);
    }

    @Test
    public void everyEndOfAGameRestoresTheMainMenuOnce() throws Exception {
        start();
        // Two rounds of each way of ending, so an entry added or removed more than once would show
        // in the second comparison.
        for (int game = 0; game < 2; game++) {
            newGame("New Arcad Game");
            endGame();
            assertArrayEquals(MAIN_MENU, menu());

            newGame("New Puzzle Game");
            fillAColumn();
            leaveTheGameOverBox();
            assertArrayEquals(MAIN_MENU, menu());
        }
    }

    @Test
    public void theHighScoreTableStopsAndLeavesTheMainMenuAsItIs() throws Exception {
        start();
        select(Strings.highScoresLabel);
        waitFor("the table to stop", () -> current() == canvas && canvas.state == 0);
        assertArrayEquals(MAIN_MENU, menu());
    }

    @Test
    public void aboutShowsItsFormAndItsBackReturnsToTheMenu() throws Exception {
        start();
        select(Strings.aboutLabel);
        waitFor("the about form", () -> current() instanceof Form);
        assertEquals(Strings.aboutTitle, current().getTitle());
        command(Strings.helpBackLabel);
        waitFor("the main menu", () -> current() == midlet.mainMenu);
    }

    @Test
    public void exitSavesTheSettingsAndEndsTheMidlet() throws Exception {
        start();
        // launch sets this flag back to false, and the record store lives in the test's field
        // across launches, so true after the restart shows Exit saved the setting and startup
        // loaded it.
        GameCanvas.sfxEnabled = true;
        select(Strings.aboutLabel);
        waitFor("the about form", () -> current() instanceof Form);
        command(Strings.exitLabel);
        // No context left means the MIDlet has ended.
        assertNull(MIDletBridge.getMIDletContext(midlet));
        start();
        assertTrue(GameCanvas.sfxEnabled);
    }
}
