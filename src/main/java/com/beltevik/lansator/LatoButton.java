/*
 * Buttons apply a Lato font chosen in the layout XML. Each constructor, outside the layout editor,
 * calls initFont, which reads the font attribute and sets the matching typeface.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;

public class LatoButton extends AppCompatButton {
    public LatoButton(Context context) {
        super(context);
        // The code-only constructor passes no attributes, so the button keeps its default
        // typeface.
        if (!isInEditMode()) {
            initFont(null);
        }
    }

    public LatoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initFont(attrs);
        }
    }

    public LatoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            initFont(attrs);
        }
    }

    private void initFont(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray arr =
                    getContext().obtainStyledAttributes(attrs, R.styleable.LatoTextView);

            // Index 0 of the LatoTextView attribute set holds the font; a value of "Bold" gives
            // the path fonts/Lato-Bold.ttf.
            final String font = arr.getString(0);

            if (font != null) {
                final Typeface myTypeface = FontCache.get("fonts/Lato-" + font + ".ttf", getContext());

                // FontCache.get may return null, for example when no such font file exists; the
                // current typeface is then kept.
                if (myTypeface != null) {
                    setTypeface(myTypeface);
                }
            }

            // Recycling comes after the font value has been read, because the TypedArray must not
            // be used once it is recycled.
            arr.recycle();
        }
    }
}
