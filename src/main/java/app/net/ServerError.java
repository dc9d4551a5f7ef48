package app.net;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Indicates that there was a server error.
 */
public class ServerError extends VolleyError {
	
	/**
	 * Built either from the server's response or, below, from an underlying cause.
	 */
	public ServerError(NetworkResponse response) {
		super(response);
	}

    public ServerError(Throwable cause) {
        super(cause);
    }
}
