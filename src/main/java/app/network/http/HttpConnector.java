/*
 * Implements HttpStack on HttpURLConnection, with every URL passed through AppController.apiUrl in
 * openConnection. The GET and POST helpers set 30-second timeouts. The callback variants configure
 * the connection on the calling thread and hand the network work to NetworkManager's executor,
 * through ConnectTask or PostFormTask, returning a ConnectionCall that disconnects it. The
 * blocking variants return a UrlConnectionResponse that wraps the connection. POST bodies are
 * gzip-compressed to agree with the Content-Encoding header that openPostConnection sets, while
 * the two upload methods write raw bytes with 300-second timeouts.
 */
package app.network.http;

import app.network.Cancellable;
import app.network.HttpResponse;
import app.network.HttpStack;
import app.network.NetworkManager;
import app.network.OutputStreamSink;
import app.network.ResponseCallback;

import com.beltevik.lansator.AppController;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * <p>
 * A {@link HttpStack} implementation with {@link HttpURLConnection}
 * </p>
 */
public class HttpConnector implements HttpStack, Serializable {
    /**
     * Sent as the value of the Charset request header in postFormEncoded.
     */
    private static final String CHARSET = "utf-8";
    private static final String BOUNDARY = "|o_O|" + System.currentTimeMillis() + "|o_O|";

    /**
     * make a post request with the provided form data, on a connection from openPostConnection
     */
    public static HttpURLConnection postFormEncoded(HttpURLConnection connection,
                                                    Map<String, String> formData)
            throws IOException {

        // Fills the content's payload
        StringBuilder builder = new StringBuilder();
        // Each entry becomes key=value& with both parts URL-encoded, in the map's iteration order.
        // For example, a map of a to "x y" builds "a=x+y&".
        for (Map.Entry<String, String> entry : formData.entrySet()) {
            try {
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                builder.append('=');
                builder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                builder.append("&");
            } catch (UnsupportedEncodingException e) {
                // empty
            }
        }

        // Drops the trailing '&', so "a=x+y&" becomes "a=x+y". An empty map leaves an empty body.
        if (builder.length() >= 1) {
            builder.delete(builder.length() - 1, builder.length());
        }
        String content = builder.toString();

        // Headers go in before getOutputStream, because that call connects and request properties
        // can no longer be changed afterwards. This Content-Type also replaces any Content-Type
        // the caller passed to openPostConnection.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Charset", CHARSET);

        // Closing the gzip stream at the end of the block writes the gzip trailer and closes the
        // connection's output stream, so the body is complete before the response is read.
        try (OutputStream outStream = new GZIPOutputStream(connection.getOutputStream())) {
            outStream.write(content.getBytes(StandardCharsets.UTF_8));

            outStream.flush();
        }

        // Returns the same connection, already connected by getOutputStream, for the caller to
        // read the response from.
        return connection;
    }

    @Override
    public Cancellable doGetRequest(String url, Map headers,
                                    ResponseCallback callback) {
        // If opening fails, for example with a MalformedURLException from new URL, the callback is
        // told on the calling thread and null is returned instead of a handle.
        HttpURLConnection connection = null;
        try {
            // Only configuration happens here; the connect itself runs later on the executor
            // thread inside ConnectTask.
            connection = openGetConnection(url, headers);

            NetworkManager.getInstance().getExecutor().execute(new ConnectTask(connection, callback));
            return new ConnectionCall(connection);
        } catch (IOException e) {
            callback.onFailure(e);
        }

        return null;
    }

    @Override
    public Cancellable doPostRequest(String url, Map headers,
                                     Map data,
                                     ResponseCallback callback) {
        HttpURLConnection connection = null;
        try {
            // The task sends the form on this connection, so cancelling the returned handle
            // disconnects the task's request.
            connection = openPostConnection(url, headers);

            // The form map is encoded and written on the executor thread, not here.
            NetworkManager.getInstance().getExecutor().execute(new PostFormTask(this, url,
                    headers, data, callback, connection));
            return new ConnectionCall(connection);
        } catch (IOException e) {
            callback.onFailure(e);
        }

        // A null return means onFailure has already been called.
        return null;
    }

    @Override
    public HttpResponse doPostRequest(String url, Map headers,
                                      String body,
                                      String contentType)
            throws IOException {
        // Blocks the calling thread for the whole request, unlike the callback variants.
        HttpURLConnection connection = openPostConnection(url, headers);

        // Fills the content's payload
        connection.setRequestProperty("Content-Type", contentType);

        // getOutputStream connects, so the Content-Type above must already be set.
        OutputStream out = connection.getOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(body.getBytes(StandardCharsets.UTF_8));
            gzip.flush();
        }

