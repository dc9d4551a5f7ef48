/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup). It holds what it is given; it decodes nothing.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

/** Reads http(s), file, asset and content uris; sends the user agent on http. */
public final class DefaultUriDataSource implements DataSource {
    public final Context context;
    public final String userAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }
}
