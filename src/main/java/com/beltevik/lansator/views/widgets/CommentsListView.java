package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list of comments in the comments dialog. */
public class CommentsListView extends ListView {

    public CommentsListView(Context context) {
        super(context);
    }

    public CommentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
