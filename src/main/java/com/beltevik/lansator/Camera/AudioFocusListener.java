/*
 * Resumes the activity's media player on any audio focus gain and pauses it on a full or transient
 * loss. The player is read from the activity again on every callback, so a null player is simply
 * skipped.
 */
package com.beltevik.lansator.Camera;

import android.media.AudioManager;

class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    final CameraActivity cameraActivity;

    AudioFocusListener(CameraActivity cameraActivity) {
        this.cameraActivity = cameraActivity;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                if (cameraActivity.mediaPlayer != null && !cameraActivity.mediaPlayer.isPlaying()) {
                    cameraActivity.mediaPlayer.start();
                }
                break;
            // Other focus changes, such as a loss that allows ducking, match no case and leave
            // playback as it is.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (cameraActivity.mediaPlayer != null && cameraActivity.mediaPlayer.isPlaying()) {
                    cameraActivity.mediaPlayer.pause();
                }
                break;
        }
    }
}
