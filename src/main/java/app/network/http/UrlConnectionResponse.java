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

/**
 * Wraps one HttpURLConnection; the body string and the body stream are each fetched once and then
 * reused.
 */
public class UrlConnectionResponse implements HttpResponse<HttpURLConnection, HttpURLConnection> {
    public HttpURLConnection connection;
    public InputStream inputStream;
    public String body;

    @Override
    public String getHeader(String name) {
        return connection.getHeaderField(name);
    }

    @Override
    public void cancel() {
        close();
    }

    @Override
    public void close() {
        // An IOException from closing the stream is swallowed so the connection is still
        // disconnected.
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
        return connection.getResponseCode();
    }

    @Override
    public String getBodyString() throws IOException {
        // An empty cached body counts as not cached, so an empty response is read again on each
        // call.
        if (!TextUtils.isEmpty(body)) return body;

        StringBuilder builder = new StringBuilder();
        // reads the error stream when the response is not 200
        try (InputStream ins = new BufferedInputStream(connection.getResponseCode() == HttpURLConnection.HTTP_OK ?
                connection.getInputStream() :
                connection.getErrorStream())) {
            // Lines are joined without separators, so line breaks in the body are dropped.
            BufferedReader breader = new BufferedReader(new InputStreamReader(ins, StandardCharsets.UTF_8));
            String line;
            while ((line = breader.readLine()) != null) {
                builder.append(line);
            }
        }

        return body = builder.toString();
    }

    @Override
    public InputStream getBodyStream() throws IOException {
        // Hands out the same stream each time, so close() shuts the one the caller got.
        if (inputStream != null) return inputStream;

        return inputStream = connection.getInputStream();
    }
}
