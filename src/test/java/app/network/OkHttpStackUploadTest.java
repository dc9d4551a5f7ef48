package app.network;

import static org.junit.Assert.assertEquals;

import app.network.okhttp.OkHttpResponse;

import com.beltevik.sdk.common.network.impl.okhttp.OkHttpStack;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The stack NetworkManager hands out, against the stand-in server: a gzip-marked string POST (its
 * body compressed by GzipInterceptor) and a file sent as chunked PUTs whose last chunk is shorter
 * than the chunk size (Content-Length and body both min(chunk, full - offset)).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class OkHttpStackUploadTest {

    private Process server;
    private String api;

    @Before
    public void startServer() throws Exception {
        int port;
        // Binding port 0 gets a free port from the system, and closing the socket frees it for the
        // server to bind.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/server/StandInServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        // Reading one line blocks until the server prints something; stderr is merged into the
        // stream.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Tries to connect up to 100 times, 100 ms apart, and stops at the first connection that
        // succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        api = "http://127.0.0.1:" + port + "/api/1.4/";
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    @Test
    public void gzipPostThenChunkedPut() throws Exception {
        OkHttpStack stack = (OkHttpStack) new OkHttpStack().create().postCreate();

        String token;
        try (OkHttpResponse r = (OkHttpResponse) stack.doPostRequest(api + "auth/signup/google", null,
                "glid=g42&token=t&email=net%40example.com", "application/x-www-form-urlencoded")) {
            // The header is read from the request as actually sent, after the interceptors ran.
            assertEquals("gzip", r.response.request().header("Content-Encoding"));
            token = new JSONObject(r.getBodyString()).getString("a");
        }

        Map<String, String> fields = new HashMap<>();
        fields.put("privacy", "0");
        String sid;
        try (OkHttpResponse r = (OkHttpResponse) stack.doPostRequest(
                api + "uploads/session?access_token=" + token, null, fields)) {
            // The reply's "msg" field holds the upload session id, used below as both id and uid.
            sid = new JSONObject(r.getBodyString()).getString("msg");
        }

        byte[] file = new byte[1000];
        // Each byte is i times 7 truncated to a byte, so the two chunks differ and their hashes
        // mean something.
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 7);
        int chunk = 600;
        for (int offset = 0; offset < file.length; offset += chunk) {
            final int from = offset;
            // With chunk 600 and 1000 bytes, the offsets are 0 then 600, and the lengths are
            // min(600, 1000) = 600 then min(600, 400) = 400.
            final int len = Math.min(chunk, file.length - offset);
            HttpStack.StreamBody<OutputStreamSink> body = sink -> sink.write(file, from, len);
            String url = api + "uploads/dataraw?access_token=" + token + "&id=" + sid + "&uid=" + sid
                    + (offset == 0 ? "&clear=1" : "") + "&offset=" + offset + "&full=" + file.length + "&length=" + len;
            try (HttpResponse r = stack.streamPutRequest(url, null, body, file.length, offset, chunk)) {
                assertEquals(200, r.getStatusCode());
                JSONObject reply = new JSONObject(r.getBodyString());
                // The server's filesize is cumulative, 600 after the first chunk and 1000 after
                // the second. Its hash covers only that chunk's bytes.
                assertEquals(offset + len, reply.getInt("filesize"));
                assertEquals(md5(Arrays.copyOfRange(file, from, from + len)), reply.getString("hash"));
            }
        }
    }

    /**
     * Returns the MD5 digest as lowercase hex, two digits per byte, matching the server's hash
     * field.
     */
    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
