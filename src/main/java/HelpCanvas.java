/*
 * Shows a menu of help topics on a canvas; up and down move through it, and fire or the select
 * command picks a topic. The first three topics fill one shared form with their text and title and
 * show it, while the fourth switches this canvas to a key guide image. The form's back command is
 * handled by the MIDlet, whose helpFormBackLabel branch shows this canvas again. The back command
 * on the canvas closes the key guide first and otherwise returns to the main menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class HelpCanvas extends Canvas implements CommandListener {
    /**
     * Only its length is used, as the topic count for drawing and for wrapping the selection.
     */
    private String[] labels;
        private static String helpTextTwo;
        private static String helpTextOne;
        private static String helpTextThree;
        private Font font;
        private int height;
        private int selectedIndex;
        private int width;
        /**
         * When true, paint draws the key guide and keyPressed stops moving the selection.
         */
        private boolean showingKeyGuide;
        private Command topicsCommand;
        private Command selectCommand;
        private StringItem helpText;
        private Form helpForm;
        private BubblesII owner;
        /**
         * Starts at 0 and holds the position reached in the key sequence checked in keyPressed, or
         * -1 after a wrong key.
         */
        private int keySequence;

        public HelpCanvas(BubblesII midlet) {
            helpTextTwo = Strings.helpTextTwo;
            helpTextOne = Strings.helpTextOne;
            helpTextThree = Strings.helpTextThree;
            labels = new String[Strings.helpTopics.length];
            owner = midlet;
            showingKeyGuide = false;

            topicsCommand = new Command(Strings.helpFormBackLabel, Command.BACK, 1);
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
            helpText = new StringItem("", "");
            helpForm = new Form("");
            helpForm.addCommand(topicsCommand);
            helpForm.append(helpText);
            // The MIDlet listens to this form, so topicsCommand is handled in
            // BubblesII.commandAction rather than here.
            helpForm.setCommandListener(midlet);
            selectCommand = new Command(Strings.selectLabel, Command.SCREEN, 0);
            Command backCommand = new Command(Strings.backLabel, Command.BACK, 1);
            addCommand(selectCommand);
            addCommand(backCommand);
            setCommandListener(this);
        }

        public final void commandAction(Command command, Displayable displayable) {
            String cmd = command.getLabel();
            if (cmd == Strings.selectLabel) {
                // A selection outside 0 to 3 does nothing.
                switch (selectedIndex) {
                    case 0:
                        System.gc();
                        helpText.setText(helpTextOne);
                        helpForm.setTitle(Strings.helpTopics[0]);
                        owner.display.setCurrent(helpForm);
                        break;
                    case 1:
                        System.gc();
                        helpText.setText(helpTextTwo);
                        helpForm.setTitle(Strings.helpTopics[1]);
                        owner.display.setCurrent(helpForm);
                        break;
                    case 2:
                        System.gc();
                        helpText.setText(helpTextThree);
                        helpForm.setTitle(Strings.helpTopics[2]);
                        owner.display.setCurrent(helpForm);
                        break;
                    case 3:
                        showingKeyGuide = true;
                        repaint();
                        break;
                }
            } else if (cmd == Strings.backLabel) {
                // Back first closes the key guide and returns to the main menu only when the topic
                // list is showing.
                if (showingKeyGuide) {
                    showingKeyGuide = false;
                    repaint();
                } else {
                    owner.display.setCurrent(owner.mainMenu);
                }
            }
        }

        /**
         * Rows are one font height tall and start every font height plus 4 pixels. The selected
         * row is filled blue with light text, and the others are the reverse. Example: with a 20
         * pixel font, row 2 starts at y = 48. Each title is centred by subtracting its width from
         * the canvas width and halving the result.
         */
        public final void paint(Graphics g) {
            g.setColor(0xfcfcfc);
            height = getHeight();
            width = getWidth();
            g.fillRect(0, 0, width, height);
            g.setColor(0x000000);
            if (!showingKeyGuide) {
                for (int i = 0; i < labels.length; i++) {
                    g.setFont(font);
                    if (i == selectedIndex) {
                        g.setColor(0x0000ff);
                    } else {
                        g.setColor(0xfcfcfc);
                    }
                    g.fillRect(0, (font.getHeight() + 4) * i, width, font.getHeight());
                    if (i == selectedIndex) {
                        g.setColor(0xfcfcfc);
                    } else {
                        g.setColor(0x0000ff);
                    }
                    g.drawString(Strings.helpTopics[i], (getWidth() - font.stringWidth(Strings.helpTopics[i])) / 2, (font.getHeight() + 4) * i, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                try {
                    // The image is loaded on every paint while the guide shows; if loading fails,
                    // only the light background is left.
                    Image helpImage = Image.createImage("/7650/keyguide.png");
                    g.drawImage(helpImage, (width - helpImage.getWidth()) / 2, (height - helpImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
                } catch (Exception e) {
                }
            }
        }

        public final void keyPressed(int keyCode) {
            // While the key guide shows, keys never move the selection. Each expected key advances
            // keySequence by one, and a wrong key sets it to -1. From -1 only one key brings it
            // back to 0. The final key repaints without resetting keySequence, so pressing it
            // again repaints again.
            if (showingKeyGuide) {
                // key sequence entered while the key guide is shown
                switch (keySequence) {
                    case -1:
                        if (keyCode == '9') {
                            keySequence += 1;
                        }
                        break;
                    case 0:
                        if (keyCode == '4') {
                            keySequence += 1;
                            break;
                        }
                        keySequence = -1;
                        break;
                    case 1:
                        if (keyCode == '7') {
                            keySequence += 1;
                            break;
                        }
                        keySequence = -1;
                        break;
                    case 2:
                        if (keyCode == '6') {
                            keySequence += 1;
                            break;
                        }
                        keySequence = -1;
                        break;
                    case 3:
                        if (keyCode == '8') {
                            keySequence += 1;
                            break;
                        }
                        keySequence = -1;
                        break;
                    case 4:
                        if (keyCode == '7') {
                            repaint();
                            return;
                        }
                        keySequence = -1;
                        break;
                }
                return;
            }
            // UP and DOWN wrap around: with four topics, UP at 0 gives 3 and DOWN at 3 gives 0.
            switch (getGameAction(keyCode)) {
                case(UP) :
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = labels.length - 1;
                    }
                    repaint();
                    break;
                case(DOWN) :
                    selectedIndex++;
                    if (selectedIndex == labels.length) {
                        selectedIndex = 0;
                    }
                    repaint();
                    break;
                case(FIRE) :
                    // Fire acts like the select command; commandAction does not read the null
                    // displayable.
                    commandAction(selectCommand, null);
            }
        }
}
