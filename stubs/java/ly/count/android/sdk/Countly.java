package ly.count.android.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Countly analytics SDK, which the registry does not serve: the members the app
 * calls. Nothing in the app starts a Countly session, so it stays uninitialized and the app
 * records no events through it.
 */
public class Countly {
    private static final Countly instance = new Countly();

    private boolean initialized;
    public final List<String> events = new ArrayList<String>();

    public static Countly sharedInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        if (!initialized) {
            throw new IllegalStateException("Countly.sharedInstance().init must be called before recordEvent");
        }
        events.add(key + " " + segmentation + " " + count + " " + sum);
    }
}
