/*
 * Robolectric test of bill list paging and the donor filter against a signed-in BackendServer
 * stub. It seeds 65 bills, loads a first page of 30 and two more pages across leave-and-return
 * cycles, checks that every bill shows up, then filters by donor name. The list, the detail flag
 * and the filter are static fields on MyGhabzActivity, so the filter is reset in finally for later
 * tests.
 */
package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.cyririo.pardakhtyar.Activiy.MyGhabzActivity;
import org.cyririo.pardakhtyar.Model.GhabzListVeiwModel;
import org.cyririo.pardakhtyar.stub.BackendServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MyGhabzTest {

    @Test
    public void pagesWithoutRepeatsAfterADetailAndFiltersByPersianName() throws Exception {
        BackendServer backend = TestBackend.signedIn();
        try {
            OkHttpNetwork network = new OkHttpNetwork();
            // Bills are posted through OkHttpNetwork, whose performRequest returns the response,
            // so all 65 exist before the screen opens. The first three get one donor name and the
            // other 62 another.
            for (int i = 0; i < 65; i++) {
                JSONObject bill = new JSONObject().put("HesabId", 4).put("Amount", 1000 + i).put("Babat", "صدقه")
                        .put("Ehdakonandeh", i < 3 ? "مریم احمدی" : "محمد کاظمی");
                network.performRequest(new JsonObjectRequest(Request.Method.POST, Master.CreateNewCash_URL(), bill, r -> { }, e -> { }));
            }
            ActivityController<MyGhabzActivity> controller = Robolectric.buildActivity(MyGhabzActivity.class).setup();
            TestBackend.waitFor(() -> MyGhabzActivity.GhabzList.size() == 30);

            // a row opened its detail, and the screen comes back to load the next page
            MyGhabzActivity.GoingToGhabzDetailActivity = true;
            controller.pause().stop().restart().resume();
            MyGhabzActivity.Get_Ghabz_From_Server();
            TestBackend.waitFor(() -> MyGhabzActivity.GhabzList.size() >= 60);
            // another app opened and left, then the next page loaded
            controller.pause().stop().restart().resume();
            MyGhabzActivity.Get_Ghabz_From_Server();
            TestBackend.waitFor(() -> MyGhabzActivity.GhabzList.size() >= 65);
            Set<Long> ids = new HashSet<>();
            for (GhabzListVeiwModel row : MyGhabzActivity.GhabzList) ids.add(row.GhabzSerial);
            // 65 distinct serials means every seeded bill reached the list.
            assertEquals(65, ids.size());

            controller.get().findViewById(R.id.txt_showFilter).performClick();
            // Runs pending main-thread work so the filter sheet is shown before the latest dialog
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog sheet = ShadowDialog.getLatestDialog();
            ((EditText) sheet.findViewById(R.id.edt_bts_filterEhdakonandeh)).setText("مریم احمدی");
            sheet.findViewById(R.id.btn_bts_filter).performClick();
            // Only the three bills seeded with the chosen donor should remain.
            TestBackend.waitFor(() -> MyGhabzActivity.GhabzList.size() == 3);
            for (GhabzListVeiwModel row : MyGhabzActivity.GhabzList) assertEquals("مریم احمدی", row.Ehdakonandeh);
            controller.pause().stop();
        } finally {
            MyGhabzActivity.FilteredEhdakonandeh = "";
            backend.stop();
        }
    }
}
