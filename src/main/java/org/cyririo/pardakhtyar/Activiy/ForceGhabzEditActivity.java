/*
 * Collects a ghabz amount, a Babat and, optionally, a donor's mobile number, runs a terminal
 * payment for that amount and, once the payment returns, records the ghabz on the server and
 * prints a receipt. Typing an 11-digit mobile triggers Get_PersonId, which chains to Get_Person to
 * show the donor's name. On submit, a number with no shown name is first registered through
 * Create_Person. executeMainLogic copies the ghabz details into Master, sets GoToPay and starts
 * the transaction; onStart then checks Master.LastTransactionRRN and posts the ghabz to
 * CreateNewCash_URL. Form state lives in static fields, and one snackbar field is shared by the
 * chained requests.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.cyririo.pardakhtyar.AdapterSpinner.AdapterBabat;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.HesabListViewModel;
import org.cyririo.pardakhtyar.NewPOS.NEWPOS_Util;
import org.cyririo.pardakhtyar.Other.CustomSpinner;
import org.cyririo.pardakhtyar.R;
import org.cyririo.pardakhtyar.Util.ShamsiDateUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class ForceGhabzEditActivity extends AppCompatActivity {
    /**
     * One snackbar reference reused by every request here; Get_Person dismisses the loading
     * snackbar that Get_PersonId showed, so those two calls must keep sharing this field.
     */
    private Snackbar snackbar;
    /**
     * Static; set in onCreate and set to null in onStop.
     */
    public static FragmentManager FragmentManager;
    /**
     * Anchor view for every snackbar and every Lib error or info message shown by this activity.
     */
    public static LinearLayout MainLayout;
    /**
     * LytPersonName's visibility also acts as state: VISIBLE once a person was found for the
     * mobile, GONE otherwise, and the submit handler reads GONE as "no such person yet" and
     * registers one.
     */
    public LinearLayout LytPersonName, LytPersonMobile;
    public Button BtnPrice1M, BtnPrice3M, BtnPrice5M, BtnPrice10M, BtnPrice15M, BtnPrice20M, BtnPrice25M, BtnPrice30M,BtnPrice40M,BtnPrice50M,BtnPrice75M, BtnPrice100M, BtnSubmit;
    public RelativeLayout LayoutBack;
    public EditText EdtGhabzAmount, EdtPhoneNumber;
    public TextView TxtPersonName, TxtNumberToWord;
    public View ViewMobile;
    /**
     * When checked, the donor is treated as unknown: the mobile and name rows are hidden and the
     * submit handler takes person data from the Def_ preferences instead.
     */
    public CheckBox CheckBoxUnknown;

    //##//##//Variables//##//##//
    public static boolean GoToPay = false;
    /**
     * The fields from here on are static, so their values outlive this activity instance; GoToPay,
     * just above, is how onStart knows that executeMainLogic or CheckPayThings started a terminal
     * payment.
     */
    public static ArrayList<HesabListViewModel> BabatList = new ArrayList<>();
    public static CustomSpinner BabatSpinner;
    public static ImageView BabatSpinnerDropDown;
    /**
     * PersonId 0 means no donor chosen, and HesabTypeId -1 means no account, which is the default
     * the submit handler gets when the preference is missing; GhabzId receives the id the server
     * returns for a saved ghabz.
     */
    public static long PersonId = 0, Radif = 0, EshterakId = 0, HesabTypeId = 0, GhabzId = 0;
    /**
     * Fill_Defaults overwrites these from preferences before comparing them with their
     * missing-value defaults.
     */
    public static long DefPersonId = 1, DefHesabTypeId = 1;
    /**
     * Ehdakonandeh starts as the anonymous-donor label that Create_Person also assigns, and
     * becomes the looked-up full name in Get_Person; its value is what Master and the printed
     * receipt receive.
     */
    public static String DefBabat = "", Babat = "", PersonFullName = "", Ehdakonandeh = "نیکوکار ناشناس", PersonMobile = "";
    /**
     * Amount exactly as typed into EdtGhabzAmount, with the commas removed.
     */
    public static long GhabzAmount = 0;

    //##//##//OnCreate//##//##//
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_ghabz_edit);

        MainLayout = findViewById(R.id.layout_main);
        LayoutBack = findViewById(R.id.layout_back);
        EdtGhabzAmount = findViewById(R.id.edt_ghabzAmount);
        EdtPhoneNumber = findViewById(R.id.edt_phoneNum);
        BabatSpinner = findViewById(R.id.spinner_a_ghabzForceEdit_babat);
        BabatSpinnerDropDown = findViewById(R.id.img_a_ghabzForceEdit_babat_dropDown);
        BtnPrice1M = findViewById(R.id.txt_price1m);
        BtnPrice3M = findViewById(R.id.txt_price3m);
        BtnPrice5M = findViewById(R.id.txt_price5m);
        BtnPrice10M = findViewById(R.id.txt_price10m);
        BtnPrice15M = findViewById(R.id.txt_price15m);
        BtnPrice20M = findViewById(R.id.txt_price20m);
        BtnPrice25M = findViewById(R.id.txt_price25m);
        BtnPrice30M = findViewById(R.id.txt_price30m);
        BtnPrice40M = findViewById(R.id.txt_price40m);
        BtnPrice50M = findViewById(R.id.txt_price50m);
        BtnPrice75M = findViewById(R.id.txt_price75m);
        BtnPrice100M = findViewById(R.id.txt_price100m);
        TxtNumberToWord = findViewById(R.id.txt_numberToWords);
        BtnSubmit = findViewById(R.id.btn_submit);
        LytPersonName = findViewById(R.id.lyt_personFullName);
        LytPersonMobile = findViewById(R.id.lyt_personMobile);
        TxtPersonName = findViewById(R.id.txt_personFullName);
        ViewMobile = findViewById(R.id.view_mobile);
        CheckBoxUnknown = findViewById(R.id.cbox_unknown);

        // Kept in the static field until onStop clears it.
        FragmentManager = getSupportFragmentManager();
        // Must run after BabatSpinner is bound above, since the adapter and selection are set on
        // that field; the selected text reaches Babat only through the item listener registered
        // further down.
        fillBabatSpinner(BabatSpinner,this);

        // Shows the amount in words under the field and regroups the digits with commas after
        // every edit.
        EdtGhabzAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Detached while it rewrites the text, because the setText below would call
                // afterTextChanged again and recurse without end; it is attached again at the end.
                EdtGhabzAmount.removeTextChangedListener(this);

                //<editor-fold desc="Amount to word">
                String input = EdtGhabzAmount.getText().toString();

                if (!TextUtils.isEmpty(input)) {

                    try {
                        // Commas from the previous formatting pass are stripped before parsing.
                        // The figure is divided by 10 for the words, which are shown in toman:
                        // 10000000 gives the words for 1000000.
                        long value = Long.parseLong(input.replace(",", ""));
                        // ساخت شیء تبدیل کننده
                        Lib.NumberToWordsConverter converter = new Lib.NumberToWordsConverter();
                        // تبدیل عدد به حروف
                        String amountWords = converter.convert(value / 10);

                        TxtNumberToWord.setText(amountWords + " تومان");
                    } catch (NumberFormatException e) {
                        // A non-numeric entry, or one too long for a long, leaves the words of the
                        // last valid value on screen and marks the field with an error.
                        EdtGhabzAmount.setError("لطفاً یک عدد معتبر وارد کنید.");
                    }
                } else {
                    // Clearing the field clears the words, which the price buttons rely on when
                    // they set empty text first.
                    TxtNumberToWord.setText("");
                }
                //</editor-fold>

                //كاما
                //<editor-fold desc="Series of 3">
                String originalString = EdtGhabzAmount.getText().toString();

                if (!TextUtils.isEmpty(originalString)) {
                    // Runs on the text as it stands, which may still hold commas; the cursor is
                    // moved to the end so typing continues after the last digit.
                    String formattedString = Lib.formatAmount(originalString);
                    EdtGhabzAmount.setText(formattedString);
                    EdtGhabzAmount.setSelection(formattedString.length());

                }
                //</editor-fold>
                EdtGhabzAmount.addTextChangedListener(this);
            }
        });

        // A one-element array, so the anonymous watcher can write to a value captured from this
        // method.
        int[] previousLength = {0}; // طول قبلی EditText

        EdtPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Recorded before each edit so afterTextChanged can tell growth from deletion.
                previousLength[0] = s.length(); // قبل از تغییر، طول فعلی
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int currentLength = s.length();

                // The lookup runs only when the text grows to exactly 11 characters: typing the
                // eleventh digit (10 to 11) or pasting a full number (0 to 11) qualifies, while an
                // edit that keeps the length at 11 does not. Any shrink hides the name, so a stale
                // name never sits next to a changed number.
                if (currentLength == 11 && previousLength[0] < currentLength) {
                    // اگر شماره پر شود و طول قبلی کمتر باشد → پر کردن
                    Get_PersonId();
                } else if (currentLength < previousLength[0]) {
                    // اگر حذف شود → مخفی کردن
                    LytPersonName.setVisibility(View.GONE);
                }
            }
        });

        BabatSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {

            @Override
            public void onSpinnerOpened(Spinner spinner) {
                // The arrow turns half a turn while the list is open and back when it closes, 300
                // ms each way.
                ObjectAnimator.ofFloat(BabatSpinnerDropDown, "Rotation", 0f, 180f).setDuration(300).start();
            }

            @Override
            public void onSpinnerClosed(Spinner spinner) {
                ObjectAnimator.ofFloat(BabatSpinnerDropDown, "Rotation", 180f, 0f).setDuration(300).start();

            }
        });
        // Listener
        BabatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((AdapterBabat) BabatSpinner.getAdapter()).setSelectedValue(position);
                // Babat takes the item's text, so choosing the first placeholder entry stores the
                // placeholder itself, which both the submit handler and executeMainLogic reject.
                Babat = (parent.getItemAtPosition(position)).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Each price button clears the field, then sets a fixed amount, so the amount watcher
        // fires twice. The figures are ten times the toman amount shown in words: 10000000 here
        // reads as 1000000 toman.
        BtnPrice1M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("10000000");
            }
        });
        BtnPrice3M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("30000000");
            }
        });
        BtnPrice5M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("50000000");
            }
        });
        BtnPrice10M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("100000000");
            }
        });
        BtnPrice15M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("150000000");

            }
        });
        BtnPrice20M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("200000000");
            }
        });
        BtnPrice25M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("250000000");
            }
        });
        BtnPrice30M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("300000000");

            }
        });

        BtnPrice40M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("400000000");
            }
        });
        BtnPrice50M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("500000000");
            }
        });
        BtnPrice75M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("750000000");
            }
        });
        BtnPrice100M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EdtGhabzAmount.setText("");
                EdtGhabzAmount.setText("1000000000");

            }
        });

        // Loads the account and, for an unknown donor, the default person data from preferences,
        // then validates. It either registers the mobile as a new person first or goes straight to
        // executeMainLogic.
        BtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Lib.isNetworkReachable(ForceGhabzEditActivity.this)) {

                    SharedPreferences SP_PREFERENCES = Master.PREFERENCES;

                    // A named donor keeps the PersonId from the lookup and only takes the default
                    // account. An unknown donor, or a blank mobile, takes person id, donor name
                    // and mobile from the Def_ preferences. The -1 default from getInt is what
                    // executeMainLogic rejects as no account.
                    if (!CheckBoxUnknown.isChecked() && !EdtPhoneNumber.getText().toString().isEmpty())
                        HesabTypeId = SP_PREFERENCES.getInt("Def_HesabTypeId", -1);
                    else {
                        PersonId = SP_PREFERENCES.getLong("Def_PersonId", 0);
                        Ehdakonandeh = SP_PREFERENCES.getString("Def_Ehdakonandeh", "");
                        PersonMobile = SP_PREFERENCES.getString("Def_PersonMobile", "");
                        HesabTypeId = SP_PREFERENCES.getInt("Def_HesabTypeId", -1);
                    }


                    // Both branches show the same message; together they require an amount and a
                    // Babat other than the placeholder.
                    if (EdtGhabzAmount.getText().toString().isEmpty() && EdtPhoneNumber.getText().toString().isEmpty()) {
                        Lib.bottomErrorMessage(MainLayout, "مقادیر را به صورت کامل وارد کنید");
                        return;
                    } else if (EdtGhabzAmount.getText().toString().isEmpty() || Babat.equals("بابت")) {
                        Lib.bottomErrorMessage(MainLayout, "مقادیر را به صورت کامل وارد کنید");
                        return;
                    }

                    // مشتری یافت نشد
                    if (LytPersonName.getVisibility() == View.GONE && !CheckBoxUnknown.isChecked() && !EdtGhabzAmount.getText().toString().isEmpty() && !EdtPhoneNumber.getText().toString().isEmpty()) {
                        // Reached when a mobile was typed, the donor is not unknown and no name is
                        // shown, meaning the lookup found nobody or never ran. The person is
                        // registered first, and executeMainLogic runs only from the callback, once
                        // PersonId holds the new id.
                        Create_Person(new CreatePersonCallback() {
                            @Override
                            public void onPersonCreated(long personId) {
                                PersonId = personId;
                                executeMainLogic(); // ← بعد از ثبت نیکوکار اجرا می‌شود
                            }

                            @Override
                            public void onError(String error) {
                                // executeMainLogic is not called here, so no payment starts.
                                Lib.bottomErrorMessage(MainLayout, error);
                            }
                        });

                    } else {
                        // Covers unknown donors, blank mobiles, and donors already found by
                        // Get_PersonId.
                        executeMainLogic();
                    }

                } else {
                    Lib.bottomErrorMessage(MainLayout, "خطا هنگام اتصال به اینترنت");
                }
            }
        });

        CheckBoxUnknown.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking hides the name, mobile field and divider. Unchecking shows the mobile
                // again and redoes the lookup for an 11-character number, since the name row only
                // comes back through Get_PersonId and Get_Person.
                if (CheckBoxUnknown.isChecked()) {
                    LytPersonName.setVisibility(View.GONE);
                    LytPersonMobile.setVisibility(View.GONE);
                    ViewMobile.setVisibility(View.GONE);

                } else {
                    if (EdtPhoneNumber.getText().toString().length() == 11)
                        Get_PersonId();


                    LytPersonMobile.setVisibility(View.VISIBLE);
                    ViewMobile.setVisibility(View.VISIBLE);
                }
            }
        });

        LayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }
    //##//##//##//##//##//##//##//##//##//##//##//##//##//##//##//##//##//##//

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the looked-up person, so PersonId is 0 again when the screen returns from the
        // payment; onStart's failure branch calls Get_PersonId to fill it again.
        PersonId = 0;
        PersonFullName = "";
        EshterakId = 0;
        FragmentManager = null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // True only after executeMainLogic or CheckPayThings started a transaction; an ordinary
        // start skips all of this.
        if(GoToPay){

            // An empty RRN, which executeMainLogic sets before sending, or -1 counts as a payment
            // that did not complete. The flag is cleared so the next start does not repeat the
            // check.
            if (Master.LastTransactionRRN.isEmpty() || Master.LastTransactionRRN.equals("-1")) {
                Lib.bottomErrorMessage(MainLayout, "عملیات پرداخت انجام نشد");

                if(!CheckBoxUnknown.isChecked())
                    Get_PersonId();
                GoToPay = false;
                return;
            }

            try {

                snackbar = Snackbar.make(MainLayout, "در حال ذخیره... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(Color.rgb(255, 94, 19));
                TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                textView.setTypeface(Master.MAIN_FONT_LIGHT);
                snackbar.show();

                // The ghabz values come from Master, where executeMainLogic stored them before the
                // payment; HesabTypeId and PersonMobile are read from this class's statics, which
                // onStop leaves unchanged.
                final JSONObject jsonBody = new JSONObject();
                jsonBody.put("MamorId", Master.PREFERENCES.getString("MAMOR_ID", "-1"));
                jsonBody.put("PersonId", Master.PersonIdOfGhabzToPay);
                jsonBody.put("Ehdakonandeh", Master.EhdakonandehOfGhabzToPay);
                jsonBody.put("HesabId", HesabTypeId);
                jsonBody.put("PersonMobile", PersonMobile);
                jsonBody.put("PardakhtTypeId", 0);

                jsonBody.put("UserId", Master.PREFERENCES.getString("MAMOR_USER_ID", ""));
                // The amount is the one charged on the terminal, kept in Master, so a form rebuilt
                // meanwhile does not change it. It is sent as a string of digits.
                jsonBody.put("Amount", String.valueOf(Master.GhabzAmountToPay));

                jsonBody.put("Babat", Master.BabatOfGhabzToPay);

                jsonBody.put("Cmnt", "");

                jsonBody.put("PardakhtCmnt", "");

                final String requestBody = jsonBody.toString();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, Master.CreateNewCash_URL(),
                        response -> {
                            snackbar.dismiss();

                            // The server returns the new ghabz id; -1 or any other body means
                            // creation failed.
                            if (response.matches("\\d+")) {
                                GhabzId = Long.valueOf(response);
                                Lib.bottomInfoMessage(MainLayout, "اطلاعات با موفقیت ذخیره شد");
                                // The receipt uses the same Master values as the request, so it is
                                // printed before they are cleared below.
                                NEWPOS_Util.printGhabzPaymentBill(Master.EhdakonandehOfGhabzToPay, String.valueOf(Master.GhabzAmountToPay), Master.BabatOfGhabzToPay, ShamsiDateUtil.getCurrentShamsiDate(), false);
                                GoToPay = false;
                                Master.EhdakonandehOfGhabzToPay = "";
                                Master.BabatOfGhabzToPay = "";
                                Master.PersonIdOfGhabzToPay = 0;
                                Master.GhabzAmountToPay = 0;

                                // Starts a fresh copy of this screen and finishes this one, giving
                                // an empty form for the next ghabz; GoToPay is already false, so
                                // the new instance's onStart posts nothing.
                                Intent intent = new Intent(this, ForceGhabzEditActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // Any body that is not all digits, including -1, leaves the Master
                                // values in place and clears GoToPay, so the post is not repeated
                                // on a later start.
                                GoToPay = false;
                                Lib.bottomErrorMessage(MainLayout, "هنگام ایجاد قبض خطایی رخ داد");
                            }
                        }, error -> {
                    snackbar.dismiss();
                    GoToPay = false;
                    Lib.bottomErrorMessage(MainLayout, error.toString());
                }
                ) {

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            // The JSON is encoded as UTF-8 to match the declared content type; if
                            // that encoding were unavailable, the request would carry an empty
                            // body.
                            return requestBody == null ? new byte[0] : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            return new byte[0];
                        }
                    }

                    @Override
                    public String getBodyContentType() {

                        return "application/json; charset=utf-8";
                    }


                };


                // 60-second timeout and zero retries, so Volley never resends this POST, and a
                // slow reply cannot make the server receive the same ghabz twice.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                Master.REQUEST_QUEUE.add(stringRequest);
            } catch (Exception e) {
                // A failure while building or queueing the request also ends the pending-payment
                // state.
                snackbar.dismiss();
                GoToPay = false;
                Lib.bottomErrorMessage(MainLayout, e.toString());
            }
        }
    }

    /**
     * Builds the list from the placeholder first, then each non-empty Def_Babat preference in
     * order, so empty slots shift later ones up: with only Def_Babat and Def_Babat3 set,
     * Def_Babat3 lands at position 2. The restored index refers to positions in this compacted
     * list.
     */
    public void fillBabatSpinner(CustomSpinner spinner,Context context) {
        ArrayList<String> items = new ArrayList<>();
        items.add("بابت"); // اولین گزینه همیشه هست

        SharedPreferences SP = Master.PREFERENCES;
        String babat1 = SP.getString("Def_Babat", "");
        String babat2 = SP.getString("Def_Babat2", "");
        String babat3 = SP.getString("Def_Babat3", "");
        String babat4 = SP.getString("Def_Babat4", "");
        String babat5 = SP.getString("Def_Babat5", "");

        if (!babat1.isEmpty()) items.add(babat1);
        if (!babat2.isEmpty()) items.add(babat2);
        if (!babat3.isEmpty()) items.add(babat3);
        if (!babat4.isEmpty()) items.add(babat4);
        if (!babat5.isEmpty()) items.add(babat5);

        // The default of 0 selects the placeholder.
        int lastSelected = SP.getInt("LastBabatSelected", 0);
        Log.i("BabatSpinner", "Last selected position: " + lastSelected);

        AdapterBabat adapter = new AdapterBabat(ForceGhabzEditActivity.this, R.layout.spinner_item, items);
        BabatSpinner.setAdapter(adapter);
        BabatSpinner.setSelection(lastSelected); // آخرین گزینه انتخاب‌شده
    }

    /**
     * Last validation before payment, checked in order so only the first missing item is reported;
     * it then copies the ghabz into Master, marks GoToPay and hands the amount to the terminal.
     */
    private void executeMainLogic() {

        // Unknown donors rely on the Def_PersonId the submit handler loaded; 0 there means no
        // default was stored.
        if (CheckBoxUnknown.isChecked() && PersonId == 0) {
            Lib.bottomErrorMessage(MainLayout, "نیکوکار انتخاب نشده است");
            return;
        }
        if (EdtGhabzAmount.getText().toString().isEmpty()) {
            Lib.bottomErrorMessage(MainLayout, "مبلغ قبض وارد نشده است");
            return;
        }

        if (Babat == null || Babat.equals("") || Babat.equals("بابت")) {
            Lib.bottomErrorMessage(MainLayout, "بابت قبض تعیین نشده است");
            return;
        }

        if (HesabTypeId == -1) {
            Lib.bottomErrorMessage(MainLayout, "حساب قبض تعیین نشده است");
            return;
        }

        if ((!CheckBoxUnknown.isChecked() && !EdtPhoneNumber.getText().toString().isEmpty())) {
            // Accepts 10 or more characters, while the automatic lookup needs exactly 11.
            if (EdtPhoneNumber.getText().length() < 10) {
                Lib.bottomErrorMessage(MainLayout, "شماره همراه را کامل وارد کنید");
                return;
            } else {
                PersonMobile = EdtPhoneNumber.getText().toString();
            }
        }

        try {
            snackbar = Snackbar.make(MainLayout, "در حال ذخیره... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.rgb(255, 94, 19));
            TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            textView.setTypeface(Master.MAIN_FONT_LIGHT);
            snackbar.show();

            // Commas from the amount watcher are removed; the amount goes to the terminal as
            // typed, without the division by 10 used for the words.
            GhabzAmount = Long.parseLong(EdtGhabzAmount.getText().toString().replaceAll(",", ""));
            GoToPay = true;
            Master.PersonIdOfGhabzToPay = PersonId;
            Master.EhdakonandehOfGhabzToPay = Ehdakonandeh;
            Master.BabatOfGhabzToPay = Babat;
            Master.GhabzAmountToPay = GhabzAmount;
            // Cleared so that onStart treats the payment as failed unless a new RRN is stored
            // before the activity starts again.
            Master.LastTransactionRRN = "";

            NEWPOS_Util.sendTransaction(this, String.valueOf(GhabzAmount));
            Log.i("personid",String.valueOf(PersonId));
        } catch (Exception e) {
            // A bad amount string reaches here from parseLong before GoToPay is set, so no pending
            // payment is left behind.
            snackbar.dismiss();
            Lib.bottomErrorMessage(MainLayout, e.toString());
        }
    }

    /**
     * Overwrites PersonId, HesabTypeId and Babat from preferences only when each stored value
     * differs from its missing default: 1 for the person, -1 for the account and empty for Babat.
     */
    public void Fill_Defaults() {
        SharedPreferences SP_PREFERENCES = Master.PREFERENCES;

        DefPersonId = SP_PREFERENCES.getLong("Def_PersonId", 1);
        DefHesabTypeId = SP_PREFERENCES.getInt("Def_HesabTypeId", -1);
        DefBabat = SP_PREFERENCES.getString("Def_Babat", "");

        if (DefPersonId != 1)
            PersonId = DefPersonId;
        if (DefHesabTypeId != -1)
            HesabTypeId = DefHesabTypeId;
        if (!DefBabat.equals(""))
            Babat = DefBabat;
    }

    /**
     * Validates PersonId, amount, account and Babat in that order, stores the ghabz in Master and
     * sends ten times the entered amount: 5000 typed here goes to the terminal as 50000. Unlike
     * executeMainLogic, it leaves Master.LastTransactionRRN as it was.
     */
    public void CheckPayThings() {
        
        // Expects the field to hold only digits and commas.
        GhabzAmount = Long.parseLong(EdtGhabzAmount.getText().toString().replaceAll(",", ""));

        if (PersonId == 0)
            Lib.bottomErrorMessage(MainLayout, "نیکوکار انتخاب نشده است");
        else if (GhabzAmount == 0)
            Lib.bottomErrorMessage(MainLayout, "مبلغ قبض نامعتبر است");
        else if (HesabTypeId == -1)
            Lib.bottomErrorMessage(MainLayout, "حساب قبض وارد نشده است");
        else if (Babat.equals(""))
            Lib.bottomErrorMessage(MainLayout, "بابت قبض وارد نشده است");
        else {
            GoToPay = true;
            Master.PersonIdOfGhabzToPay = PersonId;
            Master.EhdakonandehOfGhabzToPay = Ehdakonandeh;
            Master.BabatOfGhabzToPay = Babat;
            Master.GhabzAmountToPay = GhabzAmount;

            NEWPOS_Util.sendTransaction(this, String.valueOf(GhabzAmount * 10));
        }
    }

    /**
     * Looks up a person id by mobile; the server answers with an id or -1. A found id shows the
     * loading snackbar, stores PersonId, reveals the name row and chains to Get_Person, which
     * fills the name and dismisses the snackbar. -1 leaves the name row as it was.
     */
    public void Get_PersonId() {
         if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)) {

         PersonMobile = EdtPhoneNumber.getText().toString();
         // The typed mobile is also saved into PersonMobile before the answer arrives, and that
         // value is what onStart sends with the ghabz.
         StringRequest stringRequest = new StringRequest(Request.Method.GET, Master.Get_PersonId_URL() + "?mobile=" + PersonMobile,
                 response -> {
                     try {
                        long personId = Long.parseLong(response);

                         if (personId != -1) {
                             snackbar = Snackbar.make(MainLayout, "در حال دریافت اطلاعات... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
                             View sbView = snackbar.getView();
                             sbView.setBackgroundColor(Color.rgb(255, 94, 19));
                             TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
                             textView.setTextColor(Color.WHITE);
                             textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                             textView.setTypeface(Master.MAIN_FONT_LIGHT);
                             snackbar.show();


                         PersonId = personId;
                         LytPersonName.setVisibility(View.VISIBLE);
                         Get_Person();
                     }
                    } catch (NumberFormatException e) {
                        // Any response body that is not a number lands here.
                        Lib.bottomErrorMessage(MainLayout, "خطا در تبدیل پاسخ به Long");
                         e.printStackTrace();
                     }
                 }, error -> {
             Lib.bottomErrorMessage(MainLayout, "هنگام دریافت اطلاعات از سرور خطایی رخ داد");
             Log.i("Error", error.toString());
             error.printStackTrace();
         });

         // 60-second timeout and no retries, as with the other requests here.
         stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                     Master.REQUEST_QUEUE.add(stringRequest);
    }}

    /**
     * Lets the submit handler run executeMainLogic only after Create_Person has a server-assigned
     * id; onError is raised when the request fails or cannot be built.
     */
    public interface CreatePersonCallback {
        void onPersonCreated(long personId);
        void onError(String error);
    }

    /**
     * Registers the typed mobile as a new person, with placeholder name and family, under the
     * current branch. A reply of -2 means the mobile is already registered and -3 a database
     * error; neither calls the callback. Any other body is parsed as the new id. Without a
     * network, only a message is shown and the callback is never called.
     */
    public void Create_Person(CreatePersonCallback callback) {

        if (Lib.isNetworkReachable(this)) {
            try {

                snackbar = Snackbar.make(MainLayout, "در حال ذخیره... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(Color.rgb(255, 94, 19));
                TextView textView = sbView.findViewById(com.google.android.material.R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                textView.setTypeface(Master.MAIN_FONT_LIGHT);
                snackbar.show();

                final JSONObject jsonBody = new JSONObject();
                jsonBody.put("PersonId", 0);
                jsonBody.put("BranchId", Master.GetBranchId());
                jsonBody.put("Name", "ناشناس");
                jsonBody.put("Family", "ناشناس");
                jsonBody.put("Mobile", (EdtPhoneNumber.getText().toString()));

                final String requestBody = jsonBody.toString();

                StringRequest stringRequest = new StringRequest(Request.Method.POST, Master.CREATE_PERSON_URL(),
                        response -> {
                            snackbar.dismiss();

                            if (response.equals("-2")) {
                                Lib.bottomErrorMessage(MainLayout, "خطا! این تلفن همراه قبلا در پایگاه داده ثبت شده است");
                            } else if (response.equals("-3")) {
                                Lib.bottomErrorMessage(MainLayout, "خطا هنگام ذخیره اطلاعات در پایگاه داده");
                            } else {
                                PersonId = Long.valueOf(response);
                                // The donor label goes back to the anonymous label, matching the
                                // placeholder name just registered.
                                Ehdakonandeh = "نیکوکار ناشناس";
                                Lib.bottomInfoMessage(MainLayout, "نیکوکار با شماره : " + PersonId + "ثبت شد ");

                                // Call the callback with the new PersonId
                                callback.onPersonCreated(PersonId);
                            }
                        }, error -> {
                    snackbar.dismiss();
                            Lib.bottomErrorMessage(MainLayout, "در روند عملیات خطایی پیش آمده است\nلطفا بعدا اقدام نمایید");
                    // A request error shows this message and also passes a second one to the
                    // caller's onError, which the submit handler displays.
                    callback.onError("خطا در پردازش پاسخ سرور");
                }
                ) {

                    @Override
                    public byte[] getBody() {
                        return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                };

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                Master.REQUEST_QUEUE.add(stringRequest);
            } catch (Exception e) {
                snackbar.dismiss();
                Lib.bottomErrorMessage(MainLayout, "در روند عملیات خطایی پیش آمده است\nلطفا بعدا اقدام نمایید");
                callback.onError("خطا در پردازش پاسخ سرور");
            }
        } else {
            Lib.bottomErrorMessage(MainLayout, "خطا هنگام اتصال به اینترنت");
        }
    }

    /**
     * Fetches the record for the current PersonId and shows name and family; this is where
     * Ehdakonandeh gets the real name that executeMainLogic later copies to Master.
     */
    public void Get_Person() {
         if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)) {
         JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Master.GET_PersonInfo_URL() + "?id=" + PersonId, null,
                 response -> {
                     // An empty JSON object means no record: the name row is hidden again, which
                     // makes the submit handler register the number.
                     if (response.length() != 0) {
                         String name, family, nationalCode, fatherName, job, tell, mobile, mobile2, HomeTell, OfficeTell, Fax, Address, HomeAddr, OfficeAddr;

                         LytPersonName.setVisibility(View.VISIBLE);
                         try {
                             // org.json's getString throws for any absent key, so a record missing
                             // any of these fourteen fields shows an error instead of a name,
                             // although only Name and Family are used.
                             name = response.getString("Name");
                             family = response.getString("Family");
                             nationalCode = response.getString("NationalCode");
                             fatherName = response.getString("FatherName");
                             job = response.getString("Job");
                             tell = response.getString("Tell");
                             mobile = response.getString("Mobile");
                             mobile2 = response.getString("Mobile2");
                             HomeTell = response.getString("HomeTell");
                             OfficeTell = response.getString("OfficeTell");
                             Fax = response.getString("Fax");
                             Address = response.getString("Address");
                             HomeAddr = response.getString("HomeAddr");
                             OfficeAddr = response.getString("OfficeAddr");

                             TxtPersonName.setText(name + " " + family);

                             PersonFullName = name + " " + family;
                             Ehdakonandeh = PersonFullName;
                             // Dismisses the loading snackbar that Get_PersonId showed before
                             // chaining here.
                             snackbar.dismiss();
                         } catch (JSONException e) {
                             Lib.bottomErrorMessage(MainLayout, e.toString());
                             e.printStackTrace();
                             snackbar.dismiss();
                         }
                     } else {
                         LytPersonName.setVisibility(View.GONE);
                         Lib.bottomErrorMessage(MainLayout, "هیچ اطلاعاتی برای نوع قلک یافت نشد");
                         snackbar.dismiss();
                     }
                 }, error -> {
             // the loading snackbar from Get_PersonId is still showing
             if (snackbar != null)
                 snackbar.dismiss();
             Lib.bottomErrorMessage(MainLayout, "هنگام دریافت اطلاعات از سرور خطایی رخ داد");
             Log.i("Error", error.toString());
             error.printStackTrace();
         });

         // 60-second timeout with no retries, matching Get_PersonId.
         jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
         Master.REQUEST_QUEUE.add(jsonObjectRequest);

    }}
}
