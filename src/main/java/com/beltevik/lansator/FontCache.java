package com.beltevik.lansator;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces read from the app's assets, each path once; null when the asset can't be read.
 */
public class FontCache {
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public static synchronized Typeface get(String name, Context context) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), name);
            } catch (RuntimeException e) {
                return null;
            }
            cache.put(name, typeface);
        }
        return typeface;
    }
}
