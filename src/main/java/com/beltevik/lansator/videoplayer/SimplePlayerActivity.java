package com.beltevik.lansator.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;

import app.callbacks.BaseActivity;
import app.feed2.AppLog;
import app.player.PlayerSetup;

import com.beltevik.lansator.AppController;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;

/**
 * Full-screen player of one video (the intent's data uri), started by launch(). Its PlayerHost
 * builds the renderers; the player starts them at once when the "player_autoplay" extra is set.
 * The black cover goes when the video plays; the player closes when it ends or fails.
 */
public class SimplePlayerActivity extends BaseActivity implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {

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
    public SurfaceView surfaceView;
    public ExoPlayer player;

    public static void launch(Activity parent, String url, boolean autoplay) {
        Intent intent = new Intent(parent, SimplePlayerActivity.class)
                .setData(Uri.parse(url))
                .putExtra(VIDEO_PLAYER_AUTOPLAY, autoplay);
        parent.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        surfaceView.setBackgroundColor(Color.BLACK);
        surfaceView.setOnClickListener(v -> finish());
        setContentView(surfaceView);

        Uri uri = Uri.parse(AppController.apiUrl(getIntent().getDataString()));
        playWhenReady = getIntent().getBooleanExtra(VIDEO_PLAYER_AUTOPLAY, false);
        playerHost = new PlayerSetup(this, "Lansator (Linux;Android " + android.os.Build.VERSION.RELEASE + ")", uri);
        playerHost.setup(this);
    }

    /**
     * Video renderer first, audio second.
     */
    public void prepareRenderers(TrackRenderer[] renderers) {
        this.renderers = renderers;
        player = ExoPlayer.Factory.newInstance(renderers.length);
        player.addListener(this);
        player.prepare(renderers);
        player.sendMessage(renderers[0], MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playWhenReady && playbackState == ExoPlayer.STATE_READY) {
            surfaceView.setBackground(null);
        } else if (playbackState == ExoPlayer.STATE_ENDED) {
            finish();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        AppLog.logException(error);
        finish();
    }

    @Override
    protected void onDestroy() {
        player.release();
        super.onDestroy();
    }
}
