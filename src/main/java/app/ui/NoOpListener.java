package app.ui;

public class NoOpListener implements b.b.b.n_2.b_2 {

  /**
   * Errors that reach this listener are dropped, with no log and no retry.
   */
  @Override public void a(b.b.b.s error) {
  }

  public NoOpListener(CommentsDialog dialog) {

  }
}
