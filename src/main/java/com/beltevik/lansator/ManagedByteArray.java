/*
 * Wraps a byte buffer with an in-use flag and an id; close() only clears the flag so the buffer
 * can be reused, while destroy() also drops the array.
 */
package com.beltevik.lansator;

public class ManagedByteArray {
  private static final String TAG = "ManagedByteArray";
  private static boolean VERBOSE = false;

  public ManagedByteArray() {
    data = null;
    inUse = false;
    id = -1;
  }
  public byte[] data;
  public boolean inUse;
  public int id;

  /** Marks the object as decrefed so it can be reused */
  public void close() {
    inUse = false;
    if (VERBOSE)
      DLog.w(TAG, "Close() called on buffer with id: " + id);
  }

  public void destroy() {
    if (VERBOSE)
      DLog.w(TAG, "Destroying buffer with id: " + id + " size: " + data.length);
    inUse = false;
    // Dropping the reference lets the array be garbage collected unless something else still holds
    // it.
    data = null;
  }
}
