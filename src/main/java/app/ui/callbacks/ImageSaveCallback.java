/*
 * Receives a decoded bitmap for a FeedProfileImageView, reached through the owning
 * ThumbnailCallback, and shows a scaled copy made by a BitmapScaleTask on the thread pool. While
 * that task runs, the unscaled bitmap is written as quality-100 JPEG, on the calling thread, to
 * the profile image file and, when requested, to the upload file. A null result shows the default
 * image instead.
 */
package app.ui.callbacks;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import app.feed2.AppLog;
import app.media.BitmapHolder;
import app.share.ShareResultListener;
import app.task.BitmapScaleTask;
import app.util.MediaUtils;

import com.beltevik.lansator.views.widgets.FeedProfileImageView;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageSaveCallback implements ShareResultListener {

  public final ThumbnailCallback owner;

  public ImageSaveCallback(ThumbnailCallback owner) {
    this.owner = owner;
  }

  @Override public void onResult(BitmapHolder bitmap) {
    if (bitmap != null) {
      // The task is kept on the view as scaledDecodeTask. Its listener ignores a null result, and
      // a message-tagged result counts only when the message equals the view's current imageUrl,
      // so output for a URL the view has since left is dropped.
      owner.imageView.scaledDecodeTask =
          new BitmapScaleTask(bitmap, owner.imageView.imageUrl, new ShareResultListener() {
            @Override public void onResult(BitmapHolder result) {
              if (result != null && result.bitmap != null) {
                owner.imageView.setImageBitmap(result.bitmap);
              }
            }

            @Override public void onResultMessage(BitmapHolder result, String message) {
              if (owner.imageView.imageUrl != null && owner.imageView.imageUrl.equals(message)) {
                if (result != null) {
                  onResult(result);
                }
              }
            }
          });
      owner.imageView.scaledDecodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      // write out the profile image
      if (owner.imageView.ownImage && !MediaUtils.hasProfilePhoto()) {
        FileOutputStream imageOut = null;
        try {
          imageOut = new FileOutputStream(MediaUtils.getProfileImageFile());
          bitmap.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
        } catch (Exception e) {
          AppLog.logException(e);
        } finally {
          try {
            if (imageOut != null) {
              imageOut.close();
            }
          } catch (IOException io) {
            AppLog.logException(io);
          }
        }
      }

      // This check is independent of the one above, so with ownImage set both files can receive
      // the same bitmap.
      if (owner.imageView.saveImageToBeUploaded) {
        AppLog.logInfo("saveImageToBeUploaded", "true");
        // keep a copy for the pending upload
        FileOutputStream imageOut = null;
        try {
          imageOut = new FileOutputStream(MediaUtils.getProfileUploadFile());
          bitmap.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOut);
        } catch (Exception e) {
          AppLog.logException(e);
          AppLog.logInfo("saveImageToBeUploaded_error", e.getMessage());
        } finally {
          try {
            if (imageOut != null) {
              imageOut.close();
            }
          } catch (IOException io) {
            AppLog.logInfo("saveImageToBeUploaded_error", io.getMessage());
            AppLog.logException(io);
          }
        }

      }
    } else {
      // A zero resource id means no default is configured, and the view is left unchanged.
      if (FeedProfileImageView.defaultImageResId != 0) {
        owner.imageView.setImageResource(FeedProfileImageView.defaultImageResId);
      }
    }
  }

  @Override public void onResultMessage(BitmapHolder result, String message) {
    if (owner.imageView.imageUrl != null && owner.imageView.imageUrl.equals(message)) {
      if (result != null) {
        onResult(result);
      }
    }
  }
}
