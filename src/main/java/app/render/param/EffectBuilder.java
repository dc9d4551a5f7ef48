/*
 * create builds a fresh instance of each of 17 known controls, eight tone curves and nine
 * adjustments. It returns the first one whose getName equals the stored name, with the stored
 * value set. Because every call builds new instances, the returned control is never shared with an
 * earlier caller. The controls that don't match are simply dropped.
 */
package app.render.param;

import com.beltevik.sdk.common.ext.filter.BlurFilter;
import com.beltevik.sdk.common.ext.filter.BoudelaireToneCurve;
import com.beltevik.sdk.common.ext.filter.BrightnessFilter;
import com.beltevik.sdk.common.ext.filter.BukowskiToneCurve;
import com.beltevik.sdk.common.ext.filter.ContrastFilter;
import com.beltevik.sdk.common.ext.filter.DoloresToneCurve;
import com.beltevik.sdk.common.ext.filter.EastmanToneCurve;
import com.beltevik.sdk.common.ext.filter.EmmaToneCurve;
import com.beltevik.sdk.common.ext.filter.ExposureFilter;
import com.beltevik.sdk.common.ext.filter.GingerToneCurve;
import com.beltevik.sdk.common.ext.filter.HighlightsFilter;
import com.beltevik.sdk.common.ext.filter.HorensteinToneCurve;
import com.beltevik.sdk.common.ext.filter.SaturationFilter;
import com.beltevik.sdk.common.ext.filter.ShadowsFilter;
import com.beltevik.sdk.common.ext.filter.SharpenFilter;
import com.beltevik.sdk.common.ext.filter.SuzanneToneCurve;
import com.beltevik.sdk.common.ext.filter.VignetteFilter;

/**
 * Makes the control stored under a name in a lansator's metadata (the selected tone filter and
 * the adjustment list).
 */
public class EffectBuilder {

    /**
     * Returns null for an unknown name (e.g. "raw").
     */
    public Parameter create(String name, float value) {
        // The array is rebuilt on each call, so every result is a new object with its own value.
        for (Parameter p : new Parameter[]{
                new BoudelaireToneCurve(), new BukowskiToneCurve(), new DoloresToneCurve(),
                new EastmanToneCurve(), new EmmaToneCurve(), new GingerToneCurve(),
                new HorensteinToneCurve(), new SuzanneToneCurve(),
                new BlurFilter(), new BrightnessFilter(), new ContrastFilter(), new ExposureFilter(),
                new HighlightsFilter(), new SaturationFilter(), new ShadowsFilter(),
                new SharpenFilter(), new VignetteFilter()}) {
            // The match is exact and case-sensitive, and the first match in array order wins. A
            // null name never matches, since equals(null) is false.
            if (p.getName().equals(name)) {
                // The value is stored as given, with no clamping to the min/max range. It also
                // marks the value as set, so getValue returns it instead of the default.
                p.setRawValue(value);
                return p;
            }
        }
        // An unknown or null name gives null, and the caller has to handle that.
        return null;
    }
}
