/*
 * Shows a paged list of the user's ghabz records fetched from the server, with a bottom-sheet
 * filter form and a refresh button. All screen state is kept in static fields, so the static fetch
 * methods, the filter sheet and the adapter all read and write the same GhabzList, CurrentPage,
 * totalRecord and filter strings. Each reload, whether from refresh, a return from payment, Filter
 * or Clear filter, empties GhabzList, drops the adapter, sets CurrentPage to 1, queues
 * Get_Ghabz_From_Server and then calls setupRecyclerView. Every response that carries rows appends
 * them, creates or notifies the adapter and advances CurrentPage. Scrolling to the end requests
 * the next page until the bound derived from TotalRecord is passed.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.HashSet;

import org.cyririo.pardakhtyar.AdapterRecyclerView.AdapterYear;
import org.cyririo.pardakhtyar.AdapterRecyclerView.EndlessRecyclerViewOnScrollListener;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.GhabzListVeiwModel;
import org.cyririo.pardakhtyar.Other.CustomSpinner;
import org.cyririo.pardakhtyar.PicDownloader;
import org.cyririo.pardakhtyar.R;
import org.cyririo.pardakhtyar.Util.ShamsiDateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views are stored in static fields so the static methods and both nested classes can reach
 * them without a reference to the running instance; MyGhabzActivityContext is set in onCreate and
 * set to null in onBackPressed.
 */
public class MyGhabzActivity extends AppCompatActivity {

