package app.share.upload;

import app.network.HttpResponse;
import app.network.ResponseCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Answer of the group snapshot done: the group upload is closed. */
class GroupDoneCallback implements ResponseCallback<HttpResponse> {
    final UploadTask2 task;
    final String url;

    GroupDoneCallback(UploadTask2 task, String url) {
        this.task = task;
        this.url = url;
    }

    @Override
    public void onResponse(HttpResponse response) throws IOException {
        try {
            JSONObject object = new JSONObject(UploadTask2.readResponse(response));
            if (object.optInt("success") > 0) {
                task.advanceStep();
                task.scheduleStep(true);
            } else {
                task.failConnection(33, "group done: " + object);
            }
        } catch (JSONException e) {
            task.failConnection(34, "group done: " + e.getMessage());
        }
    }

    @Override
    public void onFailure(IOException error) {
        task.failWithException(35, error);
    }
}
