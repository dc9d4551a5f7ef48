/*
 * UploadTask.run tests for chunked slice uploads, each run on the test thread, after which the
 * task's state and the bytes the server holds are checked. The first two tests sign a fresh user
 * in to TestServer, open an upload session, write a file of seeded random bytes and read the
 * result back from the server's media path. The third needs no session: an in-process HttpServer
 * takes the single chunk, records its body and answers with a filesize and an MD5 hash.
 * UploadRepository is a shared singleton, so a test that changes its chunk size sets it back
 * afterwards.
 */
package app.share.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import app.render.queue.util.UrlMaker;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.TestServer;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.EnumSet;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A chunked upload that the stand-in server breaks off (it keeps half of a chunk and answers with
 * the size it holds) goes on from that filesize, and the server ends up with the whole file; a chunk
 * size that is no multiple of the read size still sends chunks of that size; a chunk past 4 GiB
 * sends the part of the file at its offset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UploadResumeTest {

    @Test
    public void brokenOffChunkResumesFromServerFilesize() throws Exception {
        TestServer.start();
        // nanoTime makes the user name unique, so runs in one server process do not clash.
        AppController.userProfile.token = TestServer.signIn("resume" + System.nanoTime());
        // The session request answers with JSON whose "msg" field is the new session's id.
        String sessionId = new JSONObject(TestServer.post(UrlMaker.buildUrl("session"), "privacy=0")).getString("msg");
        // Arms the break-off for this session before any chunk is sent.
        TestServer.post(UrlMaker.buildUrl("breakoff") + "&id=" + sessionId, "");

        int chunk = UploadRepository.getInstance().getChunkSize();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lansator_h264_0.mp4");
        // Two full chunks plus 1000 bytes, so the last chunk is shorter than the rest.
        byte[] data = new byte[chunk * 2 + 1000];
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }

        UploadTask task = new UploadTask(new UploadTask2(Uri.fromFile(file)), file, EnumSet.of(UploadOption.SLICE), 0,
                UrlMaker.buildUrl("data") + "&slice=0&main=1", sessionId, null, null);
        task.run();

        assertEquals(UploadState.SUCCESS, task.state);
        // The half chunk the server dropped is sent again, so the count goes past the file length
        // by chunk / 2; for a chunk of 1000 and a file of 3000 bytes, 3500 bytes are sent.
        assertEquals(data.length + chunk / 2, task.bytesUploaded);
        assertArrayEquals(data, new URL("http://127.0.0.1:" + TestServer.PORT + "/media/" + sessionId
                + "/lansator_h264_0.mp4").openStream().readAllBytes());
    }

    @Test
    public void chunkSizeNoMultipleOfReadSize() throws Exception {
        TestServer.start();
        AppController.userProfile.token = TestServer.signIn("chunk" + System.nanoTime());
        String sessionId = new JSONObject(TestServer.post(UrlMaker.buildUrl("session"), "privacy=0")).getString("msg");
        // The old size is kept so the shared singleton can be set back after the run.
        int chunk = UploadRepository.getInstance().chunkSize;
        UploadRepository.getInstance().chunkSize = 20000;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lansator_h264_1.mp4");
        // 50000 bytes at 20000 per chunk gives chunks of 20000, 20000 and 10000.
        byte[] data = new byte[50000];
        new Random(2).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }

        UploadTask task = new UploadTask(new UploadTask2(Uri.fromFile(file)), file, EnumSet.of(UploadOption.SLICE), 0,
                UrlMaker.buildUrl("data") + "&slice=1&main=1", sessionId, null, null);
        task.run();
        UploadRepository.getInstance().chunkSize = chunk;

        assertEquals(UploadState.SUCCESS, task.state);
        assertArrayEquals(data, new URL("http://127.0.0.1:" + TestServer.PORT + "/media/" + sessionId
                + "/lansator_h264_1.mp4").openStream().readAllBytes());
    }

    @Test
    public void chunkPastFourGiBSendsThePartAtItsOffset() throws Exception {
        // The long shift gives 4 GiB, 4294967296; the same shift on an int overflows to 0.
        long offset = 4L << 30;
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "lansator_h264_2.mp4");
        byte[] tail = new byte[1000];
        new Random(3).nextBytes(tail);
        // sparse: only the tail past 4 GiB takes room on the disk
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // Writing after a seek past the end grows the file, and the skipped bytes read back as
            // zeros.
            out.seek(offset);
            out.write(tail);
        }
        // a server that already holds the first 4 GiB takes the chunk and answers with its size and hash
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Port 0 lets the system choose a free port, which is read back below for the upload URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.write(body);
            StringBuilder hash = new StringBuilder();
            try {
                // %02x writes each digest byte as two lowercase hex digits.
                for (byte b : MessageDigest.getInstance("MD5").digest(body)) hash.append(String.format("%02x", b));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The filesize reply is the offset plus the bytes received, which tells the task the
            // server now holds everything up to the end of this chunk.
            byte[] reply = ("{\"filesize\":" + (offset + body.length) + ",\"hash\":\"" + hash + "\"}").getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();

        // The start offset is 4 GiB, so the single chunk must be read from that position of the
        // file.
        UploadTask task = new UploadTask(null, file, EnumSet.of(UploadOption.SLICE), offset,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/api/1.4/uploads/data?slice=2", "s", null, null);
        task.run();
        // The server is stopped and the file deleted before the asserts, so a failing assert
        // leaves neither behind.
        server.stop(0);
        file.delete();

        // Only the tail is received, none of the zeros before the offset.
        assertArrayEquals(tail, received.toByteArray());
        assertEquals(UploadState.SUCCESS, task.state);
    }
}
