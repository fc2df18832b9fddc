/*
 * Runs the whole sign-in path against a BackendServer on loopback. LoginActivity submits the
 * mobile, the test reads the SMS code the server kept in its codes map, and it taps each digit on
 * VerificationCodeActivity. It then checks that MainActivity starts and the collector id is
 * stored. Last, it records one payment through PosSaleTest.pay and waits until MyGhabzActivity
 * lists that bill. Master and the preferences are set before any activity is built.
 */
package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.cyririo.pardakhtyar.Activiy.LoginActivity;
import org.cyririo.pardakhtyar.Activiy.MainActivity;
import org.cyririo.pardakhtyar.Activiy.MyGhabzActivity;
import org.cyririo.pardakhtyar.Activiy.VerificationCodeActivity;
import org.cyririo.pardakhtyar.CustomView.CustomInput1;
import org.cyririo.pardakhtyar.stub.BackendServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInByTheSmsCodeThenABillIsSavedAndListed() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the one actually bound.
        BackendServer backend = new BackendServer(0);
        try {
            Master.API_HOST_NAME = backend.url();
            Master.PREFERENCES.edit().putBoolean("LicenseIsEntered", true).putString("api", backend.url()).commit();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((CustomInput1) login.findViewById(R.id.customInput1_a_identify_mobile)).setText(TestBackend.MOBILE);
            login.findViewById(R.id.btn_a_login_submit).performClick();
            // Replies arrive on request threads, so the click alone queues nothing. peek leaves
            // the intent in place for getNextStartedActivity on the next line.
            TestBackend.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            Intent toCode = shadowOf(login).getNextStartedActivity();
            assertEquals(TestBackend.MOBILE, toCode.getStringExtra("MOBILE"));

            VerificationCodeActivity verify = Robolectric.buildActivity(VerificationCodeActivity.class, toCode).setup().get();
            // codes holds the five-digit code made at sendotp2 for this mobile. Each digit selects
            // a view id by name, so "0" selects txt_a_verificationCode_digit0.
            for (char digit : backend.codes.get(TestBackend.MOBILE).toCharArray())
                verify.findViewById(verify.getResources().getIdentifier("txt_a_verificationCode_digit" + digit, "id", verify.getPackageName())).performClick();
            TestBackend.waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
            assertEquals(MainActivity.class.getName(), shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
            assertEquals("12", Master.PREFERENCES.getString("MAMOR_ID", ""));

            PosSaleTest.pay(true);
            // cashes grows only when createnewcash stores a bill, so a size of one shows the
            // payment reached the server.
            TestBackend.waitFor(() -> backend.cashes.size() == 1);
            ActivityController<MyGhabzActivity> list = Robolectric.buildActivity(MyGhabzActivity.class).setup();
            TestBackend.waitFor(() -> MyGhabzActivity.GhabzList.size() == 1);
            assertEquals(2500000, MyGhabzActivity.GhabzList.get(0).Amount);
            list.pause().stop();
        } finally {
            // Stopping in finally frees the port even when an assertion or wait fails.
            backend.stop();
        }
    }
}
