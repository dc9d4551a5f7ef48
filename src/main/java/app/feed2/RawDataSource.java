package app.feed2;

import android.content.Context;

import com.google.android.exoplayer.upstream.DataSource;

/**
 * Reads a video packed in the app's raw resources (uris containing "rawresource").
 */
public class RawDataSource implements DataSource {
    public final Context context;

    public RawDataSource(Context context) {
        this.context = context;
    }
}
