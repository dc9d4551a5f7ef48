/*
 * Holds three codec-setup strings: the SPS and PPS as Base64 and a profile-level string in hex.
 * Each constructor fills all three, either from ready strings, from raw SPS and PPS bytes, or by
 * parsing an MP4 file and reading its stsd box through MP4Parser. In every case the profile level
 * is derived from the SPS bytes from index 1 on, except when the caller passes it in directly. Two
 * static helpers turn MediaCodecInfo MPEG-4 profile and level constants into names for logging.
 */
package com.beltevik.lansator.MJPEGUtils;

import android.media.MediaCodecInfo;
import android.util.Base64;

import com.beltevik.lansator.DLog;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper class used for detecting configuration parameters on an android device
 */
public class MP4Config {
  /**
   * Set only by the path constructor, which closes the parser once the stsd values are read.
   */
  private MP4Parser mp4Parser;

  private String mSPS;
  private String mPPS;
  /**
   * Hex text built by MP4Parser.toHexString from the SPS bytes, or whatever string the caller
   * gave.
   */
  private String mProfilLevel;

  public MP4Config(String profileLevel, String sps, String pps) {
    mProfilLevel = profileLevel;
    mPPS = pps;
    mSPS = sps;
  }

  /**
   * NO_WRAP keeps the Base64 output on one line with no line breaks; a null array fails with
   * NullPointerException when its length is read.
   */
  public MP4Config(byte[] sps, byte[] pps) {
    mPPS = Base64.encodeToString(pps, 0, pps.length, Base64.NO_WRAP);
    mSPS = Base64.encodeToString(sps, 0, sps.length, Base64.NO_WRAP);
    mProfilLevel = MP4Parser.toHexString(sps, 1, 3);
  }

  /**
   * The SPS is decoded back to bytes only to derive the profile level; both given strings are
   * stored unchanged.
   */
  public MP4Config(String sps, String pps) {
    mPPS = pps;
    mSPS = sps;
    mProfilLevel = MP4Parser.toHexString(Base64.decode(sps, Base64.NO_WRAP), 1, 3);
  }

  /**
   * An IOException from parsing is passed on to the caller, as the signature declares.
   */
  public MP4Config(String path) throws IOException, FileNotFoundException {
    // Parse the MP4 file
    mp4Parser = MP4Parser.parse(path);

    // Find the SPS and PPS
    StsdBox stsdBox = mp4Parser.getStsdBox();
    // All three values come from the stsd box, so they match what the parsed file itself declares.
    mPPS = stsdBox.getB64PPS();
    mSPS = stsdBox.getB64SPS();
    mProfilLevel = stsdBox.getProfileLevel();

    // Close the file
    mp4Parser.close();
  }


  /**
   * Useful to get a meaningfull log.
   *
   * @param len MPEG-4 profile constant.
   * @return Human readable string
   */
  public static String mpeg4ProfileToString(int len) {
    // The default keeps an unknown constant visible in logs, e.g. 999 yields "not found(999)" when
    // no case matches.
    String ret = "not found(" + len + ")";
    switch (len) {
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimple:
        ret = "MPEG4ProfileSimple";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileMain:
        ret = "MPEG4ProfileMain";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCoding:
        ret = "MPEG4ProfileAdvancedCoding";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedCore:
        ret = "MPEG4ProfileAdvancedCore";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedRealTime:
        ret = "MPEG4ProfileAdvancedRealTime";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedScalable:
        ret = "MPEG4ProfileAdvancedScalable";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileAdvancedSimple:
        ret = "MPEG4ProfileAdvancedSimple";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileBasicAnimated:
        ret = "MPEG4ProfileBasicAnimated";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCore:
        ret = "MPEG4ProfileCore";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileCoreScalable:
        ret = "MPEG4ProfileCoreScalable";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileHybrid:
        ret = "MPEG4ProfileHybrid";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileNbit:
        ret = "MPEG4ProfileNbit";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileScalableTexture:
        ret = "MPEG4ProfileScalableTexture";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFBA:
        ret = "MPEG4ProfileSimpleFBA";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleFace:
        ret = "MPEG4ProfileSimpleFace";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4ProfileSimpleScalable:
        ret = "MPEG4ProfileSimpleScalable";
        break;
    }
    return ret;
  }

  /**
   * Useful to get a meaningfull log.
   *
   * @param len MPEG-4 level constant.
   * @return Human readable string
   */
  public static String mpeg4LevelToString(int len) {
    String ret = "not found(" + len + ")";
    // Same scheme as the profile lookup; any level not listed here falls through to the "not
    // found" text.
    switch (len) {
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level0:
        ret = "MPEG4Level0";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level0b:
        ret = "MPEG4Level0b";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level1:
        ret = "MPEG4Level1";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level2:
        ret = "MPEG4Level2";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level3:
        ret = "MPEG4Level3";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level4:
        ret = "MPEG4Level4";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level4a:
        ret = "MPEG4Level4a";
        break;
      case MediaCodecInfo.CodecProfileLevel.MPEG4Level5:
        ret = "MPEG4Level5";
        break;
    }
    return ret;
  }

  public String getB64PPS() {
    // Every call logs the value under TAG before returning it.
    DLog.d(TAG, "PPS: " + mPPS);
    return mPPS;
  }

  public String getB64SPS() {
    DLog.d(TAG, "SPS: " + mSPS);
    return mSPS;
  }

  /**
   * Log tag used by both Base64 getters.
   */
  public static final String TAG = "MP4Config";

  public String getProfileLevel() {
    return mProfilLevel;
  }

}
