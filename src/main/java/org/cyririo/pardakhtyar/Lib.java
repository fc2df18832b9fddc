/*
 * Static helpers shared by screens: fonts over a view tree, a connectivity check, digit conversion
 * between Latin and Persian or Arabic-Indic forms, and thousand-separated amounts. There are also
 * coloured bottom messages, Persian number words and a blocking URL probe. They are independent of
 * each other, but fonts and the toast fallback read Master's shared typefaces and context.
 */
package org.cyririo.pardakhtyar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.net.HttpURLConnection;
import java.net.URL;

//توابع کمکی مشترک صفحه ها
public class Lib {

    private static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";
    private static final String ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩";

    public static void setLightFont(View view) {
        setFont(view, Master.MAIN_FONT_LIGHT);
    }

    public static void setBoldFont(View view) {
        setFont(view, Master.MAIN_FONT_BOLD);
    }

    private static void setFont(View view, Typeface typeface) {
        // Button and EditText are TextViews, so they are set here directly; views that are neither
        // text views nor groups are left as they are.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses through nested groups, so one call on a root layout covers every text view
            // under it.
            for (int i = 0; i < group.getChildCount(); i++) {
                setFont(group.getChildAt(i), typeface);
            }
        }
    }

    public static boolean isNetworkReachable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when the system service is missing or there is no active network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String englishNumber(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            int p = PERSIAN_DIGITS.indexOf(c), a = ARABIC_DIGITS.indexOf(c);
            // Each digit string is ordered so that a character's index is its value: the Persian
            // three at index 3 becomes '0'+3 = '3'. Characters found in neither string pass
            // through unchanged.
            sb.append(p >= 0 ? (char) ('0' + p) : a >= 0 ? (char) ('0' + a) : c);
        }
        return sb.toString();
    }

    public static String persianNumber(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            sb.append(c >= '0' && c <= '9' ? PERSIAN_DIGITS.charAt(c - '0') : c);
        }
        return sb.toString();
    }

    public static String formatAmount(String amount) {
        if (amount == null) return "";
        try {
            // Commas are removed first, so formatted input comes out the same: "1,250,000" →
            // 1250000 → "1,250,000". Text that is not a whole number within long range is returned
            // unchanged, and null gives "".
            return String.format(java.util.Locale.US, "%,d", Long.parseLong(amount.replace(",", "").trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    public static void bottomErrorMessage(View view, String message) {
        showMessage(view, message, Color.parseColor("#D32F2F"));
    }

    public static void bottomInfoMessage(View view, String message) {
        showMessage(view, message, Color.parseColor("#388E3C"));
    }

    private static void showMessage(View view, String message, int color) {
        // With no view there is no Snackbar anchor, so a long Toast on Master.MASTER_CONTEXT is
        // shown instead, without the colour.
        if (view == null) {
            Toast.makeText(Master.MASTER_CONTEXT, message, Toast.LENGTH_LONG).show();
            return;
        }
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        snackbar.setBackgroundTint(color);
        TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
        text.setTypeface(Master.MAIN_FONT_LIGHT);
        snackbar.show();
    }

    public static String posFailureMessage() {
        return "پرداخت با کارتخوان انجام نشد\nلطفا دوباره تلاش کنید";
    }

    public static class NumberToWordsConverter {
        private static final String[] ONES = {"", "یک", "دو", "سه", "چهار", "پنج", "شش", "هفت", "هشت", "نه",
                "ده", "یازده", "دوازده", "سیزده", "چهارده", "پانزده", "شانزده", "هفده", "هجده", "نوزده"};
        private static final String[] TENS = {"", "", "بیست", "سی", "چهل", "پنجاه", "شصت", "هفتاد", "هشتاد", "نود"};
        private static final String[] HUNDREDS = {"", "صد", "دویست", "سیصد", "چهارصد", "پانصد", "ششصد", "هفتصد", "هشتصد", "نهصد"};
        /**
         * Seven scale words cover the up to seven three-digit groups of a positive long.
         */
        private static final String[] SCALES = {"", " هزار", " میلیون", " میلیارد", " تریلیون", " کوادریلیون", " کوینتیلیون"};

        public String convert(long number) {
            if (number == 0) return "صفر";
            if (number < 0) return "منفی " + convert(-number);
            String result = "";
            // Walks the three-digit groups from the lowest, skips zero groups and puts each higher
            // group in front with " و ". For 1250, group 250 gives two hundred and fifty, and
            // group 1 then adds one thousand before it.
            for (int scale = 0; number > 0; scale++, number /= 1000) {
                int part = (int) (number % 1000);
                if (part == 0) continue;
                String words = threeDigits(part) + SCALES[scale];
                result = result.isEmpty() ? words : words + " و " + result;
            }
            return result;
        }

        private String threeDigits(int n) {
            String h = HUNDREDS[n / 100];
            int rest = n % 100;
            // Below 20 the ONES table gives the word directly; otherwise the result is tens plus a
            // joined unit, and the unit is dropped for exact tens such as 50.
            String r = rest < 20 ? ONES[rest] : TENS[rest / 10] + (rest % 10 == 0 ? "" : " و " + ONES[rest % 10]);
            // Hundreds and the rest are joined only when both are non-empty, so 200 gives the
            // hundreds word alone.
            return h.isEmpty() ? r : r.isEmpty() ? h : h + " و " + r;
        }
    }

    public static class URLChecker {
        public interface UrlCheckCallback {
            void onResult(boolean isAvailable);
        }

        public static void isUrlAvailable(String url, UrlCheckCallback callback) {
            boolean available;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Only status 200 counts as available; any other status or any exception,
                // including a timeout after 10 seconds to connect or read, gives false.
                available = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                connection.disconnect();
            } catch (Exception e) {
                available = false;
            }
            final boolean result = available;
            // The check blocks the calling thread; only the result is posted through
            // Master.HANDLER.
            Master.HANDLER.post(() -> callback.onResult(result));
        }
    }
}
