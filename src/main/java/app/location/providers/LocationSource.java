/*
 * Contract for a location backend: start, stop, and report fixes to a listener.
 */
package app.location.providers;

import android.content.Context;

import app.share.TitledSelectListener;

public interface LocationSource {
    boolean start(Context context);
    boolean stop();
    void setListener(TitledSelectListener listener);
}
