package app.ui;

public class SwipeHintDismissListener implements b.b.b.n_2.b_2 {
  public final FullscreenFragment fragment;

  @Override
  public void a(b.b.b.s error) {
    this.fragment.lansator.owner.setFollowing(false);
  }

  public SwipeHintDismissListener(FullscreenFragment fullscreenFragment) {
    this.fragment = fullscreenFragment;
  }
}
