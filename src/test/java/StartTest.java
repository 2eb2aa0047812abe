/*
 * Checks the start-up paths: the splash screen stays up until a key is pressed and then shows the
 * six-entry main menu, and a pause followed by a resume leaves the running puzzle game on screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest extends Phone {
    @Test
    public void splashWaitsForAKeyThenShowsTheMainMenu() throws Exception {
        startSplash();
        assertEquals(19, canvas.state);
        press('5');
        waitFor("the main menu", () -> current() == midlet.mainMenu);
        assertEquals(0, canvas.state);
        assertArrayEquals(new String[] {"New Arcad Game", "New Puzzle Game", "High Scores", "Settings", "Help", "About"}, menu());
    }

    @Test
    public void aResumeAfterAPauseKeepsTheRunningGame() throws Exception {
        start();
        newGame("New Puzzle Game");
        MIDletAccess phone = MIDletBridge.getMIDletAccess(midlet);
        phone.pauseApp();
        phone.startApp();
        // A fixed wait is used because the expected result is no change, so there is no new screen
        // for waitFor to detect.
        Thread.sleep(500);
        assertSame(canvas, current());
        assertEquals(1, canvas.state);
    }
}
