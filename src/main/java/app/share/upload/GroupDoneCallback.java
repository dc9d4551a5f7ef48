package app.share.upload;

import app.network.HttpResponse;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the group snapshot done: the group upload is closed. A group step's answer: its success moves the upload
 * on a step, else the upload fails with answerCode, or answerCode + 1 when it can't be read; label names the step.
 */
class GroupDoneCallback extends UploadResponseCallback {
    final String label;
    final int answerCode;

    GroupDoneCallback(UploadTask2 task, String url) {
        this(task, url, "group done: ", 33);
    }

    GroupDoneCallback(UploadTask2 task, String url, String label, int answerCode) {
        super(task, url, answerCode + 2);
        this.label = label;
        this.answerCode = answerCode;
    }

    /** Takes what a successful answer carries, before the upload moves on. */
    void onSuccess(JSONObject object) throws JSONException {
    }

    @Override
    public void onResponse(HttpResponse response) throws IOException {
        try {
            JSONObject object = new JSONObject(UploadTask2.readResponse(response));
            if (object.optInt("success") > 0) {
                onSuccess(object);
                task.advanceStep();
                task.scheduleStep(true);
            } else {
                task.failConnection(answerCode, label + object);
            }
        } catch (JSONException e) {
            task.failConnection(answerCode + 1, label + e.getMessage());
        }
    }
}
