/*
 * Scales a decoded bitmap for a FeedProfileImageView on the thread pool and shows the result, as
 * ImageSaveCallback does, but without writing files or handling a missing bitmap.
 */
package app.ui.callbacks;

import android.os.AsyncTask;

import app.media.BitmapHolder;
import app.share.ShareResultListener;
import app.task.BitmapScaleTask;

import com.beltevik.lansator.views.widgets.FeedProfileImageView;

public class ProfileImageCallback implements ShareResultListener {
  public final FeedProfileImageView imageView;

  public ProfileImageCallback(FeedProfileImageView imageView) {
    this.imageView = imageView;
  }

  @Override public void onResult(BitmapHolder result) {
    // Both levels filter message-tagged results the same way: only a message equal to the view's
    // current imageUrl is applied, so a result for an earlier URL is ignored.
    imageView.scaledDecodeTask =
        new BitmapScaleTask(result, imageView.imageUrl, new
            ShareResultListener() {
          @Override public void onResult(BitmapHolder result) {
            imageView.setImageBitmap(result.bitmap);
          }

          @Override public void onResultMessage(BitmapHolder result, String message) {
            if (imageView.imageUrl != null && imageView.imageUrl.equals(message)) {
              imageView.setImageBitmap(result.bitmap);
            }
          }
        });
    imageView.scaledDecodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override public void onResultMessage(BitmapHolder result, String message) {
    if (imageView.imageUrl != null && imageView.imageUrl.equals(message)) {
      onResult(result);
    }
  }
}
