/*
 * A button that, outside the layout editor, reads a font name from its XML attributes and sets the
 * typeface that FontCache loads from fonts/Lato-<name>.ttf. Without an attribute set, without a
 * name, or when the cache returns null, the button keeps its default typeface.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import androidx.appcompat.widget.AppCompatButton;
import android.util.AttributeSet;

import com.beltevik.lansator.FontCache;
import com.beltevik.lansator.R;

/*
 * This class applies the Lato font to the TextView which is of type
 * Lato, for all other *Regular, Light, etc. are used.
 */
public class LatoButton extends AppCompatButton {
    public LatoButton(Context context) {
        super(context);

        // Layout editor previews skip the font lookup; with no attribute set there is no name to
        // read anyway.
        if (!isInEditMode()) {
            applyFontAttributes(null);
        }
    }

    public LatoButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            applyFontAttributes(attrs);
        }
    }

    public LatoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
            applyFontAttributes(attrs);
        }
    }

    private void applyFontAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            // Index 0 of the LatoTextView styleable is read as the font name, e.g. a value of
            // Light gives the asset path fonts/Lato-Light.ttf.
            TypedArray themeAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.LatoTextView);
            String typeface = themeAttributes.getString(0);

            if (typeface != null) {
                Typeface tf = FontCache.get("fonts/Lato-" + typeface + ".ttf", getContext());

                if (tf != null) {
                    setTypeface(tf);
                }
            }

            // Recycled whenever an attribute set was given, including when no font name was found.
            themeAttributes.recycle();
        }
    }
}
