package app.share.upload;

/** What a PutFileTask reports to: the UploadTask it sends for. */
public interface UploadJob {
    void onStart();

    void retryOrFail(Exception error);

    void onUploadResult(boolean success, long filesize, String responseString);
}
