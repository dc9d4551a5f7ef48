/*
 * Lists every entry the filter picker offers. Values with type 1 are look filters shown in the
 * thumbnail strip and mapped to tone curves, and values with type 2 are adjustment tools shown in
 * the settings list with their drawable as the icon.
 */
package com.beltevik.lansator.filtering;

import com.beltevik.lansator.R;

import java.io.Serializable;

public enum FilterType implements Serializable {

    /**
     * Look filters carry drawable 0 because the picker shows a rendered thumbnail for them and
     * never reads their drawable.
     */
    DEFAULT(1, "Default", 0, 0),
    BAUDELAIRE(1, "Boudelaire", 0, 0),
    GINGER(1, "Ginger", 0, 0),
    BUKOWSKI(1, "Bukowski", 0, 0),
    EASTMAN(1, "Eastman", 0, 0),
    DOLORES(1, "Dolores", 0, 0),
    EMMA(1, "Emma", 0, 0),
    SUZANNE(1, "Suzanne", 0, 0),
    HORENSTEIN(1, "Horenstein", 0, 0),
    TRIM(2,"TRIM", R.drawable.baseline_content_cut_24, 99),
    BRIGHTNESS(2,"BRIGHTNESS",R.drawable.baseline_brightness_high_24, 1),
    CONTRAST(2,"CONTRAST",R.drawable.baseline_contraste_24, 2),
    SATURATION(2,"SATURATION",R.drawable.baseline_satiration_24, 3),
    SHARPEN(2,"SHARPEN",R.drawable.baseline_sharpen_24, -1),

    VIGNETTE(2,"VIGNETTE",R.drawable.baseline_vignette_24, 7),
    EXPOSURE(2,"EXPOSURE",R.drawable.baseline_exposure_24, 4),
    HIGHLIGHTS(2,"HIGHLIGHTS",R.drawable.baseline_highlights_24, 5),
    SHADOWS(2,"SHADOWS",R.drawable.baseline_water_24, 6),

    ;


    /**
     * The picker tests type against 1 or 2 to decide which list an entry goes into.
     */
    private final int type;
    private final String name;
    private int drawable;
    private final int key;

    FilterType(int type, String name, int drawable,int key) {
        this.type = type;
        this.name = name;
        this.drawable = drawable;
        this.key = key;
    }

    public int getDrawable() {
        return drawable;
    }

    public int getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }
}
