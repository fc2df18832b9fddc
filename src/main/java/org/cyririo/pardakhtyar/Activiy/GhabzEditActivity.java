/*
 * Collects a payment record (ghabz) for a selected person, charges it on the POS terminal through
 * NEWPOS_Util, and saves it to the server once the payment returns. onCreate binds the form, loads
 * the account list with Get_Hesab and wires the person bottom sheets, the amount field, the
 * quick-amount buttons and submit. Submit validates the form, copies the values into Master
 * statics, sets GoToPay, clears Master.LastTransactionRRN and starts the terminal transaction.
 * When the activity comes back to the front, onStart uses GoToPay and the returned RRN to decide
 * between posting the record and reporting a failed payment. State passes between these steps and
 * other screens through public static fields, not through the Intent.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.cyririo.pardakhtyar.AdapterSpinner.AdapterHesabType;
import org.cyririo.pardakhtyar.BottomSheet.BtsAddPerson;
import org.cyririo.pardakhtyar.BottomSheet.BtsSearchPerson;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.HesabListViewModel;
import org.cyririo.pardakhtyar.NewPOS.NEWPOS_Util;
import org.cyririo.pardakhtyar.Other.CustomSpinner;
import org.cyririo.pardakhtyar.R;
import org.cyririo.pardakhtyar.Util.ShamsiDateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GhabzEditActivity extends AppCompatActivity {
    /**
     * Set from getSupportFragmentManager in onCreate and cleared in every onStop, so it is only
     * non-null while this screen is started.
     */
    public static androidx.fragment.app.FragmentManager FragmentManager;
    public static LinearLayout MainLayout;
    public RelativeLayout LayoutAddPerson, LayoutSearchPerson;
    public RelativeLayout LayoutBack;
    /**
     * Person fields are static so they are read across screens; PersonId of 0 means no person is
     * chosen and blocks submit.
     */
    public static String PersonFullName = "";
    public static long PersonId = 0;
    public static String PersonMobile;
    public static TextView TxtPersonFullName;
    public Button BtnPrice1M, BtnPrice3M, BtnPrice5M, BtnPrice10M, BtnPrice15M, BtnPrice20M, BtnPrice25M, BtnPrice30M, BtnPrice40M, BtnPrice50M, BtnPrice75M, BtnPrice100M;
    /**
     * Babat holds the description typed on submit; Ehdakonandeh is only read from here and is
     * copied into Master on submit.
     */
    public static String Babat = "", Ehdakonandeh = "";
    public EditText EdtGhabzAmount, EdtBabat;
    public TextView TxtNumberToWord;
    /**
     * Amount parsed on submit with commas removed, in the same unit as the field, such as 10000000
     * for the first quick button.
     */
    public static long GhabzAmount = 0;
    /**
     * Kept between loads, so Get_Hesab can select the account chosen on an earlier submit once the
     * list is rebuilt.
     */
    public static String FilteredHesabTypeId = "";
    public static long Radif = 0;
    public static CustomSpinner HesabTypeSpinner;
    public static ArrayList<HesabListViewModel> HesabTypeList = new ArrayList<>();
    public Button BtnSubmit;
    /**
     * True from a valid submit until onStart has handled the terminal result; onStart saves a
     * record only while it is set.
     */
    public static boolean GoToPay = false;
    /**
     * Id the server returned for the last saved record, parsed from a reply made only of digits.
     */
    public static long GhabzId = 0;
    /**
     * Progress bar shown during the save in onStart and dismissed on every outcome of that
     * request.
     */
    private Snackbar snackbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghabz_edit);

        MainLayout = findViewById(R.id.layout_main);
        LayoutBack = findViewById(R.id.layout_back);
        LayoutAddPerson = findViewById(R.id.layout_addPerson);
        LayoutSearchPerson = findViewById(R.id.layout_searchPerson);
        TxtPersonFullName = findViewById(R.id.txt_personFullName);
        EdtGhabzAmount = findViewById(R.id.edt_ghabzAmount);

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

        HesabTypeSpinner = findViewById(R.id.spinner_a_ghabzEdit_hesab);
        EdtBabat = findViewById(R.id.edt_ghabzBabat);

        FragmentManager = getSupportFragmentManager();
        // Fills the account spinner asynchronously, so the spinner may be empty until the server
        // replies.
        Get_Hesab();

        //__ Events __
        LayoutSearchPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BtsSearchPerson bottomSheetFragment = new BtsSearchPerson();
                bottomSheetFragment.source = 2;
                bottomSheetFragment.show(GhabzEditActivity.this.getSupportFragmentManager(), "GhabzEditActivity-SearchPerson");
            }
        });

        LayoutAddPerson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BtsAddPerson bottomSheetFragment = new BtsAddPerson();
                bottomSheetFragment.source = 2;
                bottomSheetFragment.show(GhabzEditActivity.this.getSupportFragmentManager(), "GhabzEditActivity-AddPerson");
            }
        });

        EdtGhabzAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener removes itself before rewriting the text, because setText would
                // otherwise call afterTextChanged again without end; it is added back at the end.
                EdtGhabzAmount.removeTextChangedListener(this);
                String cleanString = EdtGhabzAmount.getText().toString();
                if (TextUtils.isEmpty(cleanString) == false) {
                    try {
                        // Commas inserted by earlier formatting are removed before parsing, so
                        // "1,234,567" is read as 1234567.
                        long amount = Long.parseLong(cleanString.replace(",", ""));
                        Lib.NumberToWordsConverter converter = new Lib.NumberToWordsConverter();
                        // The words are built from a tenth of the field value and given the toman
                        // label, so 10000000 in the field shows the words for 1000000.
                        String amountWords = converter.convert(amount/10);
                        TxtNumberToWord.setText(amountWords + " تومان");

                    } catch (NumberFormatException ex) {
                        // A value that is not a number, or too long for a long, marks the field
                        // with an error; formatting below still runs on the same text.
                        EdtGhabzAmount.setError("لطفاً یک عدد معتبر وارد کنید.");
                    }
                } else
                    TxtNumberToWord.setText("");
                // The text is read again because only a fresh read is formatted, the same as the
                // string the conversion above used.
                cleanString = EdtGhabzAmount.getText().toString();
                if (TextUtils.isEmpty(cleanString) == false) {
                    String formatted = Lib.formatAmount(cleanString);
                    EdtGhabzAmount.setText(formatted);
                    // The cursor goes to the end of the formatted text, since setText would
                    // otherwise leave it at the start and the next typed digit would land there.
                    EdtGhabzAmount.setSelection(formatted.length());
                }
                EdtGhabzAmount.addTextChangedListener(this);
            }
        });

        BtnPrice1M.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing first runs the watcher on empty text, blanking the words; the next
                // setText runs it again for the new amount.
                EdtGhabzAmount.setText("");
                // 10000000 shows as the words for 1000000 toman, the value this button is labelled
                // for.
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

        BtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is read or validated without network, as both the terminal follow-up and
                // the save need the server.
                if (Lib.isNetworkReachable(GhabzEditActivity.this)) {
                    // The selected account id is stored as text so it can be compared with the ids held by
                    // the list; "-1" is the placeholder row added in Get_Hesab.
                    FilteredHesabTypeId = HesabTypeSpinner.getSelectedItem() == null ? "" : String.valueOf(((HesabListViewModel) HesabTypeSpinner.getSelectedItem()).HesabTypeId);

                    // An empty amount field counts as zero and is reported as an invalid amount
                    String amountText = EdtGhabzAmount.getText().toString().replaceAll(",", "");
                    // A blank field, or a number too long for a long, is read as zero so it
                    // reaches the invalid-amount message instead of throwing from parseLong.
                    try {
                        GhabzAmount = amountText.isEmpty() ? 0 : Long.parseLong(amountText);
                    } catch (NumberFormatException e) {
                        GhabzAmount = 0;
                    }
                    Babat = EdtBabat.getText().toString();

                    // Checks run in a fixed order and only the first failing one is reported:
                    // person, amount, account, then description.
                    if (PersonId == 0) {
                        Lib.bottomErrorMessage(MainLayout, "نیکوکار انتخاب نشده است");
                    } else if (GhabzAmount == 0) {
                        Lib.bottomErrorMessage(MainLayout, "مبلغ قبض نامعتبر است");
                    } else if (FilteredHesabTypeId.equals("") || FilteredHesabTypeId.equals("-1")) {
                        Lib.bottomErrorMessage(MainLayout, "حساب قبض وارد نشده است");
                    } else if (Babat.equals("")) {
                        Lib.bottomErrorMessage(MainLayout, "بابت قبض وارد نشده است");
                    } else {
                        // These values are set before the terminal screen opens, because onStart
                        // reads them when this activity returns.
                        GoToPay = true;
                        Master.PersonIdOfGhabzToPay = PersonId;
                        Master.EhdakonandehOfGhabzToPay = Ehdakonandeh;
                        Master.BabatOfGhabzToPay = Babat;
                        Master.GhabzAmountToPay = GhabzAmount;
                        // Clearing the RRN first means onStart sees an empty value, and reports a
                        // failed payment, unless the terminal result sets a new one.
                        Master.LastTransactionRRN = "";
                        NEWPOS_Util.sendTransaction(GhabzEditActivity.this, String.valueOf(GhabzAmount));
                    }
                } else {
                    Lib.bottomErrorMessage(MainLayout, "خطا هنگام اتصال به اینترنت");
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

    @Override
    protected void onStop() {
        super.onStop();
        // The selected person is cleared when the screen closes, and kept while another app or
        // the POS payment screen is in front; the save in onStart reads the person id from Master.
        if (isFinishing()) {
            // Only a finishing activity drops the chosen person; a stop caused by the terminal
            // screen keeps it for the return.
            PersonId = 0;
            PersonFullName = "";
        }
        FragmentManager = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including the first one, so the save happens only when a submit
        // left GoToPay set.
        if (GoToPay) {
            // An empty RRN or "-1" is taken as a payment that did not complete, and nothing is
            // saved.
            if (!Master.LastTransactionRRN.isEmpty() && !Master.LastTransactionRRN.equals("-1")) {
                try {
                    // LENGTH_INDEFINITE keeps the message visible until a response or error
                    // listener dismisses it.
                    snackbar = Snackbar.make(MainLayout, "در حال ذخیره... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
                    View snackbarView = snackbar.getView();
                    snackbarView.setBackgroundColor(Color.rgb(255, 94, 19));
                    TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                    textView.setTextColor(Color.WHITE);
                    textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                    textView.setTypeface(Master.MAIN_FONT_LIGHT);
                    snackbar.show();

                    JSONObject jsonBody = new JSONObject();
                    // Operator ids come from stored preferences; "-1" and "" are sent when they
                    // are missing.
                    jsonBody.put("MamorId", Master.PREFERENCES.getString("MAMOR_ID", "-1"));
                    jsonBody.put("PersonId", Master.PersonIdOfGhabzToPay);
                    jsonBody.put("Ehdakonandeh", Master.EhdakonandehOfGhabzToPay);
                    // The account id is the one validated on submit, as the spinner of a screen
                    // rebuilt meanwhile has no list yet.
                    jsonBody.put("HesabId", Integer.parseInt(FilteredHesabTypeId));
                    jsonBody.put("PersonMobile", PersonMobile);
                    // PardakhtTypeId and the two comment fields are always sent with fixed values.
                    jsonBody.put("PardakhtTypeId", 0);
                    jsonBody.put("UserId", Master.PREFERENCES.getString("MAMOR_USER_ID", ""));
                    // The amount is the one charged on the terminal, kept in Master, so a form
                    // rebuilt meanwhile does not change it.
                    jsonBody.put("Amount", String.valueOf(Master.GhabzAmountToPay));
                    jsonBody.put("Babat", Master.BabatOfGhabzToPay);
                    jsonBody.put("Cmnt", "");
                    jsonBody.put("PardakhtCmnt", "");
                    // The body is built once here and captured by getBody, so later changes to the
                    // statics do not alter a request already queued.
                    final String requestBody = jsonBody.toString();
                    StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, Master.CreateNewCash_URL(), new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            snackbar.dismiss();
                            // The server replies with the new record id as plain text; "-1" or
                            // any other body means creation failed.
                            if (response.matches("\\d+")) {
                                // Long.valueOf on a digits-only reply can still throw for a value
                                // longer than a long allows.
                                GhabzId = Long.valueOf(response);
                                Lib.bottomInfoMessage(MainLayout, "اطلاعات با موفقیت ذخیره شد");
                                // The printed bill uses the Master values, then those values are
                                // cleared so a later submit starts from empty ones.
                                NEWPOS_Util.printGhabzPaymentBill(Master.EhdakonandehOfGhabzToPay, String.valueOf(Master.GhabzAmountToPay), Master.BabatOfGhabzToPay, ShamsiDateUtil.getCurrentShamsiDate(), false);
                                GoToPay = false;
                                Master.EhdakonandehOfGhabzToPay = "";
                                Master.BabatOfGhabzToPay = "";
                                Master.PersonIdOfGhabzToPay = 0;
                                Master.GhabzAmountToPay = 0;
                                // After a successful save the user is taken to MainActivity and
                                // this screen finishes, so onStop clears the chosen person.
                                Intent intent = new Intent(GhabzEditActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            } else {
                                // A reply that is not a number shows an error but leaves GoToPay
                                // set, so onStart tries the save again on the next start.
                                Lib.bottomErrorMessage(MainLayout, "هنگام ایجاد قبض خطایی رخ داد");
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            snackbar.dismiss();
                            // A transport or server error clears GoToPay, so coming back to this
                            // screen does not post the same payment again.
                            GoToPay = false;
                            Lib.bottomErrorMessage(MainLayout, "در روند عملیات خطایی پیش آمده است\nلطفا بعدا اقدام نمایید");

                        }
                    }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/json; charset=utf-8";
                        }

                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            try {
                                // The JSON is sent as UTF-8 bytes to match the declared content
                                // type, so Persian text in Babat and the name survives.
                                return requestBody == null ? null : requestBody.getBytes("utf-8");
                            } catch (UnsupportedEncodingException uee) {
                                return null;
                            }
                        }
                    };
                    // A 60-second timeout with zero retries sends the POST once; a slow reply is
                    // not followed by a second request.
                    request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    Master.REQUEST_QUEUE.add(request);

                } catch (Exception e) {
                    // Any exception while building or queueing the request, including a
                    // non-numeric FilteredHesabTypeId, ends the attempt and clears GoToPay.
                    snackbar.dismiss();
                    GoToPay = false;
                    Lib.bottomErrorMessage(MainLayout, "در روند عملیات خطایی پیش آمده است\nلطفا بعدا اقدام نمایید");
                }
            } else {
                // Also reached when the terminal returned no usable RRN; GoToPay is cleared so the
                // message appears only once.
                Lib.bottomErrorMessage(MainLayout, "عملیات پرداخت انجام نشد");
                GoToPay = false;
            }
        }
    }

    /**
     * Loads the account list from the server and rebuilds the spinner with a placeholder row
     * first.
     */
    public void Get_Hesab() {
        // Uses the application context from Master; without network no request is made and the
        // spinner stays empty.
        if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)) {
            JsonArrayRequest request = new JsonArrayRequest(com.android.volley.Request.Method.GET, Master.Get_Hesab_URL(), null, new com.android.volley.Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    if (response.length() != 0) {
                        try {
                            int hesabTypeId;
                            String hesabTypeName;
                            JSONObject jObj;
                            // Clearing first keeps repeat calls from appending duplicates to the
                            // shared static list.
                            HesabTypeList.clear();
                            // Placeholder with id -1, which the submit check treats as no account
                            // chosen.
                            HesabTypeList.add(new HesabListViewModel(-1, "انتخاب همه"));
                            for (int i = 0; i < response.length(); i++) {
                                jObj = response.getJSONObject(i);
                                hesabTypeId = jObj.getInt("HesabId");
                                hesabTypeName = jObj.getString("HesabName");
                                HesabTypeList.add(new HesabListViewModel(hesabTypeId, hesabTypeName));
                            }
                            int selectedPos = -1;
                            // Always true because the placeholder was just added, so the adapter
                            // is set whenever the reply has rows.
                            if (HesabTypeList.size() > 0) {
                                AdapterHesabType adapter = new AdapterHesabType(GhabzEditActivity.this, R.layout.spinner_item, HesabTypeList);
                                HesabTypeSpinner.setAdapter(adapter);
                                for (int i = 0; i < HesabTypeList.size(); i++) {
                                    // Ids are compared as text against FilteredHesabTypeId; if
                                    // several rows match, the last one is selected.
                                    if (String.valueOf(HesabTypeList.get(i).HesabTypeId).equals(FilteredHesabTypeId))
                                        selectedPos = i;
                                }
                            }
                            // With no match, setSelection(-1) is requested; which row shows then
                            // depends on the spinner.
                            if (selectedPos != -1)
                                HesabTypeSpinner.setSelection(selectedPos);
                            else
                                HesabTypeSpinner.setSelection(-1);

                        } catch (JSONException e) {
                            // Any row missing HesabId or HesabName stops parsing and shows the
                            // exception text; the list then holds only the rows read so far and no
                            // adapter is set.
                            Lib.bottomErrorMessage(MainLayout, e + "");
                            e.printStackTrace();
                        }
                    } else
                        Lib.bottomErrorMessage(MainLayout, "هیچ اطلاعاتی یافت نشد");
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or server failure only shows a message and logs; the spinner keeps
                    // whatever adapter it had.
                    Lib.bottomErrorMessage(MainLayout, "هنگام دریافت اطلاعات از سرور خطایی رخ داد");
                    Log.i("Error", error + "");
                    error.printStackTrace();
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Master.REQUEST_QUEUE.add(request);
        }
    }

}
