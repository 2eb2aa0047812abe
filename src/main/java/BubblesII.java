/*
 * Runs the game's MIDlet screens: startApp shows the game canvas first, and initialize later
 * builds the commands, settings form and main menu, loads stored settings and images, and wires
 * the screens to commandAction. commandAction is the single dispatcher. It picks a branch by label
 * for both list selections and commands, switches the current screen, starts arcade or puzzle
 * games, and saves or loads through gameStore. While a game runs, setupGameMenu turns the main
 * list into a game menu, and resetMainMenu turns it back. initialize needs display and gameCanvas
 * from startApp, and destroyApp hands shutdown to WRAPPER.shutdown.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class BubblesII extends MIDlet implements CommandListener {
    private Command settingsBackCommand;
    private Command exitCommand;
    public Command saveCommand;
    private Command helpBackCommand;
    private Command listBackCommand;
    public Command resumeCommand;
    private GameCanvas gameCanvas;
    private HelpCanvas helpCanvas;
    /**
     * Set in initialize once the screen is ready, and cleared only through clearStarted.
     */
    public boolean started;
    private Form settingsForm;
    private ChoiceGroup settingsGroup;
    public List mainMenu;
    public Display display;

    /**
     * Created in initialize and null until then, which is why destroyApp checks it before saving.
     */
    public GameStore gameStore;

    static {
        System.gc();
    }

    public final void clearStarted() {
        started = false;
    }

    /**
     * Settings are saved before the display is cleared. WRAPPER.shutdown then either runs the exit
     * check or calls notifyDestroyed, so this method does not end the MIDlet directly. Before
     * initialize has created gameStore there are no settings to save.
     */
    public void destroyApp(boolean unconditional) {
        if (gameStore != null) {
            gameStore.saveSettings();
        }
        display.setCurrent(null);
        WRAPPER.shutdown(this);
    }

    public void pauseApp() {
    }

    /**
     * Only the display and game canvas are created here. Menus, commands and stored settings are
     * built later in initialize. A failure is swallowed and leaves nothing on screen.
     * When the platform resumes the MIDlet after a pause, the running canvas and game are kept.
     */
    public void startApp() {
        if (gameCanvas != null) {
            return;
        }
        try {
            System.gc();
            new Strings();
            display = Display.getDisplay(this);
            gameCanvas = new GameCanvas(this);
            display.setCurrent(gameCanvas);
        } catch (Exception ex) {}
    }

    /**
     * Must run after startApp has created display and gameCanvas. Settings are loaded before the
     * settings checkboxes are built, so the checkboxes show the stored values. Any exception stops
     * setup at that point and is ignored, which can leave later menus and commands unbuilt.
     */
    public final void initialize() {
        try {
            gameCanvas.initScreen();
            started = true;

            gameStore = new GameStore(gameCanvas);
            gameStore.loadSettings();

            Command aboutCommand = new Command(Strings.aboutLabel, Command.SCREEN, 2);
            Command endGameCommand = new Command(Strings.endGameLabel, Command.SCREEN, 1);
            Command arcadeCommand = new Command("New Arcad Game", Command.SCREEN, 0);
            Command puzzleCommand = new Command("New Puzzle Game", Command.SCREEN, 0);
            // Attached to the game canvas below; its label, Strings.menuLabel, brings the main
            // menu back from a game.
            listBackCommand = new Command(Strings.menuLabel, Command.SCREEN, 1);
            saveCommand = new Command(Strings.saveLabel, Command.SCREEN, 0);
            Command loadCommand = new Command(Strings.loadLabel, Command.SCREEN, 2);
            settingsBackCommand = new Command(Strings.backLabel, Command.BACK, 1);
            Command continueCommand = new Command(Strings.continueLabel, Command.SCREEN, 0);
            Command helpCommand = new Command(Strings.helpLabel, Command.BACK, 1);
            Command highScoresCommand = new Command(Strings.highScoresLabel, Command.SCREEN, 3);
            resumeCommand = new Command(Strings.resumeLabel, Command.BACK, 1);
            exitCommand = new Command(Strings.exitLabel, Command.SCREEN, 1);
            helpBackCommand = new Command(Strings.helpBackLabel, Command.BACK, 1);
            Command settingsCommand = new Command(Strings.settingsLabel, Command.SCREEN, 2);

            helpCanvas = new HelpCanvas(this);
            settingsForm = new Form("");
            settingsForm.addCommand(settingsBackCommand);
            settingsForm.setCommandListener(this);
            // Index 0 is low power and index 1 is sound; the settings back branch of commandAction
            // reads the same indexes.
            String[] array = {Strings.lowPowerOption, Strings.soundOption};
            settingsGroup = new ChoiceGroup(Strings.settingsLabel, ChoiceGroup.MULTIPLE, array, null);
            settingsGroup.setSelectedIndex(0, GameCanvas.lowPowerDevice);
            settingsGroup.setSelectedIndex(1, GameCanvas.sfxEnabled);
            settingsForm.append(settingsGroup);

            mainMenu = new List("Bubbles", List.IMPLICIT);
            mainMenu.append("New Arcad Game", null);
            mainMenu.append("New Puzzle Game", null);
            // The load entry is listed only when a saved game exists, so the menu starts with six
            // or seven entries.
            if (!GameStore.isSaveSlotEmpty()) {
                mainMenu.append(Strings.loadLabel, null);
            }
            mainMenu.append(Strings.highScoresLabel, null);
            mainMenu.append(Strings.settingsLabel, null);
            mainMenu.append(Strings.helpLabel, null);
            mainMenu.append(Strings.aboutLabel, null);

            gameCanvas.loadImages();

            gameCanvas.addCommand(listBackCommand);
            gameCanvas.setCommandListener(this);
            mainMenu.setCommandListener(this);
            // Marks loading as complete before the repaint request.
            GameCanvas.loadedCount = GameCanvas.requiredLoads;
            gameCanvas.requestRepaint();
        } catch (Exception e){};
    }

    /**
     * For the main list, the text of the selected entry serves as the label, so a list row and a
     * command with the same string reach the same branch. Labels are compared with ==, so each
     * must be the very String instance held in Strings or the same literal. An equal but separate
     * string matches no branch and does nothing. Example: picking the settings row yields
     * Strings.settingsLabel and shows settingsForm.
     */
    public void commandAction(Command cmd, Displayable disp) {
        try {
            String label = ((disp == mainMenu) ? mainMenu.getString(mainMenu.getSelectedIndex()) : cmd.getLabel());
            // Comes from the help form's back command, whose listener is this MIDlet, and returns
            // to the topic canvas.
            if (label == Strings.helpFormBackLabel) {
                display.setCurrent(helpCanvas);
            } else if (label == Strings.backLabel) {
                // Back from the settings form copies both checkboxes into the static flags before
                // saving, so the stored settings match what was ticked.
                GameCanvas.lowPowerDevice = settingsGroup.isSelected(0);
                GameCanvas.sfxEnabled = settingsGroup.isSelected(1);
                gameStore.saveSettings();
                display.setCurrent(mainMenu);
            } else if (label == Strings.debugLabel) {
                // Starts a reset board flagged as over, with the debug overlay, in state 12 like a
                // new game.
                gameCanvas.resetGame();
                gameCanvas.gameOver = true;
                gameCanvas.debugOverlay = true;
                gameCanvas.state = 12;
                display.setCurrent(gameCanvas);
            } else if (label == Strings.exitLabel) {
                destroyApp(false);
            } else if (label == Strings.helpBackLabel) {
                display.setCurrent(mainMenu);
            } else if (label == Strings.aboutLabel) {
                Form aboutForm = new Form(Strings.aboutTitle);
                aboutForm.append(new StringItem("", Strings.aboutText));
                aboutForm.addCommand(helpBackCommand);
                aboutForm.addCommand(exitCommand);
                aboutForm.setCommandListener(this);
                display.setCurrent(aboutForm);
            } else if (label == Strings.menuLabel) {
                display.setCurrent(mainMenu);
            } else if (label == "New Arcad Game") {
                gameCanvas.gameOver = false;
                GameCanvas.riseMode = 1;
                gameCanvas.level = 1;
                gameCanvas.resetGame();
                setupGameMenu();
                gameCanvas.state = 12;
                display.setCurrent(gameCanvas);
            } else if (label == "New Puzzle Game") {
                gameCanvas.gameOver = false;
                GameCanvas.riseMode = 0;
                gameCanvas.level = 0;
                gameCanvas.resetGame();
                setupGameMenu();
                gameCanvas.state = 12;
                display.setCurrent(gameCanvas);
            } else if (label == Strings.endGameLabel) {
                // Restores the idle menu and puts the canvas back in state 0.
                resetMainMenu();
                gameCanvas.state = 0;
                display.setCurrent(mainMenu);
            } else if (label == Strings.settingsLabel) {
                display.setCurrent(settingsForm);
            } else if (label == Strings.helpLabel) {
                display.setCurrent(helpCanvas);
            } else if (label == Strings.saveLabel) {
                // Saves the board size and grid. Either alert is shown over the current screen,
                // which becomes current again when the alert is dismissed.
                if (!gameStore.saveGame(GameCanvas.columns, GameCanvas.rows, gameCanvas.grid)) {
                    Alert alert = new Alert(Strings.errorTitle, Strings.saveErrorMessage, null, AlertType.ERROR);
                    display.setCurrent(alert);
                } else {
                    Alert alert = new Alert(Strings.saveLabel, Strings.saveDoneMessage, null, AlertType.CONFIRMATION);
                    display.setCurrent(alert);
                }
            } else if (label == Strings.loadLabel) {
                // The first load works as a check, and its result decides the branch. On success
                // the game menu is set up, the board is reset, and the grid is loaded again so the
                // saved pieces come after the reset. State 16 then shows the board.
                if (!gameStore.loadGame(gameCanvas.grid)) {
                    Alert alert = new Alert(Strings.errorTitle, Strings.loadErrorMessage, null, AlertType.ERROR);
                    display.setCurrent(alert);
                } else {
                    setupGameMenu();
                    gameCanvas.resetGame();
                    gameStore.loadGame(gameCanvas.grid);
                    gameCanvas.state = 16;
                    display.setCurrent(gameCanvas);
                }
            } else if (label == Strings.continueLabel) {
                display.setCurrent(gameCanvas);
            } else if (label == Strings.highScoresLabel || label == Strings.resumeLabel) {
                System.gc();
                gameCanvas.showHighScore();
                display.setCurrent(gameCanvas);
            }
        } catch (Exception e) {}
    }

    /**
     * Deletes only the first entry whose text is the same instance as itemName; with no match the
     * list is unchanged.
     */
    private static void removeListItem(List l, String itemName) {
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i) == itemName) {
                l.delete(i);
                break;
            }
        }
    }

    public final void showMainMenu() {
        display.setCurrent(mainMenu);
    }

    /**
     * Puts Continue and then End Game at the top, and hides the new-game, load and high-score entries
     * while a game is active.
     */
    private void setupGameMenu() {
        gameCanvas.addCommand(saveCommand);
        mainMenu.insert(0, Strings.endGameLabel, null);
        mainMenu.insert(0, Strings.continueLabel, null);
        removeListItem(mainMenu, "New Arcad Game");
        removeListItem(mainMenu, "New Puzzle Game");
        removeListItem(mainMenu, Strings.loadLabel);
        removeListItem(mainMenu, Strings.highScoresLabel);
    }

    /**
     * Inserts at index 0 in reverse order, so the list reads "New Arcad Game", "New Puzzle Game",
     * load if a save exists, high scores, then the remaining entries.
     * The list changes only while it is the game menu, which starts with Continue, so a second
     * call adds no entry twice.
     */
    public final void resetMainMenu() {
        gameCanvas.removeCommand(saveCommand);
        if (mainMenu.getString(0) != Strings.continueLabel) {
            return;
        }
        removeListItem(mainMenu, Strings.endGameLabel);
        removeListItem(mainMenu, Strings.continueLabel);
        mainMenu.insert(0, Strings.highScoresLabel, null);
        if (!GameStore.isSaveSlotEmpty()) {
            mainMenu.insert(0, Strings.loadLabel, null);
        }
        mainMenu.insert(0, "New Puzzle Game", null);
        mainMenu.insert(0, "New Arcad Game", null);
    }
}
