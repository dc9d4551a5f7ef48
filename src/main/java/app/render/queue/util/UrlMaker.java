package app.render.queue.util;

import android.content.Context;

import app.util2.StringUtil;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import java.io.File;

/**
 * Builds the upload URLs on the one API setting (R.string.api_base_url), like every other call.
 * buildUrl(name) already carries the query string with the access token and the signature, so
 * callers append the rest with '&'.
 */
public class UrlMaker {
    public static final String UPLOADS = "api/1.4/uploads/";

    /** The upload base URL; set by init(). */
    public static String config;
    public static String debugTag;

    public static String groupSnapshotSessionPath = "group/session";
    public static String groupSnapshotFilePath = "group/file";
    public static String groupSnapshotDonePath = "group/done";
    public static String tagsPath = "tags";
    public static String thetaTagsPath = "thetatags";
    public static String afterDonePath = "afterdone";

    public static void init() {
        Context context = AppController.getAppContext();
        config = context.getString(R.string.api_base_url) + UPLOADS;
    }

    public static String buildUrl(String name) {
        return buildPathUrl(name);
    }

    public static String buildPathUrl(String path) {
        if (config == null) {
            init();
        }
        String url = StringUtil.appendWithAppPrefix(StringUtil.newBuilder(config + path + "?access_token="), "&key=", null);
        if (debugTag != null) {
            url += "&debug=" + debugTag;
        }
        return url;
    }

    /** The URL an extra chunk file is put to, keyed by its name without the extension. */
    public static String getFileKey(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return buildUrl(dot > 0 ? name.substring(0, dot) : name);
    }
}
