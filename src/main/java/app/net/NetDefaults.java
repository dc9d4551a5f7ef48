package app.net;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.feed2.AppLog;

/** Shared request callbacks for calls whose failure needs no handling beyond a log line. */
public class NetDefaults {
    public static final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AppLog.logError("NetDefaults", String.valueOf(error));
        }
    };
}
