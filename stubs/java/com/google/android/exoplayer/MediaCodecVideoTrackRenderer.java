/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup, SimplePlayerActivity). It decodes nothing: the player
 * loads the media through the data source and runs the playback states from the duration it names.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

/** The video renderer: keeps its source, settings and the surface it is given (it draws nothing on it). */
public class MediaCodecVideoTrackRenderer extends TrackRenderer {
    /** The message that hands the renderer its Surface. */
    public static final int MSG_SET_SURFACE = 1;

    /** Told about the video renderer's events (dropped frames, size changes). */
    public interface EventListener {
    }

    public final int videoScalingMode;
    public final long allowedJoiningTimeMs;
    public final Handler eventHandler;
    public final EventListener eventListener;
    public final int maxDroppedFrameCountToNotify;
    public Surface surface;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, MediaCodecSelector selector,
            int videoScalingMode, long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
        this.videoScalingMode = videoScalingMode;
        this.allowedJoiningTimeMs = allowedJoiningTimeMs;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.maxDroppedFrameCountToNotify = maxDroppedFrameCountToNotify;
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
