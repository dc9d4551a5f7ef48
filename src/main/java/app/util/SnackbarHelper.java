package app.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.util.ArrayList;

/**
 * Holds the last shown snackbar. It is cleared when the snackbar is dismissed or its action is
 * pressed.
 */
public class SnackbarHelper {
    public Snackbar snackbar = null;

    public interface SnackbarCallback {
        void onDismiss();
        void onAction();
    }

    public void dismissCurrent() {
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
            snackbar = null;
        }
    }

    public boolean isShowing() {
        return snackbar != null && snackbar.isShown();
    }

    /**
     * Show a snackbar
     *
     * @param parent   parent view
     * @param title    snackbar title
     * @param buttonText snackbar button text (NULL for none)
     * @param length   snackbar length, LENGTH_SHORT, LENGTH_LONG or LENGTH_INDEFINITE
     * @param callback   listener to be called when snackbar is dismissed
     */
    public Snackbar showSnackbar(View parent, String title, String buttonText, int length, SnackbarCallback callback) {
        // Create the item description snackbar and a callback when it's dismissed
        final Snackbar snackbar = Snackbar.make(parent, title, length);
        Snackbar.Callback callback2 = new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar2, int event) {
                switch (event) {
                    case DISMISS_EVENT_ACTION:
                    case DISMISS_EVENT_MANUAL:
                        // action and manual dismissals are not reported here
                        break;
                    // Every other event reports onDismiss and clears the stored snackbar if it is this one.
                    default:
                        super.onDismissed(snackbar2, event);
                        callback.onDismiss();
                        if (SnackbarHelper.this.snackbar == snackbar2) {
                            SnackbarHelper.this.snackbar = null;
                        }
                        break;
                }
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }
        };
        snackbar.addCallback(callback2);

        // Set up button click
        View.OnClickListener handler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // callback is used with no null check here and on dismissal, so it must not be
                // null.
                callback.onAction();
                SnackbarHelper.this.snackbar = null;
            }
        };

        // A null or empty buttonText hides the action entirely.
        if (!TextUtils.isEmpty(buttonText)) {
            snackbar.setAction(buttonText, handler);
        }
        else {
            // clear any old clicks
            snackbar.setAction(null, null);
        }

        // Stored before showing so that isShowing and dismissCurrent can see it at once.
        this.snackbar = snackbar;

        // Show it
        this.snackbar.show();

        return this.snackbar;
    }
}
