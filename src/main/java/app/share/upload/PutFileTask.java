/*
 * Uploads an input stream to a URL with one streaming PUT and reports the result through an
 * UploadJob. run() checks the stream, takes its length, moves file streams to the offset, then
 * hands a ChunkWriter to the network stack; the writer reads and advances this task's stream,
 * bytesSent and sizeKnown fields. Each failure goes to retryOrFail with a numbered
 * ConnectionException, and every path ends in notifyDone, which closes the stream and reports
 * offset plus bytesSent.
 */
package app.share.upload;

import app.auth2.BaseException;
import app.network.HttpResponse;
import app.network.NetworkManager;

import com.beltevik.sdk.share.exception.ConnectionException;

import app.util.AppUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

class PutFileTask implements Runnable {

    private final static String TAG = PutFileTask.class.getSimpleName();
    private boolean verbose;
    String url;
    InputStream stream;
    UploadJob callback;
    long offset;
    /**
     * Advanced by ChunkWriter as it writes; counted from offset, not from the start of the stream.
     */
    int bytesSent = 0;
    /**
     * True for the whole-stream constructor; when false, ChunkWriter and the request stop at the
     * repository chunk size.
     */
    boolean sizeKnown = false;

    PutFileTask(InputStream stream, String url, UploadJob callback) {
        this.callback = callback;
        this.stream = stream;
        this.url = url;
        offset = 0;
        sizeKnown = true;
    }


    /**
     * Resumes at offset with sizeKnown left false, so one run sends at most one chunk.
     */
    PutFileTask(InputStream stream, String url, long offset, UploadJob callback) {
        this.callback = callback;
        this.stream = stream;
        this.url = url;
        this.offset = offset;
    }


    @Override
    public void run() {
        try {
            if (stream == null) {
                callback.retryOrFail(createError(1, "File not found"));
                finish();
                return;
            }

            // A file's size (available() for other streams, which stops at 2 GiB) is taken as the
            // total length, and a length below 1 is refused as empty.
            long len = stream instanceof FileInputStream ? ((FileInputStream) stream).getChannel().size() : stream.available();
            if (len < 1) {
                callback.retryOrFail(createError(2, "File 0"));
                finish();
                return;
            }

            // Only file streams are moved to offset; a skip that falls short fails with code 7
            // instead of sending bytes from the wrong position.
            if (stream instanceof FileInputStream) {
                FileInputStream fis = (FileInputStream) stream;
                long skipped;
                try {
                    skipped = fis.skip(offset);
                } catch (IOException e) {
                    callback.retryOrFail(createError(6, e));
                    finish();
                    return;
                }
                if (offset != skipped) {
                    callback.retryOrFail(createError(7, "can't skip"));
                    finish();
                    return;
                }
            }

            // len is the limit that ChunkWriter counts offset plus bytesSent against.
            final ChunkWriter stb = new ChunkWriter(this, len);
            // An interrupt before the request fails with code 13 without connecting; onStart is
            // called first, as in the other interrupt and connect-failure paths.
            if (Thread.currentThread().isInterrupted()) {
                callback.onStart();
                callback.retryOrFail(createError(13, new BaseException("interrupted")));
            } else {
                // The last argument is len for a whole-stream upload and the repository chunk size
                // otherwise.
                try (HttpResponse response = NetworkManager.getInstance().stack.streamPutRequest(url, null, stb, len, offset, sizeKnown ? len : UploadRepository.getInstance().getChunkSize())) {
                    if (!Thread.currentThread().isInterrupted() && response != null) {
                        try {
                            int statusCode = response.getStatusCode();
                            if (statusCode == 200) {
                                try {
                                    final String respStr = response.getBodyString();
                                    // Returning here skips finish(), so a success is reported
                                    // once, with the body, through notifyDone(true, ...).
                                    notifyDone(true, respStr);
                                    return;
                                } catch (IOException e) {
                                    AppUtils.log(TAG, e.getMessage());
                                    callback.retryOrFail(createError(9, e));
                                }
                            } else {
                                String str =  String.valueOf(statusCode);
                                if (verbose) {
                                    str = "Server response code: " + statusCode + " for url:" + url;
                                }
                                AppUtils.log(TAG, str);
                                callback.retryOrFail(createError(10, str));
                            }
                        } catch (IOException e) {
                            AppUtils.log(TAG, e.getMessage());
                            callback.retryOrFail(createError(11, e));
                        } finally {
                            // Runs after success as well as failure, before try-with-resources
                            // closes the response again.
                            response.cancel();
                            response.close();
                        }
                    } else {
                        if (response != null) {
                            response.cancel();
                            response.close();
                        }
                        callback.onStart();
                        callback.retryOrFail(createError(14, new BaseException("interrupted")));
                    }
                } catch (IOException e) {
                    callback.onStart();
                    callback.retryOrFail(createError(3, e));
                }
            }
        } catch (Exception e) {
            AppUtils.log(TAG, e.getMessage());
            callback.retryOrFail(createError(12, e));
        }

        // Reached by every path except the 200 return, reporting failure with the position reached
        // so far.
        finish();
    }

    private ConnectionException createError(int errorCode, Exception exception) {
        return createError(errorCode, exception.getMessage());
    }

    private ConnectionException createError(int errorCode, String message) {
        // With verbose false the text is the code and the message alone, e.g. code 7 gives "7
        // can't skip".
        String code = verbose ? "PutFile internal error code: " : "";
        code += errorCode + " " + message;
        return new ConnectionException(code);
    }

    private void finish() {
        notifyDone(false, null);
    }

    /**
     * Closes the stream before reporting, and reports offset plus bytesSent, e.g. offset 600 with
     * 300 bytes sent reports 900.
     */
    private void notifyDone(Boolean succeeded, String response) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        callback.onUploadResult(succeeded, offset + bytesSent, response);
    }
}
