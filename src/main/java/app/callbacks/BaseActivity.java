package app.callbacks;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the app's activities: an AppCompat activity with a handler on the main thread.
 */
public class BaseActivity extends AppCompatActivity {

    private Handler handler;

    public Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
