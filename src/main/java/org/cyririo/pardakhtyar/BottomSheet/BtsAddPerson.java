/*
 * Shows a full-height bottom sheet form for entering a person, then validates the form and sends
 * it as a JSON POST through the shared Volley queue. onCreateDialog inflates the layout and binds
 * every view field. It then wires the show and submit listeners and only then starts filling the
 * four dropdowns, so the fill methods rely on the fields already being bound. Gender and marital
 * status come from fixed lists, while the name prefix and suffix lists are fetched from the server
 * on their own asynchronous requests. Static values from Master (context, queue, URLs, font,
 * branch id) are shared with the rest of the app. Volley callbacks hide the progress bars and the
 * saving snackbar that were shown before each request.
 */
package org.cyririo.pardakhtyar.BottomSheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.cyririo.pardakhtyar.Activiy.GhabzEditActivity;
import org.cyririo.pardakhtyar.AdapterSpinner.AdapterPostName;
import org.cyririo.pardakhtyar.AdapterSpinner.AdapterPreName;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Model.PostNameViewModel;
import org.cyririo.pardakhtyar.Model.PreNameViewModel;
import org.cyririo.pardakhtyar.PersonPicker;
import org.cyririo.pardakhtyar.Other.CustomSpinner;
import org.cyririo.pardakhtyar.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static org.cyririo.pardakhtyar.Master.CREATE_PERSON_URL;
import static org.cyririo.pardakhtyar.Master.GET_POSTNAMES_URL;
import static org.cyririo.pardakhtyar.Master.GET_PRENAMES_URL;
import static org.cyririo.pardakhtyar.Master.GetBranchId;
import static org.cyririo.pardakhtyar.Master.MAIN_FONT_LIGHT;
import static org.cyririo.pardakhtyar.Master.MASTER_CONTEXT;
import static org.cyririo.pardakhtyar.Master.REQUEST_QUEUE;

/**
 * Bottom sheet form that collects a person's details and posts them as JSON to CREATE_PERSON_URL.
 * When opened from a bill screen (source == 2), the new person goes to the registered
 * PersonPicker target, or else back into GhabzEditActivity.
 */
public class BtsAddPerson extends BottomSheetDialogFragment {

    /**
     * Anchor view for the saving snackbar and for every bottom error message shown by this sheet.
     */
    private LinearLayout  BtsMainLayout;
    /**
     * Read as plain text only when submit is pressed; nothing here clears them after a successful
     * save, so the entered values stay in place.
     */
    private EditText      EdtName, EdtFamily, EdtFatherName,
                          EdtBirthDateYear, EdtBirthDateMonth, EdtBirthDateDay,
                          EdtNationalCode, EdtIdCertNo, EdtJob, EdtAddress,
                          EdtTell, EdtMobile, EdtMobile2, EdtHomeAddr,
                          EdtHomeTell, EdtOfficeTell, EdtOfficeAddr, EdtFax;
    /**
     * In each spinner, position 0 holds a placeholder entry; submit treats that position (or, for
     * the fetched lists, id -1) as no choice.
     */
    private CustomSpinner SpinnerGender, SpinnerMarried, SpinnerPreName, SpinnerPostName;
    /**
     * Each image swaps with the matching progress bar while its list loads; on a load failure both
     * are hidden.
     */
    private ImageView     ImgGenderDropDown, ImgMarriedDropDown, ImgPreNameDropDown, ImgPostNameDropDown;
    private ProgressBar   PrgBarPreName, PrgBarPostName;
    private Button        BtnSubmit;
    /**
     * Created anew on each valid submit with indefinite length, so it stays until the response,
     * error or catch path dismisses it.
     */
    private Snackbar      snackbar;
    /**
     * Public and static, so each onCreateDialog call replaces the dialog held here; the success
     * callback dismisses whatever dialog this points to at that moment.
     */
    public static BottomSheetDialog BtsDialog;

    /**
     * Both lists are cleared and refilled on each non-empty server reply and handed to the spinner
     * adapters by reference.
     */
    private ArrayList<PostNameViewModel> PostNameList = new ArrayList<>();
    private ArrayList<PreNameViewModel>  PreNameList  = new ArrayList<>();

