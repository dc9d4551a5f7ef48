/*
 * Closes the clicked dialog, then asks the camera screen's presenter to pop the back stack.
 */
package app.camera;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
  public final CameraFragment screen;

  public DismissClickListener(CameraFragment screen) {
    this.screen = screen;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    screen.presenter.popBackStack();
  }
}
