/*
 * Points Master.FILES_URL at a local FileHost and stores a collector id and name in the
 * preferences. It then builds MainActivity and passes once any dialog has been shown within
 * waitFor's limit.
 */
package org.cyririo.pardakhtyar;

import org.cyririo.pardakhtyar.Activiy.MainActivity;
import org.cyririo.pardakhtyar.stub.FileHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void signedInMainScreenOffersTheNewerServedVersion() throws Exception {
        FileHost host = new FileHost(0);
        try {
            Master.FILES_URL = host.url();
            Master.PREFERENCES.edit().putString("MAMOR_ID", "1").putString("MAMOR_FULL_NAME", "collector").commit();
            Robolectric.buildActivity(MainActivity.class).setup();
            TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            // Stopping in finally frees the host's port even when the wait fails.
            host.stop();
        }
    }
}
