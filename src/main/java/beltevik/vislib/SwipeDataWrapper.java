/*
 * Wraps a native swipe data record held in cPtr. The setters and saveToDataFile pass the pointer,
 * together with this object, to static native methods, and delete or finalize releases it. cMemOwn
 * records whether this wrapper must free the native object: the no-argument constructor creates
 * one and owns it, while the two-argument constructor adopts a given pointer with the given
 * ownership.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class SwipeDataWrapper
{
	public transient boolean cMemOwn;
	public transient long cPtr;

    public SwipeDataWrapper()
    {
	  this.cPtr = create();
	  this.cMemOwn = true;
    }

    public SwipeDataWrapper(long cPtr, boolean cMemOwn)
    {
      this.cMemOwn = cMemOwn;
      this.cPtr = cPtr;
    }


  /**
   * cMemOwn is cleared before the native delete and cPtr is zeroed afterwards, so a second call,
   * or finalize after an explicit delete, does nothing. cPtr is zeroed even when the object is not
   * owned.
   */
  public synchronized void delete()
  {
    if (cPtr != 0) {
      if (cMemOwn) {
        cMemOwn = false;
        delete(cPtr);
      }
      cPtr = 0;
    }
  }

  @Override
  public void finalize()
  {
    delete();
  }

  public boolean saveToDataFile(String filepath)
  {
	  return saveToDataFile(this.cPtr, this, filepath);
  }

  public void setAppVersion(String appversion)
  {
	  setAppVersion(this.cPtr, this, appversion);
  }

  public void setDeviceId(String id)
  {
	  setDeviceId(this.cPtr, this, id);
  }

  public void setHeight(int height)
  {
	  setHeight(this.cPtr, this, height);
  }

  public void setId(String id)
  {
	  setId(this.cPtr, this, id);
  }

  public void setType(String type)
  {
	  setType(this.cPtr, this, type);
  }

  public void setWidth(int width)
  {
	  setWidth(this.cPtr, this, width);
  }

  public static long getCPtr(SwipeDataWrapper obj)
  {
    // A null wrapper maps to 0, so callers can pass an absent object to native code.
    return (obj == null) ? 0 : obj.cPtr;
  }

	public final native static long create();
	public final native static long delete(long cptr);

	public final native static boolean saveToDataFile(long cptr, SwipeDataWrapper datawrapper, String filepath);
	public final native static void setAppVersion(long cptr, SwipeDataWrapper datawrapper, String appversion);
	public final native static void setDeviceId(long cptr, SwipeDataWrapper datawrapper, String deviceid);
	public final native static void setHeight(long cptr, SwipeDataWrapper datawrapper, int height);
	public final native static void setId(long cptr, SwipeDataWrapper datawrapper, String id);
	public final native static void setType(long cptr, SwipeDataWrapper datawrapper, String type);
	public final native static void setWidth(long cptr, SwipeDataWrapper datawrapper, int width);


}