    /* ___________________________Variables________________________ */
    public static FragmentManager FragmentManager;
    public static TextView TxtCount;
    /**
     * The adapter keeps a reference to this same list object, so rows appended here appear once
     * notifyDataSetChanged is called.
     */
    public static ArrayList<GhabzListVeiwModel> GhabzList = new ArrayList<>();
    /**
     * Next page number to request. It starts at 1 after every reset and advances only after a
     * response that carried rows, so a failed page is asked for again on the next load-more.
     */
    public static int CurrentPage = 1;
    public static RecyclerView RecyclerView;
    public static AdapterMyGhabzActivity AdapterGhabzList;
    /**
     * Set by a row click just before the detail screen starts, so that onStop leaves the paging
     * state alone; onStop clears it again.
     */
    public static boolean GoingToGhabzDetailActivity = false;
    /**
     * LastYear is sent with every request to pick the previous year; PayGhabzInList keeps onStop
     * from resetting CurrentPage; Need_Refresh decides in Refresh_Visibility whether the refresh
     * button is shown.
     */
    public static boolean IN_PROGRESS, LastYear = false, PayGhabzInList = false, Need_Refresh;
    /**
     * totalRecord holds the TotalRecord of the latest response and bounds paging; ghabzRadif
     * counts rows received since the last reset.
     */
    static int totalRecord, ghabzRadif;
    public static Context MyGhabzActivityContext;
    public static LinearLayout LayoutLoadMore, LayoutRefresh, MainLayout;
    public static ProgressBar PrgLoading;
    /**
     * Current filter values, sent with every request; an empty string means that filter is off.
     * The Vosool dates are held as year/month/day text built by the filter sheet, for example
     * 1402/03/07.
     */
    public static String FilteredVosoolDateFrom = "", FilteredVosoolDateTo = "", FilteredPersonId = "", FilteredEhdakonandeh = "", FilteredAmountFrom = "", FilteredAmountTo = "", FilteredDateFrom = "", FilteredDateTo = "";
    private RelativeLayout LayoutBack;
    private TextView TxtShowFilter;
    private static Snackbar snackbar;
    private static boolean InProgress = false;
    private static long DraggingGhabzId = 0;
    private static int DragFromPosition = -1, DragToPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Kept in a static field so code outside the instance can reach it; onBackPressed sets it
        // to null again.
        MyGhabzActivityContext = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ghabz);

        MainLayout = findViewById(R.id.linear_layout_a_myGhabz_main);
        LayoutBack = findViewById(R.id.layout_back);
        RecyclerView = findViewById(R.id.recyclerView_a_myGhabz);
        PrgLoading = findViewById(R.id.prgBar_loading);
        TxtShowFilter = findViewById(R.id.txt_showFilter);
        LayoutLoadMore = findViewById(R.id.layout_laodMore);
        LayoutRefresh = findViewById(R.id.layout_refresh);
        TxtCount = findViewById(R.id.txt_showNum);
        FragmentManager = getSupportFragmentManager();


        // A vertical linear layout, so rows stack top to bottom and the end-of-list scroll
        // listener fires at the bottom.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        RecyclerView.setLayoutManager(layoutManager);
        RecyclerView.setItemAnimator(new DefaultItemAnimator());


        // The list and counters are static and outlive a closed screen, so a new screen must start
        // from an empty list, no adapter, page 1 and row counter 0 before the first request.
        GhabzList.clear();
        AdapterGhabzList = null;
        CurrentPage = 1;
        ghabzRadif = 0;

        // Loads LastYear from preferences before the first request, so the query below already
        // uses the saved year choice.
        Fill_All();

        Get_Ghabz_From_Server();


        RecyclerView.addOnScrollListener(new EndlessRecyclerViewOnScrollListener() {
            @Override
            public void onLoadMore() {

                // The formula treats 30 rows as one page. With totalRecord 65 the bound is 65 / 30
                // + 1 = 3, so pages 1 to 3 are requested; after page 3 CurrentPage is 4 and
                // scrolling asks for nothing more. Unlike the listener installed by
                // setupRecyclerView, this one does not check that the list has rows.
                if ((MyGhabzActivity.CurrentPage) <= ((MyGhabzActivity.totalRecord / 30) + 1)) {
                    Get_Ghabz_From_Server();
                }

            }
        });


        TxtShowFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new fragment is made on each click, so onCreateDialog rebuilds the form each
                // time and fills it from the static filter fields.
                FilterGhabzBottomSheet fragment = new FilterGhabzBottomSheet();
                fragment.show(getSupportFragmentManager(), "MyGhabzActivity-FilterGhabz");

            }
        });

        LayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Routed through onBackPressed so the flag and context resets there also run for
                // the on-screen back button.
                onBackPressed();

            }
        });

        LayoutRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                RefreshPage();

            }
        });


    }

    @Override
    protected void onStop() {

        // CurrentPage is reset to 1 only when the screen is closed, not when the detail screen,
        // a payment or another app is opened, as the loaded rows stay for the return;
        // GoingToGhabzDetailActivity is then cleared.
        if (GoingToGhabzDetailActivity == false) {
            if (!PayGhabzInList && isFinishing()) {
                CurrentPage = 1;
            }
        } else
            GoingToGhabzDetailActivity = false;

        DraggingGhabzId = 0;

        super.onStop();

    }

    @Override
    protected void onStart() {

        super.onStart();
        // A return from a payment made by variz restarts the list from page 1 so the new payment
        // state is shown. setupRecyclerView replaces the onCreate scroll listener with one that
        // also checks that the list is not empty.
        if (GhabzDetailActivity.PayedWithVariz) {

            GhabzList.clear();
            AdapterGhabzList = null;
            RecyclerView.setAdapter(null);
            CurrentPage = 1;
            ghabzRadif = 0;

            Get_Ghabz_From_Server();
            setupRecyclerView();

            // Cleared here so that onResume, which runs right after onStart, does not reload the
            // same list a second time.
            GhabzDetailActivity.PayedWithVariz = false;
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        // Payments by card are only handled here. PayedWithVariz is normally already false because
        // onStart cleared it, so a variz return reloads only once.
        if (GhabzDetailActivity.PayedWithVariz || GhabzDetailActivity.PayedWithCard) {

            GhabzList.clear();
            AdapterGhabzList = null;
            RecyclerView.setAdapter(null);
            CurrentPage = 1;
            ghabzRadif = 0;

            Get_Ghabz_From_Server();
            setupRecyclerView();

            GhabzDetailActivity.PayedWithVariz = false;
            GhabzDetailActivity.PayedWithCard = false;
        }

    }

    @Override
    public void onBackPressed() {

        // With PayGhabzInList false and the screen finishing, onStop then resets CurrentPage to 1;
        // the context reference is dropped because the screen is closing.
        GoingToGhabzDetailActivity = false;
        IN_PROGRESS = false;
        PayGhabzInList = false;
        MyGhabzActivityContext = null;

        super.onBackPressed();

    }

    /**
     * Shows or hides the refresh button from the static Need_Refresh flag; it is static so code
     * outside the instance can call it.
     */
    public static void Refresh_Visibility() {

        if (Need_Refresh)
            LayoutRefresh.setVisibility(View.VISIBLE);
        else
            LayoutRefresh.setVisibility(View.GONE);

    }

    /**
     * Manual refresh: restarts paging from page 1 with the current filters, then clears
     * Need_Refresh so Refresh_Visibility keeps the button hidden.
     */
    private void RefreshPage() {

        GhabzList.clear();
        AdapterGhabzList = null;
        RecyclerView.setAdapter(null);
        CurrentPage = 1;
        ghabzRadif = 0;

        Get_Ghabz_From_Server();
        setupRecyclerView();

        LayoutRefresh.setVisibility(View.GONE);
        Need_Refresh = false;
        Refresh_Visibility();

    }

    /**
     * Reads the saved year choice into LastYear and parses the stored FilteredMonthType list. For
     * the text "[1, 3]" the split on commas gives "[1" and " 3]", and trimming and removing the
     * brackets leaves 1 and 3. A token that is not a number is logged and skipped, and an empty
     * string leaves the set empty.
     */
    public static void Fill_All() {

        String MonthSelectedString;
        HashSet<Integer> MonthSelectedHash;


        LastYear = Master.PREFERENCES.getBoolean("LastYear", false);


        MonthSelectedString = Master.PREFERENCES.getString("FilteredMonthType", "");

        MonthSelectedHash = new HashSet<>();
        if (!MonthSelectedString.isEmpty()) {
            String[] numbersSplit = MonthSelectedString.split(",");
            for (String number : numbersSplit) {
                number = number.trim().replaceAll("\\[|\\]", "");
                try {
                    MonthSelectedHash.add(Integer.parseInt(number));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Queues one page request using CurrentPage, LastYear and the filter fields. When
     * Lib.isNetworkReachable is false nothing happens at all: no progress indicator, no message,
     * and CurrentPage stays the same.
     */
    public static void Get_Ghabz_From_Server() {

        if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)) {

            // The first page shows the full-screen PrgLoading; later pages show the smaller
            // LayoutLoadMore footer. Every response path hides both.
            if (CurrentPage > 1)
                LayoutLoadMore.setVisibility(View.VISIBLE);
            else
                PrgLoading.setVisibility(View.VISIBLE);


            // Every filter value goes into the query string URL-encoded; an empty filter is sent
            // as an empty parameter, not left out. LastYear is sent as the literal
            // text true or false.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Master.GET_MyGhabz_URL() + "?" +
                    "filterMamorId=" + Master.PREFERENCES.getString("MAMOR_ID", "-1") +
                    "&LastYear=" + LastYear +
                    "&filterPersonId=" + Uri.encode(FilteredPersonId) +
                    "&filterEhdakonandeh=" + Uri.encode(FilteredEhdakonandeh) +
                    "&filterAmountFrom=" + Uri.encode(FilteredAmountFrom) +
                    "&filterAmountTo=" + Uri.encode(FilteredAmountTo) +
                    "&filterInsertDateFrom=" + Uri.encode(FilteredVosoolDateFrom) +
                    "&filterInsertDateTo=" + Uri.encode(FilteredVosoolDateTo) +
                    "&currentPage=" + String.valueOf(CurrentPage)

                    ,

                    null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            // An empty JSON object, one with no keys at all, is treated as no data
                            // rather than as an error.
                            if (response.length() != 0) {

                                try {
                                    // getInt and getJSONArray throw JSONException when the key is
                                    // missing, which sends the whole response to the catch block
                                    // below.
                                    totalRecord = response.getInt("TotalRecord");
                                    JSONArray jsonArray = response.getJSONArray("Data");

                                    // A TotalRecord of 0 or less takes the no-data branch, and
                                    // CurrentPage is not advanced.
                                    if (totalRecord > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {

                                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                                            long CashId, CashNo, PersonId, Amount;
                                            int HesabId, Year;
                                            String PersonFullName, CashStateName, PardakhtTypeName, PardakhtCmnt, HesabName, Ehdakonandeh, Tell, Mobile, Address, Babat, Cmnt, VosoolDate, InsertDate;

                                            // Every key read here is required; a missing key on
                                            // any row throws JSONException and ends processing of
                                            // this page in the catch block.
                                            CashId = jsonObject.getLong("CashId");
                                            CashNo = jsonObject.getLong("CashNo");
                                            PersonId = jsonObject.getLong("PersonId");
                                            HesabId = jsonObject.getInt("HesabId");
                                            PersonFullName = jsonObject.getString("PersonFullName");
                                            CashStateName = jsonObject.getString("CashStateName");
                                            PardakhtTypeName = jsonObject.getString("PardakhtTypeName");
                                            PardakhtCmnt = jsonObject.getString("PardakhtCmnt");
                                            HesabName = jsonObject.getString("HesabName");
                                            Ehdakonandeh = jsonObject.getString("Ehdakonandeh");
                                            Amount = jsonObject.getLong("Amount");
                                            Tell = jsonObject.getString("Tell");
                                            Mobile = jsonObject.getString("Mobile");
                                            Address = jsonObject.getString("Address");
                                            Babat = jsonObject.getString("Babat");
                                            Cmnt = jsonObject.getString("Cmnt");
                                            VosoolDate = jsonObject.getString("VosoolDate");
                                            InsertDate = jsonObject.getString("Date");
                                            Year = jsonObject.getInt("Year");


                                            // Counted per row; every reset sets it back to 0.
                                            ghabzRadif++;

                                            if (i == 30)
                                                ghabzRadif += 29;


                                            GhabzList.add(new GhabzListVeiwModel(CashNo, PersonId, CashId, CashStateName, HesabName, Ehdakonandeh, Amount, Tell, Mobile, Address, Year));
                                        }

                                        if (PrgLoading.getVisibility() == View.VISIBLE)
                                            PrgLoading.setVisibility(View.GONE);
                                        if (LayoutLoadMore.getVisibility() == View.VISIBLE)
                                            LayoutLoadMore.setVisibility(View.GONE);

                                        // The first page after a reset creates the adapter and
                                        // attaches it to the RecyclerView; later pages only notify
                                        // it, because it already holds GhabzList.
                                        if (AdapterGhabzList == null) {
                                            AdapterGhabzList = new AdapterMyGhabzActivity(GhabzList);
                                            RecyclerView.setAdapter(AdapterGhabzList);
                                        } else
                                            AdapterGhabzList.notifyDataSetChanged();


                                        TxtCount.setText("تعداد: " + totalRecord);
                                        // Advanced only here. For example, after page 1 loads
                                        // CurrentPage becomes 2, which the scroll listeners
                                        // compare with the TotalRecord bound.
                                        CurrentPage++;

                                    } else {

                                        // Shown whenever TotalRecord is 0 or less, whatever page
                                        // was asked for.
                                        Lib.bottomErrorMessage(MainLayout, "هیچ اطلاعاتی یافت نشد");
                                        TxtCount.setText("تعداد: 0 ");
                                        if (PrgLoading.getVisibility() == View.VISIBLE)
                                            PrgLoading.setVisibility(View.GONE);
                                        if (LayoutLoadMore.getVisibility() == View.VISIBLE)
                                            LayoutLoadMore.setVisibility(View.GONE);
                                    }


                                } catch (JSONException e) {
                                    // Parse failures hide both indicators and show a general
                                    // error. CurrentPage is not advanced, so the next load-more
                                    // asks for the same page.
                                    if (PrgLoading.getVisibility() == View.VISIBLE)
                                        PrgLoading.setVisibility(View.GONE);
                                    if (LayoutLoadMore.getVisibility() == View.VISIBLE)
                                        LayoutLoadMore.setVisibility(View.GONE);
                                    Lib.bottomErrorMessage(MainLayout, "خطایی رخ داد");
                                    e.printStackTrace();
                                    TxtCount.setText("تعداد: 0 ");
                                }


                            } else {

                                // An empty object on page 1 means there is nothing to show; on
                                // later pages the footer indicator is simply hidden without a
                                // message.
                                if (CurrentPage == 1)
                                    Lib.bottomErrorMessage(MainLayout, "هیچ اطلاعاتی یافت نشد");
                                if (PrgLoading.getVisibility() == View.VISIBLE)
                                    PrgLoading.setVisibility(View.GONE);
                                if (LayoutLoadMore.getVisibility() == View.VISIBLE)
                                    LayoutLoadMore.setVisibility(View.GONE);

                            }


                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Any network, timeout or HTTP failure lands here. Both indicators are
                            // hidden, the count label is set to 0 and CurrentPage is not advanced,
                            // so the next load-more repeats the page.
                            if (PrgLoading.getVisibility() == View.VISIBLE)
                                PrgLoading.setVisibility(View.GONE);
                            if (LayoutLoadMore.getVisibility() == View.VISIBLE)
                                LayoutLoadMore.setVisibility(View.GONE);

                            TxtCount.setText("تعداد: 0 ");
                            Lib.bottomErrorMessage(MainLayout, "هنگام دریافت اطلاعات از سرور خطایی رخ داد");
                            Log.i("Error", error.toString());
                            error.printStackTrace();
                        }
                    });

            // Volley's arguments are timeout in milliseconds, retry count and backoff multiplier:
            // a 60000 ms timeout with no retries, so a slow request fails once instead of being
            // sent again. With zero retries the backoff multiplier has no effect.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30 * 2000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // The request goes on the shared queue, and Volley delivers the listeners on the main
            // thread, so they can touch the views directly.
            Master.REQUEST_QUEUE.add(jsonObjectRequest);
        }


    }

    /**
     * Removes every scroll listener, including the one added in onCreate, and installs one that
     * loads more only when the list already has rows. For example, after a result with TotalRecord
     * 0 the bound is 0 / 30 + 1 = 1 and CurrentPage is still 1, but the empty list stops the empty
     * request from being sent again on each scroll.
     */
    public static void setupRecyclerView() {
        RecyclerView.clearOnScrollListeners();
        RecyclerView.addOnScrollListener(new EndlessRecyclerViewOnScrollListener() {
            @Override
            public void onLoadMore() {
                if (MyGhabzActivity.GhabzList.size() > 0) {
                    if (MyGhabzActivity.CurrentPage <= ((MyGhabzActivity.totalRecord / 30) + 1))
                        Get_Ghabz_From_Server();
                }
            }
        });
    }


    /* ________________________Inside Classes________________________ */
    /* BottomSheet Filter Ghabz*/
    public static class FilterGhabzBottomSheet extends BottomSheetDialogFragment {

        /**
         * Static so the Filter and Clear filter handlers can dismiss the sheet through it; each
         * onCreateDialog replaces it with the new dialog.
         */
        public static Dialog dialog;
        Button BtnFilter, BtnClearFilter;
        CustomSpinner BtsGhabzYearSpinner;
        ImageView BtsImgGhabzYearDropDown;
        LinearLayout BtsMainLayout;
        EditText EdtAmountFrom, EdtAmountTo, EdtEhdakonandeh, EdtPersonId, EdtVosoolDateFromDay, EdtVosoolDateFromMonth, EdtVosoolDateFromYear, EdtVosoolDateToDay, EdtVosoolDateToMonth, EdtVosoolDateToYear;
        /**
         * ThisYear is the current Shamsi year; SelectedYear is that year, or one less when
         * LastYear is set, and becomes the year part of both Vosool dates.
         */
        private int SelectedYear, ThisYear;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        /**
         * Builds the filter form: it sets input filters on the date fields, adds comma-formatting
         * watchers to the amount fields, fills the fields from the static filters and wires the
         * year spinner and both buttons.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            dialog = super.onCreateDialog(savedInstanceState);
            View contentView = View.inflate(getContext(), R.layout.bottomsheet_a_ghabzlist_filter, null);

            BtsMainLayout = contentView.findViewById(R.id.bottomSheet_a_myGhabz_main);
            BtsGhabzYearSpinner = contentView.findViewById(R.id.spinner_bts_a_myghabz_filter_year);
            BtsImgGhabzYearDropDown = contentView.findViewById(R.id.img_bts_a_myghabz_filter_ghabzyear_dropDown);

            EdtPersonId = contentView.findViewById(R.id.edt_bts_filterPersonId);
            EdtEhdakonandeh = contentView.findViewById(R.id.edt_bts_filterEhdakonandeh);
            EdtAmountFrom = contentView.findViewById(R.id.edt_bts_filterAmountFrom);
            EdtAmountTo = contentView.findViewById(R.id.edt_bts_filterAmountTo);
            EdtVosoolDateFromMonth = contentView.findViewById(R.id.edt_bts_filterVosoolDateFrom_month);
            EdtVosoolDateFromDay = contentView.findViewById(R.id.edt_bts_filterVosoolDateFrom_day);
            EdtVosoolDateToMonth = contentView.findViewById(R.id.edt_bts_filterVosoolDateTo_month);
            EdtVosoolDateToDay = contentView.findViewById(R.id.edt_bts_filterVosoolDateTo_day);

            BtnFilter = contentView.findViewById(R.id.btn_bts_filter);
            BtnClearFilter = contentView.findViewById(R.id.btn_bts_clear_filter);

            // The year spinner is filled and its saved position selected before its listeners
            // below are attached.
            fillYearSpinner();

            ThisYear = ShamsiDateUtil.GetCurrentShamsiYear();

            // Checks the text the field would hold after the edit, not just the typed characters.
            // For example, with "3" in the field, typing "1" gives "31" and is kept, while typing
            // "5" gives "35" and is rejected.
            InputFilter dayFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    try {
                        // ترکیب مقادیر فعلی فیلد با ورودی جدید بررسی می‌شود
                        String newDay = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                        int day = Integer.parseInt(newDay);
                        // The typed text replaces the chosen range of the field. Any digit that
                        // would make the day fall outside 1 to 31 is rejected, so a leading 0
                        // cannot be typed. Deleting text is allowed because the rejection then
                        // replaces the range with nothing, as the deletion does.
                        if (day >= 1 && day <= 31) {
                            return null; // ورودی پذیرفته می‌شود
                        }
                    } catch (NumberFormatException nfe) {
                        // اگر ورودی عدد نباشد یا فرمت مناسب نباشد هیچ کاری نمی‌کنیم
                    }
                    return "";  // ورودی را نادیده می‌گیرد
                }
            };
            // One filter instance serves both day fields because it keeps no state of its own.
            EdtVosoolDateFromDay.setFilters(new InputFilter[]{dayFilter});
            EdtVosoolDateToDay.setFilters(new InputFilter[]{dayFilter});

            // Same check as the day filter, with the range 1 to 12. With "1" in the field, typing
            // "2" gives "12" and is kept, while typing "3" gives "13" and is rejected; a first
            // digit of 0 is never accepted.
            InputFilter monthFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    try {
                        // ترکیب مقادیر فعلی فیلد با ورودی جدید بررسی می‌شود
                        String newMonth = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
                        int month = Integer.parseInt(newMonth);
                        if (month >= 1 && month <= 12) {
                            return null; // ورودی پذیرفته می‌شود
                        }
                    } catch (NumberFormatException nfe) {
                        // اگر ورودی عدد نباشد یا فرمت مناسب نباشد هیچ کاری نمی‌کنیم
                    }
                    return "";  // ورودی را نادیده می‌گیرد
                }
            };

            EdtVosoolDateFromMonth.setFilters(new InputFilter[]{monthFilter});
            EdtVosoolDateToMonth.setFilters(new InputFilter[]{monthFilter});


            // The content has to be in the dialog before the show listener below looks up the
            // bottom-sheet container.
            dialog.setContentView(contentView);


            EdtAmountFrom.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // The watcher removes itself before setText so that replacing the text does
                    // not call afterTextChanged again and loop forever; it is added back at the
                    // end.
                    EdtAmountFrom.removeTextChangedListener(this);

                    String originalString = EdtAmountFrom.getText().toString();
                    if (!TextUtils.isEmpty(originalString)) {
                        String formatedAmount = Lib.formatAmount(originalString);
                        EdtAmountFrom.setText(formatedAmount);
                        // setText puts the caret at the start, so it is moved to the end for
                        // continued typing.
                        EdtAmountFrom.setSelection(formatedAmount.length());
                    }

                    EdtAmountFrom.addTextChangedListener(this);
                }
            });

            EdtAmountTo.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    EdtAmountTo.removeTextChangedListener(this);

                    String originalString = EdtAmountTo.getText().toString();
                    if (!TextUtils.isEmpty(originalString)) {
                        String formatedAmount = Lib.formatAmount(originalString);
                        EdtAmountTo.setText(formatedAmount);
                        EdtAmountTo.setSelection(formatedAmount.length());
                    }

                    EdtAmountTo.addTextChangedListener(this);

                }
            });

            // Restores the current filters into the form. This runs after the amount watchers are
            // attached, so the restored amounts, which are stored without commas, are formatted
            // again as they are set.
            if (FilteredEhdakonandeh != "")
                EdtEhdakonandeh.setText(FilteredEhdakonandeh);

            if (FilteredPersonId != "")
                EdtPersonId.setText(FilteredPersonId);

            if (FilteredAmountFrom != "")
                EdtAmountFrom.setText(FilteredAmountFrom);

            if (FilteredAmountTo != "")
                EdtAmountTo.setText(FilteredAmountTo);

            // The stored date has the form year/month/day as Filter builds it, so index 1 is the
            // month and index 2 the day; the year is not shown here and comes from the spinner
            // choice.
            if (FilteredVosoolDateFrom != "") {
                String[] splitArray = FilteredVosoolDateFrom.split("/");
                EdtVosoolDateFromMonth.setText(splitArray[1]);
                EdtVosoolDateFromDay.setText(splitArray[2]);
            }

            if (FilteredVosoolDateTo != "") {
                String[] splitArray = FilteredVosoolDateTo.split("/");
                EdtVosoolDateToMonth.setText(splitArray[1]);
                EdtVosoolDateToDay.setText(splitArray[2]);
            }


            // Makes the sheet as tall as the screen and fully expanded when it opens, so the whole
            // form shows without being dragged up.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {

                    FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The full pixel height of the default display, status bar included, taken
                    // from the hosting activity.
                    int height = metrics.heightPixels;
                    if (layoutParams != null) {
                        layoutParams.height = height;
                    }
                    bottomSheet.setLayoutParams(layoutParams);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                }
            });

            // Turns the drop-down arrow by 180 degrees over 300 ms when the spinner list opens,
            // and back when it closes.
            BtsGhabzYearSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
                @Override
                public void onSpinnerOpened(Spinner spin) {
                    ObjectAnimator.ofFloat(BtsImgGhabzYearDropDown, "Rotation", 0f, 180f).setDuration(300).start();
                }

                @Override
                public void onSpinnerClosed(Spinner spin) {
                    ObjectAnimator.ofFloat(BtsImgGhabzYearDropDown, "Rotation", 180f, 0f).setDuration(300).start();
                }
            });

            BtsGhabzYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                SharedPreferences preferences = Master.PREFERENCES;
                // A single editor is created with the listener and reused; each selection writes
                // through apply.
                SharedPreferences.Editor editor = preferences.edit();

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    ((AdapterYear) BtsGhabzYearSpinner.getAdapter()).setSelectedValue(position);

                    // position == 0 is current year ... 1 is last year
                    if (position == 1) {
                        // Both the static LastYear and the preference change as soon as a year is
                        // picked, so a load-more before Filter is pressed already sends the new
                        // year.
                        LastYear = true;
                        editor.putBoolean("LastYear", LastYear).apply();
                    } else {
                        LastYear = false;
                        editor.putBoolean("LastYear", LastYear).apply();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


            ////Button filter onclick listener
            BtnFilter.setOnClickListener(new View.OnClickListener() {
                // Filter: reads the form into the static filter fields, checks that each date has
                // both day and month, then restarts the list from page 1.
                SharedPreferences preferences = Master.PREFERENCES;
                SharedPreferences.Editor editor = preferences.edit();

                @Override
                public void onClick(View view) {

                    // The year is taken from the preference written by the spinner, not from the
                    // spinner itself.
                    if (preferences.getBoolean("LastYear", false))
                        LastYear = true;
                    else
                        LastYear = false;


                    String data = EdtEhdakonandeh.getText().toString();
                    if (data != "")
                        FilteredEhdakonandeh = data;
                    else
                        FilteredEhdakonandeh = "";

                    data = EdtPersonId.getText().toString();
                    if (data != "")
                        FilteredPersonId = data;
                    else
                        FilteredPersonId = "";

                    // The commas added while typing are removed, so the server gets plain digits,
                    // for example "1,250,000" becomes "1250000".
                    data = EdtAmountFrom.getText().toString().replace(",", "");
                    if (data != "")
                        FilteredAmountFrom = data;
                    else
                        FilteredAmountFrom = "";

                    data = EdtAmountTo.getText().toString().replace(",", "");
                    if (data != "")
                        FilteredAmountTo = data;
                    else
                        FilteredAmountTo = "";


                    // For example, with ThisYear 1403 the previous year is 1402.
                    if (LastYear)
                        SelectedYear = ThisYear - 1;
                    else
                        SelectedYear = ThisYear;


                    // Single digits are zero-padded, for example "3" becomes "03"; an empty field
                    // stays empty and means no date.
                    String Month = EdtVosoolDateFromMonth.getText().toString();
                    if (Month.length() == 1)
                        Month = "0" + Month;

                    String Day = EdtVosoolDateFromDay.getText().toString();
                    if (Day.length() == 1)
                        Day = "0" + Day;

                    // A date counts only when both its day and its month are given. If only one is
                    // filled, an error is shown and the handler returns: the sheet stays open and
                    // no request is made.
                    if ((Day.isEmpty() && !Month.isEmpty()) || (!Day.isEmpty() && Month.isEmpty())) {

                        Snackbar snackbar = Snackbar.make(getDialog().getWindow().getDecorView(), "لطفا تاریخ را به صورت کامل وارد کنید", Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(Color.rgb(186, 0, 0));
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        textView.setTypeface(Master.MAIN_FONT_LIGHT);
                        snackbar.show();
                        return;

                    } else if (!Day.isEmpty() && !Month.isEmpty())
                        FilteredVosoolDateFrom = SelectedYear + "/" + Month + "/" + Day;
                    else
                        FilteredVosoolDateFrom = "";


                    Month = EdtVosoolDateToMonth.getText().toString();
                    if (Month.length() == 1)
                        Month = "0" + Month;

                    Day = EdtVosoolDateToDay.getText().toString();
                    if (Day.length() == 1)
                        Day = "0" + Day;


                    // Same both-or-neither rule as the start date, applied to the end date.
                    if ((Day.isEmpty() && !Month.isEmpty()) || (!Day.isEmpty() && Month.isEmpty())) {

                        Snackbar snackbar = Snackbar.make(getDialog().getWindow().getDecorView(), "لطفا تاریخ را به صورت کامل وارد کنید", Snackbar.LENGTH_LONG);
                        View snackbarView = snackbar.getView();
                        snackbarView.setBackgroundColor(Color.rgb(186, 0, 0));
                        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        textView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        textView.setTypeface(Master.MAIN_FONT_LIGHT);
                        snackbar.show();
                        return;

                    } else if (!Day.isEmpty() && !Month.isEmpty())
                        FilteredVosoolDateTo = SelectedYear + "/" + Month + "/" + Day;
                    else
                        FilteredVosoolDateTo = "";


                    // The list is reset exactly as in RefreshPage, so the first response creates a
                    // new adapter for the filtered results.
                    AdapterGhabzList = null;
                    GhabzList.clear();
                    CurrentPage = 1;
                    ghabzRadif = 0;
                    RecyclerView.setAdapter(null);

                    // The sheet is closed first; the request runs in the background and its
                    // response fills the list behind it.
                    dialog.dismiss();

                    Get_Ghabz_From_Server();

                    setupRecyclerView();

                }
            });


            ////Button Clear filter onclick listener
            BtnClearFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // Clears the stored year choice and the other saved filter keys, so the next
                    // filter sheet and the next Fill_All both start from the defaults.
                    SharedPreferences.Editor editor = Master.PREFERENCES.edit();
                    editor.putString("FilteredMonthType", "");
                    editor.putBoolean("LastYear", false);
                    editor.putInt("LastYearSelected", 0);
                    editor.putString("FilteredStreetId", "");
                    editor.putString("FilteredStreetName", "");
                    editor.apply();


                    // Every filter sent in the query is cleared, so the reload below asks for the
                    // unfiltered current-year list.
                    FilteredVosoolDateFrom = "";
                    FilteredVosoolDateTo = "";
                    FilteredPersonId = "";
                    FilteredEhdakonandeh = "";
                    FilteredAmountFrom = "";
                    FilteredAmountTo = "";

                    LastYear = false;

                    AdapterGhabzList = null;
                    GhabzList.clear();
                    CurrentPage = 1;
                    ghabzRadif = 0;
                    RecyclerView.setAdapter(null);

                    dialog.dismiss();

                    Get_Ghabz_From_Server();

                    setupRecyclerView();

                }
            });

            return dialog;

        }

        @Override
        public void onStart() {

            super.onStart();

        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
        }

        /**
         * The list order matches the rule in onItemSelected: position 0 is the current year and
         * position 1 the previous year. The saved position is then selected on the spinner.
         */
        public void fillYearSpinner() {
            ArrayList<String> yearList = new ArrayList<>();
            yearList.add(0, "سال جاری");
            yearList.add(1, "سال گذشته");
            // LastYearSelected is written by AdapterYear whenever the spinner's choice changes,
            // and as 0 by Clear filter.
            int i = Master.PREFERENCES.getInt("LastYearSelected", 0);
            Log.i("YearSpinner22", String.valueOf(i));

            BtsGhabzYearSpinner.setAdapter(new AdapterYear(getActivity(), R.layout.spinner_item, yearList));
            BtsGhabzYearSpinner.setSelection(i);
        }

    }

    /* myGhabz Adapter*/
    public static class AdapterMyGhabzActivity extends RecyclerView.Adapter<AdapterMyGhabzActivity.ViewHolder> {
        /**
         * Rows to display; after construction this refers to the list passed in, which is the
         * activity's static GhabzList.
         */
        private ArrayList<GhabzListVeiwModel> GhabzList = new ArrayList<>();

        public AdapterMyGhabzActivity(ArrayList<GhabzListVeiwModel> dataset) {
            // The reference is stored and not copied, so rows the activity appends later are shown
            // after notifyDataSetChanged.
            GhabzList = dataset;
        }

        /**
         * Swaps the backing list without notifying; the caller has to call a notify method
         * afterwards for the change to show.
         */
        public void setItems(ArrayList<GhabzListVeiwModel> dataset) {
            GhabzList = dataset;
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_a_myghabz, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            GhabzListVeiwModel ghabz = GhabzList.get(position);


            // The background image is read from preferences on every bind. When none is stored,
            // the row keeps the background it already has.
            Bitmap bitmap = PicDownloader.getImageFromSharedPreferences(MyGhabzActivity.MainLayout.getContext(), "background");
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(holder.ItemListLayout.getResources(), bitmap);
                drawable.setGravity(Gravity.CENTER);
                drawable.setTileModeXY(null, null);
                drawable.setFilterBitmap(false);
                holder.ItemListLayout.setBackground(drawable);
            }

            // The name stored under "name" in preferences is shown on every row; an empty value
            // leaves the label blank.
            String companyName = Master.PREFERENCES.getString("name", "");

            if (!companyName.equals("")) {
                holder.TxtCompanyName.setText(companyName);
            } else {
                holder.TxtCompanyName.setText("");
            }

            holder.TxtHesabTypeName.setText("بابت " + ghabz.HesabTypeName);
            holder.TxtGhabzStateName.setText(ghabz.GhabzStateName);

            // Numbers are turned to text and passed through Lib.persianNumber before display; the
            // amount is first passed through Lib.formatAmount.
            holder.TxtGhabzId.setText(Lib.persianNumber(String.valueOf(ghabz.GhabzId)));
            holder.TxtPersonId.setText(Lib.persianNumber(String.valueOf(ghabz.PersonId)));
            holder.TxtGhabzSerial.setText(Lib.persianNumber(String.valueOf(ghabz.GhabzSerial)));
            holder.TxtYear.setText(Lib.persianNumber(String.valueOf(ghabz.Year)));
            holder.TxtEhdakonandeh.setText(ghabz.Ehdakonandeh);
            holder.TxtAmount.setText(Lib.persianNumber(Lib.formatAmount(String.valueOf(ghabz.Amount))));

            // The org.json getString used when parsing returns the text "null" for a JSON null, so
            // "null" is treated like an empty value. Mobile and phone are joined with a comma when
            // both exist; otherwise whichever one exists is shown, or nothing.
            if (ghabz.Mobile != null && !ghabz.Mobile.equals("") && !ghabz.Mobile.equals("null")) {
                if (ghabz.Tell != null && !ghabz.Tell.equals("") && !ghabz.Tell.equals("null")) {
                    holder.TxtMobile.setText(Lib.persianNumber(ghabz.Mobile) + ", " + Lib.persianNumber(ghabz.Tell));
                } else {
                    holder.TxtMobile.setText(Lib.persianNumber(ghabz.Mobile));
                }
            } else if (ghabz.Tell != null && !ghabz.Tell.isEmpty() && !ghabz.Tell.equals("null")) {
                holder.TxtMobile.setText(Lib.persianNumber(ghabz.Tell));
            } else {
                holder.TxtMobile.setText("");
            }

            // Same empty and "null" check as the phone numbers; a missing address clears the label
            // so a recycled row does not show the previous row's text.
            if(ghabz.Address != null && !ghabz.Address.equals("") && !ghabz.Address.equals("null")){
                holder.TxtAddress.setText(Lib.persianNumber(ghabz.Address));
            }else{
                holder.TxtAddress.setText("");
            }




            holder.LayoutGhabzDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail screen is started from Master.MASTER_CONTEXT rather than from the
                    // activity, and FLAG_ACTIVITY_NEW_TASK is required whenever that context is
                    // not an Activity.
                    Intent intent = new Intent(Master.MASTER_CONTEXT, GhabzDetailActivity.class);
                    intent.putExtra("GhabzSerial", ghabz.GhabzSerial);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Set before startActivity so that this screen's onStop sees it and keeps
                    // CurrentPage and the loaded rows for the return.
                    GoingToGhabzDetailActivity = true;
                    Master.MASTER_CONTEXT.startActivity(intent);
                }
            });


        }

        @Override
        public int getItemCount() {
            return GhabzList.size();
        }

        /**
         * Looks up each row view once when the holder is created, so binding only sets text,
         * backgrounds and the click listener.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            LinearLayout MainLayout, ItemListLayout, LayoutGhabzDetail;
            TextView TxtGhabzId, TxtPersonId, TxtGhabzSerial, TxtYear, TxtEhdakonandeh, TxtAmount, TxtMobile, TxtGhabzStateName, TxtCompanyName, TxtHesabTypeName, TxtAddress;

            public ViewHolder(View itemView) {
                super(itemView);

                MainLayout = itemView.findViewById(R.id.layout_list_item_a_myGhabz_main);
                ItemListLayout = itemView.findViewById(R.id.list_layout);
                TxtCompanyName = itemView.findViewById(R.id.comapny_name);
                TxtGhabzStateName = itemView.findViewById(R.id.txt_ghabzStateName);
                TxtHesabTypeName = itemView.findViewById(R.id.txt_ghabzHesab);
                TxtGhabzId = itemView.findViewById(R.id.txt_ghabzId);
                TxtPersonId = itemView.findViewById(R.id.txt_personId);
                TxtGhabzSerial = itemView.findViewById(R.id.txt_ghabzSerial);
                TxtYear = itemView.findViewById(R.id.txt_year);
                TxtEhdakonandeh = itemView.findViewById(R.id.txt_ehdakonandeh);
                TxtAmount = itemView.findViewById(R.id.txt_ghabzAmount);
                TxtMobile = itemView.findViewById(R.id.txt_mobile);
                TxtAddress = itemView.findViewById(R.id.txt_address);
                LayoutGhabzDetail = itemView.findViewById(R.id.layout_lItem_ghabzDetail);

            }
        }


    }

}
