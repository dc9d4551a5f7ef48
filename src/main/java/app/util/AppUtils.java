package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.api.ApiCrypto;
import app.feed2.AppLog;
import app.model.ExportRequest;
import app.net.request.JsonRequest;

import com.android.volley.Request;
import com.android.volley.Response;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import org.json.JSONObject;

/**
 * The shared helpers that the code imports as AppUtils under many packages: one class, the log
 * methods handing on to AppLog.
 */
public class AppUtils {

    public static void log(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        AppLog.logDebug(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void info(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void logMessage(String tag, String msg) {
        AppLog.logInfo(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        AppLog.logWarning(tag, msg);
    }

    public static void warn(String tag, String msg) {
        AppLog.logWarning(tag, msg);
    }

    public static void logError(String tag, String msg) {
        AppLog.logError(tag, msg);
    }

    public static void error(String tag, String msg) {
        AppLog.logError(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable t) {
        AppLog.logError(tag, msg);
        AppLog.logException(t);
    }

    // start

    public static boolean isNetworkConnected(Context context) {
        return AppController.instance.isNetworkConnected();
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasGyroscope(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public static void hideKeyboard(Activity activity, int flags) {
        View focus = activity == null ? null : activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(focus.getWindowToken(), flags);
        }
    }

    /** Tab icons: the accent colour when selected, the icon colour otherwise. */
    public static ColorStateList tabIconColors(Context context) {
        return new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{ViewUtils.resolveThemeColor(context, R.attr.colorAccent), ViewUtils.resolveThemeColor(context, R.attr.lansator_icon)});
    }

    public static void loadImage(Context context, String url, ImageView imageView, Drawable placeholder) {
        Glide.with(context).load(url).placeholder(placeholder).error(placeholder).into(imageView);
    }

    public static void loadCircleImage(RequestManager glide, String url, Drawable placeholder, ImageView imageView) {
        glide.load(url).asBitmap().placeholder(placeholder).error(placeholder).centerCrop()
                .into(new BitmapTransformTarget(imageView, 0, imageView, imageView.getResources()));
    }

    /** The own user's profile (user/profile without a user). */
    public static void loadOwnProfile(Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/user/profile?access_token=" + AppController.getPhoneNumber()
                + "&key=" + ApiCrypto.buildSignedQuery(null);
        AppController.instance.addToRequestQueue(new JsonRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    /** The explore lists: channels, hashtags and the carousel. */
    public static void fetchExplore(Response.Listener listener, Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/channels/getlist?feat=1&offset=0&length=24&access_token="
                + AppController.getPhoneNumber() + "&key=" + ApiCrypto.buildSignedQuery(null);
        AppController.instance.addToRequestQueue(new JsonRequest(Request.Method.GET, url, null, listener, errorListener));
    }

    /** The A/B flag string of a profile answer, or null. */
    public static String abFlagString(JSONObject profile) {
        return profile == null ? null : profile.optString("ab", null);
    }

    /** Hands an uploaded item's link to the share service the user chose. */
    public static void shareToService(Activity activity, ExportRequest request) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://share.example/v/" + request.title);
        if (request.source != null && request.source.key != null) {
            intent.setPackage(request.source.key);
        }
        activity.startActivity(Intent.createChooser(intent, request.summary));
    }

    // profile

    /** The activity is there and not finishing, so views and dialogs may be touched. */
    public static boolean isActivityAlive(android.app.Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /** Follow (true) or unfollow (false) a user: POST user/subscriptionforeign. */
    public static void setFollowing(String user, boolean following,
                                    com.android.volley.Response.Listener<String> listener,
                                    com.android.volley.Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/user/subscriptionforeign?access_token="
                + com.beltevik.lansator.AppController.getPhoneNumber()
                + "&key=" + app.api.ApiCrypto.buildSignedQuery(null);
        com.beltevik.lansator.AppController.instance.addToRequestQueue(
                new app.api.SubscribeRequest(1, url, listener, errorListener, user, following));
    }

    /** "5 minutes ago" style text for a time in ms; style 1 abbreviates. */
    public static CharSequence formatRelativeTime(long time, long now, int style, android.content.Context context) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(time, now,
                android.text.format.DateUtils.MINUTE_IN_MILLIS,
                style == 1 ? android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE : 0);
    }

    /** Deletes a local capture (its folder or file) and its content-provider row. */
    public static void deleteLocalLansator(String path, android.content.Context context) {
        java.io.File file = new java.io.File(path);
        MediaUtils.deleteRecursively(file);
        MediaUtils.removeFromContentProvider(context, file.getName());
    }

    /** Adds an item to one of the own galleries: POST user/category/add (uid, entry). */
    public static void addToGallery(String galleryUid, String lansatorId, Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/user/category/add?access_token=" + AppController.getPhoneNumber()
                + "&key=" + ApiCrypto.buildSignedQuery(null);
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("uid", galleryUid);
        params.put("entry", lansatorId);
        AppController.instance.addToRequestQueue(new com.android.volley.toolbox.StringRequest(Request.Method.POST, url,
                listener, errorListener) {
            @Override
            protected java.util.Map<String, String> getParams() {
                return params;
            }
        });
    }

    /** Removes an item from one of the own galleries: GET user/category/remove. */
    public static void removeFromGallery(String galleryUid, String lansatorId, Response.Listener<JSONObject> listener,
                                         Response.ErrorListener errorListener) {
        String url = "https://www.app.example/api/1.4/user/category/remove?access_token=" + AppController.getPhoneNumber()
                + "&key=" + ApiCrypto.buildSignedQuery(null) + "&uid=" + galleryUid + "&entry=" + lansatorId;
        AppController.instance.addToRequestQueue(new JsonRequest(Request.Method.GET, url, null, listener, errorListener));
    }
}
