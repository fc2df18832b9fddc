/*
 * Signs the seeded collector in without any UI. It calls the login and verification endpoints
 * directly through OkHttpNetwork, splits the verification answer, and copies the tokens and
 * collector fields into Master and the preferences. waitFor is shared by the UI tests, which need
 * replies from other threads delivered before they assert.
 */
package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import org.cyririo.pardakhtyar.stub.BackendServer;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the backend stand-in with the seeded collector signed in, as VerificationCodeActivity leaves it. */
final class TestBackend {
    /**
     * Must match a collector in the seed Mamors. Otherwise sendotp2 answers "0" and no code is
     * stored in codes.
     */
    static final String MOBILE = "09120000000";

    static BackendServer signedIn() throws Exception {
        BackendServer backend = new BackendServer(0);
        Master.API_HOST_NAME = backend.url();
        OkHttpNetwork network = new OkHttpNetwork();
        // The reply is ignored. The call matters only because the server stores a fresh code for
        // MOBILE, which the next step reads back.
        network.performRequest(new StringRequest(Request.Method.POST, Master.LOGIN_URL() + "?mobile=" + MOBILE, r -> { }, e -> { }));
        JSONObject check = new JSONObject().put("Mobile", MOBILE).put("RandomCode", backend.codes.get(MOBILE));
        // checkotp builds its answer as MamorId, Name, Mobile, UserId, access token and refresh
        // token. Once quotes are dropped and the text is split on commas, indexes 0 to 5 are read
        // as those six fields.
        String[] fields = new String(network.performRequest(new JsonObjectRequest(Request.Method.POST, Master.Verification_URL(), check, r -> { }, e -> { })).data,
                StandardCharsets.UTF_8).replace("\"", "").split(",");
        Master.ACCESS_TOKEN = fields[4];
        Master.REFRESH_TOKEN = fields[5];
        Master.PREFERENCES.edit().putBoolean("LicenseIsEntered", true).putString("api", backend.url()).putString("MAMOR_ID", fields[0])
                .putString("MAMOR_FULL_NAME", fields[1]).putString("MAMOR_MOBILE", fields[2]).putString("MAMOR_USER_ID", fields[3])
                .putString("ACCESS_TOKEN", fields[4]).putString("REFRESH_TOKEN", fields[5]).commit();
        return backend;
    }

    /** Runs the main looper until done holds, as replies from the request threads arrive. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows at most 400 rounds. The 20 ms sleep gives request threads real time, about 8 s in
        // all, and each idle delivers callbacks posted to the main looper. The assert below then
        // fails the test if done still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }
}
