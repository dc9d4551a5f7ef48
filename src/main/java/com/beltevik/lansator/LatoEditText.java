/*
 * Emoji-capable edit fields apply a Lato font chosen in the layout XML. They share the
 * LatoTextView attribute set with the other Lato widgets. Each constructor, outside the layout
 * editor, calls initFont, which turns the attribute into a typeface.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.rockerhieu.emojicon.EmojiconEditText;

public class LatoEditText extends EmojiconEditText {

    public LatoEditText(Context context) {
        super(context);
        // With no attributes there is no font name to read, so the field keeps the typeface set by
        // its superclass.
        if (!isInEditMode()) {
            initFont(null);
        }
    }

    public LatoEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initFont(attrs);
        }
    }

    public LatoEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initFont(attrs);
        }
    }

    private void initFont(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray arr =
                    getContext().obtainStyledAttributes(attrs, R.styleable.LatoTextView);

            // A font value of "Light" loads fonts/Lato-Light.ttf; a missing attribute yields null
            // and nothing is changed.
            final String font = arr.getString(0);

            if (font != null) {
                final Typeface myTypeface = FontCache.get("fonts/Lato-" + font + ".ttf", getContext());

                if (myTypeface != null) {
                    setTypeface(myTypeface);
                }
            }

            // The TypedArray is recycled only after the value has been copied out, because it must
            // not be used once recycled.
            arr.recycle();
        }
    }
}
