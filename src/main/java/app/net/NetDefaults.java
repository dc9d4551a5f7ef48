package app.net;

import com.android.volley.Response;

/**
 * Shared listeners for requests whose result nobody reads: both drop what they get.
 */
public final class NetDefaults {

    public static final Response.Listener listener = response -> {};

    public static final Response.ErrorListener errorListener = error -> {};
}
