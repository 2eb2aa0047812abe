import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LicenceTest extends Phone {
    @Test
    public void theSuiteEndsWhenTheLicenceIsRefused() throws Exception {
        // WRAPPER is the suite's MIDlet; the licence service's stand-in refuses, so no MIDlet is
        // left running and the game never starts.
        assertNull(launch("WRAPPER"));
        Thread.sleep(1000);
        assertEquals(0, GameCanvas.loadedCount);
    }
}
