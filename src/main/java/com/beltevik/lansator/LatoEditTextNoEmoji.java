/*
 * An EditText that, outside the layout editor, takes a font style name from the LatoTextView
 * styleable attributes and applies the matching Lato typeface from FontCache. A null attribute
 * set, an absent style or a lookup returning null leaves the default typeface.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

public class LatoEditTextNoEmoji extends EditText
{

    public LatoEditTextNoEmoji(Context context)
    {
        super(context);
        if (!isInEditMode())
            initFont(null);
    }

    public LatoEditTextNoEmoji(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
            initFont(attrs);
    }

    public LatoEditTextNoEmoji(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        if (!isInEditMode())
            initFont(attrs);
    }

    private void initFont(AttributeSet attrs)
    {
        if(attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LatoTextView);
            String fontStyle = a.getString(0);
            if(fontStyle != null){
                // A style of "Bold" resolves to the asset path fonts/Lato-Bold.ttf.
                Typeface tf = FontCache.get("fonts/Lato-" + fontStyle + ".ttf",this.getContext());
                if(tf !=null){
                    setTypeface(tf);
                }
            }
            // Recycled on every path once the value is read.
            a.recycle();
        }
    }
}
