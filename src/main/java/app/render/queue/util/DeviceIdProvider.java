package app.render.queue.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.beltevik.lansator.AppController;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The device id written into uploaded items, and the network the upload runs on. */
public class DeviceIdProvider {
    public static String getUniqueId() {
        return getDeviceId();
    }

    public static String getDeviceId() {
        String id = AppController.getInstance().getAppDeviceId();
        return id == null ? "" : id;
    }

    /** This device's own id, the key other ids are compared with. */
    public static String localKey() {
        return getDeviceId();
    }

    /** The MD5 of id in Base64 on one line; flags are android.util.Base64 flags (1 = no padding). */
    public static String encode(String id, int flags) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, flags | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /** The id with everything but letters and digits taken out. */
    public static String normalize(String id) {
        return id == null ? "" : id.replaceAll("[^A-Za-z0-9]", "");
    }

    /** The type of the active network (ConnectivityManager.TYPE_*), -1 when there is none. */
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppController.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
