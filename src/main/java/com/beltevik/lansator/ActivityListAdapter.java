/*
 * Binds a list of ActivityItem rows to a list view, filling each row's title, description and
 * rounded picture. Tapping a row plays its video, or shows a self-closing message when no network
 * is connected. The adapter reads the caller's list directly, so the caller must call
 * notifyDataSetChanged after changing it.
 */
package com.beltevik.lansator;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltevik.lansator.VideoPlayer.VideoPlayer;
import com.beltevik.lansator.feed.FeedProfileImageView;
import com.beltevik.lansator.helpers.ViewHolder;

import java.util.List;

class ActivityListAdapter extends BaseAdapter {
    private Activity context;
    private LayoutInflater inflater;
    /**
     * Held by reference, not copied, so the owner's later additions and clears show up here.
     */
    private List<ActivityItem> commentItems;

    public ActivityListAdapter(Activity context, List<ActivityItem> commentItems) {
        this.commentItems = commentItems;
        this.context = context;
    }

    @Override
    public int getCount() {
        return commentItems.size();
    }

    @Override
    public Object getItem(int location) {
        return commentItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id does not stay with an item when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {

        // The inflater is fetched on the first row and kept for later calls.
        if (inflater == null)
            inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated only when the list view offers no recycled one; a reused row keeps
        // its old content until it is overwritten below.
        if (v == null)
            v = inflater.inflate(R.layout.help_item_layout, null);
        Context appContext = parent.getContext();
        ActivityItem item = commentItems.get(position);
        TextView comment_name = (TextView) ViewHolder.get(v, R.id.name);
        TextView comment_text = (TextView) ViewHolder.get(v, R.id.comment);
        FeedProfileImageView profilePic = (FeedProfileImageView) ViewHolder.get(v, R.id.profilePic);
        // userThumbURL is used as a drawable resource name, not a URL; an unknown name yields id
        // 0.
        int drawableResourceId = appContext.getResources().getIdentifier(item.userThumbURL, "drawable", appContext.getPackageName());
        profilePic.setImageRoundFromResource(drawableResourceId);
        final Activity ctx = context;
        final String videoPath = item.videoURL;
        RelativeLayout activityCell = (RelativeLayout)ViewHolder.get(v, R.id.activityCell);
        // The listener is reset on every call, so a recycled row plays the video of the item it
        // now shows.
        activityCell.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (!isNetworkAvailable()) {
                    String networkConnectivityError = ctx.getResources().getString(R.string.m_NO_INTERNET_CONNECTIVITY);
                    toast(networkConnectivityError, 3000);
                }
                else {
                    VideoPlayer vp = new VideoPlayer(ctx, videoPath, true);
                    vp.startPlayer();
                }
            }
        });
        comment_name.setText(item.displayName);
        
        // A null description becomes an empty string so a recycled row does not keep the previous
        // item's text.
        if (item.description != null) {
            comment_text.setText(item.description);
        }
        else {
            comment_text.setText("");
        }

        return v;
    }
    private void toast(String text, int duration){
        // show the message dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("");
        dialog.setMessage(text);
        final AlertDialog alertDialog = dialog.create();
        alertDialog.show();

        // hide the dialog after the given duration in milliseconds
        Handler handler = new Handler();
        // The Handler runs on the calling thread's looper, so the dismissal runs there after
        // duration milliseconds; for example, 3000 closes the dialog after three seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                alertDialog.dismiss();
            }
        }, duration);

    }
    private boolean isNetworkAvailable() {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo networkInfo = cm.getActiveNetworkInfo();
      // if no network is available networkInfo will be null, otherwise check if we are connected
      if (networkInfo != null && networkInfo.isConnected()) {
          return true;
      }
      return false;
    }

}
