/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup). It holds what it is given; it decodes nothing.
 */
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.audio.AudioCapabilities;

/** The audio renderer: keeps its source and settings. */
public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public final SampleSource source;
    public final boolean playClearSamplesWithoutKeys;
    public final Handler eventHandler;
    public final AudioCapabilities audioCapabilities;
    public final int streamType;

    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector selector,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, AudioCapabilities audioCapabilities,
            int streamType) {
        this.source = source;
        this.playClearSamplesWithoutKeys = playClearSamplesWithoutKeys;
        this.eventHandler = eventHandler;
        this.audioCapabilities = audioCapabilities;
        this.streamType = streamType;
    }
}
