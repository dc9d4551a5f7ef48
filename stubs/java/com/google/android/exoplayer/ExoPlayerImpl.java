/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer, not served by the registry): only the
 * members the app calls (app.player.PlayerSetup, SimplePlayerActivity). It decodes nothing: the player
 * loads the media through the data source and runs the playback states from the duration it names.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player: on a thread of its own it prepares the renderers' sources (each loads its media and reads
 * the duration it names), then is ready, and ends once its clock, which runs while playWhenReady is set,
 * has reached the longest duration.
 */
final class ExoPlayerImpl implements ExoPlayer, Runnable {
    private final Handler eventHandler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private TrackRenderer[] renderers;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private volatile boolean released;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void prepare(TrackRenderer... renderers) {
        this.renderers = renderers;
        setState(STATE_PREPARING);
        new Thread(this, "ExoPlayerImplInternal").start();
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyAll();
            tell(playWhenReady, state);
        }
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        target.handleMessage(messageType, message);
    }

    @Override
    public synchronized void release() {
        released = true;
        notifyAll();
    }

    @Override
    public void run() {
        long durationUs = 0;
        try {
            for (TrackRenderer renderer : renderers) {
                durationUs = Math.max(durationUs, renderer.source.prepare());
            }
        } catch (IOException | RuntimeException e) {
            eventHandler.post(() -> {
                for (Listener listener : listeners) {
                    if (!released) listener.onPlayerError(new ExoPlaybackException(e));
                }
            });
            return;
        }
        synchronized (this) {
            setState(STATE_READY);
            long playedUs = 0;
            try {
                while (!released && playedUs < durationUs) {
                    boolean playing = playWhenReady;
                    long start = System.nanoTime();
                    wait(playing ? Math.max(1, (durationUs - playedUs) / 1000) : 0);
                    if (playing) playedUs += (System.nanoTime() - start) / 1000;
                }
            } catch (InterruptedException e) {
                return;
            }
            setState(STATE_ENDED);
        }
    }

    private synchronized void setState(int state) {
        this.state = state;
        tell(playWhenReady, state);
    }

    private void tell(boolean playWhenReady, int state) {
        eventHandler.post(() -> {
            for (Listener listener : listeners) {
                if (!released) listener.onPlayerStateChanged(playWhenReady, state);
            }
        });
    }
}
