package app.render.queue.config;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

/** Backend endpoints on the one API setting (R.string.api_base_url). */
public class Endpoints {
    /** The viewer gesture telemetry upload. */
    public static final String ENDPOINT_ID = "viewlytics";

    public static String getUrl(String id) {
        return AppController.getAppContext().getString(R.string.api_base_url) + id;
    }
}
