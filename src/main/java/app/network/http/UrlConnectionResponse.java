/*
 * Wraps an HttpURLConnection as an HttpResponse, so callers can read the status, headers and body,
 * and can close or cancel the request by disconnecting it.
 */
package app.network.http;

import android.text.TextUtils;

import app.network.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class UrlConnectionResponse implements HttpResponse<HttpURLConnection, HttpURLConnection> {
    /**
     * Must be set by the creator before any method is called, since every method uses it.
     */
    public HttpURLConnection connection;
    /**
     * Cached by getBodyStream so that close can release it.
     */
    public InputStream inputStream;
    /**
     * Filled by the first getBodyString call and returned as is by later calls.
     */
    public String body;

    @Override
    public String getHeader(String name) {
        // Returns null when the response has no header of that name.
        return connection.getHeaderField(name);
    }

    @Override
    public void cancel() {
        // Cancelling does the same as closing: it closes the body stream and disconnects.
        close();
    }

    @Override
    public void close() {
        // Only the stream from getBodyStream is closed here; getBodyString closes its own stream
        // when it finishes reading.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // empty
            }
        }

        connection.disconnect();
    }

    @Override
    public int getStatusCode() throws IOException {
        // Waits for the response if it has not arrived yet; HttpURLConnection gives -1 when the
        // reply is not valid HTTP.
        return connection.getResponseCode();
    }

    @Override
    public String getBodyString() throws IOException {
        // A cached body, empty or not, is returned without reading the response again.
        if (body != null) return body;

        // For example, a 404 reply is read from getErrorStream and a 200 reply from
        // getInputStream.
        StringBuilder builder = new StringBuilder();
        // reads the error stream when the response is 400 or above
        try (InputStream ins = new BufferedInputStream(connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ?
                connection.getInputStream() :
                connection.getErrorStream())) {
            // The body is copied as is, line breaks included.
            BufferedReader breader = new BufferedReader(new InputStreamReader(ins, StandardCharsets.UTF_8));
            // Reads in blocks of up to 8192 chars until read returns -1 at the end of the stream.
            char[] buf = new char[8192];
            int n;
            while ((n = breader.read(buf)) != -1) {
                builder.append(buf, 0, n);
            }
        }

        // Caches the decoded text so that later calls skip the network.
        return body = builder.toString();
    }

    @Override
    public InputStream getBodyStream() throws IOException {
        // Returns the cached stream. For statuses of 400 and above getInputStream throws an
        // IOException, unlike getBodyString, which switches to the error stream.
        if (inputStream != null) return inputStream;

        return inputStream = connection.getInputStream();
    }
}
