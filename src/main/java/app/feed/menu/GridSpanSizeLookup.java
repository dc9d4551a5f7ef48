package app.feed.menu;

import androidx.recyclerview.widget.GridLayoutManager;

import app.config.AppConstants;

/**
 * While the debug overlay flag is set, the first two grid items
 * take a span of one, all others a span of two.
 */
public final class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    @Override
    public int getSpanSize(int position) {
        // With the flag set, positions 0 and 1 get span 1 and position 2 onwards get 2. With the
        // flag clear, every item gets 2.
        return (AppConstants.enableDebugOverlay && position < 2) ? 1: 2;
    }
}
