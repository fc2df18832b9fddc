package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.cyririo.pardakhtyar.Activiy.DefaultSettingsActivity;
import org.cyririo.pardakhtyar.Activiy.GhabzNonCashEditActivity;
import org.cyririo.pardakhtyar.Activiy.PersonEditActivity;
import org.cyririo.pardakhtyar.stub.BackendServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = TestBackend.signedIn();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void personEditSendsSexAndMarriedFromTheChosenItems() throws Exception {
        PersonEditActivity activity = Robolectric.buildActivity(PersonEditActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edt_name)).setText("رضا");
        ((EditText) activity.findViewById(R.id.edt_family)).setText("کریمی");
        ((EditText) activity.findViewById(R.id.edt_mobile)).setText("09121111111");
        ((Spinner) activity.findViewById(R.id.spinner_gender)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_married)).setSelection(1);
        activity.findViewById(R.id.btn_submit).performClick();
        TestBackend.waitFor(() -> backend.persons.size() == 1);
        JSONObject person = backend.persons.get(0);
        assertTrue(person.getBoolean("Sex"));
        assertTrue(person.getBoolean("Married"));
    }

    @Test
    public void defaultSettingsTakeTheAccountIdOfTheChosenRow() throws Exception {
        new OkHttpNetwork().performRequest(new JsonObjectRequest(Request.Method.POST, Master.CREATE_PERSON_URL(),
                new JSONObject().put("Name", "رضا").put("Family", "کریمی").put("Mobile", "09121111111"), r -> { }, e -> { }));
        DefaultSettingsActivity activity = Robolectric.buildActivity(DefaultSettingsActivity.class).setup().get();
        TestBackend.waitFor(() -> DefaultSettingsActivity.HesabTypeSpinner.getCount() == 4);
        ((EditText) activity.findViewById(R.id.edt_personId)).setText("1");
        activity.findViewById(R.id.btn_submit).performClick();
        TestBackend.waitFor(() -> activity.findViewById(R.id.lyt_personFullName).getVisibility() == View.VISIBLE);
        DefaultSettingsActivity.HesabTypeSpinner.setSelection(3);
        ((EditText) activity.findViewById(R.id.edt_ghabzBabat)).setText("نذری");
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals(9, DefaultSettingsActivity.HesabTypeId);
        assertEquals("رضا کریمی", Master.PREFERENCES.getString("Def_Ehdakonandeh", ""));
    }

    @Test
    public void payerAddedFromTheNonCashScreenReachesIt() throws Exception {
        GhabzNonCashEditActivity activity = Robolectric.buildActivity(GhabzNonCashEditActivity.class).setup().get();
        activity.findViewById(R.id.layout_addPerson).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.bts_edt_name)).setText("زهرا");
        ((EditText) sheet.findViewById(R.id.bts_edt_family)).setText("نوری");
        ((EditText) sheet.findViewById(R.id.bts_edt_mobile)).setText("09122222222");
        ((Spinner) sheet.findViewById(R.id.bts_spinner_gender)).setSelection(2);
        ((Spinner) sheet.findViewById(R.id.bts_spinner_married)).setSelection(1);
        sheet.findViewById(R.id.bts_btn_submit).performClick();
        TextView name = activity.findViewById(R.id.txt_personFullName);
        TestBackend.waitFor(() -> name.getText().toString().equals("زهرا نوری"));
        JSONObject person = backend.persons.get(0);
        assertEquals(false, person.getBoolean("Sex"));
        assertTrue(person.getBoolean("Married"));
    }
}
