package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

import app.share.Clickable;

/** The list of comments in the comments dialog. */
public class CommentsListView extends ListView {
    /** Hears this list's scroll events (through CommentsScrollListener). */
    public AbsListView.OnScrollListener scrollListener;
    public Clickable detectListener;

    public CommentsListView(Context context) {
        super(context);
    }

    public CommentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
