package com.beltevik.sdk.camerax.internal.utils;

import app.render.encode.EncoderThread;

import beltevik.vislib.LansatorFrameInformation;
import beltevik.vislib.LansatorFrameInformationVec;

import java.util.List;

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

    /** Keeps the infos of the frames the encoder took, dropping those of frames it never got. */
    public static void fillFrameInfos(List<LansatorFrameInformation> frameInfos, EncoderThread encoder) {
        while (frameInfos.size() > encoder.inputFrameCount) {
            frameInfos.remove(frameInfos.size() - 1);
        }
    }
}
