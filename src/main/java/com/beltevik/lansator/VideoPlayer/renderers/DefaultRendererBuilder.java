/*
 * Builds a video renderer and an audio renderer that share one extractor sample source reading the
 * URI, then hands both to the player activity. buildRenderers chooses the data source from the URI
 * text and sizes the buffer. Video renderer events go to the activity on its main handler.
 */
package com.beltevik.lansator.VideoPlayer.renderers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.beltevik.lansator.VideoPlayer.SimplePlayerActivity;
import com.beltevik.lansator.util.RawResourceDataSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * A {@link com.beltevik.lansator.VideoPlayer.SimplePlayerActivity.RendererBuilder} for streams that can be read using
 * an {@link com.google.android.exoplayer.extractor.Extractor}.
 */
public class DefaultRendererBuilder implements SimplePlayerActivity.RendererBuilder {

    /**
     * With 64 KiB segments and 256 of them, the buffer target passed to the sample source is 256 ×
     * 65536 = 16,777,216 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    private final Context context;
    private final String userAgent;
    private final Uri uri;

    /**
     * Both of these fields are replaced on every buildRenderers call.
     */
    private ExtractorSampleSource sampleSource;
    private DataSource ds;

    public DefaultRendererBuilder(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void buildRenderers(SimplePlayerActivity player) {
        DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);

        // Build the audio and video renderers.
        Handler mainHandler = player.getMainHandler();
        // This is a substring test on the whole URI. Any URI containing "rawresource", even inside
        // a remote path, is read from raw resources instead of through DefaultUriDataSource.
        if(uri.toString().contains("rawresource")) {
            ds = new RawResourceDataSource(context);
        }
        else {
            ds = new DefaultUriDataSource(context, userAgent);
        }

        // A null listener is passed here, so the sample source reports no events even though it is
        // given the main handler.
        sampleSource = new ExtractorSampleSource(uri, ds,
                allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, mainHandler, null, 0);

        // The video is scaled to fit the surface. It allows up to 5000 ms to join, and reports
        // dropped frames to the activity after every 50.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(context,
                sampleSource, MediaCodecSelector.DEFAULT, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000L, mainHandler, player, 50);

        // No DRM session manager is given, and clear samples play without keys. Output goes to the
        // music audio stream.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource,
                MediaCodecSelector.DEFAULT, null, true, mainHandler, null,
                AudioCapabilities.getCapabilities(context), AudioManager.STREAM_MUSIC);

        // Video is stored at index 0 and audio at index 1 in the array passed to onRenderers.
        TrackRenderer[] renderers = new TrackRenderer[2];
        renderers[0] = videoRenderer;
        renderers[1] = audioRenderer;
        player.onRenderers(renderers);
    }

    /**
     * Nothing is left to stop, because buildRenderers completes all of its work within the call.
     */
    @Override
    public void cancel() {

    }
}
