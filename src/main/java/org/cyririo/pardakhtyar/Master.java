package org.cyririo.pardakhtyar;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.Set;

import org.cyririo.pardakhtyar.NewPOS.NEWPOS_BroadCast;

//مین کلاس جهت استفاده از شی هایی که کل برنامه به آنها نیاز دارد
public class Master extends Application {
    public static Context MASTER_CONTEXT;
    public static LayoutInflater LAYOUT_INFLATER;
    public static SharedPreferences PREFERENCES;
    /**
     * Created during class initialization on the thread that loads Master, normally the main
     * thread, so posted work runs on the UI thread.
     */
    public static final Handler HANDLER = new Handler();
    public static Typeface MAIN_FONT_LIGHT;
    public static Typeface MAIN_FONT_BOLD;
    public static RequestQueue REQUEST_QUEUE;
    /**
     * The fields ending in ToPay carry the bill selected for payment between screens; they keep
     * their values until code overwrites them.
     */
    public static long PersonIdOfGhabzToPay = 0L;
    public static String EhdakonandehOfGhabzToPay = "";
    public static String BabatOfGhabzToPay = "";
    public static long GhabzAmountToPay = 0L;
    public static String LastTransactionRRN = "";
    public static Set<String> GroupEshterakGhabzIdToPay = null;
    /**
     * Empty until onCreate reads the "api" preference, and stays empty if that key was never
     * stored, so every URL builder below then returns only a relative path.
     */
    public static String API_HOST_NAME = "";
    public static String FILES_URL = "https://files.host.example/app/files/";
    public static NEWPOS_BroadCast newpos_broadCast;
    /**
     * Built on each call rather than cached, so a later change to API_HOST_NAME takes effect in
     * the next request URL.
     */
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

    @Override
    public void onCreate() {
        super.onCreate();

        MASTER_CONTEXT = getApplicationContext();
        LAYOUT_INFLATER = (LayoutInflater) MASTER_CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PREFERENCES = PreferenceManager.getDefaultSharedPreferences(this);
        MAIN_FONT_LIGHT = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Light.ttf");
        MAIN_FONT_BOLD = Typeface.createFromAsset(getAssets(), "fonts/IRANSansMobile_Bold.ttf");
        REQUEST_QUEUE = Volley.newRequestQueue(MASTER_CONTEXT);
        // Must follow the PREFERENCES assignment above; reading it earlier would throw a
        // NullPointerException.
        API_HOST_NAME = PREFERENCES.getString("api", "");

        IntentFilter i1 = new IntentFilter();
        i1.addAction("com.pec.ThirdCompany");
        newpos_broadCast = new NEWPOS_BroadCast();
        // Registered once for the process lifetime and never unregistered here; the receiver is
        // also kept in newpos_broadCast.
        registerReceiver(newpos_broadCast, i1);
    }

}
