/*
 * Static fields here hold app-wide state that onCreate fills once per process: the context,
 * inflater, preferences, two fonts, a started Volley queue, the API host and tokens read from
 * preferences, whether this device is the terminal, and a registered broadcast receiver. Each URL
 * method appends a fixed path to API_HOST_NAME when it is called, so a later change to the host is
 * picked up by the next call. LoadPardakhtTypes needs REQUEST_QUEUE, so it can only run after
 * onCreate, and it fills the map that PardakhtTypeName reads before falling back to built-in
 * names.
 */
package org.cyririo.pardakhtyar;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import android.content.pm.PackageManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.JsonArrayRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import org.cyririo.pardakhtyar.NewPOS.NEWPOS_BroadCast;

//مین کلاس جهت استفاده از شی هایی که کل برنامه به آنها نیاز دارد
public class Master extends Application {
    public static Context MASTER_CONTEXT;
    public static LayoutInflater LAYOUT_INFLATER;
    public static SharedPreferences PREFERENCES;
    /**
     * Created when the class is initialized, so it is bound to the looper of the thread that first
     * loads Master.
     */
    public static final Handler HANDLER = new Handler();
    public static Typeface MAIN_FONT_LIGHT;
    public static Typeface MAIN_FONT_BOLD;
    public static RequestQueue REQUEST_QUEUE;
    /**
     * The static ...ToPay fields and LastTransactionRRN carry values between callers; nothing in
     * this class resets them.
     */
    public static long PersonIdOfGhabzToPay = 0L;
    public static String EhdakonandehOfGhabzToPay = "";
    public static String BabatOfGhabzToPay = "";
    public static long GhabzAmountToPay = 0L;
    public static String LastTransactionRRN = "";
    public static Set<String> GroupEshterakGhabzIdToPay = null;
    /**
     * Empty until onCreate copies the "api" preference here; while empty, every URL method returns
     * only a path such as "/api/CashApi/Get".
     */
    public static String API_HOST_NAME = "";
    public static String FILES_URL = "https://files.host.example/app/files/";
    public static NEWPOS_BroadCast newpos_broadCast;
    /**
     * Both tokens start empty and are loaded from preferences under their own names in onCreate.
     */
    public static String ACCESS_TOKEN = "";
    public static String REFRESH_TOKEN = "";
    /** True when the PEC smartpos app is installed, that is when this device is the terminal. */
    public static boolean IsPosDevice = false;
    /**
     * Maps a payment type id to its name; LoadPardakhtTypes adds entries and never clears old
     * ones.
     */
    private static final Map<Integer, String> PARDAKHT_TYPES = new HashMap<>();
    public static String LOGIN_URL() {
        return API_HOST_NAME + "/api/LoginApi/SendOTP2";
    }

    public static String Verification_URL() {
        return API_HOST_NAME + "/Api/LoginApi/CheckOTP";
    }

    public static String GET_MyGhabz_URL() {
        return API_HOST_NAME + "/api/CashApi/GetAllFilteredCash";
    }

    public static String GET_POSTNAMES_URL() {
        return API_HOST_NAME + "/api/PostNameApi/GetAll";
    }

    public static String GET_PRENAMES_URL() {
        return API_HOST_NAME + "/api/PreNameApi/GetAll";
    }

    public static String GET_PersonInfo_URL() {
        return API_HOST_NAME + "/api/PersonApi/Get";
    }

    public static String Search_Person_URL() {
        return API_HOST_NAME + "/api/PersonApi/SearchEshterakPerson";
    }

    public static String CREATE_PERSON_URL() {
        return API_HOST_NAME + "/api/PersonApi/Create";
    }

    public static String GET_GhabzInfo_URL() {
        return API_HOST_NAME + "/api/CashApi/Get";
    }

    public static String CreateNewCash_URL() {
        return API_HOST_NAME + "/api/CashApi/CreateNewCash";
    }

