/*
 * Decodes the raw bytes of a Volley image response on the thread pool with a BitmapDecodeTask,
 * kept on the view as decodeTask. The result goes to an ImageSaveCallback, which reaches the view
 * through this object.
 */
package app.ui.callbacks;

import android.os.AsyncTask;

import app.task.BitmapDecodeTask;

import com.android.volley.Response;

import com.beltevik.lansator.views.widgets.FeedProfileImageView;

public class ThumbnailCallback implements Response.Listener<byte[]> {

  public final FeedProfileImageView imageView;

  public ThumbnailCallback(FeedProfileImageView imageView) {
    this.imageView = imageView;
  }

  @Override public void onResponse(byte[] bytes) {
    imageView.decodeTask = new BitmapDecodeTask(bytes, imageView.imageUrl, new ImageSaveCallback(
        this));
    imageView.decodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
}
