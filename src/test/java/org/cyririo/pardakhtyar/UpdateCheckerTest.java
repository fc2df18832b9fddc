package org.cyririo.pardakhtyar;

import android.app.Activity;

import org.cyririo.pardakhtyar.Activiy.LicenseActivity;
import org.cyririo.pardakhtyar.stub.FileHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Test
    public void newerServedVersionOffersTheUpdate() throws Exception {
        FileHost host = new FileHost(0);
        try {
            Master.FILES_URL = host.url();
            Activity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
            UpdateChecker.check(activity);
            TestBackend.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            host.stop();
        }
    }
}
