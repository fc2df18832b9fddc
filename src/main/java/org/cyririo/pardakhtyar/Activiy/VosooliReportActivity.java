/*
 * Shows a per-officer cash-collection report: the screen fetches totals, pending, collected and
 * cancelled counts and sums from a server and lets the user narrow them by account type, by
 * current or last year, and by a day and month range. The activity, the filter bottom sheet and
 * the static request method share one set of static filter fields and static view references, so
 * the sheet can change the filters and trigger a refetch without holding the activity. Filter
 * choices are also saved in shared preferences and read back on the next launch through
 * Load_Changes. onCreate must assign the static views before the first request, because the
 * request's snackbar and response handler use them.
 */
package org.cyririo.pardakhtyar.Activiy;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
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

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.cyririo.pardakhtyar.AdapterRecyclerView.VAdapterYear;
import org.cyririo.pardakhtyar.AdapterSpinner.AdapterHesabType;
import org.cyririo.pardakhtyar.Lib;
import org.cyririo.pardakhtyar.Master;
import org.cyririo.pardakhtyar.Model.HesabListViewModel;
import org.cyririo.pardakhtyar.Other.CustomSpinner;
import org.cyririo.pardakhtyar.R;
import org.cyririo.pardakhtyar.Util.ShamsiDateUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VosooliReportActivity extends AppCompatActivity {

    /**
     * Held statically so the static request code and the bottom sheet can anchor snackbars and
     * error messages here; reassigned on every onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout MainLayout;
    public TextView TxtShowFilter;
    public RelativeLayout LayoutBack;
    @SuppressLint("StaticFieldLeak")
    public static TextView TotalAmount, SumTotal, PendingSum, PendingNum, VosooliNum, VosooliSum, EbtalNum, EbtalSum;
    @SuppressLint("StaticFieldLeak")
    public static TextView MamoorName;
    @SuppressLint("StaticFieldLeak")
    public static ProgressBar PrgLoading;
    @SuppressLint("StaticFieldLeak")
    public static Snackbar snackbar;
    /**
     * Each date is either "" for no bound or a "year/MM/dd" string built by the Filter or Today
     * buttons; the sheet splits on "/" and reads parts 1 and 2, so that shape must hold.
     */
    public static String FilteredVosoolDateFrom = "", FilteredVosoolDateTo = "";
    /**
     * Holds an account type id as text, or "" when every type is wanted; it is sent as-is in the
     * filterHesabId query parameter.
     */
    public static String FilteredHesabTypeId = "";
    /**
     * Shared with the sheet; Get_Hesab clears and refills it on every load, putting the -1 entry
     * first.
     */
    public static ArrayList<HesabListViewModel> HesabTypeList = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    public static FragmentManager FragmentManager;
    /**
     * When true, the report asks for last year's data and the Filter button builds dates with the
     * current year minus one.
     */
    public static boolean LastYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vosooli_report);
        MainLayout = findViewById(R.id.linear_layout_a_vosooli_report_main);
        TxtShowFilter = findViewById(R.id.txt_showFilter);
        LayoutBack = findViewById(R.id.layout_back);

        MamoorName = findViewById(R.id.mamoor_name);
        TotalAmount = findViewById(R.id.total_sum);
        SumTotal = findViewById(R.id.total_count);
        PendingNum = findViewById(R.id.pendingnum);
        PendingSum = findViewById(R.id.pendingsum);
        VosooliNum = findViewById(R.id.vosoolinum);
        VosooliSum = findViewById(R.id.vosoolisum);
        EbtalNum = findViewById(R.id.ebtalnum);
        EbtalSum = findViewById(R.id.ebtalsum);

        FragmentManager = getSupportFragmentManager();

        // Restores the saved year and account filters before the first request so it uses them;
        // the date filters keep whatever static values remain from earlier use.
        Load_Changes();

        Get_Vosooli_Report_From_Server();

        // The officer name is shown only when an id has been saved; otherwise the layout's own
        // text stays.
        if (!Master.PREFERENCES.getString("MAMOR_ID", "").isEmpty()) {
            String fullname = Master.PREFERENCES.getString("MAMOR_FULL_NAME", "");
            MamoorName.setText(fullname);
        }

        TxtShowFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new sheet is built on every tap, so all its fields are re-read from the static
                // filters each time it opens.
                FilterVosooliBottomSheet BtsFilterVosooli = new FilterVosooliBottomSheet();
                BtsFilterVosooli.show(getSupportFragmentManager(), "VosooliReportActivity");
            }
        });

        LayoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Reads the year flag and account id saved by the sheet's spinners; with nothing saved the
     * year flag is false and the id ends up "".
     */
    public static void Load_Changes() {
        LastYear = Master.PREFERENCES.getBoolean("VLastYear", false);
        // -1 means no account type is selected
        FilteredHesabTypeId = String.valueOf(Master.PREFERENCES.getInt("VlastSelectedHesabId", -1));
        if (FilteredHesabTypeId.equals("-1"))
            FilteredHesabTypeId = "";
    }

    /**
     * Edits the shared static filters and ends by dismissing itself and calling
     * Get_Vosooli_Report_From_Server, either with the entered values or after clearing them all.
     */
    public static class FilterVosooliBottomSheet extends BottomSheetDialogFragment {
        EditText EdtVosoolDateFromMonth, EdtVosoolDateFromDay, EdtVosoolDateToMonth, EdtVosoolDateToDay;
        CustomSpinner HesabTypeSpinner, BtsGhabzYearSpinner, BtsHesabTypeSpinner;
        ImageView BtsImgHesabTypeDropDown, BtsImgGhabzYearDropDown;
        Button BtnTodaysDate, BtnFilter, BtnClearFilter;
        LinearLayout BtsMainLayout;
        /**
         * Static so the button listeners can dismiss the dialog that this method returns.
         */
        public static Dialog BtsDialog;

        @Override
        public void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Everything below runs each time the sheet's dialog is built: views are bound, the
            // spinners get their data, the inputs are refilled from the current filters and the
            // listeners are attached.
            BtsDialog = super.onCreateDialog(savedInstanceState);
            View view = View.inflate(getContext(), R.layout.bottomsheet_a_vosooli_filter, null);
            BtsMainLayout = view.findViewById(R.id.bottomSheet_a_vosooli_filter_main);
            EdtVosoolDateFromMonth = view.findViewById(R.id.edt_bts_filterVosoolDateFrom_month);
            EdtVosoolDateFromDay = view.findViewById(R.id.edt_bts_filterVosoolDateFrom_day);
            EdtVosoolDateToMonth = view.findViewById(R.id.edt_bts_filterVosoolDateTo_month);
            EdtVosoolDateToDay = view.findViewById(R.id.edt_bts_filterVosoolDateTo_day);
            BtsHesabTypeSpinner = view.findViewById(R.id.spinner_bts_a_vosooli_filter_HesabType);
            BtsGhabzYearSpinner = view.findViewById(R.id.spinner_bts_a_vosooli_filter_year);
            BtsImgHesabTypeDropDown = view.findViewById(R.id.img_bts_a_vosooli_filter_hesabType_dropDown);
            BtsImgGhabzYearDropDown = view.findViewById(R.id.img_bts_a_vosooli_filter_ghabzyear_dropDown);
            BtnTodaysDate = view.findViewById(R.id.todays_date);
            BtnFilter = view.findViewById(R.id.btn_bts_filter);
            BtnClearFilter = view.findViewById(R.id.btn_bts_clear_filter_vosooli);

            // The year list is filled at once, while Get_Hesab only sends a request, so the
            // account spinner gets its adapter later, when the response arrives.
            fillYearSpinner();
            Get_Hesab();

            BtsDialog.setContentView(view);

            // Refills the From fields with the month and day of the stored date, e.g. "1402/03/07"
            // gives "03" and "07"; the year part is not shown and comes from the year spinner
            // instead.
            if (!FilteredVosoolDateFrom.equals("")) {
                String[] strings = FilteredVosoolDateFrom.split("/");
                EdtVosoolDateFromMonth.setText(strings[1]);
                EdtVosoolDateFromDay.setText(strings[2]);
            }

            if (!FilteredVosoolDateTo.equals("")) {
                String[] strings = FilteredVosoolDateTo.split("/");
                EdtVosoolDateToMonth.setText(strings[1]);
                EdtVosoolDateToDay.setText(strings[2]);
            }

            InputFilter daysFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    try {
                        // The typed text replaces the chosen range of the current text, and the
                        // change is accepted only if the resulting number stays 1..31, e.g. "3"
                        // then "1" gives 31 and passes, but "3" then "2" gives 32 and is dropped.
                        // An empty or non-numeric result falls through to rejection.
                        int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
                        if (input >= 1 && input <= 31)
                            return null;
                    } catch (NumberFormatException ignored) {
                    }
                    return "";
                }
            };

            EdtVosoolDateFromDay.setFilters(new InputFilter[]{daysFilter});
            EdtVosoolDateToDay.setFilters(new InputFilter[]{daysFilter});

            InputFilter monthFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    try {
                        // Same check as the day filter but capped at 12: "1" then "2" gives 12 and
                        // passes, "1" then "3" gives 13 and is dropped. A leading "0" alone parses
                        // to 0 and is rejected, so single-digit months are typed bare and padded
                        // later.
                        int input = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
                        if (input >= 1 && input <= 12)
                            return null;
                    } catch (NumberFormatException ignored) {
                    }
                    return "";
                }
            };

            EdtVosoolDateFromMonth.setFilters(new InputFilter[]{monthFilter});
            EdtVosoolDateToMonth.setFilters(new InputFilter[]{monthFilter});

            // Once the dialog is visible, the sheet is made as tall as the screen and forced to
            // the expanded state, so the whole form shows without dragging it up.
            BtsDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                    FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                    BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
                    ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // Uses the full display height in pixels, e.g. 2000 on a 2000-pixel-tall
                    // screen, so the sheet fills the height.
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int height = displayMetrics.heightPixels;
                    if (params != null)
                        params.height = height;
                    bottomSheet.setLayoutParams(params);
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            });

            // Saves each picked account id, including -1 for the first entry, under
            // "VlastSelectedHesabId", which Load_Changes reads back on the next launch.
            BtsHesabTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                SharedPreferences pref = Master.PREFERENCES;

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    HesabListViewModel type = (HesabListViewModel) adapterView.getItemAtPosition(position);
                    if (type != null) {
                        int value = type.HesabTypeId;
                        AdapterHesabType adapter = (AdapterHesabType) BtsHesabTypeSpinner.getAdapter();
                        adapter.getSelectedItemId();
                        pref.edit().putInt("VlastSelectedHesabId", value).apply();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Besides rotating the arrow, closing this spinner copies the picked id into
            // FilteredHesabTypeId right away, before Filter is pressed; the Filter button sets it
            // again from the same selection.
            BtsHesabTypeSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
                @Override
                public void onSpinnerOpened(Spinner spinner) {
                    ObjectAnimator.ofFloat(BtsImgHesabTypeDropDown, "Rotation", 0.0f, 180.0f).setDuration(300).start();
                }

                @Override
                public void onSpinnerClosed(Spinner spinner) {
                    ObjectAnimator.ofFloat(BtsImgHesabTypeDropDown, "Rotation", 180.0f, 0.0f).setDuration(300).start();
                    if (BtsHesabTypeSpinner != null) {
                        HesabListViewModel selectedItem = (HesabListViewModel) spinner.getSelectedItem();
                        String hesabTypeId = String.valueOf(selectedItem.HesabTypeId);
                        if (hesabTypeId != null) {
                            FilteredHesabTypeId = hesabTypeId;
                        } else
                            FilteredHesabTypeId = "-1";
                    } else
                        FilteredHesabTypeId = "-1";
                }
            });

            // Rotates the year arrow to 180 degrees over 300 ms on open and back to 0 on close,
            // the same as the account spinner.
            BtsGhabzYearSpinner.setSpinnerEventsListener(new CustomSpinner.OnSpinnerEventsListener() {
                @Override
                public void onSpinnerOpened(Spinner spinner) {
                    ObjectAnimator.ofFloat(BtsImgGhabzYearDropDown, "Rotation", 0.0f, 180.0f).setDuration(300).start();
                }

                @Override
                public void onSpinnerClosed(Spinner spinner) {
                    ObjectAnimator.ofFloat(BtsImgGhabzYearDropDown, "Rotation", 180.0f, 0.0f).setDuration(300).start();
                }
            });

            // Position 1 is the last-year entry; every other position counts as the current year,
            // and the choice is saved at once under "VLastYear".
            BtsGhabzYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                SharedPreferences pref = Master.PREFERENCES;
                SharedPreferences.Editor spe = pref.edit();

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    VAdapterYear adapter = (VAdapterYear) BtsGhabzYearSpinner.getAdapter();
                    adapter.setSelectedValue(position);
                    switch (position) {
                        case 1:
                            LastYear = true;
                            spe.putBoolean("VLastYear", LastYear).apply();
                            break;
                        default:
                            LastYear = false;
                            spe.putBoolean("VLastYear", LastYear).apply();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Sets both bounds to today's date immediately, before Filter is pressed, and shows
            // its month and day in all four fields.
            BtnTodaysDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FilteredVosoolDateFrom = FilteredVosoolDateTo = ShamsiDateUtil.getCurrentShamsiDate();
                    Log.i("date", FilteredVosoolDateFrom + "/" + FilteredVosoolDateTo);
                    if (!FilteredVosoolDateFrom.equals("")) {
                        String[] strings = FilteredVosoolDateFrom.split("/");
                        EdtVosoolDateFromMonth.setText(strings[1]);
                        EdtVosoolDateFromDay.setText(strings[2]);
                    }

                    if (!FilteredVosoolDateTo.equals("")) {
                        String[] strings = FilteredVosoolDateTo.split("/");
                        EdtVosoolDateToMonth.setText(strings[1]);
                        EdtVosoolDateToDay.setText(strings[2]);
                    }
                }
            });

            // Builds the filters from the sheet, refuses a half-filled date, then closes the sheet
            // and refetches the report.
            BtnFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // apply() in the year listener updates the in-memory preferences at once, so
                    // this read sees the latest year choice.
                    if (Master.PREFERENCES.getBoolean("VLastYear", false))
                        LastYear = true;
                    else
                        LastYear = false;

                    // With no adapter, for example when the account list failed to load or came
                    // back empty, the account filter is simply cleared.
                    if (BtsHesabTypeSpinner.getAdapter() == null) {
                        FilteredHesabTypeId = "";
                    } else {
                        HesabListViewModel selectedItem = (HesabListViewModel) BtsHesabTypeSpinner.getSelectedItem();
                        int id = selectedItem.HesabTypeId;
                        // The first entry, with id -1, means all types and becomes ""; any other
                        // id is sent as its number.
                        if (id != -1) {
                            FilteredHesabTypeId = String .valueOf(id);
                        } else
                            FilteredHesabTypeId = "";
                    }

                    // Both bounds use the same year, e.g. 1403 becomes 1402 when LastYear is true,
                    // so a range cannot cross a year boundary.
                    int year = ShamsiDateUtil.GetCurrentShamsiYear();
                    if (LastYear) year--;

                    String month = EdtVosoolDateFromMonth.getText().toString();
                    // Pads single digits so the date has a fixed width, e.g. month "3" and day "7"
                    // give "1402/03/07"; an empty field stays empty.
                    if (month.length() == 1) month = "0" + month;
                    String day = EdtVosoolDateFromDay.getText().toString();
                    if (day.length() == 1) day = "0" + day;

                    // Only one of day and month filled is an error: a long red snackbar is shown
                    // in the dialog and nothing else changes, and the sheet stays open.
                    if ((day.isEmpty() && !month.isEmpty()) || (!day.isEmpty() && month.isEmpty())) {
                        Snackbar snackbar = Snackbar.make(getDialog().getWindow().getDecorView(), "لطفا تاریخ را به صورت کامل وارد کنید", Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(Color.rgb(186, 0, 0));
                        TextView txt = sbView.findViewById(R.id.snackbar_text);
                        txt.setTextColor(Color.WHITE);
                        txt.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        txt.setTypeface(Master.MAIN_FONT_LIGHT);
                        snackbar.show();
                        return;
                    }
                    // Both fields empty means no lower bound.
                    if (day.isEmpty() || month.isEmpty()) {
                        FilteredVosoolDateFrom = "";
                    } else {
                        FilteredVosoolDateFrom = year + "/" + month + "/" + day;
                    }

                    // The To date is checked the same way; its error return comes after
                    // FilteredVosoolDateFrom has been set, so a new From value is kept although no
                    // refetch happens.
                    month = EdtVosoolDateToMonth.getText().toString();
                    if (month.length() == 1) month = "0" + month;
                    day = EdtVosoolDateToDay.getText().toString();
                    if (day.length() == 1) day = "0" + day;

                    if ((day.isEmpty() && !month.isEmpty()) || (!day.isEmpty() && month.isEmpty())) {
                        Snackbar snackbar = Snackbar.make(getDialog().getWindow().getDecorView(), "لطفا تاریخ را به صورت کامل وارد کنید", Snackbar.LENGTH_LONG);
                        View sbView = snackbar.getView();
                        sbView.setBackgroundColor(Color.rgb(186, 0, 0));
                        TextView txt = sbView.findViewById(R.id.snackbar_text);
                        txt.setTextColor(Color.WHITE);
                        txt.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                        txt.setTypeface(Master.MAIN_FONT_LIGHT);
                        snackbar.show();
                        return;
                    }
                    if (day.isEmpty() || month.isEmpty()) {
                        FilteredVosoolDateTo = "";
                    } else {
                        FilteredVosoolDateTo = year + "/" + month + "/" + day;
                    }

                    BtsDialog.dismiss();

                    Get_Vosooli_Report_From_Server();
                }
            });

            // Resets the saved year flag, account id and year spinner position along with the
            // static filters, then refetches with no filters at all.
            BtnClearFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor speditor = Master.PREFERENCES.edit();
                    speditor.putBoolean("VLastYear", false);
                    speditor.putInt("VlastSelectedHesabId", -1);
                    speditor.putInt("VLastYearSelected",0);
                    speditor.apply();
                    FilteredVosoolDateTo = "";
                    FilteredVosoolDateFrom = "";
                    FilteredHesabTypeId = "";
                    LastYear = false;
                    BtsDialog.dismiss();
                    Get_Vosooli_Report_From_Server();
                }
            });

            return BtsDialog;
        }

        /**
         * Index 0 is the current year and index 1 the last year, matching the positions the year
         * listener checks; the initial selection comes from "VLastYearSelected", which the Clear
         * button resets to 0.
         */
        public void fillYearSpinner() {
            ArrayList<String> list = new ArrayList<>();
            list.add(0, "سال جاری");
            list.add(1, "سال گذشته");
            int v = Master.PREFERENCES.getInt("VLastYearSelected", 0);
            VAdapterYear adapter = new VAdapterYear(getActivity(), R.layout.spinner_item, list);
            BtsGhabzYearSpinner.setAdapter(adapter);
            BtsGhabzYearSpinner.setSelection(v);
        }

        /**
         * Loads the account types for the spinner with a GET request that has a 60-second timeout
         * and no retries; when the network is unreachable nothing is sent and the spinner keeps no
         * adapter.
         */
        public void Get_Hesab() {
            if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)) {
                JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, Master.Get_Hesab_URL(), null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                // An empty array shows an error and leaves the spinner without an
                                // adapter, which the Filter button then treats as no account
                                // filter.
                                if (response.length() != 0) {
                                    try {
                                        // Starts the list with a -1 entry that stands for all
                                        // types, before the server's entries.
                                        HesabTypeList.clear();
                                        HesabTypeList.add(new HesabListViewModel(-1, "انتخاب همه"));
                                        for (int i = 0; i < response.length(); i++) {
                                            JSONObject jsonObject = response.getJSONObject(i);
                                            int id = jsonObject.getInt("HesabId");
                                            String title = jsonObject.getString("HesabName");
                                            HesabTypeList.add(new HesabListViewModel(id, title));
                                        }
                                        // Searches for the entry whose id matches the current
                                        // filter, e.g. filter "5" with ids [-1, 3, 5] selects
                                        // index 2; a "" filter matches none and leaves the index
                                        // at -1.
                                        int filteredHesab = -1;
                                        if (HesabTypeList.size() > 0) {
                                            AdapterHesabType adapter = new AdapterHesabType(getActivity(), R.layout.spinner_item, HesabTypeList);
                                            BtsHesabTypeSpinner.setAdapter(adapter);
                                            for (int k = 0; k < HesabTypeList.size(); k++) {
                                                if (String.valueOf(HesabTypeList.get(k).HesabTypeId).equals(FilteredHesabTypeId)) {
                                                    filteredHesab = k;
                                                }
                                            }
                                        }
                                        if (filteredHesab != -1) {
                                            BtsHesabTypeSpinner.setSelection(filteredHesab);
                                        } else BtsHesabTypeSpinner.setSelection(-1);
                                    } catch (JSONException e) {
                                        // A missing HesabId or HesabName key stops the loop, and
                                        // the error text is shown on the activity's main layout.
                                        Lib.bottomErrorMessage(MainLayout, e.toString());
                                        e.printStackTrace();
                                    }
                                } else Lib.bottomErrorMessage(MainLayout, "هیچ اطلاعاتی برای نوع قلک یافت نشد");
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Any network or HTTP failure ends with this message and no adapter on the
                        // spinner.
                        Lib.bottomErrorMessage(MainLayout, "هنگام دریافت اطلاعات از سرور خطایی رخ داد");
                        e.printStackTrace();
                    }
                });

                // Set retry policy
                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                        60000,
                        0,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Add the request to the RequestQueue.
                Master.REQUEST_QUEUE.add(jsonArrayRequest);
            }
        }
    }

    /**
     * Requests the report for the saved officer and the current static filters, shows an orange
     * waiting snackbar until the response or error arrives, and allows one attempt with a
     * 60-second timeout; when the network is unreachable it does nothing.
     */
    public static void Get_Vosooli_Report_From_Server() {
        if (Lib.isNetworkReachable(Master.MASTER_CONTEXT)) {
            snackbar = Snackbar.make(MainLayout, "در حال دریافت اطلاعات... لطفا منتظر بمانید", Snackbar.LENGTH_INDEFINITE);
            View sbView = snackbar.getView();
            sbView.setBackgroundColor(Color.rgb(255, 94, 19));
            TextView txt = sbView.findViewById(R.id.snackbar_text);
            txt.setTextColor(Color.WHITE);
            txt.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            txt.setTypeface(Master.MAIN_FONT_LIGHT);
            snackbar.show();
            // With no saved officer id the request is sent with -1.
            int MamoorId = Integer.valueOf(Master.PREFERENCES.getString("MAMOR_ID", "-1"));
            // Filters are added to the query string as they stand, so empty ones go out as empty
            // values, e.g.
            // "?mamorId=12&filterLastYear=false&filterHesabId=&filterVosoolDateFrom=&filterVosoolDateTo=".
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Master.Get_Cash_Report_URL() + "?mamorId=" + MamoorId + "&filterLastYear=" + LastYear
                    + "&filterHesabId=" + FilteredHesabTypeId
                    + "&filterVosoolDateFrom=" + FilteredVosoolDateFrom
                    + "&filterVosoolDateTo=" + FilteredVosoolDateTo, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            if (response != null) {
                                try {
                                    // The waiting snackbar is dismissed on every path: success,
                                    // JSON error, null response and network error.
                                    snackbar.dismiss();
                                    // All eight values are read before any view is changed, so a
                                    // missing key throws first and leaves every figure on screen
                                    // as it was.
                                    int count_cash = response.getInt("CountCash");
                                    long amount_cash = response.getLong("SumAmountCash");
                                    int count_cash_darhale_vosool = response.getInt("CountCashDarhaleVosool");
                                    long amount_cash_darhale_vosool = response.getLong("SumAmountCashDarhaleVosool");
                                    int count_cash_vosool_shodeh = response.getInt("CountCashVosoolShodeh");
                                    long amount_cash_vosool_shodeh = response.getLong("SumAmountCashVosoolShodeh");
                                    int count_cash_ebtal_shodeh = response.getInt("CountCashEbtalshodeh");
                                    long amount_cash_ebtal_shodeh = response.getLong("SumAmountCashEbtalshodeh");

                                    // Sums go through Lib.formatAmount and get the currency
                                    // suffix, while counts are shown as plain numbers.
                                    TotalAmount.setText(Lib.formatAmount(String.valueOf(amount_cash)) + "  ریال");
                                    SumTotal.setText(String.valueOf(count_cash));
                                    VosooliNum.setText(String.valueOf(count_cash_vosool_shodeh));
                                    VosooliSum.setText(Lib.formatAmount(String.valueOf(amount_cash_vosool_shodeh)) + "  ریال");
                                    PendingNum.setText(String.valueOf(count_cash_darhale_vosool));
                                    PendingSum.setText(Lib.formatAmount(String.valueOf(amount_cash_darhale_vosool)) + "  ریال");
                                    EbtalNum.setText(String.valueOf(count_cash_ebtal_shodeh));
                                    EbtalSum.setText(Lib.formatAmount(String.valueOf(amount_cash_ebtal_shodeh)) + "  ریال");
                                } catch (JSONException e) {
                                    snackbar.dismiss();
                                    Lib.bottomErrorMessage(MainLayout, "خطایی رخ داد");
                                    e.printStackTrace();
                                }
                            } else {
                                snackbar.dismiss();
                                Lib.bottomErrorMessage(MainLayout, "هیچ اطلاعاتی یافت نشد");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // On failure the old figures stay on screen and only an error message is
                    // added.
                    snackbar.dismiss();
                    Lib.bottomErrorMessage(MainLayout, "هنگام دریافت اطلاعات از سرور خطایی رخ داد");
                    e.printStackTrace();
                    Log.e("devlog", e.toString());
                }
            });

            // Set retry policy
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    60000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

            // Add the request to the RequestQueue.
            Master.REQUEST_QUEUE.add(jsonObjectRequest);
        }
    }
}
