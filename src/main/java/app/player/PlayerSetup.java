/*
 * Builds the playback pipeline for SimplePlayerActivity. The data source is chosen from the uri's
 * text and wrapped in an ExtractorSampleSource that one video and one audio renderer share. The
 * activity supplies the handler, acts as the video renderer's event listener, and receives both
 * renderers. Each call to setup replaces dataSource and player.
 */
package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import app.feed2.RawDataSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import com.beltevik.lansator.videoplayer.SimplePlayerActivity;

public class PlayerSetup implements SimplePlayerActivity.PlayerHost {

    public final Uri uri;
    public final String userAgent;
    public final Context context;
    public DataSource dataSource;
    public ExtractorSampleSource player;

    public PlayerSetup(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void setup(SimplePlayerActivity activity) {
        DefaultAllocator allocator = new DefaultAllocator(65536);
        Handler handler = activity.getHandler();
        // Uris whose text contains "rawresource" are read through RawDataSource with the context;
        // every other uri goes through DefaultUriDataSource, which is given the user agent.
        dataSource = uri.toString().contains("rawresource") ? new RawDataSource(context) :
                new DefaultUriDataSource(context, userAgent);
        player = new ExtractorSampleSource(uri, dataSource, allocator, 16777216, handler, 0);
        // The activity gets this renderer's events on its handler; 5000 ms is the joining time,
        // and the trailing 50 is the dropped-frame count passed to the renderer.
        TrackRenderer videoPlayer = new MediaCodecVideoTrackRenderer(context, player, MediaCodecSelector.DEFAULT, 1, 5000L, handler, activity, 50);
        TrackRenderer audioPlayer = new MediaCodecAudioTrackRenderer(player, MediaCodecSelector.DEFAULT, true, handler, AudioCapabilities.getCapabilities(context), 3);
        // Renderers are handed over in the order video, then audio.
        activity.prepareRenderers(new TrackRenderer[]{videoPlayer, audioPlayer});
    }
}
