package proguard;

/**
 * Marks a class whose members the native libraries reach by name, so a shrinker keeps them.
 */
public @interface KeepNative {
}
