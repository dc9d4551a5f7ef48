/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup). It holds what it is given; it decodes nothing.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;

/** The video renderer: keeps its source and settings. */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    /** Told about the video renderer's events (dropped frames, size changes). */
    public interface EventListener {
    }

    public final SampleSource source;
    public final int videoScalingMode;
    public final long allowedJoiningTimeMs;
    public final Handler eventHandler;
    public final EventListener eventListener;
    public final int maxDroppedFrameCountToNotify;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector selector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        this.source = source;
        this.videoScalingMode = videoScalingMode;
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.maxDroppedFrameCountToNotify = maxDroppedFrameCountToNotify;
    }
}
