package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of the help screen's tutorial tiles.
 */
public class ChannelsGridView extends GridView {

    public ChannelsGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
