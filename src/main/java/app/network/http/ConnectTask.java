/*
 * Runs on an executor to open a connection that was already configured, and reports to the
 * callback with either a response that wraps the open connection or the IOException that stopped
 * it.
 */
package app.network.http;

import app.network.ResponseCallback;

import java.io.IOException;
import java.net.HttpURLConnection;

public class ConnectTask implements Runnable {
    public final HttpURLConnection connection;
    public final ResponseCallback callback;

    public ConnectTask(HttpURLConnection connection, ResponseCallback callback) {
        this.connection = connection;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // This is the step that does the network work; everything before it only set options
            // on the connection.
            connection.connect();
            UrlConnectionResponse response = new UrlConnectionResponse();
            response.connection = connection;
            // The connection stays open for the callback, which reads it through the response and
            // ends it with close.
            callback.onResponse(response);
        } catch (IOException e) {
            // On failure the connection is torn down before the callback hears of it, so the
            // callback never receives a half-open connection.
            connection.disconnect();
            callback.onFailure(e);
        }
    }
}
