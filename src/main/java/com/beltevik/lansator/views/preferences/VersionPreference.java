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

import f.s.l_2;

public class VersionPreference extends Preference {

    /**
     * Notified when the multi-finger press count has reached five.
     */
    public interface OnTripleTouchListener {
        public void onTriplePress();
    }

    public OnTripleTouchListener mOnTripleTouchListener;

    public VersionPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.f(false);
    }

    public VersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.f(false);
    }

    public VersionPreference(Context context) {
        super(context);
        this.f(false);
    }

    public void setOnTripleTouchListener(OnTripleTouchListener onTripleTouchListener) {
        mOnTripleTouchListener = onTripleTouchListener;
    }

    @Override
    public void a(l_2 holder) {
        super.a(holder);

        TextView title = holder.a_4.findViewById(android.R.id.title);
        TextView summary = holder.a_4.findViewById(android.R.id.summary);

        if (title != null && summary != null) {
            title.setSingleLine(true);
            title.setTextColor(ViewUtils.resolveThemeColor(b(), android.R.attr.textColorPrimary));
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            title.setGravity(Gravity.CENTER);
            // The title's parent must be a RelativeLayout, or this cast throws ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) title.getLayoutParams();
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            title.setLayoutParams(params);
            summary.setVisibility(View.GONE);
        }

        // Each bind installs a new listener, so the press count starts again at zero whenever the
        // row is rebound.
        holder.a_4.setOnTouchListener(new View.OnTouchListener() {
            public int _pressedCount = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = event.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    // This fires once for each extra finger that lands. A four-finger touch counts
                    // twice: once at the third finger and once at the fourth.
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        int touchCount = event.getPointerCount();
                        if (touchCount >= 3) {
                            _pressedCount++;
                            // The count never resets. From the fifth counted press on, every
                            // further press sets debug mode and notifies the listener again.
                            if (_pressedCount >= 5) {
                                FeatureFlags.debugMode = true;
                                OnTripleTouchListener listener = mOnTripleTouchListener;
                                if (listener != null) {
                                    listener.onTriplePress();
                                }
                            }
                        }
                    break;
                    }
                }
                // Returning false leaves the event unconsumed, so normal row handling still runs.
                return false;
            }
        });
    }
}
