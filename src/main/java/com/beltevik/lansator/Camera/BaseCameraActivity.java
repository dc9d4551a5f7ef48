/*
 * Base for camera screens that routes the back button: subclasses set the support and sensor
 * flags, and onBackPressed chooses between their camera-closing exit and a plain finish.
 */
package com.beltevik.lansator.Camera;

import androidx.appcompat.app.AppCompatActivity;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.R;

public abstract class BaseCameraActivity extends AppCompatActivity {

  boolean mIsRecording;
  private boolean VERBOSE = false;
  boolean mIsFrontCameraSupported = false;
  boolean mIsBackCameraSupported = false;
  boolean mHasRequiredSensors = false;


  /**
   * Closes the camera and finishes off the activity
   */
  protected abstract void closeCameraAndFinish();

  @Override
  public void onBackPressed() {
    if (VERBOSE) DLog.d("onBackPressed", "onBackPressed!");
    // Both conditions must hold, so a back camera without the required sensors still takes the
    // plain finish path.
    if ((mIsBackCameraSupported || mIsFrontCameraSupported) && mHasRequiredSensors)
      closeCameraAndFinish();
    else {
      finish();
      overridePendingTransition(R.anim.no_anim, R.anim.slide_out_bottom);
    }
  }

}
