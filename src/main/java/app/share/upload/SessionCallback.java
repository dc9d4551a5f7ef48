package app.share.upload;

import app.network.HttpResponse;
import app.network.ResponseCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Answer of uploads/session: the server id of the new upload (UploadTask2.handleSessionJson). */
class SessionCallback implements ResponseCallback<HttpResponse> {
    final UploadTask2 task;
    final String url;

    SessionCallback(UploadTask2 task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void onResponse(HttpResponse response) throws IOException {
        String body = UploadTask2.readResponse(response);
        try {
            task.handleSessionJson(new JSONObject(body));
        } catch (JSONException e) {
            task.failConnection(2, "session: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(IOException error) {
        task.failWithException(1, error);
    }
}
