package app.share.upload;

import app.network.HttpResponse;
import app.network.ResponseCallback;

import java.io.IOException;

import org.json.JSONException;

/**
 * Answer of uploads/done (UploadTask2.parseUploadResponse). A failed request goes back to SendDone,
 * so the retry sends done again.
 */
class DoneCallback implements ResponseCallback<HttpResponse> {
    final UploadTask2 task;

    DoneCallback(UploadTask2 task) {
        this.task = task;
    }

    @Override
    public void onResponse(HttpResponse response) throws IOException {
        String body = UploadTask2.readResponse(response);
        try {
            UploadTask2.parseUploadResponse(task, body);
        } catch (JSONException e) {
            onFailure(new IOException("done: " + e.getMessage()));
        }
    }

    @Override
    public void onFailure(IOException error) {
        if (task.stepState.matches(UploadStage.DoneWasSent)) {
            task.stepState.value.set(UploadStage.SendDone);
        }
        task.failWithException(26, error);
    }
}
