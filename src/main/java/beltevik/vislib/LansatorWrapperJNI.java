/*
 * An empty class, kept by the @KeepNative annotation, with no members.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class LansatorWrapperJNI {
}
