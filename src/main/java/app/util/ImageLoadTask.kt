/*
 * Decodes a thumbnail with AppUtils.decodeThumbnail at 256 off the main thread and shows it in
 * imageView, updating a ThumbnailOverlay's container and progress view through the callback.
 * onPreExecute sets a black placeholder, doInBackground picks and decodes the file, and
 * onPostExecute applies the result; both it and onCancelled then drop the file and view
 * references.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import app.camera.overlay.ThumbnailOverlay
import app.feed2.LansatorFiles
import java.io.File

open class ImageLoadTask(var file: File?, var imageView: ImageView?, var callback: ImageLoadTask.TaskCallback?) : AsyncTask<Void?, Void?, Bitmap?>() {

    override fun doInBackground(vararg params: Void?): Bitmap? {

        // With no file given, falls back to the first entry of loadLansatorFiles; stays null if that
        // list is null or empty.
        if (file == null) {
            val files: List<LansatorFiles.LansatorFileItem>? = LansatorFiles.loadLansatorFiles()

            if (files != null && files.size > 0) {
                file = files[0].file
            }
        }

        return file?.let { AppUtils.decodeThumbnail(it, 256) }
    }

    override fun onPostExecute(bitmap: Bitmap?) {
        super.onPostExecute(bitmap)

        if (!isCancelled) {
            // A callback that is not an OverlayHolder, null included, makes the cast throw, and
            // the empty catch then skips every update below.
            try {
                (callback as ThumbnailOverlay.OverlayHolder).let { holder ->
                    file?.let { holder.overlay.getThumbContainer().tag = file }

                    // The container is shown only with a bitmap, while the progress view is hidden
                    // either way.
                    if (bitmap != null) {
                        holder.overlay.getThumbContainer().visibility = View.VISIBLE
                    }

                    holder.overlay.progressView.visibility = View.GONE

                    if (bitmap != null) {
                        imageView?.setImageBitmap(bitmap)
                    }
                }
            } catch (ex: Exception) {}
        }

        imageView = null
        file = null
    }

    override fun onCancelled() {
        super.onCancelled()

        imageView = null
        file = null
    }

    override fun onPreExecute() {
        super.onPreExecute()

        // imageView must be non-null here or this throws; an image already set is kept until the
        // new one arrives.
        if (imageView!!.drawable == null) {
            imageView?.setImageDrawable(ColorDrawable(Color.BLACK))
        }
    }

    interface TaskCallback
}
