package app.net;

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
