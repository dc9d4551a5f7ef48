/*
 * Adapts a list of TutorialItem objects to rows, alternating between two row layouts by position.
 * Each bind resolves the item's thumbnail name to a drawable and loads it as a circular image. It
 * also sets the title and attaches a click handler that checks the network before playing the
 * item's video. The constructor's list is read directly, so the caller changes rows by editing
 * that list and notifying the adapter.
 */
package com.beltevik.lansator.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.beltevik.lansator.CountlyEvents;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.R;
import com.beltevik.lansator.VideoPlayer.VideoPlayer;
import com.beltevik.lansator.helpers.ViewHolder;
import com.beltevik.lansator.log.LogIndicatorType;
import com.beltevik.lansator.util.NetworkUtil;

import java.util.List;

public class TutorialListAdapter extends BaseAdapter {

  private Activity context;
  private LayoutInflater inflater;
  private List<TutorialItem> commentItems;

  private static final int MAX_TYPES = 2;

  public TutorialListAdapter(Activity context, List<TutorialItem> commentItems) {
    this.commentItems = commentItems;
    this.context = context;
  }

  /**
   * Shows the message in an untitled AlertDialog and dismisses it after duration milliseconds
   * through a Handler on the calling thread's looper. For example, 3000 keeps it up for three
   * seconds.
   */
  final void toast(String message, int duration) {
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

    alertBuilder.setTitle("");
    alertBuilder.setMessage(message);

    final AlertDialog alert = alertBuilder.create();
    alert.show();
    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {
        alert.dismiss();
      }
    }, duration);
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
    return position;
  }

  @Override
  public int getItemViewType(int position) {
    // Even positions get type 0 and odd positions type 1. For example, position 3 gives 3 % 2 = 1,
    // the video layout. Every type must stay below getViewTypeCount.
    return position % 2;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {

    // getting inflated view
    if (inflater == null) {
      // The inflater is fetched on the first bind and reused after that.
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    if (convertView == null) {
      // A recycled convertView already has the layout for this position's type, so a layout is
      // inflated only when none is given.
      if (getItemViewType(position) == 0)
        convertView = inflater.inflate(R.layout.tutorial_item, null);
      else
        convertView = inflater.inflate(R.layout.tutorial_video_item, null);
    }

    Context iContext = parent.getContext();
    final TutorialItem item = commentItems.get(position);
    TextView name = (TextView) ViewHolder.get(convertView, R.id.tutorialText);
    final ImageView userImage = (ImageView) ViewHolder.get(convertView, R.id.user_icon);

    // loading the thumbnail drawable as a circular image
    int id = iContext.getResources().getIdentifier(item.userThumbURL, "drawable", iContext.getPackageName());
    final Resources resources = iContext.getResources();

    Glide.b(iContext)
        .a(Integer.valueOf(id))
        .h()
        .a()
        .a(new BitmapImageViewTarget(userImage) {

          @Override
          protected void setResource(Bitmap bitmap) {
            RoundedBitmapDrawable roundedBitmapDrawable =
                RoundedBitmapDrawableFactory.create(resources, bitmap);
            roundedBitmapDrawable.setCircular(true);
            userImage.setImageDrawable(roundedBitmapDrawable);
          }
        });

    // play tutorial video button
    final Activity activity = context;
    final String videoURL = item.videoURL;

    final RelativeLayout videoLayout = (RelativeLayout) ViewHolder.get(convertView, R.id.playVideo);
    // The listener is set again on every bind, so a recycled row plays the video of the item it
    // now shows.
    videoLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // With no network, the video is not started and a notice shows for three seconds.
        if (!NetworkUtil.isNetworkAvailable(activity)) {
          String message =
              activity.getResources().getString(R.string.no_network_connect_to_start_lansator);
          toast(message, 3000);
          return;
        }
        VideoPlayer player = new VideoPlayer(activity, videoURL, true);
        player.startPlayer();
        // Logging and analytics use item.name, the fixed key, not the translated displayName.
        DLog.d("AppEvent", LogIndicatorType.FY_TUTORIAL_VIDEO_NAMED_.getMessage() + item.name);
        CountlyEvents.registerTutorialVideoNamed(item.name);
      }

    });
    name.setText(item.displayName);

    return convertView;
  }

  @Override
  public int getViewTypeCount() {
    return MAX_TYPES;
  }
}
