package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import org.cyririo.pardakhtyar.Activiy.LicenseActivity;
import java.time.Duration;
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
            Dialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                dialog = ShadowDialog.getLatestDialog();
            }
            assertNotNull(dialog);
        } finally {
            host.stop();
        }
    }
}
