package app.feed.menu;

import android.view.View;

/**
 * callback for when a span is clicked!
 */
public interface SpanClickHandler {
    /**
     * Return true to keep the popup menu open. The value is also passed back as the click result.
     */
    boolean onChildClick(View itemView, int actionKey, int position);
}
