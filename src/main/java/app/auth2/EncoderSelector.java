package app.auth2;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.os.Build;

import app.device.DeviceCapabilities;
import app.util.AppUtils;

/**
 * Chooses a video encoder profile and probes GL support; all results are static and shared across
 * callers.
 */
@SuppressWarnings("WeakerAccess, FieldCanBeLocal")
public class EncoderSelector {

    /**
     * A simple class for specifying the media properties associated with an encoder profile.
     */
    public static class EncoderProfile {

        // Base media format
        public MediaFormat format = null;
        // Profile and level
        public MediaCodecInfo.CodecProfileLevel profileLevel;
        // Codec info
        public MediaCodecInfo codecInfo;
        // MIME type
        public String mime;
        // Target bitrate
        public Integer bitrate;
        // Width and height
        public int width, height;

        /*
         * Constructor
         */
        public EncoderProfile(MediaCodecInfo.CodecProfileLevel profileLevel, MediaCodecInfo codecInfo,
                              MediaFormat format, String mime, int width, int height, Integer bitrate) {
            this.profileLevel = profileLevel;
            this.codecInfo = codecInfo;
            this.mime = mime;
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
            // configure runs last so the mime, size and bitrate fields it copies into the format
            // are already set.
            configure(format);
        }

        /**
         * Stores targetFormat and writes mime, size and, when present, bitrate into it; a null
         * format is kept as null and nothing is written.
         */
        public final void configure(MediaFormat targetFormat) {
            // Save a reference
            format = targetFormat;
            if (format != null) {
                // Set the mime type and resolution
                format.setString(MediaFormat.KEY_MIME, mime);
                format.setInteger(MediaFormat.KEY_WIDTH, width);
                format.setInteger(MediaFormat.KEY_HEIGHT, height);
                if (bitrate != null) {
                    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                }
                // Set the quality
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // KEY_QUALITY exists only from API 28, hence the version guard.
                    format.setInteger(MediaFormat.KEY_QUALITY, 100);
                }
            }
        }
    }


    /**
     * Identify and configure the most suitable codec profile for a device given an input resolution.
     *
     * @param width Base width for the codec.
     * @param height Base height for the codec.
     * @param bitrate Optional: Force a given bitrate
     * @return A full encoder profile. Throws an IllegalStateException if none is found.
     */
    public static EncoderProfile selectEncoder(int width, int height, Integer bitrate) {

        // Get the set of installed codecs
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfoArray = mediaCodecList.getCodecInfos();

        // Try to find a suitable baseline profile codec
        EncoderProfile profile = findEncoder(mediaCodecInfoArray, MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, MediaCodecInfo.CodecProfileLevel.AVCLevel41,
                width, height, bitrate != null ? bitrate : 8*1024*1024);
        // When no bitrate is forced the default is 8*1024*1024 = 8,388,608 bps. The
        // createVideoFormat branch only runs when the codec's default format was null.
        if (profile != null) {
            MediaFormat format = profile.format;
            applyProfile(profile, format == null
                    ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height) : format);
            return profile;
        }

        // If we reach this point, our phone does not allow encoding this file's resolution. Abort safely.
        AppUtils.log("HAL", "Could not identify a compatible encoder profile for this phone");
        // This method never returns null; callers such as canEncode catch this exception instead.
        throw new IllegalStateException("Could not identify a compatible encoder profile for this phone");
    }

    /**
     * Identify and configure the best codec profile for a device given an input resolution.
     * HEVC is tried first where enabled, then AVC High Profile, then AVC Main Profile, and finally
     * the baseline profile of {@link #selectEncoder(int, int, Integer)}.
     *
     * @param width Base width for the codec.
     * @param height Base height for the codec.
     * @param bitrate Optional: Force a given bitrate
     * @return A full encoder profile. Throws an IllegalStateException if none is found.
     */
    public static EncoderProfile selectBestEncoder(int width, int height, Integer bitrate) {

        // Get the set of installed codecs
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] mediaCodecInfoArray = mediaCodecList.getCodecInfos();

        // First try HEVC, if the device allows it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && DeviceCapabilities.getInstance().pehEnabled) {
            // HEVC needs API 24 and the device flag; its default bitrate is 20*1024*1024 =
            // 20,971,520 bps.
            EncoderProfile profile = findEncoder(mediaCodecInfoArray, MediaFormat.MIMETYPE_VIDEO_HEVC,
                    MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, MediaCodecInfo.CodecProfileLevel.HEVCHighTierLevel41,
                    width, height, bitrate != null ? bitrate : 20*1024*1024);
            if (profile != null) {
                MediaFormat format = profile.format;
                applyProfile(profile, format == null
                        ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, width, height) : format);
                return profile;
            }
        }

        // Then try a high profile AVC codec
        EncoderProfile highProfile = findEncoder(mediaCodecInfoArray, MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, MediaCodecInfo.CodecProfileLevel.AVCLevel42,
                width, height, bitrate != null ? bitrate : 25*1024*1024);
        // High profile asks for level 4.2 with a default of 25*1024*1024 = 26,214,400 bps.
        if (highProfile != null) {
            MediaFormat format = highProfile.format;
            applyProfile(highProfile, format == null
                    ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height) : format);
            return highProfile;
        }

        // Then try a main profile AVC codec
        EncoderProfile mainProfile = findEncoder(mediaCodecInfoArray, MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaCodecInfo.CodecProfileLevel.AVCProfileMain, MediaCodecInfo.CodecProfileLevel.AVCLevel41,
                width, height, bitrate != null ? bitrate : 20*1024*1024);
        // Main profile asks for level 4.1 with the same 20,971,520 bps default as HEVC.
        if (mainProfile != null) {
            MediaFormat format = mainProfile.format;
            applyProfile(mainProfile, format == null
                    ? MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height) : format);
            return mainProfile;
        }

        // Fall back to the baseline profile
        return selectEncoder(width, height, bitrate);
    }

    /**
     * Guards the one-time codec scan in hasHighProfileAvc; the two flags below hold its cached
     * result.
     */
    public static final Object lock = new Object();
    public static volatile boolean codecsChecked = false;
    public static boolean highProfileSupported = false;

    /**
     * Check whether the first codec supporting AVC offers High Profile (or above). The result is cached.
     */
    public static boolean hasHighProfileAvc() {
        // Fast path once the scan has run; the flag is checked again under the lock so only one
        // thread scans.
        if(codecsChecked) {
            return highProfileSupported;
        }

        synchronized (lock){
            if(codecsChecked) {
                return highProfileSupported;
            }

            // Uses the global codec list, decoders included, unlike findEncoder.
            int numCodecs = MediaCodecList.getCodecCount();
            boolean supported = false;
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                String[] types = info.getSupportedTypes();
                boolean found = false;
                for (int k = 0; k < types.length && !found; k++) {
                    if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(types[k])) {
                        found =  true;
                    }
                }
                if (!found) {
                    continue;
                }

                MediaCodecInfo.CodecCapabilities cap =
                        info.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);

                for (MediaCodecInfo.CodecProfileLevel pl : cap.profileLevels) {
                    // Relies on profile constants beyond AVCProfileHigh being numerically larger,
                    // so any of them counts as supported, except constrained baseline.
                    if (pl.profile >= MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
                            && pl.profile != MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline) {
                        supported = true;
                        break;
                    }
                }

                // Only the first codec listing AVC is inspected, whether or not it offered High
                // Profile.
                break;
            }

            highProfileSupported = supported;
            codecsChecked = true;
            return supported;
        }
    }

    /**
     * Return a reference to an encoder profile given a list of installed codecs, mime type, and required
     * profile, level, and resolution. If not a null reference is returned.
     */
    public static EncoderProfile findEncoder(MediaCodecInfo[] codecList, String mime, int profile, int profileLevel,
                                             int width, int height, int bitrate) {

        // The loop does not stop at a match, so the last eligible codec in codecList wins.
        MediaCodecInfo foundCodecInfo = null;
        MediaCodecInfo.CodecCapabilities foundCodecCap = null;
        MediaCodecInfo.CodecProfileLevel foundProfileLevel = null;

        // Loop through each available codec
        for (MediaCodecInfo codecInfo : codecList) {

            // Ignore ineligible codecs
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                // isHardwareAccelerated exists only from API 29; older versions instead skip one
                // codec by its exact name.
                if (!codecInfo.isEncoder() || !codecInfo.isHardwareAccelerated()) {
                    continue;
                }
            } else {
                if (!codecInfo.isEncoder() || codecInfo.getName().compareTo("c2.android.hevc.decoder") == 0) {
                    continue;
                }
            }

            // Check if the mime type matches
            try {
                // Any exception while probing a codec skips that codec only.
                String[] types = codecInfo.getSupportedTypes();
                boolean valid = false;
                for (int j = 0; j < types.length && !valid; j++) {
                    if (mime.equals(types[j])) {
                        valid = true;
                    }
                }
                if (!valid) {
                    continue;
                }

                // Check if the width and height are valid
                MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(mime);
                if(codecCapabilities == null) {
                    continue;
                }

                // The size must be encodable at 30 fps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        !codecCapabilities.getVideoCapabilities().areSizeAndRateSupported(width, height, 30.0f)) {
                    continue;
                }

                // Check if multiple instances will be allowed
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && codecCapabilities.getMaxSupportedInstances() <= 1) {
                    // Codecs allowing only one instance are skipped, so at least two can run at
                    // once.
                    continue;
                }

                // Check if the bitrate is valid
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        !codecCapabilities.getVideoCapabilities().getBitrateRange().contains(bitrate)) {
                    // A bitrate outside the codec's range skips the codec rather than being
                    // clamped.
                    continue;
                }

                // Loop through capability profiles
                for (MediaCodecInfo.CodecProfileLevel pl : codecCapabilities.profileLevels) {
                    // Any level at or above the requested one matches; the first match within a
                    // codec is used.
                    if (pl.profile == profile && pl.level >= profileLevel) {
                        foundCodecCap = codecCapabilities;
                        foundProfileLevel = pl;
                        foundCodecInfo = codecInfo;
                        // Lowers the recorded level to the requested one, so KEY_LEVEL carries
                        // profileLevel rather than the codec maximum.
                        foundProfileLevel.level = profileLevel;
                        break;
                    }
                }
            }
            catch (Exception ignored) {
                // Do nothing
            }
        }

        // If a profile is found, return the encoder profile
        if (foundProfileLevel != null) {
            // The format starts from the codec default, then configure writes mime, size and
            // bitrate into it.
            return new EncoderProfile(foundProfileLevel, foundCodecInfo,
                    foundCodecCap.getDefaultFormat(), mime, width, height, bitrate);
        }

        return null;
    }

    /**
     * Given a reference to a encoder profile and a media format, apply the profile's info onto
     * the media format.
     */
    public static void applyProfile(EncoderProfile encoderProfile, MediaFormat format) {
        // KEY_PROFILE and KEY_LEVEL are set only from API 23; configure then stores this format as
        // the profile's format.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_PROFILE, encoderProfile.profileLevel.profile);
            format.setInteger(MediaFormat.KEY_LEVEL, encoderProfile.profileLevel.level);
        }
        encoderProfile.configure(format);
    }

    /**
     * Return true if encoding is available for a given width and height.
     */
    public static boolean canEncode(int width, int height) {
        boolean canEncode = false;
        try {
            // selectEncoder throws when nothing fits, so any exception means false; only the
            // baseline AVC path is tried.
            canEncode = selectEncoder(width, height, null) != null;
        } catch (Exception ignored) {
            // Do nothing
        }
        return canEncode;
    }

    /**
     * GL version (0: no GPU acceleration, 1, 2, 3: GLES version)
     */
    public static int glVersion = -1;

    /**
     * Query and cache the GL version for this device.
     */
    public static synchronized int queryGlVersion() {
        // Return a cached version, if possible
        if(glVersion != -1) {
            return glVersion;
        }

        // Get an EGL display
        EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        // If we have a valid display
        if(display != EGL14.EGL_NO_DISPLAY) {
            // Initialize EGL
            int[] version = new int[2];
            // EGL writes its major and minor version into version[0] and version[1].
            if(EGL14.eglInitialize(display, version, 0, version, 1)) {
                // Test support for each renderable type
                for(int v = 3; v >= 1; v--) {
                    // Set the appropriate attributes for the given OpenGL version
                    int[] configAttribs = {
                            EGL14.EGL_RED_SIZE, 8,
                            EGL14.EGL_GREEN_SIZE, 8,
                            EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_ALPHA_SIZE, 8,
                            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_RENDERABLE_TYPE, -1,
                            EGL14.EGL_NONE
                    };
                    int[] contextAttribs = {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, -1,
                            EGL14.EGL_NONE
                    };
                    // Index 11 holds the EGL_RENDERABLE_TYPE value, set per version; versions run
                    // from 3 down so the highest working one is recorded.
                    switch (v) {
                        case 3: {
                            configAttribs[11] = EGLExt.EGL_OPENGL_ES3_BIT_KHR;
                            break;
                        }
                        case 2: {
                            configAttribs[11] = EGL14.EGL_OPENGL_ES2_BIT;
                            break;
                        }
                        default: {
                            configAttribs[11] = EGL14.EGL_OPENGL_ES_BIT;
                            break;
                        }
                    }

                    // Choose a reasonable config for a given renderable type
                    EGLConfig[] configs = new EGLConfig[1];
                    int[] numConfigs = new int[1];
                    // Asks for at most one RGBA 8888 pbuffer config.
                    boolean hasConfig = EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0,
                            1, numConfigs, 0);

                    // If we have a reasonable config, create a context
                    if(hasConfig && numConfigs[0] > 0) {
                        // Index 1 holds the EGL_CONTEXT_CLIENT_VERSION value.
                        contextAttribs[1] = v;
                        EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                                contextAttribs, 0);

                        // If we have a valid context, record the version
                        if(context != null && !EGL14.EGL_NO_CONTEXT.equals(context)) {
                            // The context only probes support and is destroyed at once.
                            glVersion = v;
                            EGL14.eglDestroyContext(display, context);
                            break;
                        }
                    }
                }
            }
        }

        // It is better to return a preset value than keep querying GL, so make this permanent
        if(glVersion == -1) {
            // 0 is cached too, so a device without GL is probed only once.
            glVersion = 0;
        }

        // Clean up EGL context, if any
        if(display != EGL14.EGL_NO_DISPLAY) {
            // Releases this thread's EGL state before terminating the display initialized above.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }

        return glVersion;
    }
}
