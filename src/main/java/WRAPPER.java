/*
 * Wraps the game MIDlet with a license check, run through LicenseChecker on first start and on
 * exit. The static verifying flag is set while a check is running and stops startApp from entering
 * the game; restart and finishDestroy clear it. restart then calls startApp again, which starts
 * the game because initialized is already set. finishDestroy ends the MIDlet instead.
 */
import javax.microedition.midlet.MIDlet;

public class WRAPPER extends BubblesII {
    private boolean initialized;
    /**
     * Static so that the static shutdown method can set it.
     */
    private static boolean verifying;

    public static void shutdown(MIDlet mlt) {
        // Only the wrapper gets the exit check; any other MIDlet is destroyed at once.
        if (mlt instanceof WRAPPER){
            verifying = true;
            LicenseChecker licensechecker = new LicenseChecker(mlt);
            licensechecker.setApplicationId("YOUR_APPLICATION_ID");
            licensechecker.setMidlet((WRAPPER)mlt);
            licensechecker.verifyOnExit();
        } else {
           mlt.notifyDestroyed();
        }
    }

    public final void finishDestroy() {
        verifying = false;
        notifyDestroyed();
    }

    public void startApp() {
        //Only the first start runs the license check;
        //later starts run the game unless a check is still in progress.
        if(initialized == true) {
            //Avoid calling into App's code if verification is in progress
            if(verifying != true) {
                try{
                    super.startApp();
                }
                catch (Exception ex) {

                }
            }
        } else {
            verifying = true;
            initialized = true;
            LicenseChecker licensechecker = new LicenseChecker(this);
            licensechecker.setApplicationId("YOUR_APPLICATION_ID");
            licensechecker.setMidlet(this);
            licensechecker.verifyOnStart();
        }
    }

    /**
     * verifying is cleared first because startApp skips the game while it is set. Failures in
     * either step are rethrown as Error.
     */
    public final void restart() {
        verifying = false;
        try {
            clearStarted();
        } catch(Exception ex) {
            throw new Error(ex.toString());
        }
        try {
            startApp();
        } catch(Exception ex) {
            throw new Error(ex.getMessage());
        }
    }
}
