/*
 * Runs on an executor to send a URL-encoded, gzip-compressed form on a POST connection that
 * HttpConnector already opened, then hands the callback either a response that wraps that
 * connection or the IOException that stopped it.
 */
package app.network.http;

import app.network.ResponseCallback;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

public class PostFormTask implements Runnable {
    public final HttpConnector connector;
    public final String url;
    public final Map headers;
    public final Map formData;
    public final ResponseCallback callback;
    /**
     * This is the same connection that the ConnectionCall returned by doPostRequest disconnects on
     * cancel.
     */
    public final HttpURLConnection connection;

    public PostFormTask(HttpConnector connector,
                        String url,
                        Map headers,
                        Map formData,
                        ResponseCallback callback,
                        HttpURLConnection connection) {
        this.connector = connector;
        this.url = url;
        this.headers = headers;
        this.formData = formData;
        this.callback = callback;
        this.connection = connection;
    }

    @Override
    public void run() {
        // The local connection shadows the field and stays null if postFormEncoded throws, so the
        // disconnect below runs only after the form was written.
        HttpURLConnection connection = null;
        try {
            // The form is written on the connection field, the one the returned handle cancels.
            connection = HttpConnector.postFormEncoded(
                    this.connection, formData);

            // postFormEncoded's getOutputStream has already connected, so this call is ignored and
            // the response is read later through the wrapper.
            connection.connect();
            UrlConnectionResponse response = new UrlConnectionResponse();
            response.connection = connection;
            // Like ConnectTask, this leaves the connection open for the callback to read and
            // close.
            callback.onResponse(response);
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            callback.onFailure(e);
        }
    }
}
