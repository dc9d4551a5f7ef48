package app.camera;

import android.os.Bundle;

import app.share.Enableable;
import app.ui.BaseFragment2;
import client.core.sdk.camera.capture.internal.CameraSettings;

/** The fragment that presents the camera view to the user. */
public class CameraFragment2 extends BaseFragment2 implements CameraSettings, Enableable {

  /**
   * Returns a CameraFragment, not this class, with an empty argument bundle attached.
   */
  public static CameraFragment newInstance() {
    CameraFragment fragment = new CameraFragment();

    Bundle args = new Bundle();
    fragment.k(args);

    return fragment;
  }

}
