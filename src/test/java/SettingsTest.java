/*
 * Checks that the low-power and sound checkboxes in the settings form are kept across restarts of
 * the MIDlet. openSettings() opens the form and checks the order of its options. tick() sets both
 * boxes, leaves with Back and then reads the static flags on GameCanvas. The test sees both boxes
 * clear at first, ticks them, restarts and finds them set, then clears them and finds them clear
 * after another restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SettingsTest extends Phone {
    private ChoiceGroup openSettings() throws Exception {
        select(Strings.settingsLabel);
        waitFor("the settings form", () -> current() instanceof Form);
        ChoiceGroup group = (ChoiceGroup) ((Form) current()).get(0);
        assertEquals(Strings.lowPowerOption, group.getString(0));
        assertEquals(Strings.soundOption, group.getString(1));
        return group;
    }

    private void tick(boolean lowPower, boolean sound) throws Exception {
        ChoiceGroup group = openSettings();
        group.setSelectedIndex(0, lowPower);
        group.setSelectedIndex(1, sound);
        // The choices are applied on Back, so the flags are checked only after the main menu
        // returns.
        command(Strings.backLabel);
        waitFor("the main menu", () -> current() == midlet.mainMenu);
        assertEquals(lowPower, GameCanvas.lowPowerDevice);
        assertEquals(sound, GameCanvas.sfxEnabled);
    }

    @Test
    public void theCheckboxesAreKeptAcrossStarts() throws Exception {
        start();
        ChoiceGroup group = openSettings();
        assertFalse(group.isSelected(0) || group.isSelected(1));
        command(Strings.backLabel);
        waitFor("the main menu", () -> current() == midlet.mainMenu);

        tick(true, true);
        // Starting again proves that the ticks outlive the form, not just its open instance.
        start();
        group = openSettings();
        assertTrue(group.isSelected(0) && group.isSelected(1));
        command(Strings.backLabel);

        tick(false, false);
        start();
        group = openSettings();
        assertFalse(group.isSelected(0) || group.isSelected(1));
    }
}