    /**
     * Set by the caller before showing; only the value 2 makes a successful save hand the new
     * person back and close the sheet, and any other value leaves the sheet open after the success
     * toast.
     */
    public  int source = 0; // 0 = default | 2 = GhabzEdit

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because the Material BottomSheetDialogFragment builds a BottomSheetDialog
        // in its super.onCreateDialog.
        BtsDialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Inflated with no parent because the view is handed straight to the dialog as its
        // content.
        View view = View.inflate(getContext(), R.layout.bottomsheet_add_person, null);
        BtsDialog.setContentView(view);

        BtsMainLayout     = view.findViewById(R.id.layout_bts_addPerson_main);
        EdtName           = view.findViewById(R.id.bts_edt_name);
        EdtFamily         = view.findViewById(R.id.bts_edt_family);
        EdtFatherName     = view.findViewById(R.id.bts_edt_fatherName);
        SpinnerGender     = view.findViewById(R.id.bts_spinner_gender);
        ImgGenderDropDown = view.findViewById(R.id.bts_img_spinner_gender);
        SpinnerMarried    = view.findViewById(R.id.bts_spinner_married);
        ImgMarriedDropDown = view.findViewById(R.id.bts_img_spinner_married);
        SpinnerPreName     = view.findViewById(R.id.bts_spinner_preName);
        ImgPreNameDropDown = view.findViewById(R.id.bts_img_spinner_preName);
        PrgBarPreName      = view.findViewById(R.id.bts_prgBar_spinner_preName);
        SpinnerPostName     = view.findViewById(R.id.bts_spinner_postName);
        ImgPostNameDropDown = view.findViewById(R.id.bts_img_spinner_postName);
        PrgBarPostName      = view.findViewById(R.id.bts_prgBar_spinner_postName);
        EdtBirthDateYear  = view.findViewById(R.id.bts_edt_birthDate_year);
        EdtBirthDateMonth = view.findViewById(R.id.bts_edt_birthDate_month);
        EdtBirthDateDay   = view.findViewById(R.id.bts_edt_birthDate_day);
        EdtNationalCode   = view.findViewById(R.id.bts_edt_nationalCode);
        EdtIdCertNo       = view.findViewById(R.id.bts_edt_idCertNo);
        EdtJob            = view.findViewById(R.id.bts_edt_job);
        EdtAddress        = view.findViewById(R.id.bts_edt_address);
        EdtTell           = view.findViewById(R.id.bts_edt_tell);
        EdtMobile         = view.findViewById(R.id.bts_edt_mobile);
        EdtMobile2        = view.findViewById(R.id.bts_edt_mobile2);
        EdtHomeAddr       = view.findViewById(R.id.bts_edt_homeAddr);
        EdtHomeTell       = view.findViewById(R.id.bts_edt_homeTell);
        EdtOfficeTell     = view.findViewById(R.id.bts_edt_officeTell);
        EdtOfficeAddr     = view.findViewById(R.id.bts_edt_officeAddr);
        EdtFax            = view.findViewById(R.id.bts_edt_fax);
        BtnSubmit         = view.findViewById(R.id.bts_btn_submit);

