/*
 * Lets the user choose default settings: a person looked up by numeric id on the server, an
 * account chosen from a list fetched from the server, and up to five "babat" texts. These are
 * saved to Master.PREFERENCES, and then MainActivity opens. onCreate binds the views and restores
 * saved texts with fillBabatFields. It queues the account request with Get_Hesab, then restores
 * the saved id and account filter with Last_Defaults. The static fields PersonId,
 * FilteredHesabTypeId, Ehdakonandeh and PersonMobile are written by these methods and by the
 * network callbacks, and are read by the submit handler. Submit validates the fields in a fixed
 * order and only saves once a lookup has shown the name for the same id.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.cyririo.pardakhtyar.AdapterSpinner.AdapterHesabType;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.HesabListViewModel;
import org.cyririo.pardakhtyar.Other.CustomSpinner;
import org.cyririo.pardakhtyar.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSettingsActivity extends AppCompatActivity {

    /**
     * Clicking it calls onBackPressed, so the user leaves without saving anything except an
     * account already stored by the spinner listener.
     */
    public RelativeLayout LayoutBack;
    public TextView TxtPersonName;
    private Snackbar snackbar;

    /**
     * MainLayout anchors every snackbar and error message. The visibility of LytPersonName also
     * acts as the flag that the last person lookup succeeded, which the submit handler checks.
     */
    public static LinearLayout MainLayout , LytPersonName, LytGhabzBabat2, LytGhabzBabat3, LytGhabzBabat4, LytGhabzBabat5 ;
    public static CustomSpinner HesabTypeSpinner;
    public static ImageView BtsImgHesabTypeDropDown;
    /**
     * Rebuilt on each successful Get_Hesab response. Index 0 always holds the placeholder row with
     * id -1, and the server rows follow in response order.
     */
    public static ArrayList<HesabListViewModel> HesabTypeList = new ArrayList<>();
    public static FragmentManager FragmentManager;
    /**
     * Filled only by a successful Get_Person response (full name and mobile). They keep their last
     * values across lookups and are written to preferences on submit.
     */
    public static String Ehdakonandeh = "", PersonMobile = "";
    public static String Babat = "";
    /**
     * Set from preferences by Last_Defaults, by the focus listener and by submit, and reset to 0
     * in onStop. Get_Person reads it when building its URL, so it must be set before that call.
     */
    public static long PersonId;
    public static int HesabTypeId;
    /**
     * Text form of the account id that Get_Hesab preselects when the list arrives. An empty string
     * never matches a row, so nothing is preselected.
     */
    public static String FilteredHesabTypeId = "";
    public static EditText EdtPersonId, EdtGhabzBabat, EdtGhabzBabat2, EdtGhabzBabat3, EdtGhabzBabat4, EdtGhabzBabat5;
    public Button BtnSubmit;
    /**
     * Index into babatLayouts of the next row the add-row click may reveal. It only grows, so rows
     * hidden again later are never revisited.
     */
    private int currentVisibleIndex = 0;
    private LinearLayout[] babatLayouts;

    /**
     * Last_Defaults runs after Get_Hesab is queued. Volley delivers the response on the main
     * thread after onCreate returns, so FilteredHesabTypeId already holds the saved account when
     * the spinner is filled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_settings);

        MainLayout = findViewById(R.id.layout_main);
        LayoutBack = findViewById(R.id.layout_back);
        LytPersonName = findViewById(R.id.lyt_personFullName);
        BtnSubmit = findViewById(R.id.btn_submit);

        EdtPersonId = findViewById(R.id.edt_personId);
        TxtPersonName = findViewById(R.id.txt_personFullName);

        EdtGhabzBabat = findViewById(R.id.edt_ghabzBabat);
        EdtGhabzBabat2 = findViewById(R.id.edt_ghabzBabat2);
        EdtGhabzBabat3 = findViewById(R.id.edt_ghabzBabat3);
        EdtGhabzBabat4 = findViewById(R.id.edt_ghabzBabat4);
        EdtGhabzBabat5 = findViewById(R.id.edt_ghabzBabat5);

        LytGhabzBabat2 = findViewById(R.id.lyt_ghabzBabat2);
        LytGhabzBabat3 = findViewById(R.id.lyt_ghabzBabat3);
        LytGhabzBabat4 = findViewById(R.id.lyt_ghabzBabat4);
        LytGhabzBabat5 = findViewById(R.id.lyt_ghabzBabat5);

        HesabTypeSpinner = findViewById(R.id.spinner_a_ghabzEdit_hesab);
        BtsImgHesabTypeDropDown = findViewById(R.id.img_a_ghabzEdit_hesab_dropDown);

        FragmentManager = getSupportFragmentManager();

        // ایجاد آرایه ای از Layoutها
        babatLayouts = new LinearLayout[]{LytGhabzBabat2, LytGhabzBabat3, LytGhabzBabat4, LytGhabzBabat5};

        // نمایش فیلدهای بابت ذخیره شده
        fillBabatFields();

        // Fires the account list request. If the network is unreachable, nothing happens and the
        // spinner stays without an adapter.
        Get_Hesab();
        // Restores the id field and the first babat text from preferences. The first babat text is
        // the same value fillBabatFields has just set.
        Last_Defaults();

        LinearLayout LytNewBabat = findViewById(R.id.lyt_new_babat);
        LytNewBabat.setOnClickListener(view -> {
            // Each press reveals the next hidden extra field in the fixed order 2, 3, 4, 5, passing
            // over rows already shown by fillBabatFields. Once all are shown only the message is.
            while (currentVisibleIndex < babatLayouts.length && babatLayouts[currentVisibleIndex].getVisibility() == View.VISIBLE)
                currentVisibleIndex++;
            if (currentVisibleIndex < babatLayouts.length) {
                babatLayouts[currentVisibleIndex].setVisibility(View.VISIBLE);
                currentVisibleIndex++;
            } else {
                // Reached once all four extra rows are visible, whether they were shown from saved
                // values or by earlier presses.
                Lib.bottomErrorMessage(MainLayout, "حداکثر تعداد فیلدها نمایش داده شده‌ اند");
            }
        });

        // The lookup answers asynchronously. On success it shows the name row, which the submit
        // handler later requires before it saves.
        EdtPersonId.setOnFocusChangeListener((view, b) -> {

            if (!b) {
                if (EdtPersonId != null) {
                    String strPersonId = String.valueOf(EdtPersonId.getText()).trim();
                    if (strPersonId.isEmpty()) return;
                    // Only runs when focus leaves the field and the trimmed text is non-empty. Text
                    // that is not a number fitting in a long starts no lookup.
                    try {
                        PersonId = Long.parseLong(strPersonId);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    Get_Person();
                }
            }
        });

        // Saves the chosen account to Def_HesabTypeId as soon as a row is selected, independent of
        // submit. Choosing the placeholder stores -1.
        HesabTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            SharedPreferences sharedPreferences = Master.PREFERENCES;

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                HesabListViewModel selected = (HesabListViewModel) adapterView.getItemAtPosition(position);
                if (selected != null) {
                    // This local variable shadows the static HesabTypeId, so only the adapter and
                    // the preference receive the id; the static field is unchanged.
                    int HesabTypeId = selected.HesabTypeId;
                    ((AdapterHesabType) HesabTypeSpinner.getAdapter()).setSelectedItemId(HesabTypeId);
                    sharedPreferences.edit().putInt("Def_HesabTypeId", HesabTypeId).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Rotates the dropdown arrow to 180 degrees over 300 ms on open and back to 0 on close.
        // Closing also records the chosen id, so a later Get_Hesab reselects it.
        HesabTypeSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {

            @Override
            public void onSpinnerOpened(Spinner spinner) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(BtsImgHesabTypeDropDown, "Rotation", 0.0f,
                        180.0f);
                anim.setDuration(300);
                anim.start();
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(BtsImgHesabTypeDropDown, "Rotation", 180.0f,
                        0.0f);
                anim.setDuration(300);
                anim.start();
                if (HesabTypeSpinner != null) {
                    HesabListViewModel HesabType = (HesabListViewModel) spinner.getSelectedItem();
                    String strHesabTypeId = String.valueOf(HesabType.HesabTypeId);
                    // Both branches leave FilteredHesabTypeId equal to the row id as text. For
                    // example, the placeholder gives "-1" and an account with id 7 gives "7".
                    if (strHesabTypeId != "-1")
                        FilteredHesabTypeId = strHesabTypeId;
                    else FilteredHesabTypeId = "-1";
                } else {
                    // With no spinner, the filter becomes "-1", which matches only the placeholder
                    // row.
                    FilteredHesabTypeId = "-1";
                }
            }
        });

        // Checks the network first, then the id, the completed lookup, the account and the first
        // babat text, in that order. Each failed check shows a message and returns before anything
        // is saved.
        BtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Lib.isNetworkReachable(DefaultSettingsActivity.this)) {
                    try {
                        String strPersonId = EdtPersonId.getText().toString().trim();
                        // Holds the id of the last lookup before the field is parsed into
                        // PersonId. For example, if 25 was looked up and 26 is typed without
                        // leaving the field, PersonId becomes 26, which differs from 25, so
                        // Get_Person runs for 26 and the press ends.
                        long lookedUpId = PersonId;
                        // Text that is not a valid long throws NumberFormatException here, and the
                        // catch below shows the generic error.
                        if (!strPersonId.isEmpty()) PersonId = Long.parseLong(strPersonId);
                        else {
                            Lib.bottomErrorMessage(MainLayout, "لطفا کد نیکوکار را وارد کنید");
                            return;
                        }
                        // An id of 0 is treated as no person, the same value onStop and missing
                        // preferences produce.
                        if (PersonId == 0) {
                            Lib.bottomErrorMessage(MainLayout, "نیکوکار انتخاب نشده است");
                            return;
                        }
                        // A submit only goes through after a lookup has shown the name of this
                        // person id. While the name row is hidden, or the id was edited since the
                        // lookup, this press starts the lookup and the user has to press submit again.
                        if (LytPersonName.getVisibility() == View.GONE || PersonId != lookedUpId) {
                            Get_Person();
                            return;
                        }
                        // Takes the account id of the selected row. The placeholder (-1) is
                        // rejected as "no account", and other failures fall through to the catch
                        // below.
                        HesabTypeId = ((HesabListViewModel) HesabTypeSpinner.getSelectedItem()).HesabTypeId;
                        if (HesabTypeId <= 0) {
                            Lib.bottomErrorMessage(MainLayout, "حساب مشخص نشده است");
                            return;
                        }
                        // Unlike the extra fields, this text is not trimmed, so a value of only
                        // spaces passes this check.
                        Babat = EdtGhabzBabat.getText().toString();
                        if (Babat.equals("")) {
                            Lib.bottomErrorMessage(MainLayout, "بابت مشخص نشده است");
                            return;
                        }
                        // Stays up with indefinite length; the activity finishes a few lines later
                        // without dismissing it.
                        snackbar = Snackbar.make(MainLayout, "در حال ذخیره... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(Color.rgb(255, 94, 19));
                        TextView textView = sbView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        textView.setTypeface(Master.MAIN_FONT_LIGHT);
                        snackbar.show();
                        // All puts below go into one editor and are applied together. apply
                        // updates the in-memory preferences at once, so the reads logged just
                        // after already see the new values.
                        SharedPreferences.Editor editor = Master.PREFERENCES.edit();

                        String babat2 = EdtGhabzBabat2.getText().toString().trim();
                        String babat3 = EdtGhabzBabat3.getText().toString().trim();
                        String babat4 = EdtGhabzBabat4.getText().toString().trim();
                        String babat5 = EdtGhabzBabat5.getText().toString().trim();

                        // Ehdakonandeh and PersonMobile come from the lookup that the check above
                        // tied to this same PersonId. The account is not written here because the
                        // spinner listener already saved it.
                        editor.putLong("Def_PersonId", PersonId);
                        editor.putString("Def_Ehdakonandeh", Ehdakonandeh);
                        editor.putString("Def_PersonMobile", PersonMobile);
                        editor.putString("Def_Babat", Babat);

                        // A cleared extra field is stored as an empty string. That erases the
                        // previous value, so fillBabatFields keeps that row hidden next time.
                        if (!babat2.isEmpty()) {
                            editor.putString("Def_Babat2", babat2);
                        } else {
                            editor.putString("Def_Babat2", "");
                        }
                        if (!babat3.isEmpty()) {
                            editor.putString("Def_Babat3", babat3);
                        } else {
                            editor.putString("Def_Babat3", "");
                        }
                        if (!babat4.isEmpty()) {
                            editor.putString("Def_Babat4", babat4);
                        } else {
                            editor.putString("Def_Babat4", "");
                        }
                        if (!babat5.isEmpty()) {
                            editor.putString("Def_Babat5", babat5);
                        } else {
                            editor.putString("Def_Babat5", "");
                        }
                        editor.apply();

                        Log.i("testt", Master.PREFERENCES.getString("Def_Babat2", "")
                                + Master.PREFERENCES.getString("Def_Babat3", "")
                                + Master.PREFERENCES.getString("Def_Babat4", "")
                                + Master.PREFERENCES.getString("Def_Babat5", ""));

                        // Opens MainActivity and finishes this screen, so Back from MainActivity
                        // does not return here.
                        Intent intent = new Intent(DefaultSettingsActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } catch (Exception e) {
                        Lib.bottomErrorMessage(MainLayout, "در روند عملیات خطایی پیش آمده است\nلطفا بعدا اقدام نمایید");
                    }

                } else Lib.bottomErrorMessage(MainLayout, "خطا هنگام اتصال به اینترنت");
            }
        });

        // Same effect as the system Back button; nothing on the form is saved.
        LayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Because these fields are static, they would otherwise outlive this instance. After a reset,
     * PersonId is 0, so the next submit sees a mismatch with the typed id and runs a fresh lookup.
     */
    @Override
    protected void onStop() {
        super.onStop();
        PersonId = 0;
        FragmentManager = null;
    }

    /**
     * Each extra row is shown independently, only when its saved text is non-empty. For example,
     * if only Def_Babat4 is saved, row 4 is visible and rows 2 and 3 stay hidden, so the first
     * add-row press reveals row 2.
     */
    public void fillBabatFields() {
        SharedPreferences sharedPreferences = Master.PREFERENCES;

        String babat1 = sharedPreferences.getString("Def_Babat", "");
        String babat2 = sharedPreferences.getString("Def_Babat2", "");
        String babat3 = sharedPreferences.getString("Def_Babat3", "");
        String babat4 = sharedPreferences.getString("Def_Babat4", "");
        String babat5 = sharedPreferences.getString("Def_Babat5", "");

        if (!babat1.isEmpty()) {
            EdtGhabzBabat.setText(babat1);
        }

        if (!babat2.isEmpty()) {
            EdtGhabzBabat2.setText(babat2);
            LytGhabzBabat2.setVisibility(View.VISIBLE);
        }

        if (!babat3.isEmpty()) {
            EdtGhabzBabat3.setText(babat3);
            LytGhabzBabat3.setVisibility(View.VISIBLE);
        }

        if (!babat4.isEmpty()) {
            EdtGhabzBabat4.setText(babat4);
            LytGhabzBabat4.setVisibility(View.VISIBLE);
        }

        if (!babat5.isEmpty()) {
            EdtGhabzBabat5.setText(babat5);
            LytGhabzBabat5.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the account list into the spinner and preselects the row whose id text equals
     * FilteredHesabTypeId; if several rows match, the last one wins. For example, with a filter of
     * "7" and rows [-1, 3, 7], idx is 2. Nothing happens if the network is unreachable.
     */
    public void Get_Hesab() {
        if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)) {
            snackbar = Snackbar.make(MainLayout,
                    "در حال دریافت اطلاعات... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.rgb(255, 94, 19));
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            textView.setTypeface(Master.MAIN_FONT_LIGHT);
            snackbar.show();

            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, Master.Get_Hesab_URL(), null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // An empty array leaves the previous list and adapter untouched and
                            // only shows an error.
                            if (response.length() != 0) {
                                try {
                                    // Clears the static list before refilling it, so repeated
                                    // loads do not pile up rows. The placeholder is re-added first
                                    // at index 0.
                                    HesabTypeList.clear();
                                    HesabTypeList.add(new HesabListViewModel(-1, "انتخاب همه"));
                                    for (int i = 0; i < response.length(); i++) {
                                        JSONObject jsonObject = response.getJSONObject(i);
                                        int HesabTypeId = jsonObject.getInt("HesabId");
                                        String HesabName = jsonObject.getString("HesabName");

                                        HesabTypeList.add(new HesabListViewModel(HesabTypeId, HesabName));
                                    }

                                    int idx = -1;
                                    // The list always holds at least the placeholder at this
                                    // point, so a new adapter is always set on a non-empty
                                    // response.
                                    if (HesabTypeList.size() > 0) {
                                        HesabTypeSpinner.setAdapter(new AdapterHesabType(DefaultSettingsActivity.this, R.layout.spinner_item, HesabTypeList));
                                        //code for filter
                                        for (int i = 0; i < HesabTypeList.size(); i++) {
                                            // Compares the ids as strings, so the filter must hold
                                            // the exact decimal text of an id.
                                            if (String.valueOf(HesabTypeList.get(i).HesabTypeId).equals(FilteredHesabTypeId)) {
                                                idx = i;
                                            }
                                        }
                                    }

                                    if (idx != -1) HesabTypeSpinner.setSelection(idx);
                                    else HesabTypeSpinner.setSelection(-1);
                                    snackbar.dismiss();

                                } catch (JSONException e) {
                                    snackbar.dismiss();
                                    Lib.bottomErrorMessage(MainLayout, e.toString());
                                    e.printStackTrace();
                                }
                            } else {
                                Lib.bottomErrorMessage(MainLayout, "هیچ اطلاعاتی برای نوع قلک یافت نشد");
                                snackbar.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Lib.bottomErrorMessage(MainLayout, "هنگام دریافت اطلاعات از سرور خطایی رخ داد");
                    Log.i("Error", error.toString());
                    snackbar.dismiss();
                    error.printStackTrace();
                }
            });
            // 60000 ms timeout with zero retries, so each request is tried once and then ends in
            // the error listener.
            jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Master.REQUEST_QUEUE.add(jsonArrayRequest);
        }
    }

    /**
     * Looks up the person whose id is in PersonId at call time and appends it as the id query
     * parameter. Success shows the name row and stores the full name and mobile in the static
     * fields that submit saves.
     */
    public void Get_Person() {
        if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)) {
            snackbar = Snackbar.make(MainLayout,
                    "در حال دریافت اطلاعات... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.rgb(255, 94, 19));
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            textView.setTypeface(Master.MAIN_FONT_LIGHT);
            snackbar.show();

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Master.GET_PersonInfo_URL() + "?id=" + PersonId, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The name row is made visible before parsing. If any key read below
                            // is missing, getString throws JSONException and the row stays visible
                            // while an error is shown.
                            if (response.length() != 0) {
                                LytPersonName.setVisibility(View.VISIBLE);
                                try {
                                    String Name = response.getString("Name");
                                    String Family = response.getString("Family");
                                    String NationalCode = response.getString("NationalCode");
                                    String FatherName = response.getString("FatherName");
                                    String Job = response.getString("Job");
                                    String Tell = response.getString("Tell");
                                    String Mobile = response.getString("Mobile");
                                    String Mobile2 = response.getString("Mobile2");
                                    String HomeTell = response.getString("HomeTell");
                                    String OfficeTell = response.getString("OfficeTell");
                                    String Fax = response.getString("Fax");
                                    String Address = response.getString("Address");
                                    String HomeAddr = response.getString("HomeAddr");
                                    String OfficeAddr = response.getString("OfficeAddr");


                                    // The full name is the Name and Family values joined by one
                                    // space. It is shown on screen and kept for saving.
                                    String fullName = Name + " " + Family;
                                    TxtPersonName.setText(fullName);
                                    Ehdakonandeh = fullName;
                                    PersonMobile = Mobile;
                                    snackbar.dismiss();

                                } catch (JSONException e) {
                                    Lib.bottomErrorMessage(MainLayout, e.toString());
                                    e.printStackTrace();
                                    snackbar.dismiss();
                                }
                            } else {
                                // An empty object hides the name row, so the next submit starts
                                // another lookup instead of saving.
                                LytPersonName.setVisibility(View.GONE);
                                Lib.bottomErrorMessage(MainLayout, "هیچ اطلاعاتی برای این شماره نیکوکار یافت نشد");
                                snackbar.dismiss();
                            }
                        }
                    }, new Response.ErrorListener() {
                // Network or server errors also hide the name row and show the not-found message,
                // so submit cannot go through until a lookup succeeds.
                @Override
                public void onErrorResponse(VolleyError error) {
                    Lib.bottomErrorMessage(MainLayout, "هیچ اطلاعاتی برای این شماره نیکوکار یافت نشد");
                    Log.i("Error", error.toString());
                    snackbar.dismiss();
                    LytPersonName.setVisibility(View.GONE);
                    error.printStackTrace();
                }
            });
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Master.REQUEST_QUEUE.add(jsonObjectRequest);
        }
    }

    /**
     * Reads the saved id, account and first babat text. A missing id gives 0, a missing account
     * gives -1, and a missing text gives an empty string.
     */
    public void Last_Defaults() {
        SharedPreferences sp = Master.PREFERENCES;
        PersonId = sp.getLong("Def_PersonId", 0);
        HesabTypeId = sp.getInt("Def_HesabTypeId", -1);
        Babat = sp.getString("Def_Babat", "");

        // A saved account of 0 first clears the filter. The check two lines below then sets it to
        // "0", because 0 is not -1.
        if (HesabTypeId == 0) FilteredHesabTypeId = "";

        // An id of 0 leaves the field empty rather than showing 0.
        if (PersonId == 0) EdtPersonId.setText("");
        else EdtPersonId.setText(String.valueOf(PersonId));

        // With -1, meaning no saved account, the filter keeps whatever the static field already
        // held, which is an empty string on first load.
        if (HesabTypeId != -1) FilteredHesabTypeId = String.valueOf(HesabTypeId);

        // Writes the saved first text into the field even when it is empty. This can clear text
        // set earlier in onCreate only if both reads differ, and they read the same key.
        EdtGhabzBabat.setText(Babat);
    }
}
