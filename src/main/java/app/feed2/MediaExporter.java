/*
 * Exports a lansator as a looping MP4 or GIF and then offers it for sharing. ExportTask drives the
 * flow: onPreExecute freezes the view and shows a progress dialog whose dismissal cancels the
 * task. doInBackground calls exportLansator and, on success, asks the media scanner to index the
 * file. onPostExecute restores the view and shows either a failure dialog or a share dialog.
 * exportLansator asks VideoExporter for a twelve-frame selection, rotates and optionally halves
 * each frame, and feeds the frames through a FrameSink into a SurfaceVideoWriter for video or a
 * GifFrameWriter for GIF.
 */
package app.feed2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.cache.image.CacheFile;
import app.cache.image.CacheableImage;
import app.util.AppUtils;
import lib.fyuse.viewer.internal.engine.load.model.fyuse.FyuseData;
import app.util.ViewUtils;
import app.video.encode.SurfaceVideoWriter;
import app.video.encode.VideoWriter;
import app.video.sink.FrameSink;

import com.beltevik.lansator.R;
import com.beltevik.sdk.common.ext.LansatorDescriptor;
import com.beltevik.sdk.core.codec.jpeg.BitmapLansatorImage;
import com.beltevik.sdk.viewer.codec.pdq.PDQLansatorImage;
import com.beltevik.sdk.viewer.internal.codec.FrameExtractor;
import com.beltevik.sdk.viewer.view.LocalAppLansatorView;
import com.waynejo.androidndkgif.GifEncoder;

import beltevik.vislib.FloatVec;
import beltevik.vislib.VideoExporter;

import java.io.File;
import java.io.FileNotFoundException;

import org.mtnwrw.pdqimg.ConversionService;
import org.mtnwrw.pdqimg.PDQImage;

/**
 * Builds a short looping video or GIF from a lansator and returns false if the writer could not start
 * or the task was cancelled.
 */
public class MediaExporter {

