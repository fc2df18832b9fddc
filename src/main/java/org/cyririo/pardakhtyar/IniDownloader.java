/*
 * Fetches an INI file on a new thread and parses it into an ordered map. It then posts to the main
 * looper, which either reports the error or stores every pair as a string preference before
 * calling onIniDownloaded. On failure nothing is written, so values stored earlier stay.
 */
package org.cyririo.pardakhtyar;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads setting.ini, keeps its key=value lines (sections and comments are skipped) in
 * Master.PREFERENCES and reports on the UI thread.
 */
public class IniDownloader {

    public interface OnIniDownloadListener {
        void onIniDownloaded(Map<String, String> iniData);
        void onError(String error);
    }

    private final OnIniDownloadListener listener;

    public IniDownloader(Context context, OnIniDownloadListener listener) {
        this.listener = listener;
    }

    public void execute(String iniUrl) {
        // Bound to the main looper so both outcomes reach the UI thread, whichever thread calls
        // execute.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Map<String, String> iniData = new LinkedHashMap<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(iniUrl).openConnection();
                // Any status other than 200, such as 404, becomes an error whose message carries
                // "HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("HTTP " + connection.getResponseCode());
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    // Skips section headers, comment lines and lines with no '=' or an empty key
                    // (equals at 0). The split is at the first '=', so "a=b=c" gives key a and
                    // value "b=c", and a repeated key keeps its last value.
                    if (line.startsWith("[") || line.startsWith(";") || line.startsWith("#") || equals <= 0) continue;
                    iniData.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
                }
                reader.close();
            } catch (Exception e) {
                handler.post(() -> listener.onError("خطا در دریافت تنظیمات: " + e.getMessage()));
                return;
            }
            handler.post(() -> {
                SharedPreferences.Editor editor = Master.PREFERENCES.edit();
                for (Map.Entry<String, String> entry : iniData.entrySet()) {
                    editor.putString(entry.getKey(), entry.getValue());
                }
                // Preferences change in memory before the listener runs, so it can read the new
                // values at once.
                editor.apply();
                listener.onIniDownloaded(iniData);
            });
        }).start();
    }
}
