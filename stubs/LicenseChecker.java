import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the store's licence service, which can't be had here. The service always refuses:
 * verifyOnStart never lets the game start and ends the MIDlet, as verifyOnExit does.
 */
public class LicenseChecker {
    private WRAPPER midlet;

    public LicenseChecker(MIDlet owner) {
    }

    public void setApplicationId(String applicationId) {
    }

    public void setMidlet(WRAPPER midlet) {
        this.midlet = midlet;
    }

    /**
     * Refused: the MIDlet ends without restart().
     */
    public void verifyOnStart() {
        midlet.finishDestroy();
    }

    public void verifyOnExit() {
        midlet.finishDestroy();
    }
}
