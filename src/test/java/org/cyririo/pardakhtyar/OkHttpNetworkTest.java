/*
 * Robolectric test of OkHttpNetwork against a BackendServer stub. It logs in with the code the
 * stub recorded for the mobile and takes the refresh token from the verification reply. It then
 * forces a stale access token and checks that a GET still succeeds, with a new token saved to
 * preferences. Finally it checks that a 400 reply is thrown as a VolleyError.
 */
package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import org.cyririo.pardakhtyar.stub.BackendServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class OkHttpNetworkTest {

    @Test
    public void staleTokenIsRefreshedOn401AndDataIsUnwrapped() throws Exception {
        BackendServer backend = new BackendServer(0);
        try {
            Master.API_HOST_NAME = backend.url();
            OkHttpNetwork network = new OkHttpNetwork();
            network.performRequest(new StringRequest(Request.Method.POST, Master.LOGIN_URL() + "?mobile=09120000000", r -> { }, e -> { }));
            // The stub keeps the code it generated for each mobile, so the test can send back the
            // same code.
            JSONObject check = new JSONObject().put("Mobile", "09120000000").put("RandomCode", backend.codes.get("09120000000"));
            String reply = text(network.performRequest(new JsonObjectRequest(Request.Method.POST, Master.Verification_URL(), check, r -> { }, e -> { })));
            // {IsSuccess, Data:"..."} arrives as the quoted string alone
            assertTrue(reply.startsWith("\"12,") && reply.endsWith("\""));
            // Quotes are removed and the comma-separated fields split; the sixth field, index 5,
            // is used as the refresh token.
            Master.REFRESH_TOKEN = reply.replace("\"", "").split(",")[5];
            Master.ACCESS_TOKEN = "stale";

            NetworkResponse hesabs = network.performRequest(new StringRequest(Request.Method.GET, Master.Get_Hesab_URL(), r -> { }, e -> { }));

            assertEquals(200, hesabs.statusCode);
            assertEquals(3, new JSONArray(text(hesabs)).length());
            // A changed access token shows the 401 led to a refresh and the request was retried.
            assertNotEquals("stale", Master.ACCESS_TOKEN);
            assertEquals(Master.ACCESS_TOKEN, Master.PREFERENCES.getString("ACCESS_TOKEN", ""));

            // a refused call (no such bill to confirm) goes to the error listener, not the response one
            JSONObject confirm = new JSONObject().put("CashId", 99);
            VolleyError refused = assertThrows(VolleyError.class, () -> network.performRequest(
                    new JsonObjectRequest(Request.Method.POST, Master.CONFIRM_CASH_PAY_URL(), confirm, r -> { }, e -> { })));
            // The thrown error keeps the server's response, so its status can be checked.
            assertEquals(400, refused.networkResponse.statusCode);
        } finally {
            backend.stop();
        }
    }

    private static String text(NetworkResponse response) {
        return new String(response.data, StandardCharsets.UTF_8);
    }
}
