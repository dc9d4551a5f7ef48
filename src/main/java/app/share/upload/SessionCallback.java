package app.share.upload;

import app.network.HttpResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Answer of uploads/session: the server id of the new upload (UploadTask2.handleSessionJson). */
class SessionCallback extends UploadResponseCallback {
    SessionCallback(UploadTask2 task, String url) {
        super(task, url, 1);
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
}
