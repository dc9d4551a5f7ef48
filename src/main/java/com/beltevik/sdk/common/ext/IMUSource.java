/*
 * Keeps a caller-supplied attitude array next to a native IMU source that is created on
 * construction, deleted by close(), and also deleted through finalize() on garbage collection.
 */
package com.beltevik.sdk.common.ext;

import com.beltevik.sdk.ar.impl.ARAndroidIMUSource;

import proguard.KeepNative;

@KeepNative
public class IMUSource {

    public float[] attitude;
    public ARAndroidIMUSource nativeSource;

    public IMUSource() {
        nativeSource = new ARAndroidIMUSource();
    }

    public void close() {
        nativeSource.delete();
    }

    @Override
    public void finalize() {
        close();
    }

    /**
     * Pass all attitude from the IMU
     */
    public void setAttitude(float[] attitude) {
        // Only the reference is stored, so later writes to the caller's array show through
        // getAttitude().
        this.attitude = attitude;
    }

    public float[] getAttitude() {
        return attitude;
    }

    public ARAndroidIMUSource getNativeSource() {
        return nativeSource;
    }
}
