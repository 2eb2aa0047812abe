/*
 * Walks the help screen with the phone's keys and commands, telling which view shows by the
 * selected row's blue, either at the top-left pixel or anywhere on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class HelpTest extends Phone {
    @Test
    public void topicsOpenTheirTextsAndTheKeyGuide() throws Exception {
        start();
        select(Strings.helpLabel);
        waitFor("the help topics", () -> current() instanceof HelpCanvas);
        Canvas help = (Canvas) current();
        // The selected topic's row is blue.
        assertEquals(0x0000ff, pixel(1, 1));

        // Down moves the selection to the second topic, whose form must carry its title and
        // helpTextTwo.
        press(help.getKeyCode(Canvas.DOWN));
        press(help.getKeyCode(Canvas.FIRE));
        waitFor("the topic's text", () -> current() instanceof Form);
        assertEquals(Strings.helpTopics[1], current().getTitle());
        assertEquals(Strings.helpTextTwo, ((StringItem) ((Form) current()).get(0)).getText());
        command(Strings.helpFormBackLabel);
        waitFor("the help topics", () -> current() == help);

        // Up from the first topic wraps to the fourth, the key guide.
        press(help.getKeyCode(Canvas.UP));
        press(help.getKeyCode(Canvas.UP));
        press(help.getKeyCode(Canvas.FIRE));
        // The key guide draws no blue row while the same canvas stays current, so the blue
        // vanishing alone marks the switch.
        waitFor("the key guide", () -> !shows(0x0000ff));
        assertSame(help, current());
        command(Strings.backLabel);
        waitFor("the help topics", () -> shows(0x0000ff));
        // Back at the list, the selection is still on the fourth topic, so the first row is no
        // longer blue.
        assertNotEquals(0x0000ff, pixel(1, 1));
        command(Strings.backLabel);
        waitFor("the main menu", () -> current() == midlet.mainMenu);
    }
}
