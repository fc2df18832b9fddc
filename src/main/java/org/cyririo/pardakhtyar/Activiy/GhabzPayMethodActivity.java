/*
 * Shows a receipt built from intent extras and lets the user settle it in one of three ways: by
 * card on the POS terminal, by deposit, or, in non-cash mode, by a single receive button. For card
 * payment, the receipt details are copied into static Master fields and the amount is handed to
 * NEWPOS_Util.sendTransaction. When the activity starts again, TryConfirmAfterPos reads
 * Master.LastTransactionRRN to decide whether the payment went through. Every route ends in
 * ConfirmPayment, which posts the confirmation, prints a receipt on success and returns to
 * MainActivity after a short pause.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;

import org.cyririo.pardakhtyar.ApiRequests;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.NewPOS.NEWPOS_Util;
import org.cyririo.pardakhtyar.R;
import org.cyririo.pardakhtyar.Util.ShamsiDateUtil;
import org.json.JSONObject;

public class GhabzPayMethodActivity extends AppCompatActivity {

    /**
     * Sent as PardakhtTypeId and passed to Master.PardakhtTypeName for the receipt label; the
     * NONCASH id also switches the receipt's amount label and its cash/non-cash text.
     */
    private static final int PARDAKHT_TYPE_VARIZ = -1;
    private static final int PARDAKHT_TYPE_CARD = -3;
    private static final int PARDAKHT_TYPE_NONCASH = -4;

    private LinearLayout MainLayout;
    private Snackbar snackbar;
    private TextView TxtGhabzNo, TxtPerson, TxtAmount;
    private Button BtnPayCard, BtnPayVariz, BtnHome, BtnReceive;
    private TextView TxtTitle, TxtHint;

    /**
     * Filled from intent extras with a default of 0; a CashId of 0 makes every payment button
     * refuse with an error.
     */
    private long CashId = 0;
    private long CashNo = 0;
    private long PersonId = 0;
    private long AmountRial = 0;
    private boolean NonCashMode = false;
    private String Ehdakonandeh = "";
    private String Babat = "";
    /**
     * Set only when the card flow hands control to the POS, so onStart can tell a return from the
     * terminal apart from a normal start.
     */
    private boolean GoToPay = false;
    /**
     * Static, so the flag is shared by all instances of this activity and lasts beyond one
     * instance; it limits each card attempt to one delayed re-check.
     */
    private static boolean rrnRetryScheduled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghabz_pay_method);

        Master.LoadPardakhtTypes();

        MainLayout = findViewById(R.id.layout_main);
        TxtGhabzNo = findViewById(R.id.txt_payMethod_ghabzNo);
        TxtPerson = findViewById(R.id.txt_payMethod_person);
        TxtAmount = findViewById(R.id.txt_payMethod_amount);
        BtnPayCard = findViewById(R.id.btn_pay_card);
        BtnPayVariz = findViewById(R.id.btn_pay_variz);
        BtnHome = findViewById(R.id.btn_pay_home);
        BtnReceive = findViewById(R.id.btn_pay_receive);
        TxtTitle = findViewById(R.id.txt_payMethod_title);
        TxtHint = findViewById(R.id.txt_payMethod_hint);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            CashId = extras.getLong("CashId", 0);
            CashNo = extras.getLong("CashNo", 0);
            PersonId = extras.getLong("PersonId", 0);
            AmountRial = extras.getLong("Amount", 0);
            Ehdakonandeh = extras.getString("Ehdakonandeh", "");
            Babat = extras.getString("Babat", "");
            // Only the exact value "noncash" enables non-cash mode; a missing or different Mode
            // shows the card and deposit buttons.
            NonCashMode = "noncash".equals(extras.getString("Mode", ""));
        }

        // A zero or negative CashNo shows a dash, and printReceipt prints an empty receipt number
        // in that case.
        if (CashNo > 0)
            TxtGhabzNo.setText("شماره قبض: " + Lib.persianNumber(String.valueOf(CashNo)));
        else
            TxtGhabzNo.setText("شماره قبض: -");

        TxtPerson.setText("نیکوکار: " + (Ehdakonandeh != null ? Ehdakonandeh.trim() : ""));
        TxtAmount.setText((NonCashMode ? "ارزش ریالی: " : "مبلغ: ")
                + Lib.formatAmount(String.valueOf(AmountRial)) + " ریال");

        // The card and deposit buttons are hidden here, but their listeners below are still
        // attached.
        if (NonCashMode) {
            if (TxtTitle != null) TxtTitle.setText("قبض غیر نقدی با موفقیت ایجاد شد");
            if (TxtHint != null) TxtHint.setText("با زدن کلید دریافت، قبض وصول شده و رسید چاپ می\u200cشود");
            BtnPayCard.setVisibility(View.GONE);
            BtnPayVariz.setVisibility(View.GONE);
            BtnReceive.setVisibility(View.VISIBLE);
            BtnReceive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CashId == 0) {
                        Lib.bottomErrorMessage(MainLayout, "اطلاعات قبض نامعتبر است");
                        return;
                    }
                    // An empty RRN is sent because no terminal transaction exists on this path.
                    ConfirmPayment("", PARDAKHT_TYPE_NONCASH, "تحویل کالا به نیکوکار");
                }
            });
        }

        BtnPayCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Lib.isNetworkReachable(GhabzPayMethodActivity.this)) {
                    Lib.bottomErrorMessage(MainLayout, "خطا هنگام اتصال به اینترنت");
                    return;
                }
                // Unlike the deposit and non-cash paths, card payment also needs a nonzero amount,
                // because that amount is sent to the terminal.
                if (CashId == 0 || AmountRial == 0) {
                    Lib.bottomErrorMessage(MainLayout, "اطلاعات قبض نامعتبر است");
                    return;
                }
                // A card already charged whose confirmation failed is confirmed again with its
                // RRN, not charged a second time.
                if (GoToPay) {
                    TryConfirmAfterPos();
                    return;
                }
                GoToPay = true;
                // The old RRN is cleared so that a value left over from an earlier transaction
                // cannot be confirmed for this receipt.
                Master.LastTransactionRRN = "";
                Master.PersonIdOfGhabzToPay = PersonId;
                Master.EhdakonandehOfGhabzToPay = Ehdakonandeh;
                Master.BabatOfGhabzToPay = Babat;
                Master.GhabzAmountToPay = AmountRial;
                // The result is expected in Master.LastTransactionRRN, which TryConfirmAfterPos
                // reads when this activity starts again.
                NEWPOS_Util.sendTransaction(GhabzPayMethodActivity.this, String.valueOf(AmountRial));
            }
        });

        BtnPayVariz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CashId == 0) {
                    Lib.bottomErrorMessage(MainLayout, "اطلاعات قبض نامعتبر است");
                    return;
                }
                ConfirmPayment("", PARDAKHT_TYPE_VARIZ, "واریز به حساب خیریه توسط نیکوکار");
            }
        });

        BtnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoToHome();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs on the first launch, but GoToPay is still false then, so nothing
        // happens.
        TryConfirmAfterPos();
    }

    @Override
    public void onBackPressed() {
        GoToHome();
    }

    /**
     * Example: on return from the POS with an empty RRN, the first call schedules a re-check after
     * 2500 ms and returns. If the RRN is still empty on the second call, it clears both flags and
     * shows the POS failure message. An RRN such as "123456" instead goes straight to
     * ConfirmPayment with the card type and the RRN in the comment.
     */
    private void TryConfirmAfterPos() {
        if (!GoToPay) return;
        String rrn = Master.LastTransactionRRN == null ? "" : Master.LastTransactionRRN.trim();
        // "-1" is treated the same as no RRN at all.
        if (rrn.isEmpty() || rrn.equals("-1")) {
            // The POS result may arrive late: check once more after a delay before failing
            if (!rrnRetryScheduled) {
                rrnRetryScheduled = true;
                Master.HANDLER.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        TryConfirmAfterPos();
                    }
                }, 2500);
                return;
            }
            // Resetting the flag lets the next card attempt get its own delayed re-check.
            rrnRetryScheduled = false;
            GoToPay = false;
            Lib.bottomErrorMessage(MainLayout, Lib.posFailureMessage());
            return;
        }
        rrnRetryScheduled = false;
        // GoToPay is cleared before the request, so a later onStart cannot confirm the same RRN a
        // second time; a failed confirmation sets it again.
        GoToPay = false;
        ConfirmPayment(rrn, PARDAKHT_TYPE_CARD,
                "پرداخت با پوز بانکی مامور - کد پیگیری: " + rrn);
    }

    /**
     * Posts CashId, RRN, the stored MAMOR_USER_ID, today's Shamsi date, the payment type
     * and the comment. On success it prints the receipt, shows a success message and leaves for
     * home; on failure it stays on this screen with an error.
     */
    private void ConfirmPayment(final String rrn, final int pardakhtTypeId, final String cmnt) {
        BtnPayVariz.setEnabled(false);
        BtnReceive.setEnabled(false);
        showSnackbar("در حال ثبت پرداخت... لطفا منتظر بمانید");
        JSONObject body = ApiRequests.body()
                .num("CashId", CashId)
                .str("Rrn", rrn == null ? "" : rrn)
                .str("UserId", Master.PREFERENCES.getString("MAMOR_USER_ID", ""))
                .str("VosoolDate", ShamsiDateUtil.getCurrentShamsiDate())
                .num("PardakhtTypeId", pardakhtTypeId)
                .str("Cmnt", cmnt)
                .build();
        JsonObjectRequest request = ApiRequests.jsonObjectPost(
                Master.CONFIRM_CASH_PAY_URL(),
                body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dismissSnackbar();
                        Log.i("PAYMETHOD", "confirmed cashId=" + CashId + " rrn=" + rrn);
                        // The receipt is printed only after the server accepts the confirmation.
                        printReceipt(pardakhtTypeId);
                        Lib.bottomInfoMessage(MainLayout, "پرداخت با موفقیت ثبت و قبض وصول شد");
                        // The 1500 ms delay leaves the success message visible before navigating
                        // away.
                        Master.HANDLER.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GoToHome();
                            }
                        }, 1500);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissSnackbar();
                        Log.e("PAYMETHOD", "confirm failed", error);
                        Lib.bottomErrorMessage(MainLayout, "خطا در ثبت پرداخت قبض");
                        BtnPayVariz.setEnabled(true);
                        BtnReceive.setEnabled(true);
                        // The charged card's RRN stays in Master for the card button to confirm
                        if (pardakhtTypeId == PARDAKHT_TYPE_CARD) GoToPay = true;
                    }
                });
        // A 60 s timeout with zero retries means Volley never resends the confirmation on its own
        // if the server is slow.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Master.REQUEST_QUEUE.add(request);
    }

    private void printReceipt(int pardakhtTypeId) {
        // Printing errors are caught and logged, so a printer failure does not stop the success
        // message or the return home.
        try {
            String payMethodLabel = Master.PardakhtTypeName(pardakhtTypeId);
            String amountLabel = pardakhtTypeId == PARDAKHT_TYPE_NONCASH ? "ارزش ریالی" : "مبلغ";
            NEWPOS_Util.printGhabzPaymentBill(
                    Ehdakonandeh,
                    String.valueOf(AmountRial),
                    Babat,
                    ShamsiDateUtil.getCurrentShamsiDate(),
                    false,
                    CashNo > 0 ? String.valueOf(CashNo) : "",
                    String.valueOf(CashId),
                    String.valueOf(PersonId),
                    amountLabel,
                    payMethodLabel,
                    pardakhtTypeId == PARDAKHT_TYPE_NONCASH ? "غیر نقدی" : "نقدی");
        } catch (Exception e) {
            Log.e("PAYMETHOD", "print failed", e);
        }
    }

    private void GoToHome() {
        Intent myIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity, and finish() closes
        // this screen as well.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
    }

    private void showSnackbar(String message) {
        // Any previous snackbar is dismissed first, so only one indefinite snackbar is held at a
        // time.
        dismissSnackbar();
        // An indefinite snackbar stays visible until dismissSnackbar is called from one of the
        // request callbacks.
        snackbar = Snackbar.make(MainLayout, message, Snackbar.LENGTH_INDEFINITE);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(Color.rgb(255, 94, 19));
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        textView.setTypeface(Master.MAIN_FONT_LIGHT);
        snackbar.show();
    }

    private void dismissSnackbar() {
        // Any exception from dismissing is swallowed, so callers can call this at any time, even
        // when no snackbar is showing.
        try {
            if (snackbar != null) snackbar.dismiss();
        } catch (Exception ignored) {
        }
    }
}
