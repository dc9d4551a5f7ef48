/*
 * Inflates up to twelve copies of one layout and pushes them onto the cache's view stack, which
 * must already exist.
 */
package app.feed2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ViewPreInflater implements Runnable {
    public final Context context;
    public final int layoutRes;
    public final ViewCache cache;

    public ViewPreInflater(ViewCache cache, Context context, int layoutRes) {
        this.cache = cache;
        this.context = context;
        this.layoutRes = layoutRes;
    }

    @Override
    public void run() {
        for ( int i = 0; i < 12 ; ++ i ) {
            // The flag is checked before each inflation, so clearing it stops the run between
            // views.
            if ( !cache.preloadEnabled ) {
                return;
            }
            try {
                // Inflate layout ahead of use
                View itemLayout = LayoutInflater.from(context).inflate(layoutRes, null);
                cache.views.push(itemLayout);
            } catch (Exception ex) {
                AppLog.logError("LansatorFeedViewCache", new StringBuilder().append("Pre inflation was not possible due to: ")
                        .append(ex.toString()).toString());
            }
        }
    }
}
