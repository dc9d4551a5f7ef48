/*
 * Starts the tutorial overlay's playback once the MediaPlayer reports that it is prepared.
 */
package app.camera.overlay;

import android.media.MediaPlayer;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
  public final TutorialOverlay overlay;

  public VideoPreparedListener(TutorialOverlay overlay) {
    this.overlay = overlay;
  }

  @Override
  public final void onPrepared(MediaPlayer mediaPlayer) {
    overlay.startPlayback();
  }
}
