/*
 * A view that draws as a solid bar in the progressBarColor attribute's color, falling back to a
 * color resource, and whose width follows a 0–100 progress value relative to its parent, offset
 * for the parent's scale.
 */
package app.lansator.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import app.common.ColorResources;
import com.beltevik.lansator.R;

public class LansatorProgressBar extends View {

    public LansatorProgressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Context.getColor exists only from API 23, so older devices go through Resources.getColor
        // for the same resource.
        int defaultColor = Build.VERSION.SDK_INT >= 23 ?  context.getColor(ColorResources.lansator_progress_bar_color) :  context.getResources().getColor(ColorResources.lansator_progress_bar_color);
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.LansatorView);
        try {
            defaultColor = typedArray.getColor(R.styleable.LansatorView_progressBarColor, defaultColor);
        } finally {
            // Recycling in finally hands the TypedArray back even if reading the color throws.
            typedArray.recycle();
        }
        setBackgroundColor(defaultColor);

    }

    public void setProgress(int progress) {
        // getParent is cast to View, so the bar must be attached to a parent view before progress
        // is set.
        final float scaleX = ((View)getParent()).getScaleX();
        final float scaleY = ((View)getParent()).getScaleY();
        final int parentH = ((View)getParent()).getHeight();
        final ViewGroup.LayoutParams params = getLayoutParams();
        // compensate for the parent's scale so the bar stays visible and spans the right width
        if (scaleY > 1)
            ((ViewGroup.MarginLayoutParams)params).setMargins(0, (int)(parentH * (scaleY - 1) * 0.5f), 0, 0);
        // Dividing by scaleX offsets the parent's horizontal scale: progress 50, scaleX 2 and
        // parent width 400 give 100 px, which shows as 200 px once the parent is scaled.
        params.width = (int)((progress / 100.0f / scaleX) * ((View)getParent()).getWidth());
        setLayoutParams(params);
        postInvalidate();
    }
}
