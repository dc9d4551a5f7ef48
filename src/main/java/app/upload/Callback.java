package app.upload;

import com.beltevik.sdk.share.exception.LansatorShareException;

/**
 * What a share reports to its caller: the overall progress in percent and a failure.
 */
public interface Callback {
    void onProgress(int progress);

    void onFailure(LansatorShareException e);
}
