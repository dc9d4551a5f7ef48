/*
 * Wraps an intent that opens SimplePlayerActivity on a parsed URI with an autoplay flag. The
 * constructor builds the intent, and startPlayer launches it from the given parent activity.
 */
package com.beltevik.lansator.VideoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.beltevik.lansator.videoplayer.SimplePlayerActivity;

/**
 *
 * This class allows us to play local or remote URIs within the app.
 */
public class VideoPlayer {

    private Intent intent;
    private Activity parent;

    public VideoPlayer(Activity parent, String uri, boolean autoplay) {
        this.parent = parent;
        // The intent is built once, so each call to startPlayer relaunches the same URI and
        // autoplay setting.
        intent = new Intent(this.parent, SimplePlayerActivity.class)
                .setData(Uri.parse(uri))
                .putExtra(SimplePlayerActivity.VIDEO_PLAYER_AUTOPLAY, autoplay);
    }

    public void startPlayer() {
        parent.startActivity(intent);
    }
}