    public static String Set_GhabzCmnt_URL() {
        return API_HOST_NAME + "/api/CashApi/SetGhabzCmnt";
    }

    public static String Get_Cash_Report_URL() {
        return API_HOST_NAME + "/api/CashApi/GetCashReport";
    }

    public static String GetSecurityActions_URL() {
        return API_HOST_NAME + "/api/MamorApi/GetMamorSecurityActions";
    }

    public static String Get_Hesab_URL() {
        return API_HOST_NAME + "/api/HesabApi/GetAll";
    }

    public static String Get_PersonId_URL() {
        return API_HOST_NAME + "/api/PersonApi/GetPersonId";
    }

    public static String ACCESS_TOKEN_URL() {
        return API_HOST_NAME + "/api/TokenApi/AccessToken";
    }

    public static String KALA_GROUPS_URL() {
        return API_HOST_NAME + "/api/KalaApi/GetAllGroups";
    }

    public static String HESAB_DETAILS_URL() {
        return API_HOST_NAME + "/api/HesabApi/GetHesabDetails";
    }

    public static String CONFIRM_CASH_PAY_URL() {
        return API_HOST_NAME + "/api/CashApi/ConfirmCashPay";
    }

    public static String PARDAKHT_TYPES_URL() {
        return API_HOST_NAME + "/api/PardakhtTypeApi/GetAll";
    }

    // Every create request sends branch 1
    public static long GetBranchId() {
        return 1L;
    }

    public static void LoadPardakhtTypes() {
        // Volley delivers the response on the main thread; a failed request is ignored, so the map
        // keeps whatever it held before.
        REQUEST_QUEUE.add(new JsonArrayRequest(Request.Method.GET, PARDAKHT_TYPES_URL(), null, response -> {
            for (int i = 0; i < response.length(); i++) {
                JSONObject o = response.optJSONObject(i);
                // A missing id is stored under 0 and a missing name as "", and a repeated id
                // overwrites the earlier name.
                if (o != null) PARDAKHT_TYPES.put(o.optInt("PardakhtTypeId"), o.optString("PardakhtTypeName"));
            }
        }, error -> { }));
    }

    /**
     * A stored non-empty name wins; otherwise ids -1, -3 and -4 get fixed labels and any other id,
     * for example 5 before the types load, gets "".
     */
    public static String PardakhtTypeName(int pardakhtTypeId) {
        String name = PARDAKHT_TYPES.get(pardakhtTypeId);
        if (name != null && !name.isEmpty()) return name;
        switch (pardakhtTypeId) {
            case -1:
                return "واریز به حساب";
            case -3:
                return "کارتخوان";
            case -4:
                return "غیر نقدی";
            default:
                return "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        MASTER_CONTEXT = getApplicationContext();
        LAYOUT_INFLATER = (LayoutInflater) MASTER_CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PREFERENCES = PreferenceManager.getDefaultSharedPreferences(this);
        MAIN_FONT_LIGHT = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Light.ttf");
        MAIN_FONT_BOLD = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf");
        // Responses are cached on disk under the app cache directory in "volley"; the queue
        // dispatches nothing until start() runs.
        REQUEST_QUEUE = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")), new OkHttpNetwork());
        REQUEST_QUEUE.start();
        API_HOST_NAME = PREFERENCES.getString("api", "");
        ACCESS_TOKEN = PREFERENCES.getString("ACCESS_TOKEN", "");
        REFRESH_TOKEN = PREFERENCES.getString("REFRESH_TOKEN", "");
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which the
            // catch turns into false.
            getPackageManager().getPackageInfo("com.pec.smartpos", 0);
            IsPosDevice = true;
        } catch (PackageManager.NameNotFoundException e) {
            IsPosDevice = false;
        }

        // The receiver is registered on the application for as long as the process lives, and the
        // instance stays reachable through newpos_broadCast.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pec.ThirdCompany");
        newpos_broadCast = new NEWPOS_BroadCast();
        registerReceiver(newpos_broadCast, filter);
    }

}
