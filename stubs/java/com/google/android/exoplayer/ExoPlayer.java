/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup, SimplePlayerActivity). It decodes nothing: the player
 * loads the media through the data source and runs the playback states from the duration it names.
 */
package com.google.android.exoplayer;

/** Plays the tracks of its renderers; tells its listeners of each change of state. */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** Called on the looper of the thread that made the player. */
    interface Listener {
        /** Playing is STATE_READY with playWhenReady set. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /** A part of the player that takes messages (a renderer: its surface). */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message);
    }

    final class Factory {
        /** A player for this many renderers (the stand-in takes any number at prepare). */
        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl();
        }
    }

    void addListener(Listener listener);

    /** Prepares the renderers' sources; the player starts in STATE_PREPARING. */
    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** Stops playback; the listeners are told nothing more. */
    void release();
}
