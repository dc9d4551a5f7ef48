/*
 * Preference row that shows a small centred title with its summary hidden, and turns on a debug
 * flag after repeated multi-finger touches. Each bind styles the title and installs a new touch
 * listener on the row view. The listener counts pointer-down events that leave three or more
 * fingers on the row. From the fifth such event on, it sets FeatureFlags.isDebugMode and calls the
 * registered OnTripleTouchListener.
 */
package com.beltevik.lansator.views.preferences;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.Preference;

import app.config.FeatureFlags;
import app.util.ViewUtils;

import androidx.preference.PreferenceViewHolder;

public class VersionPreference extends Preference {

    /**
     * Called on each qualifying touch once the count has reached five.
     */
    public interface OnTripleTouchListener {
        public void onTriplePress();
    }

    /**
     * Read at touch time, so a listener set after binding still takes effect.
     */
    public OnTripleTouchListener mOnTripleTouchListener;

    public VersionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setIconSpaceReserved(false);
    }

    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setIconSpaceReserved(false);
    }

    public VersionPreference(Context context) {
        super(context);
        this.setIconSpaceReserved(false);
    }

    public void setOnTripleTouchListener(OnTripleTouchListener onTripleTouchListener) {
        mOnTripleTouchListener = onTripleTouchListener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        TextView title = holder.itemView.findViewById(android.R.id.title);
        TextView summary = holder.itemView.findViewById(android.R.id.summary);

        if (title != null && summary != null) {
            title.setSingleLine(true);
            title.setTextColor(ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorPrimary));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            title.setGravity(Gravity.CENTER);
            // The cast requires the title to sit in a RelativeLayout. Widening it to the row's
            // width lets CENTER gravity centre the text across the whole row, not just within its
            // own wrapped width.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            title.setLayoutParams(params);
            summary.setVisibility(View.GONE);
        }

        holder.itemView.setOnTouchListener(new View.OnTouchListener() {
            // The counter belongs to this listener, and each bind installs a new one, so a rebind
            // starts the count from zero.
            public int _pressedCount = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                // ACTION_MASK strips the pointer-index bits carried by ACTION_POINTER_DOWN, so the
                // case matches whichever finger went down.
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        // The count includes the pointer just going down. The first finger arrives
                        // as ACTION_DOWN and is never counted; with two fingers resting, a third
                        // landing gives 3 and increments the counter.
                        int touchCount = event.getPointerCount();
                        if (touchCount >= 3) {
                            _pressedCount++;
                            // The counter is never reset, so the fifth and every later qualifying
                            // touch set the flag and fire the callback again.
                            if (_pressedCount >= 5) {
                                FeatureFlags.isDebugMode = true;
                                OnTripleTouchListener listener = mOnTripleTouchListener;
                                if (listener != null) {
                                    listener.onTriplePress();
                                }
                            }
                        }
                    break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });
    }
}
