/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup, SimplePlayerActivity). It decodes nothing: the player
 * loads the media through the data source and runs the playback states from the duration it names.
 */
package com.google.android.exoplayer.upstream;

/** Hands out the buffers that samples are read into. */
public interface Allocator {
    int getIndividualAllocationLength();
}
