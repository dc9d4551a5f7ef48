/*
 * Builds tutorial rows from StringBundle entries, alternating between left and right layouts by
 * position. For each entry, value names a drawable shown as a circular Glide bitmap, key is the
 * title, type is the video URL opened on tap, and source is appended to the analytics names. When
 * offline, a tap shows a timed message instead.
 */
package app.details;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AnalyticsEvent;
import app.feed2.AnalyticsEvents;
import app.feed2.AppLog;
import app.model2.StringBundle;
import app.util.AppUtils;
import app.util.ViewUtils;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.beltevik.lansator.AppController;

import com.beltevik.lansator.R;
import com.beltevik.lansator.videoplayer.SimplePlayerActivity;


import java.util.List;

public class TutorialAdapter extends BaseAdapter {
    public List<StringBundle> tutorials;
    public LayoutInflater inflater;
    public Activity activity;

    public TutorialAdapter(Activity activity, List<StringBundle> tutorials) {
        this.tutorials = tutorials;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return tutorials.size();
    }

    @Override
    public Object getItem(int position) {
        return tutorials.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position % 2;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View vi = convertView;
        if (convertView == null) {
            if (position % 2 == 0)
                vi = inflater.inflate(R.layout.tutorial_item_layout_left, null);
            else
                vi = inflater.inflate(R.layout.tutorial_item_layout_right, null);
        }
        final Context context = parent.getContext();
        final StringBundle tutorial = tutorials.get(position);

        TextView name = (TextView) vi.findViewById(R.id.tutorial_title);

        final ImageView circular = (ImageView) vi.findViewById(R.id.tutorial_profile_image);
        // Looks up the drawable whose name is the entry's value; if no such drawable exists, the
        // result is 0.
        final int tutorialId = context.getResources().getIdentifier(tutorial.value, "drawable", context.getPackageName());
        final Resources resources = context.getResources();
        // Loads the drawable as a bitmap with center crop, then setResource below wraps it in a
        // circular RoundedBitmapDrawable instead of setting the plain bitmap.
        BitmapRequestBuilder<Integer, Bitmap> integerDrawableTypeRequest = Glide.with(context).load(Integer.valueOf(tutorialId)).asBitmap();
        integerDrawableTypeRequest.centerCrop();
        integerDrawableTypeRequest.into(new BitmapImageViewTarget(circular) {

            @Override
            public void setResource(Bitmap resource) {

                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(resources, resource);
                drawable.setCircular(true);
                circular.setImageDrawable(drawable);
            }
        });

        RelativeLayout tutorialLayout = (RelativeLayout) vi.findViewById(R.id.tutorial_cell);
        final String videoUrl = tutorial.type;
        // Captured in a final local so the click listener can use it.
        final Activity activity = this.activity;
        tutorialLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When there is no network connection, a message is shown for 3000 ms and nothing is
                // launched or logged.
                if(!AppController.instance.isNetworkConnected()){
                    String message = activity.getResources().getString(R.string.m_NO_INTERNET_CONNECTIVITY);
                    ViewUtils.showTimedDialog(activity, message, 3000);
                    return;
                }
                // The player is launched with the entry's type as the video URL, and the event is
                // logged to both the app log and analytics under the entry's source.
                SimplePlayerActivity.launch(activity, videoUrl, true);
                AppUtils.log("AppEvent", AnalyticsEvent.FY_TUTORIAL_VIDEO_NAMED_.value + tutorial.source);
                AnalyticsEvents.recordEvent("TutorialVideoNamed" + tutorial.source, 1);
            }
        });

        name.setText(tutorial.key);
        return vi;
    }
}
