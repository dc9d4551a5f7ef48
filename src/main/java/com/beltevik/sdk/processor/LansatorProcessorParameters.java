/*
 * Holds processor settings as typed entries in the RenderValues map handed to RenderNode, under
 * four keys: zoom mode, loop closure, forced loop-closure check and cache. Each nested subclass
 * fills all four keys in its constructor to form one preset. forPreset maps a preset name to one
 * of these classes and reuses the object it is given when that object already has the matching
 * class. The boolean getters treat a missing entry as false, while getZoomMode returns null when
 * the key is unset.
 */
package com.beltevik.sdk.processor;

import androidx.annotation.NonNull;

import app.lansator.core.TypedKey;

import app.render.values.RenderNode;
import app.render.values.RenderValues;

import beltevik.vislib.LansatorProcessorWrapper.ZoomMode;

import app.util.AppUtils;

public class LansatorProcessorParameters extends RenderNode {

    /**
     * Key for the zoom mode that getZoomMode reads; every preset subclass sets it to FULL or NONE.
     */
    @NonNull
    public static final TypedKey<ZoomMode> zoomMode = new TypedKey<>("com.beltevik.sdk.processor.zoommode");

    @NonNull
    public static final TypedKey<Boolean> forceCheckLoopClosure = new TypedKey<>("com.beltevik.sdk.processor.force_check_loop_closure");
    @NonNull
    public static final TypedKey<Boolean> loopClosure = new TypedKey<>("com.beltevik.sdk.processor.loop_closure");

    @NonNull
    public static final TypedKey<Boolean> lansatorCache = new TypedKey<>("com.beltevik.sdk.processor.lansator_cache");

    public LansatorProcessorParameters(@NonNull RenderValues values) {
        super(values);
    }

    /**
     * Names are matched with exact, case-sensitive equals, so "Car" or a null preset reaches the
     * default branch; a null preset causes no exception because each literal is the receiver.
     * Example: forPreset("car", new Stab3dParameters()) returns a new CarParameters, while
     * forPreset("car", carParams) returns carParams itself.
     */
    @NonNull
    public static LansatorProcessorParameters forPreset(@NonNull String preset, LansatorProcessorParameters existingParameters) {
        // Parameter objects that do not belong to a known preset are replaced by the
        // default parameters; a warning is logged in that case.

        if ("car".equals(preset)) {
            // instanceof is false for null, so passing no existing object always yields a fresh
            // preset object.
            if (existingParameters instanceof CarParameters)
                return existingParameters;
            else
                return new CarParameters();
        } else if ("stab3d".equals(preset)) {
            if (existingParameters instanceof Stab3dParameters)
                return existingParameters;
            else
                return new Stab3dParameters();
        } else if ("turntable".equals(preset)) {
            if (existingParameters instanceof TurntableParameters)
                return existingParameters;
            else
                return new TurntableParameters();
        } else if ("portrait".equals(preset)) {
            if (existingParameters instanceof PortraitParameters)
                return existingParameters;
            else
                return new PortraitParameters();
        } else {
            // default preset & custom parameters
            if (!(existingParameters instanceof DefaultParameters)) {
                // A null existing object is replaced by defaults without logging; only a non-null
                // object of another class, such as a CarParameters passed with an unknown name,
                // produces the warning.
                if (existingParameters != null)
                    AppUtils.warn("LansatorProcessorParameters", "Prevented usage of custom parameters as not in DEBUG");
                existingParameters = new DefaultParameters();
            }
            return existingParameters;
        }
    }

    public boolean isLansatorCache() {
        // The lookup can return null when the key was never put; the null check then yields false
        // instead of a NullPointerException from unboxing.
        Boolean value = values.lookup(lansatorCache);
        return (value != null) && value;
    }

    public boolean isLoopClosure() {
        Boolean value = values.lookup(loopClosure);
        return (value != null) && value;
    }

    public boolean isForceCheckLoopClosure() {
        Boolean value = values.lookup(forceCheckLoopClosure);
        return (value != null) && value;
    }

    /**
     * Unlike the boolean getters there is no fallback here, so this returns null when zoomMode was
     * never put.
     */
    public ZoomMode getZoomMode() {
        return values.lookup(zoomMode);
    }

    /**
     * Baseline preset: full zoom, with loop closure, its forced check and the cache all turned
     * off.
     */
    public static final class DefaultParameters extends LansatorProcessorParameters {

        public DefaultParameters() {
            super(new RenderValues());

            values.put(zoomMode, ZoomMode.FULL);
            values.put(loopClosure, false);
            values.put(forceCheckLoopClosure, false);
            values.put(lansatorCache, false);
        }
    }

    /**
     * Differs from the default preset only by enabling loop closure.
     */
    public static final class CarParameters extends LansatorProcessorParameters {

        public CarParameters() {
            super(new RenderValues());

            values.put(zoomMode, ZoomMode.FULL);
            values.put(loopClosure, true);
            values.put(forceCheckLoopClosure, false);
            values.put(lansatorCache, false);
        }
    }

    /**
     * Same as the car preset plus the cache.
     */
    public static final class Stab3dParameters extends LansatorProcessorParameters {

        public Stab3dParameters() {
            super(new RenderValues());

            values.put(zoomMode, ZoomMode.FULL);
            values.put(loopClosure, true);
            values.put(forceCheckLoopClosure, false);
            values.put(lansatorCache, true);
        }
    }

    /**
     * Turntable and portrait put identical values (no zoom, all three flags on); they stay
     * separate classes so forPreset can tell which preset an object belongs to.
     */
    public static final class TurntableParameters extends LansatorProcessorParameters {

        public TurntableParameters() {
            super(new RenderValues());

            values.put(zoomMode, ZoomMode.NONE);
            values.put(loopClosure, true);
            values.put(forceCheckLoopClosure, true);
            values.put(lansatorCache, true);
        }
    }

    public static final class PortraitParameters extends LansatorProcessorParameters {

        public PortraitParameters() {
            super(new RenderValues());

            values.put(zoomMode, ZoomMode.NONE);
            values.put(loopClosure, true);
            values.put(forceCheckLoopClosure, true);
            values.put(lansatorCache, true);
        }
    }
}
