package app.net;

import com.android.volley.VolleyError;

/**
 * Indicates that there was a network error when performing a request.
 */
public class NetworkError extends VolleyError {
    /**
     * Wraps the cause of a failure while performing a request.
     */
    public NetworkError(Throwable cause) {
        super(cause);
    }
}
