package com.beltevik.lansator.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;

import app.callbacks.BaseActivity;
import app.player.PlayerSetup;

import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

/**
 * Full-screen player of one video (the intent's data uri), started by launch(). Its PlayerHost
 * builds the renderers; the player starts them at once when the "player_autoplay" extra is set.
 */
public class SimplePlayerActivity extends BaseActivity implements MediaCodecVideoTrackRenderer.EventListener {

    public static final String VIDEO_PLAYER_AUTOPLAY = "player_autoplay";

    /**
     * Builds the renderers for the activity's video and hands them to prepareRenderers.
     */
    public interface PlayerHost {
        void setup(SimplePlayerActivity activity);
    }

    public PlayerHost playerHost;
    public TrackRenderer[] renderers;
    public boolean playWhenReady;

    public static void launch(Activity parent, String url, boolean autoplay) {
        Intent intent = new Intent(parent, SimplePlayerActivity.class)
                .setData(Uri.parse(url))
                .putExtra(VIDEO_PLAYER_AUTOPLAY, autoplay);
        parent.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setBackgroundColor(Color.BLACK);
        surfaceView.setOnClickListener(v -> finish());
        setContentView(surfaceView);

        Uri uri = getIntent().getData();
        playWhenReady = getIntent().getBooleanExtra(VIDEO_PLAYER_AUTOPLAY, false);
        playerHost = new PlayerSetup(this, "Lansator (Linux;Android " + android.os.Build.VERSION.RELEASE + ")", uri);
        playerHost.setup(this);
    }

    /**
     * Video renderer first, audio second.
     */
    public void prepareRenderers(TrackRenderer[] renderers) {
        this.renderers = renderers;
    }
}
