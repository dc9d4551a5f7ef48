/*
 * Shows one row per UploadItem with a thumbnail, a progress bar and a stop button, bound to that
 * item's upload task. Each getView call binds the row. It puts a layout-change listener on the
 * progress bar, and on every layout of the bar that listener gives the task a fresh
 * PutFileListener. That PutFileListener moves progress updates onto the UI thread and refreshes
 * the whole list when the upload finishes. The bar's tag, keyed by R.id.upload_progress, holds the
 * last layout listener so a recycled row removes it before adding a new one.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.beltevik.lansator.helpers.ViewHolder;

import java.io.File;
import java.util.List;

public class UploadListAdapter extends BaseAdapter
{

    /**
     * Created lazily on the first getView call, from the activity's system service.
     */
    private LayoutInflater inflater;
    /**
     * Kept by reference, so getCount and getView always read the caller's current list contents.
     */
    private List<UploadItem> commentItems;
    /**
     * An Activity rather than a plain Context, because the progress callback needs isDestroyed and
     * runOnUiThread.
     */
    Activity context;

    public UploadListAdapter(Activity c, List<UploadItem> commentItems)
    {
        this.commentItems = commentItems;
        this.context = c;
    }

    @Override
    public int getCount()
    {
        return commentItems.size();
    }

    @Override
    public Object getItem(int location)
    {
        return commentItems.get(location);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so ids are not stable when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycled rows keep their old views and listeners, which is why both branches below
        // overwrite each one.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.upload_item, parent, false);

        // The task may be null, and the else branch then resets whatever a recycled row last
        // showed.
        final UploadLansatorTask task = commentItems.get(position).task;

        // Get requested views:
        final ImageView thumbImage = (ImageView) ViewHolder.get(convertView, R.id.row_user_image);
        final ProgressBar uploadProgress = (ProgressBar) ViewHolder.get(convertView, R.id.upload_progress);
        final View stopUploadButton = ViewHolder.get(convertView, R.id.stop_upload_btn);

        // Initialize data


        if(task != null) {

            // The max is set before the progress because ProgressBar clamps progress to the
            // current max; with max 1000 and progress 250 the bar shows one quarter.
            uploadProgress.setMax((int)task.totalBytesToBeUploaded);
            uploadProgress.setProgress((int)task.currentBytesUploaded);

            // TODO: Instead store the thumb bitmap here.
            File f = new File(task.thumbPath);
            if(f.exists()) {
                // The file is decoded on the UI thread at full size on every bind of this row.
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                thumbImage.setImageBitmap(bitmap);
            }
            stopUploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stops the task captured for this row at bind time, not whatever task the row
                    // shows later.
                    task.stopUpload();
                }
            });

        } else {
            // These three resets stop a recycled row from showing or controlling the previous
            // item's upload.
            thumbImage.setImageDrawable(null);
            uploadProgress.setProgress(0);
            stopUploadButton.setOnClickListener(null);
        }
        View.OnLayoutChangeListener oldLayoutListener =
                (View.OnLayoutChangeListener) uploadProgress.getTag(R.id.upload_progress);
        // Without this removal a recycled row would pile up listeners, each rebinding the task to
        // a stale row.
        if (oldLayoutListener != null)
            uploadProgress.removeOnLayoutChangeListener(oldLayoutListener);
        // Runs on every layout pass of the bar, so the task's listener is replaced each time the
        // row is laid out.
        View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                PutFileListener listener = new PutFileListener() {
                    @Override
                    public void onResponse(String result) {

                    }

                    @Override
                    public void finishedUploadWithResult(boolean succeeded) {
                        // Redraws every row once an upload ends, whatever its result.
                        notifyDataSetChanged();
                    }
                    @Override
                    public void onProgress(final long numBytesUploaded, final long size) {
                        // Called from a background thread.
                        if (context == null || context.isDestroyed())
                            return;

                        // We need to make sure UI is updated from the UI thread.
                        context.runOnUiThread(new Runnable() { public void run() {
                            // The reported size can differ from the total set at bind time, so the
                            // max follows it before the progress is applied.
                            if (uploadProgress.getMax() != size) {
                                uploadProgress.setMax((int)size); // Update max progress value.
                            }
                            uploadProgress.setProgress((int)numBytesUploaded);

                        }});
                    }
                };
                // With no task the listener built above is simply discarded.
                if(task != null) {
                    task.setPutFileListener(listener);
                }
            }
        };
        uploadProgress.addOnLayoutChangeListener(layoutListener);
        // Saved under the bar's own id so the next bind of this view can find and remove it.
        uploadProgress.setTag(R.id.upload_progress, layoutListener);
        return convertView;
    }

}
