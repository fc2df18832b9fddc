/*
 * Shows the details of one bill (the class calls it a ghabz), fetched from the server by the
 * serial passed in the starting intent. The layout's views and the bill's values live in static
 * fields, so the static methods Get_GhabzInfo_From_Server and Set_Ghabz_Info can fill them after
 * an asynchronous Volley response. onCreate must run first: it binds the views and reads the
 * serial, then starts the fetch. The fetch hands its JSON to Set_Ghabz_Info, which fills the text
 * views and stores the serial, payer, amount and reason. The print and save buttons later read
 * those stored values.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.snackbar.Snackbar;

import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.NewPOS.NEWPOS_Util;
import org.cyririo.pardakhtyar.R;
import org.cyririo.pardakhtyar.Util.ShamsiDateUtil;
import org.json.JSONObject;

/**
 * All state is static, so it is shared by every instance and outlives a single screen. Values from
 * one bill stay in place until a later fetch overwrites them.
 */
public class GhabzDetailActivity extends AppCompatActivity
{
    public static LinearLayout MainLayout;
    public static ImageView ImgBack;
    public static Snackbar snackbar = null;
    public static TextView TxtGhabzId;
    public static TextView TxtGhabzSerial;
    public static TextView TxtGhabzAmount;
    public static TextView TxtEhdakonandeh;
    public static TextView TxtPersonId;
    public static TextView TxtTell;
    public static TextView TxtMobile;
    public static TextView TxtPersonFullName;
    public static TextView TxtHesabName;
    public static TextView TxtGhabzState;
    public static TextView TxtPayCmnt;
    public static TextView TxtMamoorVosool;
    public static TextView TxtPardakhtType;
    public static TextView TxtBabat;
    public static TextView TxtAddress;
    public static EditText EdtCmnt;
    public static Button BtnPrintGhabz;
    public static Button BtnSaveGhabzCmnt;

