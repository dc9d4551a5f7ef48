package app.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import app.feed2.RawDataSource;
import b.e.a.a.c0.i_2;
import b.e.a.a.d0.f_2;
import b.e.a.a.d0.h_2;
import b.e.a.a.d0.j_2;
import b.e.a.a.k_2;
import b.e.a.a.q;
import b.e.a.a.y;

import com.beltevik.lansator.videoplayer.SimplePlayerActivity;

/**
 * Builds the playback pipeline for one uri when the host activity calls setup, and hands the
 * renderers back to that activity.
 */
public class PlayerSetup implements SimplePlayerActivity.PlayerHost {

    public final Uri uri;
    public final String userAgent;
    public final Context context;
    public f_2 dataSource;
    public i_2 player;

    public PlayerSetup(Context context, String userAgent, Uri uri) {
        this.context = context;
        this.userAgent = userAgent;
        this.uri = uri;
    }

    @Override
    public void setup(SimplePlayerActivity activity) {
        h_2 allocator = new h_2(65536);
        Handler handler = activity.getHandler();
        // Uris whose text contains "rawresource" are read through RawDataSource with the context;
        // every other uri goes through j_2, which is given the user agent.
        dataSource = uri.toString().contains("rawresource") ? new RawDataSource(context) :
                new j_2(context, userAgent);
        player = new i_2(uri, dataSource, allocator, 16777216, handler, 0);
        y videoPlayer = new q(context, player, k_2.a, 1, 5000L, handler, activity, 50);
        y audioPlayer = new b.e.a.a.j_2(player, k_2.a, true, handler, b.e.a.a.a0.a.a(context), 3);
        // Video renderer first, audio second; both share the same source player and handler.
        activity.prepareRenderers(new y[]{videoPlayer, audioPlayer});
    }
}
