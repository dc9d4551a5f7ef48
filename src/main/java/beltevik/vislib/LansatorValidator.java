package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class LansatorValidator {
  /**
   * Unwraps the lansator to its native handle. The native call returns ValidationResult entries, each
   * with a name and a result.
   */
  public static LansatorRecordingLogic.ValidationResult[] validateUnprocessedLansator(Lansator unprocessed_lansator, String
      directory) {
    return validateUnprocessedLansatorNative(Lansator.getCPtr(unprocessed_lansator), directory);
  }

  public static native LansatorRecordingLogic.ValidationResult[] validateUnprocessedLansatorNative(long unprocessed_lansator, String
      directory);
}
