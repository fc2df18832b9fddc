/*
 * Builds and submits a non-cash receipt in which a donor hands over goods, and on success opens
 * the payment-method screen in non-cash mode. On creation it sets up the unit and product spinners
 * and the listeners, then requests the account list and the kala groups; each group arrives with
 * its kalas, which are kept in KalaByGroup so that choosing a group fills the product spinner
 * without a further request. Choosing an account fetches its details and shows or hides the detail
 * spinner. Binding flags and the Last*Id fields stop adapter swaps from re-running selection
 * logic. The donor arrives through the PersonPicker callback while the screen is resumed, and
 * Submit validates every field before posting.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.cyririo.pardakhtyar.AdapterSpinner.AdapterHesabType;
import org.cyririo.pardakhtyar.ApiRequests;
import org.cyririo.pardakhtyar.BottomSheet.BtsAddPerson;
import org.cyririo.pardakhtyar.BottomSheet.BtsSearchPerson;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.HesabListViewModel;
import org.cyririo.pardakhtyar.Other.CustomSpinner;
import org.cyririo.pardakhtyar.PersonPicker;
import org.cyririo.pardakhtyar.R;
import org.json.JSONArray;
import org.json.JSONObject;

// Non-cash (kala) payment page.
// nikokar (full name), hesab + hesab-detail,
// kala group -> kala -> count -> unit -> amount -> babat (auto-built) -> cmnt.
// On success it navigates to the common GhabzPayMethodActivity, passing
// Mode=noncash.
public class GhabzNonCashEditActivity extends AppCompatActivity implements PersonPicker.Target{

    private static final int NON_CASH_PARDAKHT_TYPE_ID = 5;
    /**
     * Each unit's array index becomes its spinner id in SetupUnitSpinner, so the first unit has id
     * 0; no code checks the unit id for being positive, so every entry, including the first,
     * counts as a real choice.
     */
    private static final String[] UNITS = {"عدد", "بسته", "جعبه", "واحد", "کیلوگرم", "گرم", "مثقال", "سوت", "متر", "سانتی متر", "دست", "سری", "تخته", "جفت", "قواره", "دستگاه"};
    private Button BtnSubmit;
    private CustomSpinner SpinnerHesab, SpinnerHesabDetail, SpinnerProductType, SpinnerProduct, SpinnerUnit;
    private EditText EdtQuantity, EdtGhabzAmount, EdtBabat, EdtDescription;
    private LinearLayout MainLayout;
    private ScrollView MainScroll;
    private RelativeLayout LayoutBack, LayoutAddPerson, LayoutSearchPerson;
    private TextView TxtPersonFullName, TxtNumberToWord, LblHesabDetail;
    /**
     * Each list is the source for one spinner; the adapters receive new ArrayList copies, so
     * clearing a list later does not change an adapter already set.
     */
    private final ArrayList<HesabListViewModel> HesabList = new ArrayList<>();
    private final ArrayList<HesabListViewModel> HesabDetailList = new ArrayList<>();
    private final ArrayList<HesabListViewModel> ProductTypeList = new ArrayList<>();
    /**
     * Group id to that group's kalas. Get_ProductTypes fills it once, and Get_Products reads it on
     * every group change.
     */
    private final HashMap<Integer, ArrayList<HesabListViewModel>> KalaByGroup = new HashMap<>();
    private final ArrayList<HesabListViewModel> ProductList = new ArrayList<>();
    private final ArrayList<HesabListViewModel> UnitList = new ArrayList<>();
    /**
     * PersonId 0 means no donor has been picked, and Submit refuses to send in that state; the
     * name and mobile are never null once onPersonSelected has run.
     */
    private String PersonFullName = "", PersonMobile = "";
    private long PersonId = 0;
    /**
     * Set to true around setAdapter/setSelection so that a selection event fired during the swap
     * is ignored by the listeners that check the flag.
     */
    private boolean BindingHesab = false, BindingProductType = false, BindingProduct = false;
    /**
     * Start at -1, the placeholder id, so a placeholder selection delivered after binding still
     * matches and is dropped: hesabId -1 equals LastHesabId -1, and the listener returns.
     */
    private int LastHesabId = -1, LastProductTypeId = -1;
    /**
     * HesabOpenedByUser and HesabDetailOpenedByUser are set only when a dropdown is opened, so
     * focus moves forward only after a user choice and not after programmatic selections.
     * FocusAfterHesabDetails carries that intent across the asynchronous detail request.
     */
    private boolean HesabOpenedByUser = false, FocusAfterHesabDetails = false, HesabDetailOpenedByUser = false;
    /**
     * Guards against a second submit while a post is still in flight; both response paths reset
     * it.
     */
    private boolean Sending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ghabz_noncash_edit);
        MainLayout = findViewById(R.id.layout_main);
        LayoutBack = findViewById(R.id.layout_back);
        LayoutAddPerson = findViewById(R.id.layout_addPerson);
        LayoutSearchPerson = findViewById(R.id.layout_searchPerson);
        TxtPersonFullName = findViewById(R.id.txt_personFullName);
        SpinnerHesab = findViewById(R.id.spinner_hesab);
        LblHesabDetail = findViewById(R.id.lbl_hesabDetail);
        SpinnerHesabDetail = findViewById(R.id.spinner_hesabDetail);
        SpinnerProductType = findViewById(R.id.spinner_productType);
        SpinnerProduct = findViewById(R.id.spinner_product);
        SpinnerUnit = findViewById(R.id.spinner_unit);
        EdtQuantity = findViewById(R.id.edt_quantity);
        EdtGhabzAmount = findViewById(R.id.edt_ghabzAmount);
        TxtNumberToWord = findViewById(R.id.txt_numberToWords);
        EdtBabat = findViewById(R.id.edt_ghabzBabat);
        EdtDescription = findViewById(R.id.edt_description);
        BtnSubmit = findViewById(R.id.btn_submit);
        MainScroll = findViewById(R.id.scroll_main);

        // Initialisation order matters: the unit spinner and the product placeholder must exist
        // before BuildBabat reads them, and the listeners are attached after the initial adapters.
        // The two network loads return asynchronously.
        Lib.setBoldFont(MainLayout);
        SetupUnitSpinner();
        SetProductPlaceholder("ابتدا گروه کالا را انتخاب کنید");
        // An empty count makes BuildBabat leave the number out of the babat text until the user
        // types one.
        EdtQuantity.setText("");

        SetupListeners();
        Get_Hesab();
        Get_ProductTypes();
        BuildBabat();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the receiver for picks made in the person bottom sheets; it
        // stays registered only while the screen is resumed.
        PersonPicker.activeTarget = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the target only if it still points here, so a target registered by another screen
        // is not wiped.
        if (PersonPicker.activeTarget == this) PersonPicker.activeTarget = null;
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPersonSelected(long personId, String personFullName, String personMobile) {
        // Null name or mobile values are stored as empty strings, so the later setText and request
        // body never see null.
        PersonId = personId;
        PersonFullName = personFullName == null ? "" : personFullName;
        PersonMobile = personMobile == null ? "" : personMobile;
        TxtPersonFullName.setText(PersonFullName);
    }

    private void SetupListeners() {
        // The search layout and the name label open the same search sheet; the chosen person comes
        // back through onPersonSelected.
        LayoutSearchPerson.setOnClickListener(v -> {
            BtsSearchPerson b = new BtsSearchPerson();
            b.source = 2;
            b.show(getSupportFragmentManager(), "GhabzNonCashEditActivity-SearchPerson");
        });
        TxtPersonFullName.setOnClickListener(v -> {
            BtsSearchPerson b = new BtsSearchPerson();
            b.source = 2;
            b.show(getSupportFragmentManager(), "GhabzNonCashEditActivity-SearchPerson");
        });
        LayoutAddPerson.setOnClickListener(v -> {
            BtsAddPerson b = new BtsAddPerson();
            b.source = 2;
            b.show(getSupportFragmentManager(), "GhabzNonCashEditActivity-AddPerson");
        });

        // Hesab change -> load its hesab-details.
        SpinnerHesab.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // During binding the event is ignored; a repeat of the same id is also dropped, so
                // re-selecting the current account does not refetch its details.
                if (BindingHesab) return;
                int hesabId = SelectedId(SpinnerHesab);
                if (hesabId == LastHesabId) return;
                LastHesabId = hesabId;
                // The opened-by-user flag is consumed here, so one dropdown open affects only one
                // selection.
                boolean openedByUser = HesabOpenedByUser;
                HesabOpenedByUser = false;
                // A positive id loads the details, and the fetch decides whether to show the
                // spinner. The placeholder id -1 hides the details and cancels any pending focus
                // move.
                if (hesabId > 0) {
                    FocusAfterHesabDetails = openedByUser;
                    Get_HesabDetails(hesabId);
                } else {
                    FocusAfterHesabDetails = false;
                    HideHesabDetails();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                HideHesabDetails();
            }
        });
        SpinnerHesab.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {
                HesabOpenedByUser = true;
            }

            @Override
            public void onSpinnerClosed(Spinner spin) {
            }
        });
        SpinnerHesabDetail.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the placeholder does nothing; a real detail chosen from a dropdown the
                // user opened moves focus to the description box.
                if (SelectedId(SpinnerHesabDetail) <= 0) return;
                if (HesabDetailOpenedByUser) {
                    HesabDetailOpenedByUser = false;
                    FocusDescription();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        SpinnerHesabDetail.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
            @Override
            public void onSpinnerOpened(Spinner spin) {
                HesabDetailOpenedByUser = true;
            }

            @Override
            public void onSpinnerClosed(Spinner spin) {
            }
        });

        // Next, Done or Enter on the amount box moves to the account spinner and opens it; the
        // open raises onSpinnerOpened, so the following account pick counts as user-driven.
        EdtGhabzAmount.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                SpinnerHesab.requestFocus();
                SpinnerHesab.performClick();
                return true;
            }
            return false;
        });

        // Kala group -> kala list.
        SpinnerProductType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same pattern as the account listener: ignore binding events and
                // repeats. A real group fills the product spinner from KalaByGroup, and the
                // placeholder restores the product placeholder.
                if (BindingProductType) return;
                int groupId = SelectedId(SpinnerProductType);
                if (groupId == LastProductTypeId) return;
                LastProductTypeId = groupId;
                if (groupId > 0) {
                    Get_Products(groupId);
                } else {
                    SetProductPlaceholder("ابتدا گروه کالا را انتخاب کنید");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Keep babat in sync with the selected kala / count / unit.
        AdapterView.OnItemSelectedListener rebuild = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BuildBabat();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                BuildBabat();
            }
        };
        SpinnerProduct.setOnItemSelectedListener(rebuild);
        // Unit changes rebuild babat; losing a unit selection leaves the text as it is.
        SpinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                BuildBabat();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Every edit of the count rebuilds babat, so the text follows the count as it is typed.
        EdtQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                BuildBabat();
            }
        });

        // Amount -> reformat while typing + number-to-words preview.
        EdtGhabzAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is removed because the setText below would otherwise call this same
                // method again and recurse; it is added back afterwards.
                EdtGhabzAmount.removeTextChangedListener(this);
                try {
                    // Non-digits are stripped after Lib.englishNumber, so "1,200" becomes "1200"
                    // before Lib.formatAmount reformats it. An empty result leaves the field as it
                    // is, and the cursor is placed at the end of the new text.
                    String raw = Lib.englishNumber(EdtGhabzAmount.getText().toString()).replaceAll("[^0-9]", "");
                    if (!raw.isEmpty()) {
                        String formatted = Lib.formatAmount(raw);
                        EdtGhabzAmount.setText(formatted);
                        EdtGhabzAmount.setSelection(formatted.length());
                    }
                } catch (Exception ignored) {
                }
                EdtGhabzAmount.addTextChangedListener(this);
                // Runs after the listener is back in place, so the words preview always reflects
                // the final text in the field.
                ShowAmountInWords();
            }
        });

        BtnSubmit.setOnClickListener(v -> Submit());
        LayoutBack.setOnClickListener(v -> onBackPressed());
    }

    // ---- Babat auto-build: "تحویل" + count + unit + kala ----
    private void BuildBabat() {
        // Guards the early calls made before the views are bound.
        if (EdtBabat == null) return;
        String kala = SelectedName(SpinnerProduct);
        String unit = SelectedName(SpinnerUnit);
        String count = Lib.englishNumber(EdtQuantity.getText().toString()).trim();
        // Without a real product (id <= 0 or blank name) babat is cleared, so Submit later rejects
        // the form for having no babat.
        if (SelectedId(SpinnerProduct) <= 0 || TextUtils.isEmpty(kala)) {
            EdtBabat.setText("");
            return;
        }
        // Example: count "3", the first unit and kala "K" produce the prefix, then
        // persianNumber("3"), a space, the unit, a space and "K". A count of "0" or an empty count
        // is left out, and so is a blank unit.
        StringBuilder sb = new StringBuilder("تحویل ");
        boolean hasCount = !TextUtils.isEmpty(count) && !count.equals("0");
        if (hasCount) sb.append(Lib.persianNumber(count)).append(" ");
        if (!TextUtils.isEmpty(unit)) sb.append(unit).append(" ");
        sb.append(kala);
        EdtBabat.setText(sb.toString());
    }

    private void ShowAmountInWords() {
        String s = EdtGhabzAmount.getText().toString();
        if (TextUtils.isEmpty(s)) {
            TxtNumberToWord.setText("");
            return;
        }
        try {
            // All non-digits are stripped before parsing. If nothing is left, or the digits exceed
            // the long range, parseLong throws and the preview is cleared instead of showing stale
            // words.
            long amt = Long.parseLong(Lib.englishNumber(s).replaceAll("[^0-9]", ""));
            Lib.NumberToWordsConverter c = new Lib.NumberToWordsConverter();
            TxtNumberToWord.setText(c.convert(amt) + " ریال");
        } catch (Exception ignored) {
            TxtNumberToWord.setText("");
        }
    }

    /**
     * Returns the digits of the amount field as a long, or 0 when the field is empty or the value
     * overflows; Submit treats 0 as invalid.
     */
    private long AmountInRial() {
        try {
            String raw = Lib.englishNumber(EdtGhabzAmount.getText().toString()).replaceAll("[^0-9]", "");
            return TextUtils.isEmpty(raw) ? 0 : Long.parseLong(raw);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * The checks run in a fixed order (network, donor, account, product, count, amount, babat),
     * and the first one that fails shows its message and stops the submit.
     */
    private void Submit() {
        if (Sending) return;
        if (!Lib.isNetworkReachable(this)) {
            Lib.bottomErrorMessage(MainLayout, "خطا هنگام اتصال به اینترنت");
            return;
        }
        if (PersonId == 0) {
            Lib.bottomErrorMessage(MainLayout, "نیکوکار انتخاب نشده است");
            return;
        }
        int hesabId = SelectedId(SpinnerHesab);
        if (hesabId <= 0) {
            Lib.bottomErrorMessage(MainLayout, "حساب انتخاب نشده است");
            return;
        }
        int kalaId = SelectedId(SpinnerProduct);
        String kalaName = SelectedName(SpinnerProduct);
        if (kalaId <= 0 || TextUtils.isEmpty(kalaName)) {
            Lib.bottomErrorMessage(MainLayout, "کالا انتخاب نشده است");
            return;
        }
        long count = 0;
        try {
            // A non-integer count such as "1.5", or an empty one, fails to parse and stays 0,
            // which the check below rejects.
            count = Long.parseLong(Lib.englishNumber(EdtQuantity.getText().toString()).trim());
        } catch (Exception ignored) {
        }
        if (count <= 0) {
            Lib.bottomErrorMessage(MainLayout, "تعداد کالا نامعتبر است");
            return;
        }
        long amountRial = AmountInRial();
        if (amountRial <= 0) {
            Lib.bottomErrorMessage(MainLayout, "مبلغ قبض نامعتبر است");
            return;
        }
        String babat = EdtBabat.getText().toString().trim();
        if (TextUtils.isEmpty(babat)) {
            Lib.bottomErrorMessage(MainLayout, "بابت قبض وارد نشده است");
            return;
        }

        int hesabDetailId = SelectedId(SpinnerHesabDetail);
        // A hidden detail spinner may still hold an old adapter, so its id is forced to 0 and is
        // sent as null below.
        if (SpinnerHesabDetail.getVisibility() != View.VISIBLE) hesabDetailId = 0;
        String kalaGroupName = SelectedName(SpinnerProductType);
        String unitName = SelectedName(SpinnerUnit);

        // PardakhtCmnt carries the kala line, cut to 100 characters.
        String pardakhtCmnt = "کالا: " + kalaName + " | گروه: " + kalaGroupName + " | تعداد: " + count + " " + unitName;
        if (pardakhtCmnt.length() > 100) pardakhtCmnt = pardakhtCmnt.substring(0, 100);

        // Zero ids are sent as null through the num builder. Mobile and name are the values stored
        // by onPersonSelected.
        JSONObject body = ApiRequests.body()
                .num("BranchId", Master.GetBranchId())
                .num("PersonId", PersonId)
                .str("Ehdakonandeh", PersonFullName)
                .num("HesabId", hesabId)
                .num("HesabDetailId", hesabDetailId > 0 ? hesabDetailId : null)
                .str("Babat", babat)
                .str("PardakhtCmnt", pardakhtCmnt)
                .num("Amount", amountRial)
                .str("PersonMobile", PersonMobile)
                .str("UserId", Master.PREFERENCES.getString("MAMOR_USER_ID", ""))
                .num("MamorId", IntPref("MAMOR_ID"))
                .str("Cmnt", EdtDescription.getText().toString().trim())
                .num("Number", count)
                .num("KalaId", kalaId > 0 ? kalaId : null)
                .bool("Price", false)
                .num("CashStateId", 1)
                .build();

        // The button is disabled and Sending is set before the request goes out. The name and id
        // are copied into locals so the navigation uses the values from submit time.
        Sending = true;
        BtnSubmit.setEnabled(false);
        BtnSubmit.setText("در حال ثبت...");
        String ehdakonandeh = PersonFullName;
        long personIdForNav = PersonId;
        JsonObjectRequest r = ApiRequests.jsonObjectPost(Master.CreateNewCash_URL(), body,
                response -> {
                    // A missing CashId reads as 0, and that is handled as a failed save.
                    long cashId = response.optLong("CashId", 0);
                    long cashNo = response.optLong("CashNo", 0);
                    Log.i("NONCASH", "saved cashId=" + cashId + " cashNo=" + cashNo);
                    Sending = false;
                    // On success the payment screen gets the saved ids, the donor and the amount,
                    // and this screen finishes so Back does not return to a form that was already
                    // submitted.
                    if (cashId > 0) {
                        Intent i = new Intent(GhabzNonCashEditActivity.this, GhabzPayMethodActivity.class);
                        i.putExtra("CashId", cashId);
                        i.putExtra("CashNo", cashNo);
                        i.putExtra("PersonId", personIdForNav);
                        i.putExtra("Ehdakonandeh", ehdakonandeh);
                        i.putExtra("Babat", EdtBabat.getText().toString().trim());
                        i.putExtra("Amount", amountRial);
                        i.putExtra("Mode", "noncash");
                        startActivity(i);
                        finish();
                    } else {
                        BtnSubmit.setEnabled(true);
                        BtnSubmit.setText("ثبت قبض غیر نقدی");
                        Lib.bottomErrorMessage(MainLayout, "خطا در ثبت قبض غیر نقدی");
                    }
                },
                error -> {
                    Sending = false;
                    BtnSubmit.setEnabled(true);
                    BtnSubmit.setText("ثبت قبض غیر نقدی");
                    Log.e("NONCASH", "save failed", error);
                    Lib.bottomErrorMessage(MainLayout, "خطا در ثبت قبض غیر نقدی");
                });
        // A 60-second timeout with zero retries, so a post that times out is reported as an error
        // and never sent again automatically.
        r.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Master.REQUEST_QUEUE.add(r);
    }

    private void Get_Hesab() {
        // When offline this returns without any message, and the account spinner stays empty until
        // the screen is recreated.
        if (!Lib.isNetworkReachable(Master.MASTER_CONTEXT)) return;
        JsonArrayRequest r = new JsonArrayRequest(Request.Method.GET, Master.Get_Hesab_URL(), null,
                response -> {
                    try {
                        // The list is rebuilt with the placeholder at index 0 followed by each
                        // returned account. A missing HesabId or HesabName throws and triggers the
                        // error message.
                        HesabList.clear();
                        HesabList.add(new HesabListViewModel(-1, "انتخاب حساب"));
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject o = response.getJSONObject(i);
                            HesabList.add(new HesabListViewModel(o.getInt("HesabId"), o.getString("HesabName")));
                        }
                        // Binding covers the adapter swap. The resulting placeholder event is also
                        // dropped by the LastHesabId match.
                        BindingHesab = true;
                        SpinnerHesab.setAdapter(new AdapterHesabType(this, R.layout.spinner_item, new ArrayList<>(HesabList)));
                        SpinnerHesab.setSelection(0);
                        BindingHesab = false;
                    } catch (Exception e) {
                        Log.e("NONCASH", "hesab parse failed", e);
                        Lib.bottomErrorMessage(MainLayout, "هنگام دریافت حساب\u200cها خطایی رخ داد");
                    }
                },
                error -> Lib.bottomErrorMessage(MainLayout, "هنگام دریافت حساب\u200cها خطایی رخ داد"));
        r.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Master.REQUEST_QUEUE.add(r);
    }

    /**
     * The account id is appended as a query parameter. Any network error or parse failure simply
     * hides the detail row.
     */
    private void Get_HesabDetails(final int hesabId) {
        JsonArrayRequest r = new JsonArrayRequest(Request.Method.GET,
                Master.HESAB_DETAILS_URL() + "?hesabId=" + hesabId, null,
                response -> {
                    // An answer for an account no longer chosen is dropped
                    if (hesabId != LastHesabId) return;
                    try {
                        HesabDetailList.clear();
                        // An account with no details hides the row; if the user picked the
                        // account, focus jumps straight to the description.
                        if (response.length() == 0) {
                            HideHesabDetails();
                            if (FocusAfterHesabDetails) {
                                FocusAfterHesabDetails = false;
                                FocusDescription();
                            }
                            return;
                        }
                        HesabDetailList.add(new HesabListViewModel(-1, "انتخاب جزئیات حساب"));
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject o = response.getJSONObject(i);
                            HesabDetailList.add(new HesabListViewModel(o.getInt("HesabDetailId"), o.getString("HesabDetailName")));
                        }
                        // The placeholder comes first, so the spinner opens with nothing chosen
                        // and HesabDetailId stays unsent until a real detail is picked.
                        AdapterHesabType ad = new AdapterHesabType(this, R.layout.spinner_item, new ArrayList<>(HesabDetailList));
                        SpinnerHesabDetail.setAdapter(ad);
                        SpinnerHesabDetail.setSelection(0);
                        LblHesabDetail.setVisibility(View.VISIBLE);
                        SpinnerHesabDetail.setVisibility(View.VISIBLE);
                        // When the user picked the account, the screen scrolls to the detail
                        // spinner and opens it 350 ms later, giving the scroll time to run before
                        // the dropdown appears.
                        if (FocusAfterHesabDetails) {
                            FocusAfterHesabDetails = false;
                            ScrollTo(SpinnerHesabDetail);
                            SpinnerHesabDetail.postDelayed(() -> {
                                SpinnerHesabDetail.requestFocus();
                                SpinnerHesabDetail.performClick();
                            }, 350);
                        }
                    } catch (Exception e) {
                        Log.e("NONCASH", "hesab detail parse failed", e);
                        HideHesabDetails();
                    }
                },
                error -> HideHesabDetails());
        r.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Master.REQUEST_QUEUE.add(r);
    }

    /**
     * Clears the list and hides both the label and the spinner. Submit relies on the visibility to
     * send no detail id.
     */
    private void HideHesabDetails() {
        HesabDetailList.clear();
        LblHesabDetail.setVisibility(View.GONE);
        SpinnerHesabDetail.setVisibility(View.GONE);
    }

    // Scroll to the description box, focus it and show the keyboard.
    private void FocusDescription() {
        // The delay lets the scroll started by ScrollTo run first; then focus is set and the
        // keyboard is requested. Failures of the input service are ignored.
        if (EdtDescription == null) return;
        ScrollTo(EdtDescription);
        EdtDescription.postDelayed(() -> {
            EdtDescription.requestFocus();
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(EdtDescription, InputMethodManager.SHOW_IMPLICIT);
            } catch (Exception ignored) {
            }
        }, 250);
    }

    /**
     * The 80 ms post lets layout settle before getTop is read. The view is placed 140 px below the
     * top edge and clamped at 0, so a target at y=100 scrolls to 0.
     */
    private void ScrollTo(final View target) {
        if (MainScroll == null || target == null) return;
        MainScroll.postDelayed(() -> {
            int y = target.getTop();
            MainScroll.smoothScrollTo(0, Math.max(0, y - 140));
        }, 80);
    }

    private void Get_ProductTypes() {
        JsonArrayRequest r = ApiRequests.jsonArrayGet(Master.KALA_GROUPS_URL(),
                response -> {
                    try {
                        // A null response is treated as an empty array, which leaves only the
                        // placeholder group.
                        if (response == null) response = new JSONArray();
                        ProductTypeList.clear();
                        ProductTypeList.add(new HesabListViewModel(-1, "انتخاب گروه کالا"));
                        KalaByGroup.clear();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject g = response.getJSONObject(i);
                            // Elements that carry a "Data" key are skipped as non-group entries.
                            if (g.has("Data")) continue;
                            // A missing KalaGroupId reads as 0, which the group listener treats
                            // like the placeholder, so such a group never loads kalas.
                            int groupId = g.optInt("KalaGroupId");
                            String groupName = g.optString("KalaGroupName", "");
                            ProductTypeList.add(new HesabListViewModel(groupId, groupName));
                            ArrayList<HesabListViewModel> kalas = new ArrayList<>();
                            JSONArray arr = g.optJSONArray("Kalas");
                            if (arr != null) {
                                for (int j = 0; j < arr.length(); j++) {
                                    JSONObject k = arr.getJSONObject(j);
                                    kalas.add(new HesabListViewModel(k.optInt("KalaId"), k.optString("KalaName", "")));
                                }
                            }
                            // A duplicate group id replaces the earlier kala list in the map,
                            // while the spinner still lists both entries.
                            KalaByGroup.put(groupId, kalas);
                        }
                        BindingProductType = true;
                        SpinnerProductType.setAdapter(new AdapterHesabType(this, R.layout.spinner_item, new ArrayList<>(ProductTypeList)));
                        SpinnerProductType.setSelection(0);
                        BindingProductType = false;
                    } catch (Exception e) {
                        Log.e("NONCASH", "kala group parse failed", e);
                        Lib.bottomErrorMessage(MainLayout, "هنگام دریافت گروه کالا خطایی رخ داد");
                    }
                },
                error -> Lib.bottomErrorMessage(MainLayout, "هنگام دریافت گروه کالا خطایی رخ داد"));
        r.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Master.REQUEST_QUEUE.add(r);
    }

    /**
     * Builds the product list from the cached kalas of the group, with a placeholder first; no
     * network request is made.
     */
    private void Get_Products(int groupId) {
        try {
            ProductList.clear();
            ProductList.add(new HesabListViewModel(-1, "انتخاب کالا"));
            ArrayList<HesabListViewModel> kalas = KalaByGroup.get(groupId);
            if (kalas != null && kalas.size() > 0) {
                ProductList.addAll(kalas);
            }
            BindingProduct = true;
            SpinnerProduct.setAdapter(new AdapterHesabType(this, R.layout.spinner_item, new ArrayList<>(ProductList)));
            SpinnerProduct.setSelection(0);
            BindingProduct = false;
            // A group with no kalas, or one missing from the map, leaves only the placeholder and
            // shows an info message.
            if (kalas == null || kalas.size() == 0)
                Lib.bottomInfoMessage(MainLayout, "برای این گروه کالایی ثبت نشده است");
        } catch (Exception e) {
            Log.e("NONCASH", "kala fill failed", e);
        }
    }

    /**
     * Replaces the products with a single entry of id -1, so BuildBabat and Submit both see no
     * product; babat is rebuilt and therefore cleared.
     */
    private void SetProductPlaceholder(String text) {
        ProductList.clear();
        ProductList.add(new HesabListViewModel(-1, text));
        SpinnerProduct.setAdapter(new AdapterHesabType(this, R.layout.spinner_item, new ArrayList<>(ProductList)));
        SpinnerProduct.setSelection(0);
        BuildBabat();
    }

    /**
     * Runs once in onCreate and selects the first unit by default, so babat includes a unit from
     * the start.
     */
    private void SetupUnitSpinner() {
        UnitList.clear();
        for (int i = 0; i < UNITS.length; i++) {
            UnitList.add(new HesabListViewModel(i, UNITS[i]));
        }
        SpinnerUnit.setAdapter(new AdapterHesabType(this, R.layout.spinner_item, new ArrayList<>(UnitList)));
        SpinnerUnit.setSelection(0);
    }

    /**
     * Returns -1 for a null spinner or an item of another type, so callers' "<= 0" checks reject
     * both as well as placeholders.
     */
    private int SelectedId(CustomSpinner s) {
        if (s == null || !(s.getSelectedItem() instanceof HesabListViewModel)) return -1;
        return ((HesabListViewModel) s.getSelectedItem()).HesabTypeId;
    }

    /**
     * Returns a trimmed name, or "" for a missing spinner, a foreign item type or a null name.
     */
    private String SelectedName(CustomSpinner s) {
        if (s == null || !(s.getSelectedItem() instanceof HesabListViewModel)) return "";
        String n = ((HesabListViewModel) s.getSelectedItem()).HesabTypeName;
        return n == null ? "" : n.trim();
    }

    /**
     * Reads a preference stored as a string and returns 0 if it is missing, blank or not an
     * integer.
     */
    private int IntPref(String key) {
        try {
            return Integer.parseInt(Master.PREFERENCES.getString(key, "0").trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
