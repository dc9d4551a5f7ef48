package app.camera.overlay;

import android.media.MediaPlayer;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
  public final TutorialOverlay player;

  public VideoPreparedListener(TutorialOverlay player) {
    this.player = player;
  }

  @Override
  public final void onPrepared(MediaPlayer mediaPlayer) {
    player.startPlayback();
  }
}
