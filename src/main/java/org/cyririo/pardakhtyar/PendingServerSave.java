/*
 * Keeps a single failed server save (URL, JSON payload and note) in shared preferences and sends
 * it again later. save overwrites any earlier pending entry. retryIfAny posts the stored payload
 * through the shared Volley queue when the network is reachable, and only a reply accepted by
 * isSuccess clears the entry; any other outcome leaves it for the next call. Both paths pass the
 * payload through sanitize, which turns selected ID fields into integers and fills blank ones from
 * stored user values.
 */
package org.cyririo.pardakhtyar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class PendingServerSave {

    private static final String KEY_URL = "PS_Url";
    private static final String KEY_PAYLOAD = "PS_Payload";
    private static final String KEY_NOTE = "PS_Note";

    /**
     * An empty URL or payload is ignored and leaves any existing entry in place;
     * Master.PREFERENCES must already be set.
     */
    public static void save(String url, String payload, String note) {
        if (url == null || url.isEmpty() || payload == null || payload.isEmpty())
            return;
        Master.PREFERENCES.edit()
                .putString(KEY_URL, url)
                .putString(KEY_PAYLOAD, sanitize(payload))
                .putString(KEY_NOTE, note == null ? "" : note)
                .apply();
    }

    /**
     * Text that is not a JSON object comes back unchanged. E.g.
     * {"UserId":"","HesabId":"7","PardakhtTypeId":""} gives UserId from the USER_ID preference and
     * HesabId 7; PardakhtTypeId first becomes 0 and then -3, because a zero type is replaced.
     */
    private static String sanitize(String payload) {
        if (payload == null || payload.isEmpty()) return payload;
        try {
            JSONObject jo = new JSONObject(payload);
            fixIntField(jo, "UserId", "USER_ID");
            fixIntField(jo, "MamorId", "MAMOR_ID");
            fixIntField(jo, "HesabId", null);
            fixIntField(jo, "PardakhtTypeId", null);
            if (jo.has("PardakhtTypeId")) {
                int pt = jo.optInt("PardakhtTypeId", 0);
                if (pt == 0) jo.put("PardakhtTypeId", -3);
            }
            return jo.toString();
        } catch (Exception e) {
            return payload;
        }
    }

    /**
     * A missing key stays absent. An empty value, a JSON null (read as the text null) or an
     * unparsable value such as "12a" or "3.5" falls back to the preference named by prefKey, or to
     * 0 when there is none.
     */
    private static void fixIntField(JSONObject jo, String key, String prefKey) {
        if (!jo.has(key)) return;
        String s = jo.optString(key, "").trim();
        int v = 0;
        if (s.isEmpty() || s.equalsIgnoreCase("null")) {
            v = prefKey != null ? prefInt(prefKey) : 0;
        } else {
            try {
                v = Integer.parseInt(s);
            } catch (Exception e) {
                v = prefKey != null ? prefInt(prefKey) : 0;
            }
        }
        try {
            jo.put(key, v);
        } catch (Exception ignored) {
        }
    }

    /**
     * The preference may hold an int or a string: getInt throws for a string, which is then
     * parsed, and anything else yields 0.
     */
    private static int prefInt(String key) {
        try {
            return Master.PREFERENCES.getInt(key, 0);
        } catch (Exception e) {
            try {
                return Integer.parseInt(Master.PREFERENCES.getString(key, "0").trim());
            } catch (Exception ignored) {
                return 0;
            }
        }
    }

    public static boolean hasPending() {
        String u = Master.PREFERENCES.getString(KEY_URL, "");
        String p = Master.PREFERENCES.getString(KEY_PAYLOAD, "");
        return u != null && !u.isEmpty() && p != null && !p.isEmpty();
    }

    public static void clear() {
        Master.PREFERENCES.edit()
                .remove(KEY_URL)
                .remove(KEY_PAYLOAD)
                .remove(KEY_NOTE)
                .apply();
    }

    /**
     * A bare reply succeeds only as a positive integer, e.g. 1024. A JSON object succeeds by its
     * IsSuccess flag or, when that key is absent, by a CashId above 0; unparsable text fails.
     */
    private static boolean isSuccess(String response) {
        if (response == null) return false;
        String t = response.trim();
        if (t.isEmpty()) return false;

        if (!t.startsWith("{")) {
            try {
                return Long.parseLong(t) > 0;
            } catch (Exception ignored) {
                return false;
            }
        }

        try {
            JSONObject jo = new JSONObject(t);
            if (jo.has("IsSuccess")) return jo.optBoolean("IsSuccess", false);
            return jo.optLong("CashId", 0) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static void retryIfAny() {
        // Does nothing without a pending entry, an app context or a reachable network.
        if (!hasPending()) return;
        if (Master.MASTER_CONTEXT == null) return;
        if (!Lib.isNetworkReachable(Master.MASTER_CONTEXT)) return;

        final String url = Master.PREFERENCES.getString(KEY_URL, "");
        final String oldPayload = Master.PREFERENCES.getString(KEY_PAYLOAD, "");
        final String payload = sanitize(oldPayload);

        // An entry with an empty URL or payload is discarded rather than sent.
        if (url == null || url.isEmpty() || payload == null || payload.isEmpty()) {
            clear();
            return;
        }

        // The sanitized payload is written back so the stored copy matches what is sent.
        if (!payload.equals(oldPayload)) {
            Master.PREFERENCES.edit().putString(KEY_PAYLOAD, payload).apply();
        }

        StringRequest request = new StringRequest(
                com.android.volley.Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A reply that fails isSuccess keeps the entry, and the error listener
                        // does nothing, so in both cases the entry waits for the next retryIfAny
                        // call.
                        if (isSuccess(response)) {
                            clear();
                            Lib.bottomInfoMessage(null, "ثبت معلق با موفقیت ارسال شد");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                try {
                    return payload == null ? null : payload.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }
        };

        // A 60-second timeout with one retry.
        request.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Master.REQUEST_QUEUE.add(request);
    }
}
