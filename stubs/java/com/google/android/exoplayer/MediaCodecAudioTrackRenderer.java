/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup, SimplePlayerActivity). It decodes nothing: the player
 * loads the media through the data source and runs the playback states from the duration it names.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

/** The audio renderer: keeps its source and settings. */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public final boolean playClearSamplesWithoutKeys;
    public final Handler eventHandler;
    public final AudioCapabilities audioCapabilities;
    public final int streamType;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, AudioCapabilities audioCapabilities,
            int streamType) {
        super(source);
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.eventHandler = eventHandler;
        this.audioCapabilities = audioCapabilities;
        this.streamType = streamType;
    }
}
