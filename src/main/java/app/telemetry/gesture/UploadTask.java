/*
 * Runnable that POSTs one packed payload and turns the HTTP status and JSON body into outcome
 * codes. handleResult sends 0 to onSuccess and 1 to onFailure. Code 2 is a retry path: it stores
 * the pending batch and starts the SessionManager backoff. SessionManager.trySend submits the task
 * to its single-thread executor, so the callbacks run on that thread.
 */
package app.telemetry.gesture;

import app.network.HttpResponse;
import app.network.NetworkManager;
import app.render.queue.config.Endpoints;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadTask implements Runnable {
    public byte[] payload;
    public UploadCallback callback;
    /**
     * When null, run uses the URL from Endpoints.
     */
    public String endpoint;

    public UploadTask(byte[] payload, UploadCallback callback) {
        this.payload = payload;
        this.callback = callback;
    }

    /**
     * A null callback ignores every outcome, and status codes other than 0, 1 and 2 do nothing.
     */
    public final void handleResult(int status, String message) {
        UploadCallback cb = this.callback;
        if (cb == null) return;
        switch (status) {
            case 0:
                cb.onSuccess();
                break;
            case 1:
                // failure - drop the unsent data
                cb.onFailure();
                break;
            case 2:
                // temporary failure - retry later
                SessionManager manager = cb.manager;
                // The batch is saved before the slot is cleared, so it stays in storage for a
                // later resend.
                StringBuilder builder = manager.pendingBuilder;
                if (builder != null) {
                    manager.saveSessions(builder, cb.manager.pendingCount);
                    cb.manager.clearPending();
                }
                // Backoff starts even when nothing was pending, as after a failed resend of
                // sessions that are already stored.
                cb.manager.backoffStart = System.currentTimeMillis();
                break;
        }
    }

    @Override
    public void run() {
        try {
            // A null or empty payload counts as a permanent failure, and no request is made.
            if (this.payload == null || this.payload.length < 1) {
                handleResult(1, null);
                return;
            }

            String url = this.endpoint != null ? this.endpoint : Endpoints.getUrl(Endpoints.ENDPOINT_ID);

            // try-with-resources closes the response on every path out of this block.
            try (HttpResponse response = NetworkManager.getInstance().stack.doPostByteArrayBody(url, this.payload)) {
                // If the thread is interrupted or no response comes back, this block is skipped
                // and the success at the end is reported.
                if (!Thread.currentThread().isInterrupted() && response != null) {
                    try {
                        int statusCode = response.getStatusCode();
                        if (statusCode == 200) {
                            String body = response.getBodyString();
                            try {
                                JSONObject json = new JSONObject(body);
                                // An error flag above 0 takes precedence over success. ShouldRetry
                                // then chooses between retry and drop; for example,
                                // {"error":1,"result":{"ShouldRetry":true}} gives 2.
                                if (json.has("error") && json.getInt("error") > 0) {
                                    if (json.has("result")) {
                                        JSONObject result = json.getJSONObject("result");
                                        // ErrMsg is used when present; otherwise the whole result
                                        // object as text becomes the message.
                                        String errMsg = result.has("ErrMsg") ? result.getString("ErrMsg") : result.toString();
                                        if (result.has("ShouldRetry") && result.getBoolean("ShouldRetry")) {
                                            handleResult(2, null);
                                        } else {
                                            handleResult(1, errMsg);
                                        }
                                    } else {
                                        handleResult(1, body);
                                    }
                                    return;
                                } else if (json.has("success") && json.getInt("success") > 0) {
                                    if (json.has("result")) {
                                        JSONObject result = json.getJSONObject("result");
                                        if (result.has("count")) {
                                            result.getInt("count");
                                        }
                                        if (result.has("errCount")) {
                                            result.getInt("errCount");
                                        }
                                        // With a result object, onSuccess is called directly only
                                        // for a positive successCount. A successCount of 0 calls
                                        // no callback and leaves pendingBuilder set.
                                        int successCount = result.has("successCount") ? result.getInt("successCount") : 0;
                                        if (this.callback != null && successCount > 0) {
                                            this.callback.onSuccess();
                                        }
                                    } else {
                                        // Success without a result object is reported as outcome
                                        // 0.
                                        handleResult(0, null);
                                    }
                                    return;
                                }
                            } catch (JSONException e) {
                                // Unparseable JSON, or a field read with the wrong type, is
                                // treated as a permanent failure.
                                e.printStackTrace();
                                handleResult(1, null);
                                return;
                            }
                        } else if (statusCode >= 400 && statusCode < 500) {
                            // 4xx responses drop the batch, while 5xx responses are retried
                            // through the backoff path.
                            handleResult(1, "Client error: " + statusCode);
                            return;
                        } else if (statusCode >= 500 && statusCode < 600) {
                            handleResult(2, null);
                            return;
                        } else {
                            // Any other status, such as 204 or 302, drops the batch.
                            handleResult(1, "Other error: " + statusCode);
                            return;
                        }
                    } catch (IOException e) {
                        // An IOException while reading the status or body is treated as retryable.
                        handleResult(2, null);
                        return;
                    }
                }
            }

            // No response, interrupted, or neither error nor success reported
            handleResult(0, null);
        } catch (Exception e) {
            // Any other exception, including one from opening the request or closing the response,
            // is treated as retryable.
            handleResult(2, null);
        }
    }
}
