/*
 * An emoji-capable TextView that applies a Lato typeface lazily: each constructor records a style
 * name from XML attributes, defaulting to "Regular", and onDraw calls setFont while isFontSet is
 * false to load the typeface. setFont may also be called directly. Null text given to setText is
 * dropped instead of forwarded.
 */
package com.beltevik.lansator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rockerhieu.emojicon.EmojiconTextView;

/**
 * A class that represents a TextView with Lato Font
 * Allow Emoji support.
 */

public class LatoTextView extends EmojiconTextView
{

    private String  mFontName;
    private boolean isFontSet;

    private boolean mUseSystemDefault;

    private int mTextStart;
    private int mTextLength;
    private int mEmojiconSize;

    public LatoTextView(Context context)
    {
        super(context);

        mTextStart = 0;
        mTextLength = -1;
        mUseSystemDefault = false;
        mFontName = "Regular";
        isFontSet = false;

        if (!isInEditMode())
            initFont(null);
    }

    public LatoTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mTextStart = 0;
        mTextLength = -1;
        mUseSystemDefault = false;
        mFontName = "Regular";
        isFontSet = false;

        if (!isInEditMode())
            initFont(attrs);
    }

    /**
     * Instantiates
     * @param context
     * @param attrs
     * @param defStyle
     */
    public LatoTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mTextStart = 0;
        mTextLength = -1;
        mUseSystemDefault = false;
        mFontName = "Regular";
        isFontSet = false;

        if (!isInEditMode())
            initFont(attrs);
    }

    /**
     * Initialize attributes from the XML configuration.
     * @param attrs Input attributes from the configuration.
     */
    private void initFont(AttributeSet attrs)
    {
        if(attrs != null){
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.LatoTextView);
            // When the attribute is absent getString returns null, replacing the "Regular"
            // default, so setFont takes its branch that loads Lato-Regular straight from assets.
            mFontName = a.getString(0);
            a.recycle();
        }
    }

    public void init() 
    {

    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The typeface is applied on the first draw rather than in the constructor, and isFontSet
        // keeps later draws from repeating the lookup.
        if(!isFontSet) setFont();
        super.onDraw(canvas);
    }
    
    @Override
    public boolean onPreDraw() {
        return super.onPreDraw();
    }

    public void setFont()
    {

        // Set before loading, so a lookup that throws or returns null is not retried on later
        // draws.
        isFontSet = true;
        if(mFontName != null ){

            // Make this guy robust for null font values;
            try{
                Typeface font = FontCache.get("fonts/Lato-" + mFontName + ".ttf", this.getContext());
                if (font != null)
                {
                    setTypeface(font);
                }
            }
            catch(Exception e){

            }
        }

        else{
            // This branch bypasses FontCache and creates a new Typeface from assets on each call.
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Lato-Regular.ttf"));
        }


    }


    @Override
    public void setText(CharSequence text, TextView.BufferType type)
    {
        // Null text is ignored, so the previous text stays shown.
        if (text != null)
            super.setText(text, type);

    }



    @Override
    public void setTextAppearance(Context context, int resid)
    {
        super.setTextAppearance(context, resid);
    }

}
