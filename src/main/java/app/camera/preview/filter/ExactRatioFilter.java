package app.camera.preview.filter;

import android.util.Size;

import app.camera2.TargetResolution;
import app.auth2.EncoderSelector;

/**
 * Filter that additionally requires the size to pass
 * {@link EncoderSelector#canEncode}.
 */
public class ExactRatioFilter extends SizeFilter {

  /**
   * Only sizes that pass the base ratio and range test reach the encoder check.
   */
  @Override
  public boolean matches(TargetResolution target, Size value) {
    // ratio and range limits come from the base filter
    return super.matches(target, value) && EncoderSelector.canEncode(value.getWidth(), value.getHeight());
  }
}
