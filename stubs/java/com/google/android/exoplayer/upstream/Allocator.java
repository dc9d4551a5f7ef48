/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup). It holds what it is given; it decodes nothing.
 */
package com.google.android.exoplayer.upstream;

/** Hands out the buffers that samples are read into. */
public interface Allocator {
}
