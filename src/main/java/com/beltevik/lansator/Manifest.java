/*
 * Permission name constants, grouped in a nested permission class, for use in code.
 */
package com.beltevik.lansator;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.beltevik.lansator.permission.C2D_MESSAGE";
        public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
    }
}
