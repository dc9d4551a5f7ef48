package app.share.upload;

import app.network.HttpResponse;
import app.network.ResponseCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Answer of the group snapshot session: its uid, under which the extra files are put. */
class GroupSessionCallback implements ResponseCallback<HttpResponse> {
    final UploadTask2 task;
    final String url;

    GroupSessionCallback(UploadTask2 task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void onResponse(HttpResponse response) throws IOException {
        try {
            JSONObject object = new JSONObject(UploadTask2.readResponse(response));
            if (object.optInt("success") > 0) {
                if (object.has("uid")) {
                    task.sessionUid = object.getString("uid");
                }
                task.advanceStep();
                task.scheduleStep(true);
            } else {
                task.failConnection(30, "group session: " + object);
            }
        } catch (JSONException e) {
            task.failConnection(31, "group session: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(IOException error) {
        task.failWithException(32, error);
    }
}
