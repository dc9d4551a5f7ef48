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
        if (snackbar != null && b.e.a.c.e0.n_2.b().a(snackbar.r)) {
            snackbar.a();
            snackbar = null;
        }
    }

    public boolean isShowing() {
        return snackbar != null && b.e.a.c.e0.n_2.b().a(snackbar.r);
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
        final Snackbar snackbar = Snackbar.a(parent, title, length);
        Snackbar.a callback2 = new Snackbar.a() {
            @Override
            public void a(Object in_snackbar, int event) {
                Snackbar snackbar2 = (Snackbar) in_snackbar;
                switch (event) {
                    case 1:
                    case 3:
                        // action and manual dismissals are not reported here
                        break;
                    // Every other event reports onDismiss and clears the stored snackbar.
                    default:
                        super.a(snackbar2, event);
                        callback.onDismiss();
                        SnackbarHelper.this.snackbar = null;
                        break;
                }
            }

            @Override
            public void a(Object snackbar) {
                super.a((Snackbar) snackbar);
            }
        };
        // The callback list may still be null before the first callback is added.
        if (snackbar.o == null) {
            snackbar.o = new ArrayList<>();
        }
        snackbar.o.add(callback2);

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

        // Get the actual view (Snackbar is just a container) and configure the button
        SnackbarContentLayout layout = (SnackbarContentLayout) snackbar.c.getChildAt(0);
        TextView tv = layout.getActionView();

        // A null or empty buttonText hides the action entirely.
        if (!TextUtils.isEmpty(buttonText)) {
            snackbar.x = true;
            tv.setVisibility(View.VISIBLE);
            tv.setText(buttonText);
            tv.setOnClickListener(new b.e.a.c.e0.m_2(snackbar, handler));
        }
        else {
            // clear any old clicks
            tv.setVisibility(View.GONE);
            tv.setOnClickListener(null);
            snackbar.x = false;
        }

        // Stored before showing so that isShowing and dismissCurrent can see it at once.
        this.snackbar = snackbar;

        // Show it
        this.snackbar.j();

        return this.snackbar;
    }
}
