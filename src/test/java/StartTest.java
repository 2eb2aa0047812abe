import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
}