        // The connection is already open at this point, and HttpURLConnection ignores connect on
        // an open connection. The status is read later through the response.
        connection.connect();
        UrlConnectionResponse response = new UrlConnectionResponse();
        response.connection = connection;
        return response;
    }

    @Override
    public HttpResponse doGetRequest(String url,
                                     Map headers)
            throws IOException {
        // Blocks the calling thread until connected; the status and body are read later through
        // the returned response.
        HttpURLConnection connection = openGetConnection(url, headers);
        connection.connect();

        UrlConnectionResponse response = new UrlConnectionResponse();
        response.connection = connection;
        return response;
    }

    @Override
    public HttpResponse doPostByteArrayBody(String url, byte[] body) throws IOException {
        // No caller headers, no gzip and no Content-Encoding here; the bytes go out as they are,
        // with 300000 ms (five minutes) timeouts.
        HttpURLConnection conn = openConnection(url);
        conn.setConnectTimeout(300000);
        conn.setReadTimeout(300000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("POST");

        // The try block closes the sink when writing ends, which finishes the request body before
        // the response is built.
        try (OutputStreamSink sink = new OutputStreamSink(new BufferedOutputStream(conn.getOutputStream()))) {
            sink.write(body, 0, body.length);
        }

        UrlConnectionResponse response = new UrlConnectionResponse();
        response.connection = conn;
        return response;
    }

    @Override
    public HttpResponse streamPutRequest(String url, Map headers,
                                         HttpStack.StreamBody body,
                                         long fileSize,
                                         long bytesSent,
                                         long chunkSize) throws IOException {
        HttpURLConnection conn = openConnection(url);
        conn.setConnectTimeout(300000);
        conn.setReadTimeout(300000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestMethod("PUT");
        // The body length is one chunk or whatever remains of the file, whichever is smaller. For
        // example, with a 10,000,000-byte file, 8,000,000 bytes already sent and 5,000,000-byte
        // chunks, the length is 2,000,000. In fixed-length mode, body.writeTo must write exactly
        // that many bytes or HttpURLConnection raises an error.
        conn.setFixedLengthStreamingMode((int) Math.min(chunkSize, fileSize - bytesSent));
        conn.setRequestProperty("Content-Length", (int) Math.min(chunkSize, fileSize - bytesSent) + "");
        conn.setRequestProperty("Content-Type", "application/stream");
        conn.setRequestProperty("Connection", "Keep-Alive");
        // Caller headers are applied after the defaults, so a caller value for Content-Type or
        // Connection replaces the one set above.
        applyHeaders(conn, headers);

        try (OutputStreamSink sink = new OutputStreamSink(new BufferedOutputStream(conn.getOutputStream()))) {
            body.writeTo(sink);
        }

        UrlConnectionResponse response = new UrlConnectionResponse();
        response.connection = conn;
        return response;
    }

    /**
     * Every connection of this stack is opened here: placeholder hosts go to the configured server
     * (AppController.apiUrl).
     */
    private static HttpURLConnection openConnection(String url) throws IOException {
        // A MalformedURLException from new URL is an IOException, so the callback variants report
        // it through onFailure.
        return (HttpURLConnection) new URL(AppController.apiUrl(url)).openConnection();
    }

    /**
     * A null map adds nothing. setRequestProperty replaces any earlier value for the same key, so
     * headers applied last win.
     */
    public static void applyHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
    }

    public final HttpURLConnection openGetConnection(String url, Map<String, String> headers)
            throws IOException {
        HttpURLConnection connection;
        connection = openConnection(url);
        // 30000 ms is 30 seconds for both connecting and reading. Redirects are followed, and no
        // body is sent.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setInstanceFollowRedirects(true);
        connection.setDoOutput(false);
        connection.setRequestMethod("GET");
        // Applied last, so caller headers override anything set above. The connection is not yet
        // connected when it is returned.
        applyHeaders(connection, headers);

        return connection;
    }

    public final HttpURLConnection openPostConnection(String url, Map<String, String> headers)
            throws IOException {
        HttpURLConnection connection;
        connection = openConnection(url);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Promises a gzip-compressed body, so anything written on this connection has to go
        // through GZIPOutputStream, as both POST paths here do.
        connection.setRequestProperty("Content-Encoding", "gzip");
        applyHeaders(connection, headers);

        return connection;
    }

    @Override
    public HttpStack<UrlConnectionResponse, OutputStreamSink, ConnectionCall> create() {
        // Returns this same object for both factory calls, so the stack keeps no per-request
        // state.
        return this;
    }

    @Override
    public HttpStack<UrlConnectionResponse, OutputStreamSink, ConnectionCall> postCreate() {
        return this;
    }
}