        //set bottom sheet behaviour to full
        BtsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog  d = (BottomSheetDialog) dialog;
                // design_bottom_sheet is the Material library's container id inside the dialog;
                // its behavior and layout params control the sheet's height and state.
                FrameLayout  bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior  bsb = BottomSheetBehavior.from(bottomSheet);
                ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // Sets the sheet height to the full window height in pixels and forces the
                // expanded state, so the long form opens fully instead of at the peek height.
                int windowHeight = displayMetrics.heightPixels;
                if (layoutParams != null)
                    layoutParams.height = windowHeight;
                bottomSheet.setLayoutParams(layoutParams);
                bsb.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        BtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check runs before validation, so an offline user sees only the
                // connection error, even when required fields are empty.
                if (Lib.isNetworkReachable(MASTER_CONTEXT)) {
                    try {
                        // Checks run in order (name, family name, mobile, birth date), and only
                        // the first failure shows a toast. The birth-date rule rejects a partly
                        // filled date: year "1400", month "" and day "5" fails, while all three
                        // empty or all three filled passes.
                        if (EdtName.getText().toString().isEmpty())
                            Toast.makeText(MASTER_CONTEXT, "نام نیکوکار وارد نشده است", Toast.LENGTH_LONG).show();
                        else if (EdtFamily.getText().toString().isEmpty())
                            Toast.makeText(MASTER_CONTEXT, "نام خانوادگی نیکوکار وارد نشده است", Toast.LENGTH_LONG).show();
                        else if (EdtMobile.getText().toString().isEmpty())
                            Toast.makeText(MASTER_CONTEXT, "تلفن همراه وارد نشده است", Toast.LENGTH_LONG).show();
                        else if ((!EdtBirthDateYear.getText().toString().isEmpty() || !EdtBirthDateMonth.getText().toString().isEmpty() || !EdtBirthDateDay.getText().toString().isEmpty()) && (EdtBirthDateYear.getText().toString().isEmpty() || EdtBirthDateMonth.getText().toString().isEmpty() || EdtBirthDateDay.getText().toString().isEmpty()))
                            Toast.makeText(MASTER_CONTEXT, "تاریخ تولد اشتباه وارد شده است", Toast.LENGTH_LONG).show();
                        else {
                            // Shown before the request is queued; every exit path below dismisses
                            // it.
                            snackbar = Snackbar
                                    .make(BtsMainLayout, "در حال ذخیره... لطفا منتظر بمانید", BaseTransientBottomBar.LENGTH_INDEFINITE);
                            View view = snackbar.getView();
                            // Styles the snackbar by hand: orange background, plus white
                            // right-to-left text in the app's light font, looked up through the
                            // library's snackbar_text id.
                            view.setBackgroundColor(Color.rgb(255, 94, 19));
                            TextView text = view.findViewById(R.id.snackbar_text);
                            text.setTextColor(Color.WHITE);
                            text.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                            text.setTypeface(MAIN_FONT_LIGHT);
                            snackbar.show();

                            JSONObject jsonObject = new JSONObject();
                            // PersonId is always 0 in this form's payload; the server's reply then
                            // supplies the id used below.
                            jsonObject.put("PersonId"  ,  0);
                            jsonObject.put("BranchId"  ,  GetBranchId());
                            jsonObject.put("Name"      ,  EdtName.getText().toString());
                            jsonObject.put("Family"    ,  EdtFamily.getText().toString());
                            // Captured as final so the response callback can reuse the same "Name
                            // Family" text, joined with one space, after the request returns.
                            final String PersonFullName = EdtName.getText().toString() + " " + EdtFamily.getText().toString();
                            jsonObject.put("FatherName",  EdtFatherName.getText().toString());
                            // Position 0 sends null, which under org.json removes the key from the
                            // body. Otherwise the chosen text is compared with the second list
                            // entry: a match sends true and anything else sends false. The marital
                            // status block below follows the same pattern.
                            if (SpinnerGender.getSelectedItemPosition() == 0)
                                jsonObject.put("Sex", null);
                            else if (SpinnerGender.getSelectedItem().toString().equals("مرد"))
                                jsonObject.put("Sex", true);
                            else
                                jsonObject.put("Sex", false);
                            if (SpinnerMarried.getSelectedItemPosition() == 0)
                                jsonObject.put("Married", null);
                            else if (SpinnerMarried.getSelectedItem().toString().equals("متاهل"))
                                jsonObject.put("Married", true);
                            else
                                jsonObject.put("Married", false);
                            // Validation above guarantees that the three date parts are either all
                            // empty or all filled, so this branch triggers only when no date was
                            // entered.
                            if (EdtBirthDateYear.getText().toString().isEmpty() || EdtBirthDateMonth.getText().toString().isEmpty() || EdtBirthDateDay.getText().toString().isEmpty())
                                jsonObject.put("BirthDate", null);
                            else {
                                // Month and day are left-padded to two characters only when their
                                // length is not 2: month "7" and day "12" become "07" and "12",
                                // giving year + "/07/12".
                                final String month = EdtBirthDateMonth.getText().toString().length() == 2 ? EdtBirthDateMonth.getText().toString() : "0" + EdtBirthDateMonth.getText().toString();
                                final String day   = EdtBirthDateDay.getText().toString().length() == 2 ? EdtBirthDateDay.getText().toString()   : "0" + EdtBirthDateDay.getText().toString();
                                jsonObject.put("BirthDate", EdtBirthDateYear.getText().toString() + "/" + month + "/" + day);
                            }
                            jsonObject.put("Job"         , EdtJob.getText().toString());
                            jsonObject.put("NationalCode", EdtNationalCode.getText().toString());
                            jsonObject.put("IdCertNo"    , EdtIdCertNo.getText().toString());
                            // The placeholder entry carries id -1, so choosing it, or a list that
                            // has not loaded, sends no PreNameId.
                            if (SpinnerPreName.getSelectedItem() != null && ((PreNameViewModel) SpinnerPreName.getSelectedItem()).PreNameId    != -1)
                                jsonObject.put("PreNameId", ((PreNameViewModel) SpinnerPreName.getSelectedItem()).PreNameId);
                            else
                                jsonObject.put("PreNameId", null);
                            // Same rule as the prefix above: a null selection or the id -1
                            // placeholder drops PostNameId from the body.
                            if (SpinnerPostName.getSelectedItem() != null && ((PostNameViewModel) SpinnerPostName.getSelectedItem()).PostNameId != -1)
                                jsonObject.put("PostNameId", ((PostNameViewModel) SpinnerPostName.getSelectedItem()).PostNameId);
                            else
                                jsonObject.put("PostNameId", null);
                            // Optional text fields are always sent, as empty strings when blank,
                            // unlike the spinner and date fields, which are dropped when unset.
                            jsonObject.put("Tell"        , EdtTell.getText().toString());
                            jsonObject.put("Mobile"      , EdtMobile.getText().toString());
                            jsonObject.put("Mobile2"     , EdtMobile2.getText().toString());
                            jsonObject.put("Address"     , EdtAddress.getText().toString());
                            jsonObject.put("HomeTell"    , EdtHomeTell.getText().toString());
                            jsonObject.put("HomeAddr"    , EdtHomeAddr.getText().toString());
                            jsonObject.put("OfficeTell"  , EdtOfficeTell.getText().toString());
                            jsonObject.put("Fax"         , EdtFax.getText().toString());
                            jsonObject.put("OfficeAddr"  , EdtOfficeAddr.getText().toString());

                            // Serialized once here, so every getBody call on the request returns
                            // the same bytes.
                            final String jsonStr = jsonObject.toString();

                            // The request is a StringRequest because the server replies with a
                            // bare string instead of JSON.
                            StringRequest requestAddPerson = new StringRequest(Request.Method.POST, CREATE_PERSON_URL(),
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            snackbar.dismiss();
                                            // "-2" and "-3" are the two replies treated as
                                            // failures, each with its own toast. Any other reply
                                            // is taken as the new person's id and parsed with
                                            // Long.valueOf.
                                            if (response.equals("-2"))
                                                Toast.makeText(MASTER_CONTEXT, "خطا! این تلفن همراه قبلا در پایگاه داده ثبت شده است", Toast.LENGTH_LONG).show();
                                            else if (response.equals("-3"))
                                                Toast.makeText(MASTER_CONTEXT, "خطا هنگام ذخیره اطلاعات در پایگاه داده", Toast.LENGTH_LONG).show();
                                            else {
                                                Toast.makeText(MASTER_CONTEXT, "اطلاعات با موفقیت ذخیره شد", Toast.LENGTH_LONG).show();
                                                if (source == 2) {
                                                    // dispatch is tried first. Only when it returns
                                                    // false are the new id, full name and mobile written
                                                    // into GhabzEditActivity's static fields and its
                                                    // name label.
                                                    if (!PersonPicker.dispatch(Long.valueOf(response), PersonFullName, EdtMobile.getText().toString())) {
                                                    GhabzEditActivity.PersonId = Long.valueOf(response);
                                                    GhabzEditActivity.PersonFullName = PersonFullName;
                                                    GhabzEditActivity.TxtPersonFullName.setText(PersonFullName);
                                                    GhabzEditActivity.Ehdakonandeh = PersonFullName;
                                                    GhabzEditActivity.PersonMobile = EdtMobile.getText().toString();
                                                    }
                                                    // Dismisses through the static field, which after
                                                    // the success has been handled still points to the
                                                    // dialog made by the latest onCreateDialog.
                                                    BtsDialog.dismiss();
                                                }
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Any Volley failure, including the timeout set below,
                                            // ends here: the snackbar is hidden and a generic
                                            // bottom error is shown.
                                            snackbar.dismiss();
                                            Lib.bottomErrorMessage(BtsMainLayout, "در روند عملیات خطایی پیش آمده است\nلطفا بعدا اقدام نمایید");
                                        }
                                    }
                            ) {
                                @Override
                                public String getBodyContentType() {
                                    // Overrides StringRequest's form-encoded default so the server
                                    // parses the body as UTF-8 JSON.
                                    return "application/json; charset=utf-8";
                                }

                                @Override
                                public byte[] getBody() throws AuthFailureError {
                                    try {
                                        // Encodes with UTF-8 to match the charset declared in
                                        // getBodyContentType, so Persian text reaches the server
                                        // intact.
                                        return jsonStr == null ? null : jsonStr.getBytes("utf-8");
                                    } catch (UnsupportedEncodingException uee) {
                                    }
                                    return null;
                                }
                            };
                            // Volley's DefaultRetryPolicy with a 60000 ms timeout and 0 retries. A
                            // slow create is therefore never sent a second time; it fails into the
                            // error listener instead.
                            requestAddPerson.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                            REQUEST_QUEUE.add(requestAddPerson);
                        }
                    } catch (Exception e) {
                        snackbar.dismiss();
                        Lib.bottomErrorMessage(BtsMainLayout, "در روند عملیات خطایی پیش آمده است\nلطفا بعدا اقدام نمایید");
                    }
                } else
                    Lib.bottomErrorMessage(BtsMainLayout, "خطا هنگام اتصال به اینترنت");
            }
        });

        // Called only after every view field is bound. Each of the two network fills returns at
        // once and completes later on its own callback.
        Fill_Gender_DropDown();
        Fill_Married_DropDown();
        Fill_PreName_DropDown();
        Fill_PostName_DropDown();

        return BtsDialog;
    }

    /**
     * Fixed three-entry list with the placeholder at index 0, which the submit handler maps to a
     * null Sex value.
     */
    private void Fill_Gender_DropDown() {
        List<String> list = new ArrayList<>();
        list.add("انتخاب کنید");
        list.add("مرد");
        list.add("زن");

        ArrayAdapter<String> adapterGender = new ArrayAdapter<>(MASTER_CONTEXT, android.R.layout.simple_spinner_item, list);

        SpinnerGender.setAdapter(adapterGender);
        // Explicitly selects the placeholder so an untouched spinner reports position 0.
        SpinnerGender.setSelection(0);
    }

    /**
     * Same three-entry layout as the gender list; the second entry is the one submit maps to true.
     */
    private void Fill_Married_DropDown() {
        List<String> list = new ArrayList<>();
        list.add("انتخاب کنید");
        list.add("متاهل");
        list.add("مجرد");

        ArrayAdapter<String> adapterGender = new ArrayAdapter<>(MASTER_CONTEXT, android.R.layout.simple_spinner_item, list);

        SpinnerMarried.setAdapter(adapterGender);
        SpinnerMarried.setSelection(0);
    }

    /**
     * Runs only when the network is reachable; offline, the spinner keeps no adapter, so
     * getSelectedItem returns null and submit drops PreNameId.
     */
    private void Fill_PreName_DropDown() {
        if (Lib.isNetworkReachable(MASTER_CONTEXT)) {

            // Hides the dropdown icon and shows the progress bar until the request returns.
            ImgPreNameDropDown.setVisibility(View.GONE);
            PrgBarPreName.setVisibility(View.VISIBLE);

            // GET with no body; Volley parses the reply as a JSONArray before calling the
            // listener.
            JsonArrayRequest requestPreName = new JsonArrayRequest(Request.Method.GET, GET_PRENAMES_URL(), null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // An empty array skips this whole block, leaving the previous list and
                            // adapter as they were; only the progress bar is hidden.
                            if (response.length() != 0) {
                                PreNameList.clear();
                                try {
                                    // The placeholder is inserted after clear() and before the
                                    // server rows, so it is always at index 0 when the adapter is
                                    // set.
                                    PreNameList.add(new PreNameViewModel(-1, "پیشوند"));
                                    for (int i = 0; i < response.length(); i++) {
                                        JSONObject jsonObject = response.getJSONObject(i);

                                        int PreNameId = jsonObject.getInt("PreNameId");
                                        // Each label passes through Lib.persianNumber before
                                        // display; the id is kept as the raw integer that submit
                                        // sends.
                                        String PreNameText = Lib.persianNumber(jsonObject.getString("PreNameText"));

                                        PreNameViewModel model = new PreNameViewModel(PreNameId, PreNameText);
                                        PreNameList.add(model);
                                    }

                                    PrgBarPreName.setVisibility(View.GONE);
                                    ImgPreNameDropDown.setVisibility(View.VISIBLE);
                                    // A new adapter is built on each successful load, replacing
                                    // any adapter from an earlier load.
                                    AdapterPreName adapter = new AdapterPreName(MASTER_CONTEXT, R.layout.spinner_item, PreNameList);
                                    SpinnerPreName.setAdapter(adapter);
                                } catch (JSONException e) {
                                    // A malformed row aborts the loop with no adapter set in this
                                    // pass, leaving the list partly filled; both indicators are
                                    // hidden.
                                    ImgPreNameDropDown.setVisibility(View.GONE);
                                    PrgBarPreName.setVisibility(View.GONE);
                                    e.printStackTrace();
                                }
                            } else PrgBarPreName.setVisibility(View.GONE);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a request failure both the icon and the progress bar are hidden,
                            // so the spinner shows neither a loading state nor a dropdown arrow.
                            ImgPreNameDropDown.setVisibility(View.GONE);
                            PrgBarPreName.setVisibility(View.GONE);
                            error.printStackTrace();
                        }
                    }
            );
            // Queued on the shared queue with Volley's default retry policy, unlike the create
            // request.
            REQUEST_QUEUE.add(requestPreName);
        }
    }

    /**
     * Mirrors the prefix loader but reads PostNameId and PostNameText, with its own placeholder,
     * progress bar and icon.
     */
    private void Fill_PostName_DropDown() {
        if (Lib.isNetworkReachable(MASTER_CONTEXT)) {
            ImgPostNameDropDown.setVisibility(View.GONE);
            PrgBarPostName.setVisibility(View.VISIBLE);

            JsonArrayRequest requestPostName = new JsonArrayRequest(Request.Method.GET, GET_POSTNAMES_URL(), null,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            // As with the prefix list, an empty reply only hides the progress bar
                            // and keeps the previous list and adapter.
                            if (response.length() != 0) {
                                PostNameList.clear();
                                try {
                                    // The -1 placeholder goes in at index 0; the submit handler
                                    // checks for this id before sending PostNameId.
                                    PostNameList.add(new PostNameViewModel(-1, "پسوند"));
                                    for (int i = 0; i < response.length(); i++) {
                                        JSONObject jsonObject = response.getJSONObject(i);

                                        int PostNameId = jsonObject.getInt("PostNameId");
                                        String PostNameText = Lib.persianNumber(jsonObject.getString("PostNameText"));

                                        PostNameViewModel model = new PostNameViewModel(PostNameId, PostNameText);
                                        PostNameList.add(model);
                                    }

                                    PrgBarPostName.setVisibility(View.GONE);
                                    ImgPostNameDropDown.setVisibility(View.VISIBLE);
                                    AdapterPostName adapter = new AdapterPostName(MASTER_CONTEXT, R.layout.spinner_item, PostNameList);
                                    // Setting the adapter here also resets the spinner's selection
                                    // to its first item, the placeholder.
                                    SpinnerPostName.setAdapter(adapter);

                                } catch (JSONException e) {
                                    ImgPostNameDropDown.setVisibility(View.GONE);
                                    PrgBarPostName.setVisibility(View.GONE);
                                    e.printStackTrace();
                                }
                            } else PrgBarPostName.setVisibility(View.GONE);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Hides both indicators on failure; the list and the spinner's adapter
                            // keep whatever they held before.
                            ImgPostNameDropDown.setVisibility(View.GONE);
                            PrgBarPostName.setVisibility(View.GONE);
                            error.printStackTrace();
                        }
                    }
            );
            // Queued independently of the prefix request, so the two lists can finish loading in
            // either order.
            REQUEST_QUEUE.add(requestPostName);
        }
    }
}
