/*
 * Robolectric tests of the person screens against a BackendServer stub started before each test
 * and stopped after it. They cover creating a person with the gender and marital spinners,
 * choosing default account and person settings, and a search sent while an earlier fetch is
 * pending. They also add a payer from the non-cash bill screen. Persons can be seeded directly
 * with addPerson, and results are read from the stub's persons list.
 */
package org.cyririo.pardakhtyar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.cyririo.pardakhtyar.Activiy.DefaultSettingsActivity;
import org.cyririo.pardakhtyar.Activiy.GhabzEditActivity;
import org.cyririo.pardakhtyar.Activiy.GhabzNonCashEditActivity;
import org.cyririo.pardakhtyar.Activiy.PersonCreateResultActivity;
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
        // The stub records each person it creates, so one entry means one create request arrived.
        TestBackend.waitFor(() -> backend.persons.size() == 1);
        JSONObject person = backend.persons.get(0);
        // Position 1 in both spinners is sent as true for Sex and for Married.
        assertTrue(person.getBoolean("Sex"));
        assertTrue(person.getBoolean("Married"));

        // the result screen's home button leaves it for good
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The start request for the result screen is taken from the shadow and used to build that
        // screen with the same intent.
        Intent toResult = shadowOf(activity).getNextStartedActivity();
        PersonCreateResultActivity result = Robolectric.buildActivity(PersonCreateResultActivity.class, toResult).setup().get();
        result.findViewById(R.id.btn_go_home).performClick();
        // Pressing the home button finishes the result screen.
        assertTrue(result.isFinishing());
    }

    @Test
    public void defaultSettingsTakeTheAccountIdOfTheChosenRow() throws Exception {
        addPerson("رضا", "کریمی", "09121111111");
        addPerson("زهرا", "نوری", "09122222222");
        DefaultSettingsActivity activity = Robolectric.buildActivity(DefaultSettingsActivity.class).setup().get();
        // Four entries in the account type spinner show its list has loaded from the stub.
        TestBackend.waitFor(() -> DefaultSettingsActivity.HesabTypeSpinner.getCount() == 4);
        EditText personId = activity.findViewById(R.id.edt_personId);
        // an id too long for a number, and the field left
        personId.setText("123456789012345678901");
        // Calls the focus listener directly to run the lookup that leaving the field triggers. 21
        // digits exceed the 19 of Long.MAX_VALUE, so the screen has to get through a value it
        // cannot parse.
        personId.getOnFocusChangeListener().onFocusChange(personId, false);
        personId.setText("1");
        activity.findViewById(R.id.btn_submit).performClick();
        // The first submit only looks up person 1 and shows the name row.
        TestBackend.waitFor(() -> activity.findViewById(R.id.lyt_personFullName).getVisibility() == View.VISIBLE);
        DefaultSettingsActivity.HesabTypeSpinner.setSelection(3);
        ((EditText) activity.findViewById(R.id.edt_ghabzBabat)).setText("نذری");
        // the id edited after the lookup, still in the field: submit looks the new one up first
        personId.setText("2");
        activity.findViewById(R.id.btn_submit).performClick();
        TextView name = activity.findViewById(R.id.txt_personFullName);
        TestBackend.waitFor(() -> name.getText().toString().equals("زهرا نوری"));
        // This submit only looked up person 2, so the screen is still open.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.btn_submit).performClick();
        // The third submit saves: spinner position 3 gives account type id 9, and the looked-up
        // person's id and full name go to preferences.
        assertEquals(9, DefaultSettingsActivity.HesabTypeId);
        assertEquals(2, Master.PREFERENCES.getLong("Def_PersonId", 0));
        assertEquals("زهرا نوری", Master.PREFERENCES.getString("Def_Ehdakonandeh", ""));
    }

    @Test
    public void aSearchSentBeforeTheFirstAnswerListsOnlyItsOwnRows() throws Exception {
        addPerson("رضا", "کریمی", "09121111111");
        addPerson("زهرا", "نوری", "09122222222");
        GhabzEditActivity activity = Robolectric.buildActivity(GhabzEditActivity.class).setup().get();
        activity.findViewById(R.id.layout_searchPerson).performClick();
        // the sheet opens (its first fetch sent) and the search is sent before any answer is handled
        activity.getSupportFragmentManager().executePendingTransactions();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.edt_bts_searchEshterak)).setText("رضا");
        sheet.findViewById(R.id.img_bts_searchEshterak).performClick();
        RecyclerView rows = sheet.findViewById(R.id.recyclerView_bts_searchEshterak);
        TestBackend.waitFor(() -> rows.getAdapter() != null);
        // The sleep and idle give the earlier fetch's answer time to arrive and be handled; had it
        // replaced the search result, the list would hold two rows.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    /**
     * Creates a person on the stub through a blocking OkHttpNetwork call, without any screen.
     */
    private static void addPerson(String name, String family, String mobile) throws Exception {
        new OkHttpNetwork().performRequest(new JsonObjectRequest(Request.Method.POST, Master.CREATE_PERSON_URL(),
                new JSONObject().put("Name", name).put("Family", family).put("Mobile", mobile), r -> { }, e -> { }));
    }

    @Test
    public void payerAddedFromTheNonCashScreenReachesIt() throws Exception {
        GhabzNonCashEditActivity activity = Robolectric.buildActivity(GhabzNonCashEditActivity.class).setup().get();
        activity.findViewById(R.id.layout_addPerson).performClick();
        // Runs main-thread work so the add-person sheet is shown before it is read as the latest
        // dialog.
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
        // Gender position 2 is sent as Sex false and married position 1 as true.
        assertEquals(false, person.getBoolean("Sex"));
        assertTrue(person.getBoolean("Married"));
    }
}