    /**
     * Runs on the background thread, with progress and cancellation going through exportTask. The
     * result is false when the writer fails to start or close, when an exception escapes frame
     * processing, or when the task is found cancelled.
     */
    public static boolean exportLansator(final LocalAppLansatorView lansatorView,
            final LansatorDescriptor lansatorDescriptor, String outputFile,
            boolean videoFormat, boolean highRes, final ExportTask exportTask) {

        final VideoWriter videoWriter = videoFormat ? new SurfaceVideoWriter()
                : new GifFrameWriter();
        // A one-element array lets the anonymous sink below set the result, since captured locals
        // must be effectively final.
        final boolean[] res = new boolean[1];
        res[0] = true;

        final FyuseData lansatorData = lansatorView.getLansatorData();

        // The sink only adapts frames to the writer; a start failure is recorded in res instead of
        // being thrown.
        FrameSink sink = new FrameSink() {

            @Override
            public void onSize(int width, int height, boolean isHighQuality) {
                try {
                    videoWriter.start(outputFile, width, height, isHighQuality);
                } catch (Exception e) {
                    AppLog.logError(logTag(), new StringBuilder().append("Exception: ")
                            .append(e.getMessage()).toString());
                    AppLog.logException(e);
                    res[0] = false;
                }
            }

            @Override
            public void onFrame(Bitmap bitmap, int frameTime) {
                videoWriter.writeFrame(bitmap, frameTime);
            }
        };

        int frameCount = 12;
        int startFrame = lansatorDescriptor.getMagic().getStartFrame();
        // An end frame of -1 means none is stored, so the end frame of the last slice (index
        // noSlices - 1) is used instead.
        int endFrame = lansatorDescriptor.getMagic().getEndFrame() != -1 ?
                lansatorDescriptor.getMagic().getEndFrame() : lansatorDescriptor.getMagic().getSliceEndFrame(
                lansatorDescriptor.getMagic().getNoSlices() - 1);
        FloatVec vec = new FloatVec();
        // Fills vec with source frame positions for a twelve-frame tweened loop between the start
        // and end frame.
        new VideoExporter().selectFramesForTweenedVideoOfLength(frameCount, startFrame, endFrame,
                vec);
        int loopDuration = 3000;
        // Each frame gets an equal share of a 3000 ms loop. For twelve positions that is 250 ms
        // per frame, and integer division drops any remainder.
        int frameTime = (int) (loopDuration / vec.size());
        int imageWidth = lansatorDescriptor.getMagic().getWidth();
        int imageHeight = lansatorDescriptor.getMagic().getHeight();
        // Without highRes both sides are halved: a 1920 x 1080 source gives 960 x 540.
        int width = imageWidth / (highRes ? 1 : 2);
        int height = imageHeight / (highRes ? 1 : 2);

        Matrix angle;
        // Rotation mode 1 turns frames 180 degrees, 2 turns them 90, 3 turns them 270, and any
        // other mode leaves them unrotated.
        switch (lansatorDescriptor.getMagic().getRotationMode()) {
            case 1:
                angle = new Matrix();
                angle.postRotate(180);
                break;
            case 2:
                angle = new Matrix();
                angle.postRotate(90);
                break;
            case 3:
                angle = new Matrix();
                angle.postRotate(270);
                break;
            default:
                angle = new Matrix();
        }
        // preScale concatenates the scale before the rotation, so each point is halved first and
        // then rotated; frames are still read at full source size below.
        if (!highRes) {
            // downscale frames to half size
            angle.preScale(0.5f, 0.5f);
        }

        try {
            // Modes 0 and 1 keep the source orientation. The 90 and 270 degree turns swap width
            // and height, so a 960 x 540 output becomes 540 x 960.
            if (lansatorDescriptor.getMagic().getRotationMode() == 0
                    || lansatorDescriptor.getMagic().getRotationMode() == 1) {
                sink.onSize(width, height, highRes);
            } else {
                sink.onSize(height, width, highRes);
            }

            FrameExtractor fex = new FrameExtractor();
            int lansatorEnd = lansatorData.endIndex;
            Bitmap frameBitmap = null;
            for (int i = 0, size = (int) vec.size(); i < size; i++) {
                // Percent done before frame i is written: with twelve frames, i = 3 gives 25.
                double p = i * 100.0 / size;
                // On cancellation the partial output is deleted and the result marked as failed.
                if (exportTask.isCancelled()) {
                    new File(outputFile).delete();
                    res[0] = false;
                } else {
                    exportTask.reportProgress((int) p);
                }
                // The position in vec is truncated to an int to get the cache index of the source
                // frame.
                int inLansator = (int) vec.get(i);
                CacheFile imageFile = lansatorData.getCacheFile(inLansator);
                if (imageFile != null) {
                    frameBitmap = null;
                    CacheableImage ceachableImage = fex.extractFrame(imageFile,
                            FrameExtractor.SizeHint.HINT_1080P);
                    if (ceachableImage instanceof PDQLansatorImage) {
                        PDQLansatorImage lansatorImage = (PDQLansatorImage) ceachableImage;
                        PDQImage pdqImage = lansatorImage.getImageIfOpen();
                        // Swapping the U and V channels before conversion and swapping them again
                        // afterwards leaves the image in its original channel order for later
                        // users.
                        if (pdqImage.getFormat() == ImageFormat.NV21) {
                            pdqImage.swapUVChannels(false);
                        }
                        frameBitmap = ConversionService.convertPDQImageToBitmap(pdqImage,
                                true, false);
                        if (pdqImage.getFormat() == ImageFormat.NV21) {
                            pdqImage.swapUVChannels(false);
                        }
                    } else if (ceachableImage instanceof BitmapLansatorImage) {
                        frameBitmap = ((BitmapLansatorImage) ceachableImage).getBitmap();
                    } else if (ceachableImage == null) {
                        AppUtils.logMessage("InternalExportUtil", "We did not get a image from the extractor");
                        // A frame the extractor cannot produce is skipped, so the output can have
                        // fewer frames than vec.
                        continue;
                    }

                    if(frameBitmap == null) {
                        AppUtils.logMessage("InternalExportUtil", "We did not get a bitmap via `get` or the instance was different" + String.valueOf(ceachableImage.getClass()));
                    } else if (lansatorDescriptor.getMagic().getRotationMode() == 0
                            && highRes) {
                        // Unrotated full-size frames need no transform, so the extracted bitmap is
                        // passed straight through.
                        sink.onFrame(frameBitmap, frameTime);
                    } else {
                        // The matrix maps the full source area to the rotated and possibly halved
                        // size that was passed to onSize above.
                        Bitmap bm = Bitmap.createBitmap(frameBitmap, 0, 0,
                                imageWidth, imageHeight, angle, false);
                        sink.onFrame(bm, frameTime);
                    }
                } else {
                    AppUtils.logMessage("InternalExportUtil", "Image file NULL | frame: " + i + " | inLansator: " + inLansator + " | lansatorEnd: " + lansatorEnd);
                }
            }
        } catch (Exception e) {
            AppUtils.logMessage("InternalExportUtil", new StringBuilder().append("Exception: ")
                    .append(e.getMessage()).toString());
            e.printStackTrace();
            res[0] = false;
        } finally {
            try {
                // The writer is closed on every path, including after exceptions and cancellation;
                // a failing close also makes the result false.
                videoWriter.close();
            } catch (Exception e) {
                AppUtils.logMessage("InternalExportUtil", new StringBuilder().append("Exception: ")
                        .append(e.getMessage()).toString());
                e.printStackTrace();
                res[0] = false;
            }
        }
        return res[0];
    }

