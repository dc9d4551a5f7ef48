/*
 * Extends the native-backed VideoEncoder with an MP4 writer built on MediaMuxer. initMuxer creates
 * the muxer, adds one AVC video track and starts it. Each encoded frame then goes to that track
 * through addFrameToMuxer. stopMuxer stops and releases the muxer and closes outputStream if one
 * is set. The calls must come in that order, since writing needs the track index and a started
 * muxer.
 */
package com.beltevik.lansator;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import beltevik.vislib.VideoEncoder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class VideoEnc extends VideoEncoder {
    static {
        // Both native libraries are loaded once, in this order, when the class is first
        // initialised.
        System.loadLibrary("openh264");
        System.loadLibrary("vislib_jni");
    }
    private static final boolean VERBOSE = false;
    private static final String MIME_TYPE = "video/avc";
    private static String TAG = "VideoEnc";
    MediaMuxer mMuxer;
    MediaCodec.BufferInfo info;
    /**
     * Holds -1 until initMuxer adds the track.
     */
    int mTrackIndex = -1;
    /**
     * Tracks whether stop may be called, because MediaMuxer.stop throws if the muxer never
     * started.
     */
    private boolean mMuxerStarted = false;
    FileOutputStream outputStream = null;

    public void addFrameToMuxer(MediaCodec.BufferInfo info, ByteBuffer encodedData) {
        // The info argument gives the offset, size, timestamp and flags of the sample within
        // encodedData.
        mMuxer.writeSampleData(mTrackIndex, encodedData, info);
    }

    public void initMuxer(String filePath, int maxBitRate, int frameRate,
                          int imageWidth, int imageHeight, int keyFrameInterval) {
        // Setup MediaMuxer.
        try {
            mMuxer = null;
            mMuxer = new MediaMuxer(filePath,
                    MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            // Rethrown unchecked, so callers need not declare IOException.
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        // Setup output encoding format.
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, imageWidth, imageHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, maxBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
        // The track must be added before start, because MediaMuxer accepts no new tracks once
        // started.
        mTrackIndex = mMuxer.addTrack(format);

        mMuxer.start();
        mMuxerStarted = true;
    }

    public void stopMuxer() {

        if (mMuxer != null) {
            try {
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
            } catch (IllegalStateException e) {
                // A failed stop is logged only, and the muxer is still released below.
                DLog.printErrorWithStackTrace(e);
            } catch (Exception e) {
                // Catches stop() RuntimeExceptions when muxer didn't receive any data.
                Log.e(TAG, "Muxer release failed with exception.");
                DLog.printErrorWithStackTrace(e);
            } finally {
                // Runs even when stop throws, and the reset to null makes a second stopMuxer call
                // skip the release.
                mMuxer.release();
                mMuxer = null;
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                DLog.w(TAG, "failed closing debug file");
                // A failed close propagates as an unchecked exception after the muxer is already
                // released.
                throw new RuntimeException(e);
            }
        }
    }
}
