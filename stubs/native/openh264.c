/*
 * Stand-in for libopenh264, the H.264 codec that vislib_jni links against. It can't be had here and
 * no Java code calls into it directly (VideoEnc only loads it before vislib_jni), so this library is
 * empty: it exists so that System.loadLibrary("openh264") finds it.
 */
