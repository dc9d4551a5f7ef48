package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

import com.beltevik.lansator.FontCache;
import com.beltevik.lansator.R;

/*
 * This class applies the Lato font to the TextView which is of type
 * Lato, for all other *Regular, Light, etc. are used.
 */
public class LatoTextView extends AppCompatTextView {
    /**
     * Used when no attributes are given. applyFontAttributes may overwrite it with null.
     */
    private String fontName = "Regular";
    /**
     * The font is applied on the first draw instead of in the constructor.
     */
    private boolean fontApplied = false; // is font already applied, to avoid applying it every time

    public LatoTextView(Context context) {
        super(context);

        if (!isInEditMode()) {
            applyFontAttributes(null);
        }
    }

    public LatoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            applyFontAttributes(attrs);
        }
    }

    public LatoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            applyFontAttributes(attrs);
        }
    }

    /**
     * Reads the Lato font name from the view attributes
     * @param attributeSet
     */
    private void applyFontAttributes(AttributeSet attributeSet) {

        if (attributeSet != null) {
            TypedArray themeAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.LatoTextView);
            // Null when the attribute is absent, which sends setFont to its Lato-Regular fallback.
            fontName = themeAttributes.getString(0);
            themeAttributes.recycle();
        }

    }
    /**
     * Apply Lato font to the view, falling back to Lato-Regular when no font name is set
     */
    public void setFont() {
        // Set before loading, so a failed load is not retried on every draw.
        fontApplied = true;
        if (fontName != null) {
            // Errors from FontCache are swallowed and the current typeface stays.
            try {
                Typeface tf = FontCache.get("fonts/Lato-" + fontName + ".ttf", getContext());
                if (tf != null) {
                    setTypeface(tf);
                }
            } catch(Exception e) {

            }
        } else {
            // This fallback loads the asset directly rather than through FontCache.
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf"));
        }
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        // Null text is ignored, so the previous text stays instead of being cleared.
        if(text != null)
        {
            super.setText(text, type);
        }
    }

    @Override
    public void setTextAppearance(Context context, int resid) {
        super.setTextAppearance(context, resid);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the first draw applies the font. Later draws skip it.
        if (!fontApplied) {
            setFont();
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onPreDraw () {
        return super.onPreDraw();
    }
}
