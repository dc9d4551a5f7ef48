/*
 * Handles one camera recording event as a Runnable. On a completed capture it passes the event's
 * recorded item and the last known background-service location, when there is one, to
 * ExifLocation.writeLocation, then posts a Signal on the app event bus. On a failed capture it
 * shows a short toast near the top, if the fragment and its context are still usable. After either
 * outcome the camera preview is enabled again.
 */
package app.camera;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import app.feed2.ExifLocation;
import app.model.Signal;
import app.model2.LocationInfo;
import app.util.ViewUtils;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.services.location.LansatorLocationBackgroundService;
import com.beltevik.sdk.camerax.events.CameraRecordingEvent;
import com.beltevik.sdk.camerax.model.CaptureEvent;

import app.util.AppUtils;

public final class CaptureResultTask implements Runnable {
  public final CameraFragment target;
  public final CameraRecordingEvent event;

  public CaptureResultTask(CameraFragment target, CameraRecordingEvent event) {
    this.target = target;
    this.event = event;
  }

  @Override
  public final void run() {
    CameraFragment fragment = target;

    // Assumes the event is a CameraRecordingEvent.CaptureEvent; any other subtype throws
    // ClassCastException. A null status returns before the preview is re-enabled.
    CaptureEvent.CaptureStatus status = ((CameraRecordingEvent.CaptureEvent) event).getEvent().getCaptureStatus();
    if (status == null) {
      return;
    }

    switch (status) {
      case CAPTURE_COMPLETED:
        // Read at completion time, so the file gets wherever the device was last reported, not
        // where the capture began.
        LocationInfo location = LansatorLocationBackgroundService.lastLocation;
        if (location != null) {
          ExifLocation.writeLocation(((CameraRecordingEvent.CaptureEvent) event).getEvent().getRecordedLansatorLocation(), location);
        }
        AppController.eventBus.post(new Signal());
        break;

      case CAPTURE_FAILED:
        if (AppUtils.isFragmentAlive(fragment)) {
          Context context = fragment.getContext();
          String message = fragment.getString(R.string.m_CAMERACONTROLLER_ENOUGH_DATA_2);

          if (AppUtils.isValidContext(context) && message != null) {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, ViewUtils.dpToPx(64.0F));
            toast.show();
          }
        }
        break;

      // Statuses such as CAPTURE_IN_PROGRESS return early and leave the preview disabled.
      default:
        return;
    }

    // This undoes the setEnabled(false) done when capture started, so touch works again after
    // success or failure.
    CameraFragment.getCameraPreview(fragment).setEnabled(true);
  }
}
