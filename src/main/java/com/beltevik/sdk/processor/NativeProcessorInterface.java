/*
 * Connects Java code to the native vislib_jni library through one shared INSTANCE. For a
 * LansatorDescriptor it creates either an instance of a registered override class, built by
 * reflection with an extra parameter, or the default FrameExtractor. It also keeps the NEON
 * keypoint setting, passing each setter call on to native code so usesNEONKeypoints reports the
 * value last set from Java.
 */
package com.beltevik.sdk.processor;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.beltevik.sdk.common.ext.LansatorDescriptor;

import app.util.AppUtils;

import java.lang.reflect.Constructor;

import proguard.KeepNative;

/**
 * Static glue code to the native processor
 */
@KeepNative
public class NativeProcessorInterface {
    static {
        // Runs when the class is initialized, so the library is present before any native method
        // such as enableNEONKeypoints is called.
        System.loadLibrary("vislib_jni");
    }

    public static final String TAG = "NativeProcIF";

    public static NativeProcessorInterface INSTANCE = new NativeProcessorInterface();
    public Class<? extends FrameExtractorInterface> extractorOverride;
    public Object extractorOverrideParam;
    /**
     * Java-side copy of the NEON setting; it starts true and changes only through
     * setNEONKeypointDetection.
     */
    public boolean neonKeypoints = true;

    /**
     * The override applies to every later getFrameExtractor call until it is cleared or replaced;
     * param is passed unchanged as the second constructor argument.
     */
    public static void overrideFrameExtractor(@Nullable Class<? extends FrameExtractorInterface> e, @Nullable Object param) {
        INSTANCE.extractorOverride = e;
        INSTANCE.extractorOverrideParam = param;
    }

    public static void clearExtractorOverride() {
        INSTANCE.extractorOverride = null;
        INSTANCE.extractorOverrideParam = null;
    }

    public static FrameExtractorInterface getFrameExtractor(@NonNull LansatorDescriptor lansator) {
        if (INSTANCE.extractorOverride != null) {
            // Read before the try so the warning can name the class; getCanonicalName may be null
            // for anonymous or local classes.
            final String name = INSTANCE.extractorOverride.getCanonicalName();
            try {
                // The override must declare a constructor whose first parameter is exactly the
                // runtime class of lansator, not a supertype, followed by Object.
                Constructor<? extends FrameExtractorInterface> constr = INSTANCE.extractorOverride.getDeclaredConstructor(lansator.getClass(), Object.class);
                if (constr == null)
                    throw new NoSuchMethodException("Constructor was null");
                return constr.newInstance(lansator, INSTANCE.extractorOverrideParam);
            } catch (Exception e) {
                // Any reflection failure, such as a missing constructor or an exception thrown
                // inside it, ends in a null return rather than the default extractor, so callers
                // must handle null.
                AppUtils.warn(TAG, "Cannot instantiate FrameExtractor override for " + name + ": " + e);
                return null;
            }
        } else {
            return new FrameExtractor(lansator);
        }
    }

    // setter
    public static void setNEONKeypointDetection(boolean neon) {
        INSTANCE.neonKeypoints = neon;
        // The Java copy is updated before the native side.
        enableNEONKeypoints(neon);
    }

    @Keep
    public static boolean usesNEONKeypoints() {
        return INSTANCE.neonKeypoints;
    }

    // native methods
    public static native void enableNEONKeypoints(boolean enabled);
}
