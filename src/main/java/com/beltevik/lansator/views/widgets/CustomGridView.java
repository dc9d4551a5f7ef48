/*
 * A GridView that installs its own GridScrollListener in every constructor and stores a
 * ScrollDetectListener that other classes read back through the static getter.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import unnamed.GridScrollListener;
import unnamed.ScrollDetectListener;

public class CustomGridView extends GridView {

    private ScrollDetectListener detectScrollListener;


    /**
     * Static access to the private field, for code outside the view such as the scroll listener
     * that receives this view.
     */
    public static ScrollDetectListener getDetectScrollListener(CustomGridView view) {
        return view.detectScrollListener;
    }



    public CustomGridView(Context context) {
        super(context);
        initScrollListener();
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollListener();
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollListener();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }



    public void setOnDetectScrollListener(ScrollDetectListener detectScrollListener){
        this.detectScrollListener = detectScrollListener;
    }

    private void initScrollListener() {
        // super is used so that the view's own listener is installed; setOnDetectScrollListener
        // only stores a field and does not replace it.
        super.setOnScrollListener(new GridScrollListener(this));
    }

}
