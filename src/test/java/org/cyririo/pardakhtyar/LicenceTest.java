/*
 * Robolectric tests of the settings and licence steps against local servers. One serves an INI
 * body through a JDK HttpServer and checks what IniDownloader keeps in preferences. The other
 * points LicenseActivity at a FileHost stub and checks that a refused code leaves the screen in
 * place. Each test stops its server in finally, so the port is freed even when an assertion fails.
 */
package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import org.cyririo.pardakhtyar.Activiy.LicenseActivity;
import org.cyririo.pardakhtyar.CustomView.CustomInput2;
import org.cyririo.pardakhtyar.stub.FileHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {

    @Test
    public void iniValuesAreStoredWithoutSectionsAndComments() throws Exception {
        // One section line, one comment line and three key lines, so exactly three pairs should
        // survive; the spaces around '=' test the trimming.
        byte[] ini = "[company]\n; a comment\nname = خیریه امید\napi=http://127.0.0.1:9/\ncolor=#2E7D32\n".getBytes(StandardCharsets.UTF_8);
        // Port 0 on loopback lets the system pick a free port, which is read back to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, ini.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ini);
            }
        });
        server.start();
        try {
            Map<String, String> got = new HashMap<>();
            new IniDownloader(RuntimeEnvironment.getApplication(), new IniDownloader.OnIniDownloadListener() {
                public void onIniDownloaded(Map<String, String> iniData) {
                    got.putAll(iniData);
                }

                public void onError(String error) {
                    got.put("error", error);
                }
            }).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/setting.ini");
            // Waits until either callback has written something. An error adds only an "error"
            // entry, so the size check of 3 tells the two paths apart.
            TestBackend.waitFor(() -> !got.isEmpty());
            assertEquals(3, got.size());
            assertEquals("خیریه امید", Master.PREFERENCES.getString("name", ""));
            assertEquals("http://127.0.0.1:9/", Master.PREFERENCES.getString("api", ""));
            assertEquals("#2E7D32", Master.PREFERENCES.getString("color", ""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void licenceServerRefusesTheCodeAndTheScreenStays() throws Exception {
        FileHost host = new FileHost(0);
        try {
            Master.FILES_URL = host.url();
            LicenseActivity.Ini_URL = "";
            LicenseActivity activity = Robolectric.buildActivity(LicenseActivity.class).setup().get();
            ((CustomInput2) activity.findViewById(R.id.customInput2_a_identify_company)).setText("1234");
            activity.findViewById(R.id.btn_a_license_submit).performClick();
            // Waits for the refusal toast, which shows the server's answer has been handled.
            TestBackend.waitFor(() -> "کد لایسنس اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(Master.PREFERENCES.getBoolean("LicenseIsEntered", false));
            assertFalse(activity.isFinishing());
            // No licence flag, no finishing and no next screen together mean the refusal left the
            // user on the licence screen.
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            host.stop();
        }
    }
}
