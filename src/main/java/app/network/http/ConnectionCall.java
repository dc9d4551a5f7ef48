/*
 * Lets a caller cancel an asynchronous request by disconnecting the HttpURLConnection that the
 * background task is using.
 */
package app.network.http;

import app.network.Cancellable;

import java.net.HttpURLConnection;

public class ConnectionCall implements Cancellable<HttpURLConnection> {
    public HttpURLConnection connection;

    public ConnectionCall(HttpURLConnection connection) {
        this.connection = connection;
    }

    @Override
    public void cancel() {
        // A null connection makes cancel do nothing rather than throw.
        if (connection != null)
            connection.disconnect();
    }
}
