/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup, SimplePlayerActivity). It decodes nothing: the player
 * loads the media through the data source and runs the playback states from the duration it names.
 */
package com.google.android.exoplayer.upstream;

import android.net.Uri;

/** The part of a uri to read: here always the whole of it. */
public final class DataSpec {
    public final Uri uri;
    public final long position;
    /** The number of bytes to read, or -1 for all up to the end. */
    public final long length;

    public DataSpec(Uri uri) {
        this.uri = uri;
        this.position = 0;
        this.length = -1;
    }
}
