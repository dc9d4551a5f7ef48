package beltevik.vislib;

import proguard.KeepNative;

/**
 * Where a lansator was taken: coordinates, the place name and the address. It is part of its
 * Lansator's native object, so it holds that Lansator while in use.
 */
@KeepNative
public class LansatorPlacemark {
  public transient long cPtr;
  public final Lansator owner;

  public LansatorPlacemark(long cPtr, Lansator owner) {
    this.cPtr = cPtr;
    this.owner = owner;
  }

  public float getLatitude() {
    return getLatitude(cPtr);
  }

  public void setLatitude(float value) {
    setLatitude(cPtr, value);
  }

  public float getLongitude() {
    return getLongitude(cPtr);
  }

  public void setLongitude(float value) {
    setLongitude(cPtr, value);
  }

  public String getPreferred_location() {
    return getPreferred_location(cPtr);
  }

  public void setPreferred_location(String value) {
    setPreferred_location(cPtr, value);
  }

  /** The address is copied into the placemark. */
  public void setAddress(LansatorAddress address) {
    setAddress(cPtr, LansatorAddress.getCPtr(address));
  }

  public static native float getLatitude(long cPtr);
  public static native void setLatitude(long cPtr, float value);
  public static native float getLongitude(long cPtr);
  public static native void setLongitude(long cPtr, float value);
  public static native String getPreferred_location(long cPtr);
  public static native void setPreferred_location(long cPtr, String value);
  public static native void setAddress(long cPtr, long address);
}
