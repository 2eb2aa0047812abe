/**
 * The texts the game shows. BubblesII and HelpCanvas match labels by reference (==), so every
 * label that picks a branch of its own has a text of its own.
 */
public class Strings {
    public static String aboutLabel = "About";
    /**
     * On the help canvas it leaves the key guide for the topic list, and leaves the list for the
     * main menu.
     */
    public static String backLabel = "Back";
    public static String continueLabel = "Continue";
    public static String debugLabel = "Debug";
    public static String endGameLabel = "End Game";
    public static String exitLabel = "Exit";
    /**
     * Carried by the About form's back command, which returns to the main menu, as MenuTest drives
     * it.
     */
    public static String helpBackLabel = "Done";
    /**
     * Carried by a help topic's text form; it returns to the topic list on the same help canvas.
     */
    public static String helpFormBackLabel = "Topics";
    public static String helpLabel = "Help";
    public static String highScoresLabel = "High Scores";
    public static String loadLabel = "Load";
    /**
     * Opens the main menu from a running game, and leaves the high-score table or the Game Over
     * box for it.
     */
    public static String menuLabel = "Menu";
    /**
     * Also submits the name typed into the new high-score form.
     */
    public static String resumeLabel = "Resume";
    public static String saveLabel = "Save";
    public static String selectLabel = "Select";
    public static String settingsLabel = "Settings";

    public static String aboutTitle = "Bubbles II";
    public static String aboutText = "Bubbles II, version 1.0.\nBurst the bubbles that hang from the top before they reach the bottom.";
    public static String errorTitle = "Error";
    public static String saveErrorMessage = "The game could not be saved.";
    public static String saveDoneMessage = "The game is saved.";
    public static String loadErrorMessage = "No saved game could be loaded.";

    public static String lowPowerOption = "Low power";
    public static String soundOption = "Sound";

    /**
     * Index 1 opens helpTextTwo in a form titled Scoring; the fourth topic, Keys, is drawn on the
     * help canvas itself, which stays current.
     */
    public static String[] helpTopics = {"Rules", "Scoring", "Levels", "Keys"};
    public static String helpTextOne = "Sets of bubbles rise from the bottom toward the bubbles that hang from the top, "
            + "and stop when they touch the board or the top. Three or more touching bubbles of one colour burst, "
            + "and the bubbles below them move up. Burst every bubble to complete the level. "
            + "When a column reaches the bottom, the game is over.\n"
            + "In an Arcade game each set rises by itself. In a Puzzle game a set waits until you move it or drop it, "
            + "and the board moves down one row after every second set that bursts nothing.";
    /**
     * Points per bubble are 4 plus the level: five bubbles burst on level 1 score 5 × 5 = 25,
     * which PlayTest checks.
     */
    public static String helpTextTwo = "Every bubble that bursts scores 5 points, and one point more for each level "
            + "after the first: 5 on level 1, 6 on level 2, 7 on level 3.\n"
            + "A score higher than the lowest of the five best enters the high-score table, "
            + "under a name of up to three characters.";
    /**
     * Starting rows repeat 3, 4, 2 with the level: level 24 is the third of its cycle, since 24
     * mod 3 is 0, so it starts with 2 rows, as PlayTest checks after level 23.
     */
    public static String helpTextThree = "Level 1 starts with 3 rows of bubbles, level 2 with 4 and level 3 with 2, "
            + "and so on in turn. The sets come as pairs on levels 1, 4, 7..., as trios on levels 2, 5, 8... "
            + "and as 2x2 squares on levels 3, 6, 9....\n"
            + "Levels 1 and 2 have 5 colours, and every third level adds one, up to 9; "
            + "a Puzzle game has one colour more.\n"
            + "Completing a level saves the game, so that Load goes on from the level reached.";
}
