/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup, SimplePlayerActivity). It decodes nothing: the player
 * loads the media through the data source and runs the playback states from the duration it names.
 */
package com.google.android.exoplayer;

import java.io.IOException;

/** Where the renderers read their samples from. */
public interface SampleSource {
    /** Loads the media; returns its duration in microseconds (0 if it names none). Later calls give the same. */
    long prepare() throws IOException;
}