    /**
     * Returns a horizontal progress dialog scaled 0 to 100 to match the reportProgress
     * percentages. Back press can dismiss it but touching outside cannot, and any dismissal
     * cancels exportTask with interruption.
     */
    public static AlertDialog createProgressDialog(Context context, boolean isGif,
            final AsyncTask<Void, Object, Boolean> exportTask) {
        ProgressDialog progDialog = new ProgressDialog(context);
        progDialog.setTitle(context.getResources().getString(
                isGif ? R.string.m_EXPORTING_GIF : R.string.m_EXPORT_VIDEO_PREVIEW));
        progDialog.setMax(100);
        progDialog.setProgress(0);
        progDialog.setCancelable(true);
        progDialog.setCanceledOnTouchOutside(false);
        progDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                exportTask.cancel(true);
            }
        });
        progDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return progDialog;
    }

    /**
     * Builds the failure message dialog; its Done button has no listener and only closes the
     * dialog.
     */
    public static AlertDialog createExportDialog(Context context, boolean isGif) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(
                isGif ? R.string.m_EXPORTING_GIF : R.string.m_EXPORT_VIDEO_PREVIEW))
                .setMessage(context.getResources().getString(
                        R.string.m_EXPORT_VIDEO_PREVIEW_FAILED))
                .setCancelable(true)
                .setNeutralButton(context.getResources().getString(R.string.m_DONE), null);
        return builder.create();
    }

    /**
     * Appends the lansator id after the share container path. A null descriptor gives an empty
     * string.
     */
    public static String buildShareUrl(LansatorDescriptor desc) {

        // File.separator supplies the slash between the share path prefix and the id.
        String container = new StringBuilder().append("https://www.share.example/v").append(File.separator).toString();

        if (desc != null) {
            return new StringBuilder().append(container).append(desc.lansatorId).toString();
        }
        return "";
    }

    /**
     * Asks whether to share. On Yes it sends the message text, with a space and the url appended
     * only when the url is non-empty, plus the file as a stream, through a system chooser.
     */
    public static AlertDialog createShareDialog(final Context context,
            final boolean isGif, final String videoPath, final String url) {
        return new AlertDialog.Builder(context).setTitle(
                context.getResources().getString(R.string.m_SHARE)).setMessage(
                context.getResources().getString(R.string.m_SHARE_WITH_FRIENDS)).setCancelable(
                true).setNegativeButton(
                context.getResources().getString(R.string.m_CANCEL), null).setPositiveButton(
                context.getResources().getString(R.string.m_YES),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        i.setAction(Intent.ACTION_SEND);
                        i.putExtra(Intent.EXTRA_TEXT,
                                context.getResources().getString(R.string.m_SHARE_CHECK_OUT_LANSATOR)
                                        + (TextUtils.isEmpty(url) ? "" : " " + url));
                        i.setType(isGif ? "image/gif" : "video/mp4");
                        // The read grant lets the app picked in the chooser open the content URI
                        // that FileProvider builds for the exported file.
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri contentUri = FileProvider.getUriForFile(context, "com.beltevik.lansator.fileprovider.app", new File(videoPath));
                        i.putExtra(Intent.EXTRA_STREAM, contentUri);
                        context.startActivity(Intent.createChooser(i,
                                context.getResources().getString(R.string.m_SHARE)));
                        dialog.dismiss();
                    }
                }).create();
    }

    /**
     * Adapts the NDK GIF encoder to VideoWriter. Frames passed before a successful start are
     * dropped, and writeFrame then reports false.
     */
    public static class GifFrameWriter implements VideoWriter {

        public boolean encoderStarted = false;
        public GifEncoder encoder;

        @Override
        public void start(String file, int width, int height, boolean isHighQuality) {
            encoder = new GifEncoder();
            try {
                // High quality maps to the FAST encoding type; otherwise SIMPLE_FAST is used.
                encoder.init(
                        width,
                        height,
                        file,
                        isHighQuality ? GifEncoder.EncodingType.ENCODING_TYPE_FAST : GifEncoder.EncodingType.ENCODING_TYPE_SIMPLE_FAST);
                encoderStarted = true;
            } catch (FileNotFoundException e) {
                AppLog.logError(logTag(), new StringBuilder().append("Exception: ")
                        .append(e.getMessage()).toString());
                AppLog.logException(e);
                // Rethrown unchecked so the interface signature holds; the sink in exportLansator
                // catches it and marks the export failed.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean writeFrame(Bitmap bitmap, int frametime) {
            if (encoderStarted) {
                encoder.encodeFrame(bitmap, frametime);
            }
            return encoderStarted;
        }

        @Override
        public void close() {
            encoder.close();
        }
    }

    /**
     * Runs one export with its inputs kept in public fields. The activity and view are held only
     * while the task runs: both are set to null at the end of onPostExecute and onCancelled.
     */
    public static class ExportTask extends AsyncTask<Void, Object, Boolean> {

        @SuppressLint("StaticFieldLeak")
        public LocalAppLansatorView exportView;
        public LansatorDescriptor lansatorDesc;
        public String outputPath;
        public boolean isVideo;
        public boolean isFullQuality;
        public AlertDialog progressDialog;
        @SuppressLint("StaticFieldLeak")
        public Activity activity;

        public ExportTask(Activity activity, LocalAppLansatorView exportView,
                LansatorDescriptor lansatorDesc, String outputPath, boolean isVideo,
                boolean isFullQuality) {
            this.activity = activity;
            this.exportView = exportView;
            this.lansatorDesc = lansatorDesc;
            this.outputPath = outputPath;
            this.isVideo = isVideo;
            this.isFullQuality = isFullQuality;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            ViewUtils.setKeepScreenOn(activity);
            // The second argument asks for the GIF title, so it is the inverse of isVideo.
            progressDialog = MediaExporter.createProgressDialog(activity, !isVideo, this);
            progressDialog.show();
            // Interaction and playback stay off for the whole export and are turned back on in
            // onPostExecute.
            exportView.setInteractionEnabled(false);
            exportView.setPlaybackEnabled(false);
        }

        @Override
        public Boolean doInBackground(Void... params) {
            boolean success = exportLansator(exportView,
                    lansatorDesc, outputPath,
                    isVideo, isFullQuality, this);
            if (success) {
                // Indexes the new file with the media scanner only after a successful export; the
                // callback just logs the result.
                MediaScannerConnection.scanFile(activity,
                        new String[]{outputPath},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                onMediaScanned(path, uri);
                            }
                        });
            }
            return success;
        }


        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            exportView.setInteractionEnabled(true);
            exportView.setPlaybackEnabled(true);
            ViewUtils.dismissSafely(progressDialog);
            ViewUtils.clearKeepScreenOn(activity);
            if (isCancelled()) {
                // we've been cancelled in the meantime, do nothing
            } else {
                // The progressDialog field is reused for the failure dialog after a failed export
                // and for the share dialog after a successful one.
                if (!result) {
                    progressDialog = MediaExporter.createExportDialog(activity,
                            !isVideo);
                    progressDialog.show();
                } else {
                    // local Fyuses should not have url
                    String url = exportView.getLocalLansatorData() != null ? "" : buildShareUrl(lansatorDesc);
                    progressDialog = MediaExporter.createShareDialog(activity,
                            !isVideo, outputPath, url);
                    progressDialog.show();
                }
            }
            activity = null;
            exportView = null;
        }

        @Override
        public void onProgressUpdate(Object... values) {
            // reportProgress always passes an Integer array, so the cast holds for progress from
            // this task.
            Integer[] vals = (Integer[]) values;
            if (vals != null) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    ((ProgressDialog) progressDialog).setProgress(vals[0]);
                }
            }
            super.onProgressUpdate(vals);
        }

        /**
         * Called from exportLansator on the background thread; publishProgress hands the value to
         * onProgressUpdate on the main thread.
         */
        public void reportProgress(int progress) {
            publishProgress(new Integer[]{progress});
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            ViewUtils.dismissSafely(progressDialog);
            ViewUtils.clearKeepScreenOn(activity);
            if (outputPath != null) {
                // Deletes the partial output, which exportLansator may already have deleted.
                new File(outputPath).delete();
            }
            progressDialog = null;
            exportView = null;
            activity = null;
        }


    }

    public static String logTag() {
        return "MediaExporter";
    }

    /**
     * Media scanner callback; it only logs the path and its new content URI.
     */
    public static void onMediaScanned(String path, Uri uri) {
        AppLog.logVerbose("MediaExporter", "file " + path
                + " was scanned seccessfully: " + uri);
    }
}
