/*
 * Saves and restores a MediaFormat as its toString text and repairs its layout fields against real
 * YUV buffer sizes. storeMediaFormat writes a 4-byte length and the text; loadMediaFormat reads
 * that layout back, parses it with populateMediaFormat and registers the result with
 * HardwareAbstractionLayer, as rationalizeMediaFormat also does after fixing stride and
 * slice-height. extractString reads one key's value from such text.
 */
package com.beltevik.lansator;

import android.media.MediaFormat;
import androidx.annotation.VisibleForTesting;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MediaFormatHelper {
    private static final boolean VERBOSE = false;           // lots of logging
    private static final String TAG = "MediaFormatHelper";

    public static String extractString(String mediaString, String conditionStringValue) {
        // Finds key=value where the key follows a space, '{' or ',' and the value ends at the next
        // comma or closing brace, so "{width=640, height=480}" with "height" gives "480". A match
        // inside slice-height is skipped, and "-" means not found.
        int indexHeight = mediaString.indexOf(conditionStringValue);
        while (indexHeight > 0) {
            if ((mediaString.charAt(indexHeight - 1) == ' ') || (mediaString.charAt(indexHeight - 1) == '{') ||
                    mediaString.charAt(indexHeight - 1) == ',') {
                indexHeight += conditionStringValue.length();
                if (mediaString.charAt(indexHeight) == '=') {
                    indexHeight++;
                    int endIndexHeight = mediaString.indexOf(",", indexHeight);
                    if (endIndexHeight == -1) {
                        endIndexHeight = mediaString.indexOf("}", indexHeight);
                    }
                    if (endIndexHeight > indexHeight) {
                        return mediaString.substring(indexHeight, endIndexHeight);
                    }
                }
                // No usable value here; continue searching past this match
                mediaString = mediaString.substring(indexHeight);
            } else {
                // Cut just past a rejected match so the next search does not find it again.
                mediaString = mediaString.substring(indexHeight + 1);
            }
            indexHeight = mediaString.indexOf(conditionStringValue);

        }
        return "-";
    }

    public static MediaFormat loadMediaFormat(FileInputStream fileInputStream) {
        MediaFormat mediaFormat = null;
        try {
            // At least five bytes must be available, a 4-byte length and some text; otherwise null
            // is returned.
            if (fileInputStream.available() > 4) {
                ByteBuffer byteBufError = ByteBuffer.allocate(4);
                fileInputStream.read(byteBufError.array(), 0, 4);
                // ByteBuffer reads big-endian, matching the putInt prefix written by
                // storeMediaFormat.
                int lenString = byteBufError.getInt();
                if (lenString < 0) {
                    return mediaFormat;
                }
                ByteBuffer byteBufRead = ByteBuffer.allocate(lenString);
                fileInputStream.read(byteBufRead.array(), 0, lenString);
                mediaFormat = MediaFormatHelper.populateMediaFormat(byteBufRead);
            }
        } catch (IOException e) {
            DLog.e(TAG, "read failure in loadMediaFormat");
            DLog.printErrorWithStackTrace(e);
        }
        if (mediaFormat != null) {
            HardwareAbstractionLayer.getInstance().setMediaFormat(mediaFormat);
        }
        return mediaFormat;
    }

    @VisibleForTesting
    static MediaFormat populateMediaFormat(MediaFormat mediaFormat, String mediaString) {
        mediaString = mediaString.replace("{", "");
        mediaString = mediaString.replace("}", "");
        String[] tokens = mediaString.split(",");
        for (int i = 0; i < tokens.length; i++) {
            String[] tokenmap = tokens[i].split("=");
            switch (tokenmap[0].trim()) {
                case "mime":
                    mediaFormat.setString(tokenmap[0].trim(), tokenmap[1]);
                    break;
                case "width":
                case "height":
                case "color-format":
                case "capture-rate":
                case "stride": {
                    try {
                        mediaFormat.setInteger(tokenmap[0].trim(), Integer.parseInt(tokenmap[1]));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "Invalid number: " + tokenmap[1], e);
                    }
                    break;
                }
            }
        }
        return mediaFormat;
    }

    public static MediaFormat populateMediaFormat(String mediaString) {
        return populateMediaFormat(new MediaFormat(), mediaString);
    }

    public static MediaFormat populateMediaFormat(ByteBuffer byteBufRead) {
        return populateMediaFormat(new String(byteBufRead.array()));
    }
    
    /**
     * Assumes 4:2:0 YUV, where a frame takes stride times slice-height times 3/2 bytes, and
     * adjusts stride and then slice-height toward yuvBytes before publishing the format.
     */
    public static void rationalizeMediaFormat(int yuvBytes, MediaFormat mediaFormat, DpaWorkItem workItem, int workIndex) {
        mediaFormat.toString();
        int stride = mediaFormat.getInteger("stride");
        int height = mediaFormat.getInteger("height");
        int width = mediaFormat.getInteger("width");
        HardwareAbstractionLayer.ColorFormatEnum colorFormat = HardwareAbstractionLayer.colorFormat(mediaFormat);
        int slicesize = mediaFormat.getInteger("slice-height");
        //Fix for stride;
        int alignment = NativeImageDescriptor.horizontalAlignment(colorFormat);
        // When stride does not match, width is tried as the stride; failing that, stride is
        // rounded up to the alignment, so 1000 with alignment 16 becomes (999/16+1)*16 = 1008.
        if ((height * stride * 3 / 2) != yuvBytes) {
            //if the media format does not rationalize, maybe the stride can be rationalized
            if ((height * width * 3 / 2) == yuvBytes) {
                stride = width;
            } else {
                //if the width does not rationalize, maybe the stride is not a multiple of the alignment factor
                stride = ((stride - 1) / alignment + 1) * alignment;
            }
            mediaFormat.setInteger("stride", stride);
        }

        // Uses the possibly updated stride; if it and the stored slice-height still miss yuvBytes,
        // slice-height falls back to height.
        if ((stride * slicesize * 3 / 2) != yuvBytes) {
            mediaFormat.setInteger("slice-height", height);
        }

        //Fix for slice-height;
        NativeImageDescriptor imgDescriptor = new NativeImageDescriptor(mediaFormat);
        // A buffer shorter than the descriptor expects gets a slice-height from its size rounded
        // down to the alignment: 1,400,000 bytes at stride 1280 give 1,400,000/1920 = 729, then
        // 720 with alignment 16. A longer buffer leaves slice-height as it is.
        if (yuvBytes > imgDescriptor.expectedFileLength) {
        } else if (yuvBytes < imgDescriptor.expectedFileLength) {
            slicesize = yuvBytes / (stride * 3 / 2);
            int finalSize = slicesize / alignment * alignment;
            mediaFormat.setInteger("slice-height", finalSize);
        }

        HardwareAbstractionLayer.getInstance().setMediaFormat(mediaFormat);
    }

    public static void storeMediaFormat(FileOutputStream fileOutputStream, MediaFormat tmpMediaFormat) {
        try {
            ByteBuffer byteBuf = ByteBuffer.allocate(4);
            String tempString = tmpMediaFormat.toString();
            int stringSize = tempString.length();
            // The prefix is the text's character count, written big-endian so loadMediaFormat's
            // getInt reads it back.
            byteBuf.putInt(stringSize);
            ((Buffer) byteBuf).rewind();
            fileOutputStream.write(byteBuf.array(), 0, 4);
            ByteBuffer srcMediaFormat = ByteBuffer.allocate(stringSize);
            for (int i = 0; i < tempString.length(); i++) {
                srcMediaFormat.put((byte) tempString.charAt(i));
            }
            ((Buffer) srcMediaFormat).rewind();
            fileOutputStream.write(tempString.getBytes(), 0, tempString.length());
        } catch (Exception e) {
            DLog.e(TAG, "write failure in storeMediaFormat");
            DLog.printErrorWithStackTrace(e);
        }
    }
}
