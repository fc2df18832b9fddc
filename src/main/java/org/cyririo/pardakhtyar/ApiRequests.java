/*
 * Builds JSON request bodies with a chained Body builder and wraps them in Volley requests. Body
 * collects fields into one JSONObject that build hands to jsonObjectPost, while jsonArrayGet sends
 * no body at all.
 */
package org.cyririo.pardakhtyar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//ساخت بدنه و درخواست های JSON؛ صف و زمان انتظار را صدا زننده تعیین می کند
public class ApiRequests {

    public static Body body() {
        return new Body();
    }

    public static class Body {
        private final JSONObject json = new JSONObject();

        public Body num(String name, Number value) {
            // A null value is stored as JSONObject.NULL so the key is still sent with a JSON null,
            // because org.json's put with a plain null removes the key instead.
            return put(name, value == null ? JSONObject.NULL : value);
        }

        public Body str(String name, String value) {
            return put(name, value == null ? JSONObject.NULL : value);
        }

        public Body bool(String name, boolean value) {
            return put(name, value);
        }

        private Body put(String name, Object value) {
            try {
                json.put(name, value);
            } catch (JSONException ignored) {
            }
            return this;
        }

        /**
         * Returns the builder's own object, so fields added after build still change it.
         */
        public JSONObject build() {
            return json;
        }
    }

    public static JsonObjectRequest jsonObjectPost(String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        return new JsonObjectRequest(Request.Method.POST, url, body, listener, errorListener);
    }

    public static JsonArrayRequest jsonArrayGet(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        return new JsonArrayRequest(Request.Method.GET, url, null, listener, errorListener);
    }
}
