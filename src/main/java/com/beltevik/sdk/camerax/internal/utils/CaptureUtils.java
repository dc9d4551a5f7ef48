package com.beltevik.sdk.camerax.internal.utils;

import beltevik.vislib.LansatorFrameInformationVec;

/** Figures taken from a finished capture's frames. */
public class CaptureUtils {

    /** Frames a second over the capture (first to last frame); 0 with fewer than two frames. */
    public static double averageFrameRate(LansatorFrameInformationVec frames) {
        if (frames == null || frames.size() < 2) {
            return 0;
        }
        double seconds = frames.get((int) frames.size() - 1).timestamp_in_seconds - frames.get(0).timestamp_in_seconds;
        return seconds > 0 ? (frames.size() - 1) / seconds : 0;
    }
}
