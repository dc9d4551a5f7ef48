/*
 * Sends files as a multipart/form-data POST to the address that AppController.apiUrl builds from
 * the given path. start() opens the connection and stores it and its output stream in fields, so
 * addFilePart() and finish() must follow on the same instance, in that order. getResponse() stays
 * null until finish() completes.
 */
package app.util;

import com.beltevik.lansator.AppController;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A blocking multipart/form-data POST (the avatar upload): start(), one or more addFilePart(),
 * finish(), then getResponse() gives the response body.
 */
public class MultipartRequest {

    /**
     * Computed once when the class loads, so every request in the process shares this boundary.
     * Each part opens with -- and the boundary, and the body ends with the boundary and --.
     */
    private static final String BOUNDARY = "----LansatorBoundary" + System.currentTimeMillis();
    private static final String LINE_END = "\r\n";

    private final String url;
    private HttpURLConnection connection;
    private DataOutputStream output;
    private String response;

    public MultipartRequest(String url) {
        this.url = url;
    }

    public void start() throws IOException {
        connection = (HttpURLConnection) new URL(AppController.apiUrl(url)).openConnection();
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        output = new DataOutputStream(connection.getOutputStream());
    }

    public void addFilePart(String name, String fileName, byte[] data) throws IOException {
        output.writeBytes("--" + BOUNDARY + LINE_END);
        output.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END);
        // Every part is labelled image/jpeg whatever its bytes are. The empty line after it ends
        // the part headers.
        output.writeBytes("Content-Type: image/jpeg" + LINE_END + LINE_END);
        output.write(data);
        output.writeBytes(LINE_END);
    }

    /**
     * Writes the closing boundary and closes the output stream before the status is read. It then
     * reads the whole body and disconnects.
     */
    public void finish() throws IOException {
        output.writeBytes("--" + BOUNDARY + "--" + LINE_END);
        output.flush();
        output.close();
        InputStream in = null;
        // A status of 400 or more reads the error stream, which may be null. The loop then reads
        // nothing and the response becomes an empty string.
        try {
            in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while (in != null && (len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            response = body.toString("UTF-8");
        } finally {
            // The nested finally lets disconnect() run even when closing the stream throws.
            try {
                if (in != null) in.close();
            } finally {
                connection.disconnect();
            }
        }
    }

    public String getResponse() {
        return response;
    }
}
