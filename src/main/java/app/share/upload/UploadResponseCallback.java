package app.share.upload;

import app.network.HttpResponse;
import app.network.ResponseCallback;

import java.io.IOException;

/** Answer of one of the upload's requests to the server; a request that fails ends the upload with failureCode. */
abstract class UploadResponseCallback implements ResponseCallback<HttpResponse> {
    final UploadTask2 task;
    final String url;
    final int failureCode;

    UploadResponseCallback(UploadTask2 task, String url, int failureCode) {
        this.task = task;
        this.url = url;
        this.failureCode = failureCode;
    }

    @Override
    public void onFailure(IOException error) {
        task.failWithException(failureCode, error);
    }
}
