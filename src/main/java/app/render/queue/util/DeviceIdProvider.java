package app.render.queue.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.beltevik.lansator.AppController;

/** The device id written into uploaded items, and the network the upload runs on. */
public class DeviceIdProvider {
    public static String getUniqueId() {
        return getDeviceId();
    }

    public static String getDeviceId() {
        String id = AppController.getInstance().getAppDeviceId();
        return id == null ? "" : id;
    }

    /** The type of the active network (ConnectivityManager.TYPE_*), -1 when there is none. */
    public static int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) AppController.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
