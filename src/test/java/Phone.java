import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the MIDlet in a headless MicroEmulator, as org.microemu.app.Headless does with
 * --rms memory --appclassloader system, and drives it through the keys, the commands and the
 * display, as the phone does.
 */
public abstract class Phone {
    protected RecordStoreManager store = new MemoryRecordStoreManager();
    protected BubblesII midlet;
    protected GameCanvas canvas;

    /**
     * Starts midletClass over this test's record store, in a new emulator. The game's static
     * fields are set back to what a new VM gives them first.
     */
    protected MIDlet launch(String midletClass) throws Exception {
        GameCanvas.loadedCount = 0;
        GameCanvas.lowPowerDevice = false;
        GameCanvas.sfxEnabled = false;
        // The calling thread then acts for the new MIDlet only, as the phone's event thread does.
        MIDletBridge.setThreadMIDletContext(null);
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        emulator.initParams(new ArrayList<Object>(Arrays.asList("--rms", "memory", "--appclassloader", "system", midletClass)),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.setRecordStoreManager(store);
        emulator.initMIDlet(true);
        return MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Starts BubblesII and waits on its splash until every load is counted.
     */
    protected void startSplash() throws Exception {
        midlet = (BubblesII) launch("BubblesII");
        waitFor("the splash", () -> midlet.display != null && midlet.display.getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas) midlet.display.getCurrent();
        waitFor("all loads", () -> GameCanvas.loadedCount >= GameCanvas.requiredLoads);
    }

    /**
     * Starts BubblesII and passes its splash with a key, to the main menu.
     */
    protected void start() throws Exception {
        stop();
        startSplash();
        press('5');
        waitFor("the main menu", () -> current() == midlet.mainMenu);
    }

    /**
     * Closes the running BubblesII as the phone does, through destroyApp.
     */
    @After
    public void stop() throws Exception {
        if (midlet != null && MIDletBridge.getMIDletContext(midlet) != null) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        // The game's thread never ends; state 0 only idles.
        if (canvas != null) {
            canvas.state = 0;
        }
    }

    protected Displayable current() {
        return midlet.display.getCurrent();
    }

    protected DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    protected void press(int key) throws InterruptedException {
        hold(key, 100);
    }

    protected void hold(int key, long milliseconds) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(milliseconds);
        display().keyReleased(key);
        Thread.sleep(100);
    }

    /**
     * The current canvas as the display paints it now, one colour a pixel, row by row.
     */
    protected int[] screen() {
        Canvas screen = (Canvas) current();
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        display().paint(image.getGraphics());
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        image.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    protected int pixel(int x, int y) {
        return screen()[y * current().getWidth() + x];
    }

    protected boolean shows(int colour) {
        for (int rgb : screen()) {
            if (rgb == colour) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empties the board while the set waits at the bottom.
     */
    protected void clearBoard() {
        for (int column = 0; column < GameCanvas.columns; column++) {
            for (int row = 0; row < GameCanvas.rows; row++) {
                canvas.grid[column][row] = -1;
            }
        }
    }

    protected String[] menu() {
        String[] entries = new String[midlet.mainMenu.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = midlet.mainMenu.getString(i);
        }
        return entries;
    }

    /**
     * Picks the main-menu entry whose text is label, as the list's select does.
     */
    protected void select(String label) {
        int index = Arrays.asList(menu()).indexOf(label);
        assertTrue(label + " in " + Arrays.toString(menu()), index >= 0);
        midlet.mainMenu.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, midlet.mainMenu);
    }

    /**
     * Gives the command with that label to the current screen's listener.
     */
    protected void command(String label) {
        display().commandAction(new Command(label, Command.SCREEN, 1), current());
    }

    /**
     * Starts a new game from the main menu and waits until its first set waits at the bottom.
     */
    protected void newGame(String label) throws Exception {
        select(label);
        waitFor("the game", () -> current() == canvas && (canvas.state == 1 || canvas.state == 2));
    }

    /**
     * Leaves three bubbles of one colour above the waiting pair, which takes that colour, and
     * launches it: the five bubbles clear, and the empty board completes the level.
     */
    protected void launchAtTheLastCluster() throws Exception {
        clearBoard();
        for (int column = 4; column <= 6; column++) {
            canvas.grid[column][0] = 0;
        }
        canvas.state = 14;
        waitFor("the new set", () -> canvas.state == 1);
        press('2');
    }

    protected void clearTheLastCluster() throws Exception {
        int next = canvas.level + 1;
        launchAtTheLastCluster();
        waitFor("the next level's set", () -> canvas.level == next && canvas.state == 1);
    }

    /**
     * Ends the game through the game menu, and waits until the game's loop idles.
     */
    protected void endGame() throws Exception {
        command(Strings.menuLabel);
        select(Strings.endGameLabel);
        waitFor("the main menu", () -> current() == midlet.mainMenu);
        Thread.sleep(200);
    }

    /**
     * Fills the column above the waiting set and launches it, which ends the game.
     */
    protected void fillAColumn() throws Exception {
        for (int row = 0; row < GameCanvas.rows - 1; row++) {
            canvas.grid[GameCanvas.columns / 2][row] = (byte) (row % 2);
        }
        canvas.state = 14;
        waitFor("the set", () -> canvas.state == 1);
        press('2');
        waitFor("the game over box", () -> canvas.state == 0);
    }

    /**
     * After a game over whose score does not enter the table: once the main menu's entries are
     * back, the Game Over box still shows, and the Menu command goes to the main menu.
     */
    protected void leaveTheGameOverBox() throws Exception {
        waitFor("the main menu's entries", () -> midlet.mainMenu.getString(0).equals("New Arcad Game"));
        assertSame(canvas, current());
        command(Strings.menuLabel);
        waitFor("the main menu", () -> current() == midlet.mainMenu);
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
