/*
 * Serves as Volley's transport: each Volley request runs synchronously through one shared OkHttp
 * client, and the result comes back as a NetworkResponse. performRequest converts the request with
 * buildOkRequest, which adds a bearer token read from Master. A 401 from any URL outside the token
 * API calls refreshAccessToken, which either lets the request be rebuilt and sent once more, or
 * ends in forceLogin or a temporary-failure error. Every body then passes through unwrapApiResult,
 * which reduces an IsSuccess/Data envelope to its Data value, and any status outside 2xx is thrown
 * as a VolleyError carrying the response.
 */
package org.cyririo.pardakhtyar;

import android.content.Intent;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cyririo.pardakhtyar.Activiy.LoginActivity;
import org.json.JSONObject;

public class OkHttpNetwork implements Network {

    /**
     * Content type of every body built here, including the empty bodies sent for bodyless POST,
     * PUT and PATCH requests and for the refresh call.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Carries both the forwarded requests and the token refresh call; the connect, read and write
     * timeouts are each 30 seconds.
     */
    private final OkHttpClient client;

    /**
     * Results of refreshAccessToken. OK means Master.ACCESS_TOKEN now differs from the token that
     * got the 401, so the request can be resent. TEMPORARY means the refresh did not finish but
     * stored credentials are kept. INVALID means the refresh token is missing or was refused,
     * which leads to a forced login.
     */
    private static final int REFRESH_OK = 1;
    private static final int REFRESH_TEMPORARY = 0;
    private static final int REFRESH_INVALID = -1;

    /**
     * Static, so refreshes are serialized across every instance and thread; a thread that waited
     * here sees the token another thread just stored and returns OK without a second call.
     */
    private static final Object REFRESH_LOCK = new Object();

    public OkHttpNetwork() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * The access-token endpoint is authenticated with the refresh token, e.g. a URL ending in
     * "/AccessToken" in any case gets Master.REFRESH_TOKEN; every other URL gets
     * Master.ACCESS_TOKEN.
     */
    private static String tokenFor(String url) {
        if (url != null && url.toLowerCase().endsWith("/accesstoken")) {
            return Master.REFRESH_TOKEN;
        }
        return Master.ACCESS_TOKEN;
    }

    /**
     * URLs containing "/tokenapi/" in any case are left out of the 401 refresh-and-retry path in
     * performRequest.
     */
    private static boolean isTokenApi(String url) {
        return url != null && url.toLowerCase().contains("/tokenapi/");
    }

    /**
     * Any method value not listed here falls back to GET.
     */
    private static String methodName(int method) {
        switch (method) {
            case com.android.volley.Request.Method.GET:
                return "GET";
            case com.android.volley.Request.Method.POST:
                return "POST";
            case com.android.volley.Request.Method.PUT:
                return "PUT";
            case com.android.volley.Request.Method.DELETE:
                return "DELETE";
            case com.android.volley.Request.Method.HEAD:
                return "HEAD";
            case com.android.volley.Request.Method.OPTIONS:
                return "OPTIONS";
            case com.android.volley.Request.Method.TRACE:
                return "TRACE";
            case com.android.volley.Request.Method.PATCH:
                return "PATCH";
            default:
                return "GET";
        }
    }

    /**
     * Called again after a successful refresh, so the resent request carries the new token.
     * Request headers are copied first, and header() then replaces any Authorization value they
     * held with the bearer token. The body is always typed as JSON; the Volley request's own
     * content type is not consulted.
     */
    private Request buildOkRequest(com.android.volley.Request<?> volleyRequest) throws Exception {
        Request.Builder builder = new Request.Builder()
                .url(volleyRequest.getUrl());

        // getHeaders and getBody may throw AuthFailureError, which performRequest wraps in a
        // VolleyError.
        for (Map.Entry<String, String> h : volleyRequest.getHeaders().entrySet()) {
            builder.addHeader(h.getKey(), h.getValue());
        }

        String token = tokenFor(volleyRequest.getUrl());
        if (token != null && !token.isEmpty()) {
            builder.header("Authorization", "Bearer " + token);
        }

        byte[] body = volleyRequest.getBody();
        String method = methodName(volleyRequest.getMethod());

        // OkHttp refuses POST, PUT and PATCH without a body, so those get an empty JSON body; the
        // other methods must be given null.
        if (body != null) {
            builder.method(method, RequestBody.create(JSON, body));
        } else if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
            builder.method(method, RequestBody.create(JSON, new byte[0]));
        } else {
            builder.method(method, null);
        }

