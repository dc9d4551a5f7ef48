/*
 * Turns server JSON and downloaded files into app model objects. Simple models go through one
 * lazily created Gson instance held in a static field, while carousel entries, chat messages and
 * message threads are read field by field from org.json objects using short keys. parseMessage
 * also builds a FeedItem with its Magic settings for messages that carry one and registers it with
 * AppController. parseLansatorFile writes a copy of a file with its first 2048 bytes XORed with a
 * constant.
 */
package com.beltevik.lansator.util;

import android.util.Log;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.DLog;
import com.beltevik.lansator.GlobalConstants;
import com.beltevik.lansator.Magic;
import com.beltevik.lansator.data.LansatorEntry;
import com.beltevik.lansator.data.Location;
import com.beltevik.lansator.data.Message;
import com.beltevik.lansator.data.MessageThread;
import com.beltevik.lansator.data.UserCategory;
import com.beltevik.lansator.data.YoutubeEntry;
import com.beltevik.lansator.explore.CarouselEntry;
import com.beltevik.lansator.explore.CarouselEntry.CarouselType;
import com.beltevik.lansator.explore.ChannelItem;
import com.beltevik.lansator.feed.FeedItem;
import com.beltevik.lansator.messaging.MessType;
import com.beltevik.lansator.messaging.MessageType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseUtils {

    private static final boolean VERBOSE = false;
    private static final String TAG = "ParseUtils";

    /**
     * Created on first use by getBuilder and then shared by every convert method.
     */
    private static Gson gson;

    /**
     * Passes the text and the array class to the shared Gson's a method, then copies the result
     * into a new ArrayList so callers get a list they can resize. The whole list is also written
     * to the debug log.
     */
    public static ArrayList<ChannelItem> convertJSONArrayToChannelItems(String json) {
        ChannelItem[] channels = getBuilder().a(json, ChannelItem[].class);
        ArrayList<ChannelItem> channelList = new ArrayList<ChannelItem>(Arrays.asList(channels));
        Log.d(TAG, channelList.toString());
        return channelList;
    }

    /**
     * Each single-object convert method hands the JSON text and the target class to the shared
     * Gson's a method and returns what that call returns.
     */
    public static LansatorEntry convertJSONToLansatorEntry(String json) {
        return getBuilder().a(json, LansatorEntry.class);
    }

    public static Location convertJSONToLocation(String json) {
        return getBuilder().a(json, Location.class);
    }

    public static UserCategory convertJSONToUserCategory(String json) {
        return getBuilder().a(json, UserCategory.class);
    }

    public static YoutubeEntry convertJSONToYoutubeEntry(String json) {
        return getBuilder().a(json, YoutubeEntry.class);
    }

    /**
     * Builds the Gson only once: the pattern dd-MMM-yyyy is passed to the builder's a method, and
     * the result of the second a call is kept and returned on every later call.
     */
    public static Gson getBuilder() {
        if (gson == null) {
            gson = new GsonBuilder().a("dd-MMM-yyyy").a();
        }
        return gson;
    }

    // a carousel parser that takes a json object and parse it to a carousel
    // entry object
    public static CarouselEntry parseCarouselEntry(JSONObject obj) throws JSONException {
        // The optional keys g, t, i and c fill thumb, title, uid and desc; a missing key leaves
        // that field at its default.
        CarouselEntry entry = new CarouselEntry();
        if (obj.has("g")) {
            entry.thumb = obj.getString("g");
        }
        if (obj.has("t")) {
            entry.title = obj.getString("t");
        }
        if (obj.has("i")) {
            entry.uid = obj.getString("i");
        }
        if (obj.has("c")) {
            entry.desc = obj.getString("c");
        }

        // parse the type of the entry
        if (obj.has("v")) {
            // type and target are set only when both v and d are present; with v but no d, or with
            // no v, they keep their defaults.
            int objectType = obj.getInt("v");
            JSONObject dataObj;
            if (obj.has("d")) {
                // getJSONObject throws JSONException when d is not an object. Because this runs
                // before the switch, that also happens for types that never read it, such as 6,
                // and the exception reaches the caller.
                dataObj = obj.getJSONObject("d");
                switch (objectType) {
                    case 0:
                        entry.type = CarouselType.CarouselLansator;
                        // Cases 0, 3, 5 and 7 pass d, read as a string, to a convert method, while
                        // cases 1, 2 and 4 keep one string field of d as target. An unknown v such
                        // as 9 gives DEFAULT with no target.
                        entry.target = convertJSONToLansatorEntry(obj.getString("d"));
                        break;
                    case 1:
                        entry.type = CarouselType.CarouselUser;
                        if (dataObj.has("e")) {
                            entry.target = dataObj.getString("e");
                        }
                        break;
                    case 2:
                        entry.type = CarouselType.CarouselTag;
                        if (dataObj.has("a")) {
                            entry.target = dataObj.getString("a");
                        }
                        break;
                    case 3:
                        entry.type = CarouselType.CarouselCategory;
                        entry.target = convertJSONToUserCategory(obj.getString("d"));
                        break;
                    case 4:
                        entry.type = CarouselType.CarouselWeb;
                        if (dataObj.has("a")) {
                            entry.target = dataObj.getString("a");
                        }
                        break;
                    case 5:
                        entry.type = CarouselType.CarouselLocation;
                        entry.target = convertJSONToLocation(obj.getString("d"));
                        break;
                    case 6:
                        entry.type = CarouselType.CarouselTutorial;
                        break;
                    case 7:
                        entry.type = CarouselType.CarouselYoutube;
                        entry.target = convertJSONToYoutubeEntry(obj.getString("d"));
                        break;
                    default:
                        entry.type = CarouselType.DEFAULT;
                        break;
                }
            }
        }
        return entry;
    }

    /**
     * Only files longer than 2048 bytes are handled; for shorter ones it returns null and writes
     * nothing. The whole file is read into memory, each of the first 2048 bytes is XORed with
     * 0x43, and the result is written to outputFile, or to a new temp file when outputFile is null
     * or empty. Any exception is logged and null is returned.
     */
    public static File parseLansatorFile(File in, String outputFile) {
        File decoded = null;
        try {
            if (in.length() > 2048) {
                FileInputStream fs = new FileInputStream(in);

                // Decode the file
                byte[] head = new byte[2048];
                // rest holds everything after the first 2048 bytes; for example, a 5000-byte file
                // gives rest a length of 2952.
                byte[] rest = new byte[(int) in.length() - head.length];
                DataInputStream ds = new DataInputStream(fs);
                ds.readFully(head, 0, head.length);
                ds.readFully(rest, 0, rest.length);
                fs.close();
                // XOR with the same value is its own inverse, so running this method on its own
                // output restores the original bytes.
                for (int i = 0; i < 2048; i++) {
                    head[i] ^= 0x43;
                }

                // Store decoded file
                File outFile;
                if (outputFile != null && !outputFile.equals(""))
                    outFile = new File(outputFile);
                else
                    outFile = File.createTempFile("temp", ".tmp");
                FileOutputStream fo = new FileOutputStream(outFile);
                try {
                    fo.write(head, 0, head.length);
                    fo.write(rest, 0, rest.length);
                    fo.close();
                } catch (Exception e) {
                    // On a write failure the stream is closed and the partial output deleted
                    // before the exception is rethrown to the outer catch, which turns it into a
                    // null return.
                    try {
                        fo.close();
                    } catch (Exception ignored) {
                    }
                    outFile.delete();
                    throw e;
                }

                decoded = outFile;
            }
        } catch (Exception ex) {
            DLog.printErrorWithStackTrace(ex);
            return null;
        }
        return decoded;
    }

    /**
     * Builds a Message from a chat JSON object. A sender u equal to "0" marks a system message
     * whose c object carries a numeric type a plus optional u and k; otherwise the message is
     * marked as own when u matches the current user's username. If s is present, a FeedItem with a
     * Magic is built from it and registered with AppController, and the final MessType is chosen
     * from the own, lansator and type id values.
     */
    public static Message parseMessage(JSONObject obj) throws JSONException {
        Message mess = new Message();
        mess.setTextBody(obj.getString("c"));

        if (obj.getString("u").equals("0")) {
            for (MessageType type : MessageType.values()) {
                // Every MessageType whose id equals c.a is applied in turn, so with no match the
                // message type stays as Message created it.
                if (obj.getJSONObject("c").getInt("a") == type.getId()) {
                    mess.setMessageType(type);

                    // set uid
                    if (obj.getJSONObject("c").has("u")) {
                        mess.setU(obj.getJSONObject("c").getString("u"));
                    }

                    // set key
                    if (obj.getJSONObject("c").has("k")) {
                        mess.setK(obj.getJSONObject("c").getString("k"));
                    }
                }
            }
        } else {
            if (AppController.getInstance().getMe().getUsername().equals(obj.getString("u"))) {
                mess.setOwnMessage(true);
            }
        }
        mess.setSender(obj.getString("u"));
        if (obj.has("d")) {
            mess.setDate(obj.getInt("d"));
        }
        if (obj.has("s")) {
            JSONObject lansator = obj.getJSONObject("s");
            mess.setLansator(true);

            // parse the magic file
            Magic m = new Magic();
            // dx, dy, f, cv, t, fr, l, s, m, r, w and h are read with getters that throw
            // JSONException when a key is absent. so, cw, ch and p are optional.
            JSONObject magic = lansator.getJSONObject("fy");
            m.setDirectionX((float) magic.getDouble("dx"));
            m.setDirectionY((float) magic.getDouble("dy"));
            m.setNumProcessedFrames(magic.getInt("f"));
            m.setCurvature((float) magic.getDouble("cv"));
            m.setThumbnailIndex(magic.getInt("t"));
            m.setFrontCamera(magic.getInt("fr"));
            JSONArray boundsObj = magic.getJSONArray("l");
            if (boundsObj != null) {
                int[] bounds = new int[boundsObj.length()];
                for (int i = 0; i < boundsObj.length(); i++) {
                    bounds[i] = boundsObj.optInt(i);
                }
                m.setBounds(bounds);
            }
            JSONArray slices = magic.getJSONArray("s");
            if (slices != null) {
                m.setSlicesLength(slices.length());
                for (int i = 0; i < slices.length(); i++) {
                    JSONArray sl = slices.getJSONArray(i);
                    m.addSlice(sl.getInt(0), sl.getInt(1), sl.getInt(2));
                }
            }
            if (magic.has("so")) {
                m.setStabilizationDataFrameOffset(magic.getInt("so"));
            }
            // A value of m above zero marks the Magic as horizontal. For a vertical one, w and h
            // are swapped, so w 1280 and h 720 give a width of 720 and a height of 1280.
            m.setHoriz(magic.getInt("m") > 0);
            m.setRotation_mode(magic.getInt("r"));
            if (m.getHoriz()) {
                m.setWidth(magic.getInt("w"));
                m.setHeight(magic.getInt("h"));
            } else {
                m.setWidth(magic.getInt("h"));
                m.setHeight(magic.getInt("w"));
            }
            // If cw is present but ch is missing, the camera width is still set and only the
            // height is skipped.
            try {
                m.setCameraWidth(magic.getInt("cw"));
                m.setCameraHeight(magic.getInt("ch"));
            } catch (JSONException ex) {
            }
            try {
                m.setFlags(magic.getInt("p"));
            } catch (JSONException ex) {
                m.setFlags(0);
            }

            FeedItem lansatorItem = new FeedItem();
            String path = lansator.isNull("path") ? null : lansator.getString("path");
            // The thumb, slice, magic and S3 URLs are all built by appending constants to path.
            // The slice URL uses m.getThumbSlice(), so the Magic must be filled above before this
            // point.
            String thumb = path + GlobalConstants.g_THUMBNAIL_SMALL;

            mess.setLansatorId(lansator.getString("id"));
            mess.setThumb(thumb);

            lansatorItem.setMagic(m);
            lansatorItem.setId(lansator.getString("id"));
            lansatorItem.setImage(thumb);
            lansatorItem.setSliceUrl(path + GlobalConstants.g_LANSATOR_H264_PREFIX + "_" + m.getThumbSlice() + ".mp4");
            lansatorItem.setMagicUrl(path + GlobalConstants.g_LANSATOR_MAGIC);
            lansatorItem.setS3path(path);

            // parse the h264 file
            JSONArray h264sizes = lansator.getJSONArray("h264size");
            // h264size holds one integer per slice: its length sets the slice count and each value
            // is appended as that slice's length.
            lansatorItem.setSlices(h264sizes.length());
            for (int i = 0; i < h264sizes.length(); i++) {
                lansatorItem.addSliceLength(h264sizes.getInt(i));
            }

            mess.setFeedItem(lansatorItem);
            AppController.getInstance().addFeedItem(lansatorItem);
        }

        // configure the final message type
        if (mess.isOwnMessage()) {
            if (mess.isLansator()) {
                mess.setMessType(MessType.LANSATOR_OUTGOING);
            } else {
                mess.setMessType(MessType.DIRECTION_OUTGOING);
            }
        } else {
            if (mess.getMessageType().getId() > 0) {
                mess.setMessType(MessType.INFORMATION);
            } else {
                if (mess.isLansator()) {
                    mess.setMessType(MessType.LANSATOR_INCOMING);
                } else {
                    mess.setMessType(MessType.DIRECTION_INCOMING);
                }
            }
        }

        return mess;
    }

    public static MessageThread parseMessageThread(JSONObject obj) throws JSONException {
        // Keys i, g, l, t, d, u, r and n are required, and any missing one throws JSONException to
        // the caller; only s, the conversation name, is optional. An n of 1 turns notifications
        // on, and any other value turns them off.
        MessageThread t = new MessageThread();
        t.setId(obj.getString("i"));
        t.setDisplayName(obj.getString("g"));
        t.setLastMessage(obj.getString("l"));
        t.setUserThumbURL(obj.getString("t"));
        t.setDate(obj.getInt("d"));
        t.setUnreadCount(obj.getInt("u"));
        t.setUserCount(obj.getInt("r"));
        t.setReceiveNotification(obj.getInt("n") == 1 ? true : false);

        if (obj.has("s")) {
            t.setConversationName(obj.getString("s"));
        }

        return t;
    }
}
