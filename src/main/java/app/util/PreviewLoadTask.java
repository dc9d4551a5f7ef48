/*
 * Background loader for a 256-size preview of a file, decoded off the main thread by
 * AppUtils.decodeThumbnail. onPreExecute clears the image, doInBackground decodes, and
 * onPostExecute shows the image or hides the views on failure. load cancels the previous task
 * before starting a new one, so only the latest request updates the view. References are dropped
 * after completion or cancellation.
 */
package app.util;

import app.feed2.AppLog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

public class PreviewLoadTask extends AsyncTask<Void, Void, Bitmap> {

  public File file;
  public ImageView imageView;
  public View placeholderView;

  @Override
  public Bitmap doInBackground(Void... voids) {
    Bitmap bitmap = null;
    try {
      // Any decode exception is logged and becomes a null bitmap, which onPostExecute treats as a
      // failed load.
      bitmap = AppUtils.decodeThumbnail(file, 256);
    } catch (Exception e) {
      AppLog.logWarning("ImageAsyncTask", "Failed to get preview: " + e.getMessage());
    }
    return bitmap;
  }

  @Override
  public void onPostExecute(Bitmap bitmap) {
    super.onPostExecute(bitmap);



    // A null bitmap or an exception while updating hides the image, and the placeholder too when
    // one is set.
    if (!isCancelled()) {

      try {
        if (bitmap != null) {
          imageView.setImageBitmap(bitmap);
          imageView.setVisibility(View.VISIBLE);
          if (placeholderView != null) {
            placeholderView.setVisibility(View.VISIBLE);
          }
        } else {
          if (placeholderView != null) {
            imageView.setVisibility(View.GONE);
            placeholderView.setVisibility(View.GONE);
          } else {
            imageView.setVisibility(View.GONE);
          }
        }
      } catch (Exception ex) {

        if (placeholderView != null) {

          imageView.setVisibility(View.GONE);
          placeholderView.setVisibility(View.GONE);
        } else {
          imageView.setVisibility(View.GONE);
        }
      }

    }
    // Drops the references so the finished task no longer holds the view or the file.
    imageView = null;
    file = null;
  }

  @Override
  public void onCancelled() {
    super.onCancelled();
    imageView = null;
    placeholderView = null;
    file = null;
  }

  @Override
  public void onPreExecute() {
    super.onPreExecute();

    // ColorDrawable(0) is fully transparent, so the previous image is not shown while the new one
    // loads.
    imageView.setImageDrawable(new ColorDrawable(0));
  }

  /**
   * Callers keep the returned task and pass it back on the next call; cancel(true) may interrupt
   * the old task's background decode.
   */
  public static PreviewLoadTask load(PreviewLoadTask loadTask, File file, ImageView imageView) {
    if (loadTask != null) {
      loadTask.cancel(true);
    }

    PreviewLoadTask task = new PreviewLoadTask(file, imageView);
    task.execute();

    return task;
  }

  public PreviewLoadTask(File file, ImageView imageView) {
    this.file = file;
    this.imageView = imageView;

  }
}
