/*
 * Checks SplashActivity's routing in two runs. With no LicenseIsEntered flag the next started
 * activity is LicenseActivity. After the flag is committed, a freshly built splash goes to
 * LoginActivity.
 */
package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.cyririo.pardakhtyar.Activiy.LicenseActivity;
import org.cyririo.pardakhtyar.Activiy.LoginActivity;
import org.cyririo.pardakhtyar.Activiy.SplashActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void splashRoutesToLicenceThenToLoginOnceLicenceIsStored() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advancing the main looper clock by two seconds runs any tasks the splash posted with a
        // delay up to that time, so the started activity can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LicenseActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        Master.PREFERENCES.edit().putBoolean("LicenseIsEntered", true).commit();
        // A new activity is built so that its startup sees the flag just committed.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
