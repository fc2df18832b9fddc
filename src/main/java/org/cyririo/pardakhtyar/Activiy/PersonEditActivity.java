/*
 * Collects a new person's details in a form, checks the required fields and sends them as a JSON
 * POST to the create-person endpoint; on success it opens the result screen with the id the server
 * returns. onCreate binds the views, fills the gender and marital-status dropdowns from fixed
 * lists, and starts two asynchronous GET requests that load the prefix and suffix lists into their
 * spinners. It then wires the submit button and the arrow animations. The prefix and suffix lists
 * are fields shared between the network callbacks and the spinner adapters. Every request goes
 * through the shared queue in Master, and Volley delivers its callbacks on the main thread, so
 * they update views directly.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.cyririo.pardakhtyar.AdapterSpinner.AdapterPostName;
import org.cyririo.pardakhtyar.AdapterSpinner.AdapterPreName;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.PostNameViewModel;
import org.cyririo.pardakhtyar.Model.PreNameViewModel;
import org.cyririo.pardakhtyar.Other.CustomSpinner;
import org.cyririo.pardakhtyar.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonEditActivity extends AppCompatActivity {
    private LinearLayout MainLayout;
    private ImageView ImgBack;
    private EditText
            EdtName, EdtFamily, EdtFatherName,
            EdtBirthDateYear, EdtBirthDateMonth, EdtBirthDateDay,
            EdtNationalCode, EdtIdCertNo, EdtJob, EdtAddress,
            EdtTell, EdtMobile, EdtMobile2,
            EdtHomeAddr, EdtHomeTell,
            EdtOfficeTell, EdtFax, EdtOfficeAddr;

    private CustomSpinner SpinnerGender, SpinnerMarried;
    private CustomSpinner SpinnerPreName, SpinnerPostName;
    private ImageView
            ImgGenderDropDown, ImgMarriedDropDown,
            ImgPreNameDropDown, ImgPostNameDropDown;
    private ProgressBar PrgBarPreName, PrgBarPostName;
    /**
     * Backing lists handed to the prefix and suffix adapters. When a non-empty response arrives,
     * the loader clears the list, adds a placeholder with id -1 at index 0, then appends the
     * server rows in order.
     */
    private ArrayList<PostNameViewModel> PostNameList = new ArrayList<>();
    private ArrayList<PreNameViewModel> PreNameList = new ArrayList<>();

    private Button BtnSubmit;
    public static long PersonId;
    private Snackbar snackbar;
    private boolean AddOrEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_edit);

        MainLayout = findViewById(R.id.layout_a_personEdit_main);
        ImgBack = findViewById(R.id.img_back);

        EdtName = findViewById(R.id.edt_name);
        EdtFamily = findViewById(R.id.edt_family);
        EdtFatherName = findViewById(R.id.edt_fatherName);

        SpinnerGender = findViewById(R.id.spinner_gender);
        ImgGenderDropDown = findViewById(R.id.img_spinner_gender);

        SpinnerMarried = findViewById(R.id.spinner_married);
        ImgMarriedDropDown = findViewById(R.id.img_spinner_married);

        SpinnerPreName = findViewById(R.id.spinner_preName);
        ImgPreNameDropDown = findViewById(R.id.img_spinner_preName);
        PrgBarPreName = findViewById(R.id.prgBar_spinner_preName);

        SpinnerPostName = findViewById(R.id.spinner_postName);
        ImgPostNameDropDown = findViewById(R.id.img_spinner_postName);
        PrgBarPostName = findViewById(R.id.prgBar_spinner_postName);

        EdtBirthDateYear = findViewById(R.id.edt_birthDate_year);
        EdtBirthDateMonth = findViewById(R.id.edt_birthDate_month);
        EdtBirthDateDay = findViewById(R.id.edt_birthDate_day);

        EdtNationalCode = findViewById(R.id.edt_nationalCode);
        EdtIdCertNo = findViewById(R.id.edt_idCertNo);

        EdtJob = findViewById(R.id.edt_job);
        EdtAddress = findViewById(R.id.edt_address);

        EdtTell = findViewById(R.id.edt_tell);
        EdtMobile = findViewById(R.id.edt_mobile);
        EdtMobile2 = findViewById(R.id.edt_mobile2);

        EdtHomeTell = findViewById(R.id.edt_homeTell);
        EdtHomeAddr = findViewById(R.id.edt_homeAddr);

        EdtOfficeTell = findViewById(R.id.edt_officeTell);
        EdtFax = findViewById(R.id.edt_fax);
        EdtOfficeAddr = findViewById(R.id.edt_officeAddr);

        BtnSubmit = findViewById(R.id.btn_submit);


        // These run after every view is bound because they set adapters and toggle the arrow and
        // progress-bar views. The prefix and suffix loads finish later, so the user can press
        // submit before those spinners have an adapter; the null checks on the selected items
        // cover that case.
        Fill_Gender_DropDown();
        Fill_Married_DropDown();
        Fill_PreName_DropDown();
        Fill_PostName_DropDown();

        BtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is validated or sent while offline; only the connection error message is
                // shown.
                if (Lib.isNetworkReachable(PersonEditActivity.this)) {
                    try {
                        // Checks run in a fixed order (name, family, mobile, then birth date) and
                        // only the first failure is reported. The birth-date rule rejects a partly
                        // filled date: year 1370 with month 5 and an empty day fails, while all
                        // three left empty passes and the date is left out of the request.
                        if (EdtName.getText().toString().isEmpty())
                            Lib.bottomErrorMessage(MainLayout, "نام نیکوکار وارد نشده است");
                        else if (EdtFamily.getText().toString().isEmpty())
                            Lib.bottomErrorMessage(MainLayout, "نام خانوادگی نیکوکار وارد نشده است");
                        else if (EdtMobile.getText().toString().isEmpty())
                            Lib.bottomErrorMessage(MainLayout, "تلفن همراه وارد نشده است");
                        else if (
                                (!EdtBirthDateYear.getText().toString().isEmpty()
                                || !EdtBirthDateMonth.getText().toString().isEmpty()
                                || !EdtBirthDateDay.getText().toString().isEmpty())
                                &&
                                    (EdtBirthDateYear.getText().toString().isEmpty()
                                    || EdtBirthDateMonth.getText().toString().isEmpty()
                                    || EdtBirthDateDay.getText().toString().isEmpty()))
                            Lib.bottomErrorMessage(MainLayout, "تاریخ تولد اشتباه وارد شده است");
                        else {
                            // The indefinite snackbar stays until the response callback, the error
                            // callback or the catch block below dismisses it.
                            snackbar = Snackbar.make(MainLayout, "در حال ذخیره... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
                            View sView = snackbar.getView();
                            sView.setBackgroundColor(Color.rgb(255, 94, 19));
                            TextView tv = sView.findViewById(R.id.snackbar_text);
                            tv.setTextColor(Color.WHITE);
                            tv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                            tv.setTypeface(Master.MAIN_FONT_LIGHT);
                            snackbar.show();

                            JSONObject json = new JSONObject();

                            // PersonId is always sent as 0 here; the server's reply carries the id
                            // the person actually gets.
                            json.put("PersonId", 0);
                            json.put("BranchId", Master.GetBranchId());
                            json.put("Name", EdtName.getText().toString());
                            json.put("Family", EdtFamily.getText().toString());
                            json.put("FatherName", EdtFatherName.getText().toString());

                            // Position 0 is the placeholder entry. With org.json, putting a null
                            // value removes the key, so an unchosen gender is absent from the
                            // body. Otherwise Sex is true only for the first real entry and false
                            // for the second.
                            if (SpinnerGender.getSelectedItemPosition() == 0)
                                json.put("Sex", null);
                            else
                                json.put("Sex", SpinnerGender.getSelectedItem().toString().equals("مرد"));
                            // Same scheme as gender: absent for the placeholder, true for the
                            // first real entry and false for the other.
                            if (SpinnerMarried.getSelectedItemPosition() == 0)
                                json.put("Married", null);
                            else
                                json.put("Married", SpinnerMarried.getSelectedItem().toString().equals("متاهل"));

                            if (
                                    !EdtBirthDateYear.getText().toString().isEmpty()
                                    && !EdtBirthDateMonth.getText().toString().isEmpty()
                                    && !EdtBirthDateDay.getText().toString().isEmpty()) {
                                // Month and day get a leading zero unless they are already two
                                // characters long. For example, year 1370, month 5 and day 9
                                // become "1370/05/09", while month 12 stays "12". The year is sent
                                // as typed.
                                String month = EdtBirthDateMonth.getText().toString().length() == 2 ?
                                        EdtBirthDateMonth.getText().toString() : "0" + EdtBirthDateMonth.getText().toString();
                                String day = EdtBirthDateDay.getText().toString().length() == 2 ?
                                        EdtBirthDateDay.getText().toString() : "0" + EdtBirthDateDay.getText().toString();
                                json.put("BirthDate", EdtBirthDateYear.getText().toString() + "/" + month + "/" + day);
                            } else {
                                json.put("BirthDate", null);
                            }

                            json.put("Job", EdtJob.getText().toString());
                            json.put("NationalCode", EdtNationalCode.getText().toString());
                            json.put("IdCertNo", EdtIdCertNo.getText().toString());

                            // PreNameId is left out when the list never loaded (no adapter, so
                            // nothing is selected) or when the -1 placeholder is selected;
                            // otherwise the chosen row's id is sent.
                            if (SpinnerPreName.getSelectedItem() != null) {
                                if (((PreNameViewModel) SpinnerPreName.getSelectedItem()).PreNameId != -1)
                                    json.put("PreNameId", ((PreNameViewModel) SpinnerPreName.getSelectedItem()).PreNameId);
                                else
                                    json.put("PreNameId", null);
                            } else {
                                json.put("PreNameId", null);
                            }

                            // If the placeholder is selected, no PostNameId is put at all. If
                            // there is no adapter, a null is put, which removes the key. Either
                            // way the body has no PostNameId.
                            if (SpinnerPostName.getSelectedItem() != null) {
                                if (((PostNameViewModel) SpinnerPostName.getSelectedItem()).PostNameId != -1)
                                    json.put("PostNameId", ((PostNameViewModel) SpinnerPostName.getSelectedItem()).PostNameId);
                            } else {
                                json.put("PostNameId", null);
                            }

                            json.put("Tell", EdtTell.getText().toString());
                            json.put("Mobile", EdtMobile.getText().toString());
                            json.put("Mobile2", EdtMobile2.getText().toString());
                            json.put("Address", EdtAddress.getText().toString());
                            json.put("HomeTell", EdtHomeTell.getText().toString());
                            json.put("HomeAddr", EdtHomeAddr.getText().toString());
                            json.put("OfficeTell", EdtOfficeTell.getText().toString());
                            json.put("Fax", EdtFax.getText().toString());
                            json.put("OfficeAddr", EdtOfficeAddr.getText().toString());


                            // Made final so the anonymous request subclass below can read it in
                            // getBody.
                            final String requestBody = json.toString();

                            // A StringRequest is used because the server answers with plain text
                            // (a status code or the new id), not JSON.
                            StringRequest stringRequest = new StringRequest(Request.Method.POST, Master.CREATE_PERSON_URL(), new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    snackbar.dismiss();
                                    // "-2": duplicate mobile, "-3": save failed, otherwise the new person's id
                                    if (response.equals("-2"))
                                        Lib.bottomErrorMessage(MainLayout, "خطا! این تلفن همراه قبلا در پایگاه داده ثبت شده است");
                                    else if (response.equals("-3"))
                                        Lib.bottomErrorMessage(MainLayout, "خطا هنگام ذخیره اطلاعات در پایگاه داده");
                                    else {
                                        // Any reply other than the two codes is parsed as the new
                                        // person's id and passed on, together with "name family"
                                        // built from the form.
                                        Intent intent = new Intent(PersonEditActivity.this, PersonCreateResultActivity.class);
                                        intent.putExtra("PersonId", Long.valueOf(response));
                                        intent.putExtra("PersonFullName", EdtName.getText().toString()
                                                + " " + EdtFamily.getText().toString());
                                        startActivity(intent);

                                    }

                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A network failure or timeout also ends the wait message
                                    // before the generic error is shown.
                                    snackbar.dismiss();
                                    Lib.bottomErrorMessage(MainLayout, "در روند عملیات خطایی پیش آمده است\nلطفا بعدا اقدام نمایید");
                                }
                            }) {
                                // Sends the JSON as UTF-8 bytes so the Persian text arrives
                                // intact. The content type below declares the same charset, so the
                                // server can decode it.
                                @Override
                                public byte[] getBody() throws AuthFailureError {
                                    try {
                                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                                    } catch (UnsupportedEncodingException uee) {
                                        return null;
                                    }
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/json; charset=utf-8";
                                }
                            };

                            // A 60-second timeout with zero retries means Volley does not resend
                            // the POST after a timeout, so one submit is sent only once.
                            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                                    60 * 1000,
                                    0,
                                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                            // Enqueuing returns at once; the click handler ends here and the
                            // result arrives later in one of the two listeners.
                            Master.REQUEST_QUEUE.add(stringRequest);

                        }
                    } catch (Exception ex) {
                        // Reached when building the request fails, for instance a JSONException
                        // from put; the wait message is dismissed and the generic error is shown.
                        snackbar.dismiss();
                        Lib.bottomErrorMessage(MainLayout, "در روند عملیات خطایی پیش آمده است\nلطفا بعدا اقدام نمایید");
                    }
                } else
                    Lib.bottomErrorMessage(MainLayout, "خطا هنگام اتصال به اینترنت");
            }
        });

        // Each custom spinner reports open and close. The matching arrow turns 0→180 degrees on
        // open and back on close over 300 ms; ObjectAnimator maps "Rotation" to the view's
        // setRotation.
        SpinnerGender.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {
                ObjectAnimator.ofFloat(ImgGenderDropDown, "Rotation", 0f, 180f).setDuration(300).start();

            }

            @Override
            public void onSpinnerClosed(Spinner spin) {
                ObjectAnimator.ofFloat(ImgGenderDropDown, "Rotation", 180f, 0f).setDuration(300).start();
            }
        });

        SpinnerMarried.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {
                ObjectAnimator.ofFloat(ImgMarriedDropDown, "Rotation", 0f, 180f).setDuration(300).start();

            }

            @Override
            public void onSpinnerClosed(Spinner spin) {
                ObjectAnimator.ofFloat(ImgMarriedDropDown, "Rotation", 180f, 0f).setDuration(300).start();
            }
        });

        SpinnerPreName.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {
                ObjectAnimator.ofFloat(ImgPreNameDropDown, "Rotation", 0f, 180f).setDuration(300).start();

            }

            @Override
            public void onSpinnerClosed(Spinner spin) {
                ObjectAnimator.ofFloat(ImgPreNameDropDown, "Rotation", 180f, 0f).setDuration(300).start();
            }
        });

        SpinnerPostName.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {
                ObjectAnimator.ofFloat(ImgPostNameDropDown, "Rotation", 0f, 180f).setDuration(300).start();

            }

            @Override
            public void onSpinnerClosed(Spinner spin) {
                ObjectAnimator.ofFloat(ImgPostNameDropDown, "Rotation", 180f, 0f).setDuration(300).start();
            }
        });

        ImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow behaves exactly like the system back button.
                onBackPressed();
            }
        });

    }


    /**
     * Fills the gender spinner with a placeholder at index 0 followed by two choices. The submit
     * handler relies on that order: position 0 means not chosen and the first real entry means
     * true.
     */
    private void Fill_Gender_DropDown() {
        List<String> LST_Gender = new ArrayList<>();
        LST_Gender.add("انتخاب کنید");
        LST_Gender.add("مرد");
        LST_Gender.add("زن");

        ArrayAdapter ADP_Gender = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, LST_Gender);
        SpinnerGender.setAdapter(ADP_Gender);
        SpinnerGender.setSelection(0);
    }

    /**
     * Same layout as gender: placeholder at 0, then the entry the submit handler maps to true,
     * then the one mapped to false.
     */
    private void Fill_Married_DropDown() {
        List<String> LST_Married = new ArrayList<>();
        LST_Married.add("انتخاب کنید");
        LST_Married.add("متاهل");
        LST_Married.add("مجرد");

        ArrayAdapter ADP_Married = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, LST_Married);
        SpinnerMarried.setAdapter(ADP_Married);
        SpinnerMarried.setSelection(0);
    }

    /**
     * Loads the prefix list from the server into its spinner. When the network is unreachable, no
     * request is made, the arrow stays visible and the spinner gets no adapter. Otherwise the
     * arrow is swapped for a progress bar until one of the callbacks below restores or hides them.
     */
    private void Fill_PreName_DropDown() {
        if (Lib.isNetworkReachable(this)) {
            ImgPreNameDropDown.setVisibility(View.GONE);
            PrgBarPreName.setVisibility(View.VISIBLE);
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                    (Request.Method.GET, Master.GET_PRENAMES_URL(), null, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // An empty array only hides the progress bar: there is no arrow and
                            // the spinner has no adapter.
                            if (response.length() != 0) {
                                PreNameList.clear();
                                try {
                                    // The placeholder goes first so the spinner opens on it. Its
                                    // -1 id is what the submit handler turns into a missing
                                    // PreNameId.
                                    PreNameList.add(new PreNameViewModel(-1, "پیشوند"));
                                    for (int i = 0; i < response.length(); i++) {
                                        JSONObject jsonObject = response.getJSONObject(i);
                                        int item_PreNameId = jsonObject.getInt("PreNameId");
                                        String item_PreNameText = Lib.persianNumber(jsonObject.getString("PreNameText"));

                                        PreNameList.add(new PreNameViewModel(item_PreNameId, item_PreNameText));
                                    }
                                    // The adapter is only set after every row parsed, so a partial
                                    // list is never shown.
                                    PrgBarPreName.setVisibility(View.GONE);
                                    ImgPreNameDropDown.setVisibility(View.VISIBLE);
                                    SpinnerPreName.setAdapter(new AdapterPreName(
                                            PersonEditActivity.this,
                                            R.layout.spinner_item,
                                            PreNameList));
                                } catch (JSONException ex) {
                                    // On a malformed row both indicators are hidden and no adapter
                                    // is set. The spinner stays empty, and submit then sends no
                                    // PreNameId.
                                    ImgPreNameDropDown.setVisibility(View.GONE);
                                    PrgBarPreName.setVisibility(View.GONE);
                                    ex.printStackTrace();
                                }
                            } else PrgBarPreName.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a request failure the spinner likewise stays without an adapter
                            // and with no arrow, which the submit handler treats as no prefix
                            // chosen.
                            ImgPreNameDropDown.setVisibility(View.GONE);
                            PrgBarPreName.setVisibility(View.GONE);
                            error.printStackTrace();
                        }
                    });
            Master.REQUEST_QUEUE.add(jsonArrayRequest);
        }
    }

    /**
     * Mirrors the prefix loader, using the suffix URL, the PostNameList field, the suffix
     * placeholder with id -1 and the AdapterPostName adapter. The same visibility rules apply on
     * success, on an empty array, on a parse failure and on a network error.
     */
    private void Fill_PostName_DropDown() {
        if (Lib.isNetworkReachable(this)) {
            ImgPostNameDropDown.setVisibility(View.GONE);
            PrgBarPostName.setVisibility(View.VISIBLE);
            JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                    (Request.Method.GET, Master.GET_POSTNAMES_URL(), null, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            if (response.length() != 0) {
                                PostNameList.clear();
                                try {
                                    // Index 0 holds the -1 placeholder, which the submit handler
                                    // checks before reading PostNameId.
                                    PostNameList.add(new PostNameViewModel(-1, "پسوند"));
                                    for (int i = 0; i < response.length(); i++) {
                                        JSONObject jsonObject = response.getJSONObject(i);
                                        int item_PostNameId = jsonObject.getInt("PostNameId");
                                        String item_PostNameText = Lib.persianNumber(jsonObject.getString("PostNameText"));

                                        PostNameList.add(new PostNameViewModel(item_PostNameId, item_PostNameText));
                                    }
                                    PrgBarPostName.setVisibility(View.GONE);
                                    ImgPostNameDropDown.setVisibility(View.VISIBLE);
                                    SpinnerPostName.setAdapter(new AdapterPostName(
                                            PersonEditActivity.this,
                                            R.layout.spinner_item,
                                            PostNameList));
                                } catch (JSONException ex) {
                                    // The adapter is not set after a parse failure, so the spinner
                                    // stays empty and the request body carries no PostNameId.
                                    ImgPostNameDropDown.setVisibility(View.GONE);
                                    PrgBarPostName.setVisibility(View.GONE);
                                    ex.printStackTrace();
                                }
                            } else PrgBarPostName.setVisibility(View.GONE);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ImgPostNameDropDown.setVisibility(View.GONE);
                            PrgBarPostName.setVisibility(View.GONE);
                            error.printStackTrace();
                        }
                    });
            Master.REQUEST_QUEUE.add(jsonArrayRequest);
        }
    }
}