    public static long Radif = 0;
    /**
     * Taken first from the intent extra and then replaced by the CashId the server returns. The
     * save-comment request sends this value as filterCashId.
     */
    public static long GhabzSerial = 0;
    public static long PersonId = 0;
    /**
     * Holds 0 from the start of each fetch until Set_Ghabz_Info reads Amount, so a failed or
     * pending fetch leaves 0 here for printing.
     */
    public static long GhabzAmount = 0;
    public static String Ehdakonandeh = "";
    public static String Babat = "";
    /**
     * Cleared when the user leaves with back; nothing shown here sets it.
     */
    public static boolean GoToPay = false;
    /**
     * Guards printing. The response and error paths set it to false so a later print is allowed.
     */
    public static boolean GhabzDetail_InProgress = false;
    public static boolean PayedWithVariz = false;
    public static boolean PayedWithCard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghabz_detail);

        MainLayout = findViewById(R.id.layout_a_ghabzDetail_main);
        ImgBack = findViewById(R.id.img_back);
        TxtGhabzId = findViewById(R.id.txt_ghabzId);
        TxtGhabzSerial =findViewById(R.id.txt_ghabzSerial);
        TxtGhabzAmount = findViewById(R.id.txt_ghabzAmount);
        TxtPersonId = findViewById(R.id.edt_personId);
        TxtHesabName = findViewById(R.id.txt_hesabTypeName);
        TxtEhdakonandeh = findViewById(R.id.txt_ehdakonandeh);
        TxtTell = findViewById(R.id.txt_tell);
        TxtMobile = findViewById(R.id.txt_mobile);
        TxtGhabzState = findViewById(R.id.txt_ghabzstate);
        TxtPayCmnt = findViewById(R.id.txt_payCmnt);
        TxtMamoorVosool = findViewById(R.id.txt_mamorVosool);
        TxtPardakhtType = findViewById(R.id.txt_pardakhtType);
        TxtBabat = findViewById(R.id.txt_babat);
        EdtCmnt = findViewById(R.id.edt_GhabzCmnt);
        TxtAddress = findViewById(R.id.txt_address);
        BtnPrintGhabz = findViewById(R.id.btn_printGhabz);
        BtnSaveGhabzCmnt = findViewById(R.id.btn_saveGhabzCmnt);

        // A launch without extras or without the GhabzSerial key leaves the static serial at
        // whatever value it last held.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            if(extras.containsKey("GhabzSerial"))
                GhabzSerial = extras.getLong("GhabzSerial");
        }

        // A zero serial skips the fetch entirely, so the views keep their layout defaults.
        if(GhabzSerial!=0) Get_GhabzInfo_From_Server();

        BtnPrintGhabz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Prints only when no operation is flagged in progress; otherwise it shows an
                // error message instead.
                if(!GhabzDetail_InProgress)
                {
                    // Prints from the stored fields, not from the views, with today's Shamsi date.
                    // For example, an amount of 150000 is passed as the string "150000".
                    NEWPOS_Util.printGhabzPaymentBill(Ehdakonandeh, String.valueOf(GhabzAmount), Babat, ShamsiDateUtil.getCurrentShamsiDate(), true);
                }else {
                    Lib.bottomErrorMessage(MainLayout,"یک عملیات دیگر در حال انجام است\nلطفا تا پایان انجام عملیات فعلی صبر نمایید");
                }
            }
        });

        BtnSaveGhabzCmnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // An indefinite snackbar stays on screen until a response or error listener
                // dismisses it.
                snackbar = Snackbar.make(MainLayout, "در حال دریافت اطلاعات... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
                View sbView = snackbar.getView();
                sbView.setBackgroundColor(Color.rgb(255, 94, 19));
                TextView textView = sbView.findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                textView.setTypeface(Master.MAIN_FONT_LIGHT);
                snackbar.show();

                // Sends the comment as a GET query. Uri.encode percent-encodes it, so spaces, '&'
                // and non-ASCII letters can't break the query; for example "a&b" goes out as
                // "a%26b".
                StringRequest stringRequest = new StringRequest(Request.Method.GET, Master.Set_GhabzCmnt_URL() + "?filterCashId=" + String.valueOf(GhabzSerial) + "&Cmnt=" + Uri.encode(EdtCmnt.getText().toString()),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response)
                            {
                                if (response != null) {
                                    try {
                                        snackbar.dismiss();

                                        // The server answers with a plain-text body. Only the
                                        // exact strings "true" and "false" produce a message; any
                                        // other body just clears the snackbar.
                                        if(response.equals("true")){
                                            Lib.bottomInfoMessage(MainLayout,"اطلاعات با موفقیت ذخیره شد");
                                        }else if(response.equals("false")){
                                            Lib.bottomErrorMessage(MainLayout,"هنگام ذخیره اطلاعات خطایی رخ داد");
                                        }

                                    } catch (Exception er) {
                                        snackbar.dismiss();
                                        Lib.bottomErrorMessage(MainLayout,"هنگام ذخیره اطلاعات خطایی رخ داد");
                                        // Clears the flag on failure so the print button works
                                        // again.
                                        GhabzDetail_InProgress = false;
                                    }
                                } else {
                                    // Volley delivers the body as a String, so this branch covers
                                    // only a null body. It leaves the waiting snackbar on screen.
                                    Lib.bottomErrorMessage(MainLayout,"پاسخ دریافت شده از سرور نامعتبر است");
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        snackbar.dismiss();
                        Lib.bottomErrorMessage(MainLayout,"هنگام ذخیره اطلاعات خطایی رخ داد");
                        // Any network failure, including a timeout, ends here and releases the
                        // print guard.
                        GhabzDetail_InProgress = false;
                    }
                });
                // Waits up to 60000 ms with 0 retries, so each request is sent once. The backoff
                // multiplier has no effect without retries.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                Master.REQUEST_QUEUE.add(stringRequest);
            }
        });

        ImgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Relies on MainLayout and the other views already bound by onCreate. It returns at once;
     * results arrive later in the listeners on the main thread.
     */
    public static void Get_GhabzInfo_From_Server(){
        // With no reachable network, only an error is shown and no request is queued.
        if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)){
            // Repeats the caller's zero check for callers that skip it.
            if(GhabzSerial==0){
                Lib.bottomErrorMessage(MainLayout,"شماره قبض نامعتبر است");
                return;
            }

            snackbar = Snackbar.make(MainLayout, "در حال دریافت اطلاعات... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.rgb(255, 94, 19));
            TextView textView = sbView.findViewById(R.id.snackbar_text);
            textView.setTextColor(Color.WHITE);
            textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            textView.setTypeface(Master.MAIN_FONT_LIGHT);
            snackbar.show();

            // Resets the amount before the request, so a print during the wait or after a failure
            // uses 0 rather than a previous bill's amount.
            GhabzAmount=0;

            // Builds the URL by appending the serial as a path segment; serial 1234 gives the base
            // URL followed by "/1234".
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Master.GET_GhabzInfo_URL() + '/' + String.valueOf(GhabzSerial), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if(response!=null){
                        try {
                            snackbar.dismiss();
                            // The snackbar is dismissed before parsing, so parse errors show their
                            // own message instead.
                            Set_Ghabz_Info(response);
                        }catch (Exception er){
                            Log.e("",er.toString());
                            snackbar.dismiss();
                            // The trailing "2" here and "3" in the error listener tell the two
                            // failure paths apart on screen.
                            Lib.bottomErrorMessage(MainLayout,"در روند عملیات خطایی پیش آمده است\n" + "لطفا بعدا اقدام نمایید"+ "2");
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("GhabzDetail",error.toString());
                    snackbar.dismiss();
                    Lib.bottomErrorMessage(MainLayout,"در روند عملیات خطایی پیش آمده است\n" + "لطفا بعدا اقدام نمایید"+ "3");
                }
            });
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Master.REQUEST_QUEUE.add(jsonObjectRequest);
        }else {
            Lib.bottomErrorMessage(MainLayout,"خطا هنگام اتصال به اینترنت");
        }
    }

    /**
     * Copies the JSON fields into the stored values and the views in a fixed order. Every getLong
     * and getString throws if its key is missing or of the wrong type, which stops filling at that
     * point; views filled earlier keep their new text. Every exit clears the in-progress flag.
     */
    public static void Set_Ghabz_Info(JSONObject object){
        try {
            GhabzAmount=0;
            // Replaces the serial from the intent with the server's CashId, so later comment saves
            // target the id the server returned.
            GhabzSerial = object.getLong("CashId");
            PersonId = object.getLong("PersonId");
            Ehdakonandeh = object.getString("Ehdakonandeh");
            Babat = object.getString("Babat");

            //--------------------------------شماره قبض-----------------------------------------------
            TxtGhabzId.setText(Lib.persianNumber(String.valueOf(object.getLong("CashNo"))));
            TxtGhabzSerial.setText(Lib.persianNumber(String.valueOf(object.getLong("CashId"))));
            TxtPersonId.setText(Lib.persianNumber(String.valueOf(object.getLong("PersonId"))));

            //---------------------------------عنوان حساب-------------------------------------------
            String hesabName = object.getString("HesabName");
            // org.json returns the text "null" when getString reads a JSON null, so both that text
            // and an empty string show as a blank field.
            if(hesabName.isEmpty() || hesabName.equals("null")){
                TxtHesabName.setText("");
            }else {
                TxtHesabName.setText(hesabName);
            }
            //----------------------------------عنوان وضعیت------------------------------------------
            String stateName = object.getString("CashStateName");
            if(stateName.isEmpty() || stateName.equals("null")){
                TxtGhabzState.setText("");
            }else {
                TxtGhabzState.setText(stateName);
            }
            //---------------------------------صاحب پرداخت------------------------------------------
            String ehdakonandeh = object.getString("Ehdakonandeh");
            if(ehdakonandeh.isEmpty() || ehdakonandeh.equals("null")){
                TxtEhdakonandeh.setText("");
            }else {
                // Optional text fields after this one follow the same pattern: blank for empty or
                // "null", otherwise passed through Lib.persianNumber.
                TxtEhdakonandeh.setText(Lib.persianNumber(ehdakonandeh));
            }
            //--------------------------------------نحوه پرداخت------------------------------------------
            String nohePardakht = object.getString("PardakhtTypeName");
            if(nohePardakht.isEmpty() || nohePardakht.equals("null")){
                TxtPardakhtType.setText("");
            }else {
                TxtPardakhtType.setText(nohePardakht);
            }
            //---------------------------------توضیحات پرداخت-------------------------------------------
            String payCmnt = object.getString("PardakhtCmnt");
            if(payCmnt.isEmpty() || payCmnt.equals("null")){
                TxtPayCmnt.setText("");
            }else {
                TxtPayCmnt.setText(Lib.persianNumber(payCmnt));
            }
            //-----------------------------------شماره تلفن----------------------------------------
            String tell = object.getString("Tell");
            if(tell.isEmpty() || tell.equals("null")){
                TxtTell.setText("");
            }else {
                TxtTell.setText(Lib.persianNumber(tell));
            }
            //------------------------------------موبایل---------------------------------------------
            String mobile = object.getString("Mobile");
            if(mobile.isEmpty() || mobile.equals("null")){
                TxtMobile.setText("");
            }else {
                TxtMobile.setText(Lib.persianNumber(mobile));
            }
            //----------------------------------------بابت-----------------------------------------------
            String babat = object.getString("Babat");
            if(babat.isEmpty() ||babat.equals("null")){
                TxtBabat.setText("");
            }else {
                TxtBabat.setText(Lib.persianNumber(babat));
            }
            //--------------------------------------توضیحات---------------------------------------------
            String cmnt = object.getString("Cmnt");
            if(cmnt.isEmpty() ||cmnt.equals("null")){
                // Loads any saved comment into the editable box, so saving again sends the edited
                // full text.
                EdtCmnt.setText("");
            }else {
                EdtCmnt.setText(Lib.persianNumber(cmnt));
            }
            //--------------------------------------آدرس---------------------------------------------
            String address = object.getString("Address");
            if(address.isEmpty() ||address.equals("null")){
                TxtAddress.setText("");
            }else {
                TxtAddress.setText(Lib.persianNumber(address));
            }

            //---------------------------------مبلغ قبض-----------------------------------------------
            GhabzAmount = object.getLong("Amount");
            // The raw amount goes through Lib.formatAmount before Lib.persianNumber; GhabzAmount
            // itself stays unformatted for printing.
            TxtGhabzAmount.setText(Lib.persianNumber(Lib.formatAmount(String.valueOf(GhabzAmount))));
            //--------------------------------ماهور وصول----------------------------------------------
            String mamoorVosool = object.getString("MamorName");
            if(mamoorVosool.isEmpty() ||mamoorVosool.equals("null")){
                TxtMamoorVosool.setText("");
            }else {
                TxtMamoorVosool.setText(Lib.persianNumber(mamoorVosool));
            }
            
            GhabzDetail_InProgress = false;
        }catch (Exception er){
            Log.i("eeeror", er.toString());
            // The caller has already dismissed this snackbar before calling here.
            snackbar.dismiss();
            Lib.bottomErrorMessage(MainLayout, "در روند عملیات خطایی پیش آمده است\n" + "error:" + er.getMessage());
            GhabzDetail_InProgress = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed, so the flag is cleared even though the activity is
        // finishing.
        GoToPay = false;
    }

    @Override
    protected void onStart()
    {
        // Adds nothing beyond the base onStart; the fetch happens only in onCreate.
        super.onStart();
    }
}