        return builder.build();
    }

    /**
     * usedToken is the access token the failed request carried. If the current access token is
     * non-empty and differs from it, or usedToken is null, another thread already refreshed and OK
     * is returned with no network call. Otherwise the method posts an empty body to
     * Master.ACCESS_TOKEN_URL() with the refresh token as bearer and reads Data.AccessToken from
     * the JSON reply.
     */
    private int refreshAccessToken(String usedToken) {
        synchronized (REFRESH_LOCK) {
            if (Master.ACCESS_TOKEN != null && !Master.ACCESS_TOKEN.isEmpty()) {
                if (usedToken == null || !Master.ACCESS_TOKEN.equals(usedToken)) {
                    return REFRESH_OK;
                }
            }

            String refresh = Master.REFRESH_TOKEN;
            if (refresh == null || refresh.isEmpty()) {
                return REFRESH_INVALID;
            }

            try {
                Request req = new Request.Builder()
                        .url(Master.ACCESS_TOKEN_URL())
                        .header("Authorization", "Bearer " + refresh)
                        .post(RequestBody.create(JSON, new byte[0]))
                        .build();

                Response resp = client.newCall(req).execute();
                int code;
                String respStr;
                // Status and body are read inside try so the response is closed even if reading
                // the body fails.
                try {
                    code = resp.code();
                    respStr = resp.body() != null ? resp.body().string() : "";
                } finally {
                    resp.close();
                }

                if (code == 200 && respStr != null && !respStr.isEmpty()) {
                    JSONObject jo = new JSONObject(respStr);
                    JSONObject data = jo.optJSONObject("Data");
                    String newToken = (data != null) ? data.optString("AccessToken", "") : "";

                    // A 200 reply without a usable Data.AccessToken counts as TEMPORARY, so the
                    // stored refresh token is kept.
                    if (newToken == null || newToken.isEmpty()) {
                        return REFRESH_TEMPORARY;
                    }

                    // Kept in memory and under the ACCESS_TOKEN preference, so later requests and
                    // later app runs use it.
                    Master.ACCESS_TOKEN = newToken;
                    if (Master.PREFERENCES != null) {
                        Master.PREFERENCES.edit().putString("ACCESS_TOKEN", newToken).apply();
                    }
                    return REFRESH_OK;
                }

                // Only these statuses mean the refresh token itself was rejected; any other
                // status, such as a 5xx, and any exception such as a timeout or bad JSON give
                // TEMPORARY.
                if (code == 400 || code == 401 || code == 403) {
                    return REFRESH_INVALID;
                }

                return REFRESH_TEMPORARY;

            } catch (Exception e) {
                return REFRESH_TEMPORARY;
            }
        }
    }

    /**
     * Clears both tokens from preferences and memory, then starts LoginActivity in a new task that
     * clears the back stack. NEW_TASK also lets the start work from a context that is not an
     * Activity. Any exception here, e.g. from a null MASTER_CONTEXT, is swallowed.
     */
    private void forceLogin() {
        try {
            if (Master.PREFERENCES != null) {
                Master.PREFERENCES.edit()
                        .remove("ACCESS_TOKEN")
                        .remove("REFRESH_TOKEN")
                        .apply();
            }
            Master.ACCESS_TOKEN = "";
            Master.REFRESH_TOKEN = "";

            Intent intent = new Intent(Master.MASTER_CONTEXT, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            Master.MASTER_CONTEXT.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    public NetworkResponse performRequest(com.android.volley.Request<?> request) throws VolleyError {
        try {
            Request okReq = buildOkRequest(request);
            Response response = client.newCall(okReq).execute();

            // Only one resend is made: a second 401 after a refresh falls through to the status
            // check below and is thrown as an error response.
            if (response.code() == 401 && !isTokenApi(request.getUrl())) {
                String usedToken = tokenFor(request.getUrl());

                // Closed before the refresh so its connection is not held while this thread waits
                // on REFRESH_LOCK.
                response.close();
                int refreshResultCode = refreshAccessToken(usedToken);
                if (refreshResultCode == REFRESH_OK) {
                    response = client.newCall(buildOkRequest(request)).execute();
                } else if (refreshResultCode == REFRESH_INVALID) {
                    forceLogin();
                    throw new VolleyError(new IOException("Authentication failed"));
                } else {
                    throw new VolleyError(new IOException("Token refresh failed temporarily"));
                }
            }

            int statusCode = response.code();

            byte[] dataBytes;
            try {
                dataBytes = (response.body() != null) ? response.body().bytes() : new byte[0];
            } finally {
                response.close();
            }

            // Runs for error statuses too, so an error body in the envelope reaches the error
            // listener reduced to its Data.
            dataBytes = unwrapApiResult(dataBytes);

            List<Header> headers = new ArrayList<>();
            for (String name : response.headers().names()) {
                headers.add(new Header(name, response.header(name)));
            }

            // The response is never marked not-modified, and network time is reported as 0.
            NetworkResponse networkResponse = new NetworkResponse(statusCode, dataBytes, false, 0, headers);
            // A status outside 2xx goes to the request's error listener, as with Volley's own network
            if (statusCode < 200 || statusCode > 299) throw new VolleyError(networkResponse);
            return networkResponse;

        } catch (IOException e) {
            throw new VolleyError(e);
        } catch (AuthFailureError e) {
            throw new VolleyError(e);
        } catch (VolleyError e) {
            // Rethrown unchanged so the authentication errors and status errors raised above keep
            // their message or NetworkResponse instead of being wrapped again.
            throw e;
        } catch (Exception e) {
            throw new VolleyError(e);
        }
    }

    // API Response JSON Object Kharej Kone
    private byte[] unwrapApiResult(byte[] dataBytes) {
        // Empty bodies, bodies that are not a JSON object, and anything that fails to parse come
        // back unchanged.
        if (dataBytes == null || dataBytes.length == 0) {
            return dataBytes;
        }

        String raw = new String(dataBytes, StandardCharsets.UTF_8).trim();
        if (!raw.startsWith("{")) {
            return dataBytes;
        }

        try {
            JSONObject jo = new JSONObject(raw);
            // E.g. {"IsSuccess":true,"Data":{"Id":5}} becomes {"Id":5}; a missing or null Data
            // leaves the whole envelope as it was.
            if (jo.has("IsSuccess") && jo.has("Data") && !jo.isNull("Data")) {
                Object dataObj = jo.get("Data");
                // String Data that looks like a number or boolean is returned bare and trimmed,
                // e.g. " 42 " becomes 42. Any other string is returned as a quoted JSON string
                // literal, e.g. abc becomes "abc", so string listeners receive the quotes.
                if (dataObj instanceof String) {
                    String dataStr = (String) dataObj;
                    String dataTrim = dataStr == null ? "" : dataStr.trim();

                    boolean isPrimitive =
                            dataTrim.matches("-?\\d+(\\.\\d+)?") ||
                                    dataTrim.equalsIgnoreCase("true") ||
                                    dataTrim.equalsIgnoreCase("false");

                    if (isPrimitive) {
                        return dataTrim.getBytes(StandardCharsets.UTF_8);
                    }

                    return JSONObject.quote(dataStr).getBytes(StandardCharsets.UTF_8);
                }

                // Objects, arrays, numbers and booleans are written back as JSON text.
                return dataObj.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {
        }

        return dataBytes;
    }
}
