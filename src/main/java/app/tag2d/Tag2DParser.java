/*
 * Turns a JSON tag description into a Tag2DTrackerSet. Each list entry becomes a TagLabelStyle
 * built from its text fields, and its "Trackers" value is fed point by point into the set through
 * addPoint. Input may be a bare array or an object holding the array under "list". A JSON error at
 * the top level or in any entry logs and returns null, so a single malformed entry discards the
 * whole set.
 */
package app.tag2d;

import app.util.AppUtils;
import app.render.tags.model.TagLabelStyle;
import app.util2.StringUtil;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag2DParser {

    public static Tag2DTrackerSet parse(String rawContent) {
        JSONArray list;

        try {
            // A bare array is tried first; any failure falls back to reading the "list" array from
            // an object.
            list = new JSONArray(rawContent);
        } catch (Exception ee) {
            try {
                final JSONObject rootObject = new JSONObject(rawContent);
                list = rootObject.getJSONArray("list");
            } catch (JSONException e) {
                AppUtils.logException("Tag2DParser", "Parsing data failed", e);
                return null;
            }
        }

        try {
            final Tag2DTrackerSet trackerSet = new Tag2DTrackerSet();
            for (int i = 0; i < list.length(); i++) {
                final JSONObject obj = list.getJSONObject(i);
                final String subtitle, footer, suffix;
                final Integer referenceFrameId;
                // Default timestamp for an entry that has none; a "Timestamp" field replaces it.
                long timestamp = System.nanoTime();
                // A missing "Type" gives key -1.
                final int key = obj.has("Type") ? obj.getInt("Type") : -1;

                final String content = obj.has("Desc") ? obj.getString("Desc") : null;
                final String prefix = obj.has("Title") ? obj.getString("Title") : null;

                if (obj.has("Timestamp")) {
                    timestamp = obj.getLong("Timestamp");
                }

                final TagLabelStyle tagLabelStyle = new TagLabelStyle(prefix, key, content, timestamp);

                //region all tag properties that are to be parsed here:
                if (obj.has("Category")) {
                    final JSONArray catArr = obj.optJSONArray("Category");
                    // "Category" may be an array, whose first element is taken, or a single
                    // string.
                    final String singleCategory = catArr == null ? obj.getString("Category") : catArr.optString(0);
                }
                if (obj.has("Content")) {
                    suffix = obj.getString("Content");
                    tagLabelStyle.suffix = suffix;
                }
                if (obj.has("ContentImage")) {
                    String contentImage = obj.getString("ContentImage");
                }
                if (obj.has("CaptureSource")) {
                    final String captureSource = obj.getString("CaptureSource");
                }

                if (obj.has("ContentFile")) {
                    subtitle = obj.getString("ContentFile");
                    tagLabelStyle.subtitle = subtitle;

                    // Key 5 marks an audio tag: "ContentMedia" becomes the footer, and the prefix
                    // set from "Title" above is replaced by the path from getAudioFilePath.
                    if (tagLabelStyle.key == 5) {
                        //region handle audio tag
                        if (obj.has("ContentMedia")) {
                            footer = obj.getString("ContentMedia");
                            tagLabelStyle.footer = footer;
                        }
                        final String audioFilePath = getAudioFilePath(subtitle);
                        tagLabelStyle.prefix = audioFilePath;

                        //endregion
                    }
                }
                if (obj.has("ReferenceFrameID")) {
                    referenceFrameId = obj.getInt("ReferenceFrameID");
                }
                //endregion
                JSONArray jsonArray = obj.optJSONArray("Trackers");
                if (jsonArray != null) {
                    // Three shapes are accepted: an array of objects with F, X and Y, an array of
                    // two numbers, or a single object with X and Y, and the last two go to frame
                    // 0. An empty array falls into the two-number branch and yields NaN
                    // coordinates, since optDouble returns NaN for a missing index.
                    if (jsonArray.optJSONObject(0) != null) {
                        // it's an entry { {"F": 0, "X":80.0, "Y":172.0}, ... }
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject triplet = jsonArray.getJSONObject(j);
                            trackerSet.addPoint(tagLabelStyle, triplet.getInt("F"),
                                    (float) triplet.getDouble("X"),
                                    (float) triplet.getDouble("Y"));
                        }
                    } else {
                        // it's only one marker {80.0, 172.0}
                        trackerSet.addPoint(tagLabelStyle, 0,
                                (float) jsonArray.optDouble(0),
                                (float) jsonArray.optDouble(1));

                    }
                } else {
                    // When "Trackers" is missing or is not an object, this call throws
                    // JSONException, which ends the whole parse with null.
                    JSONObject object = obj.getJSONObject("Trackers");
                    trackerSet.addPoint(tagLabelStyle, 0,
                            (float) object.getDouble("X"),
                            (float) object.getDouble("Y"));
                }
            }
            return trackerSet;
        } catch (JSONException err) {
            AppUtils.logException("Tag2DParser", "Parsing data failed", err);
        }
        return null;
    }

    public static String getAudioFilePath(String subtitle) {
        final File file = new File(subtitle);
        final String audioFileName;

        // Names longer than 5 characters lose their last 4, e.g. "clip.srt" becomes "clip";
        // shorter names are replaced by the current time in milliseconds.
        if (file.getName().length() > 5) {
            audioFileName = file.getName().substring(0, file.getName().length() - 4);
        } else {
            audioFileName = StringUtil.newBuilder("").append(System.currentTimeMillis()).toString();
        }
        // The result sits beside the subtitle file, e.g. "dir/clip.srt" gives
        // "dir/clip_audio.mp3". With no parent directory, getAbsolutePath resolves the bare name
        // against the working directory.
        final File subtitleMp3File = new File(file.getParent(), String.format(Locale.ENGLISH, "%s_audio.mp3", audioFileName));

        return subtitleMp3File.getAbsolutePath();
    }
}
