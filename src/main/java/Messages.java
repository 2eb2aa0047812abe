/**
 * Holds one footer text, naming the Menu command as the way back.
 */
public class Messages {
    public static String highScoreFooter = "Menu: back to the menu";
}
