/*
 * Pads a content view so it stays above the on-screen keyboard. A global layout listener on the
 * window's decor view reads the visible display frame on every layout pass and treats the screen
 * height below its bottom edge as the keyboard.
 */
package app.feed2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import app.util.ViewUtils;

public class KeyboardInsetHandler {
    public View rootView;
    public View contentView;

    public KeyboardInsetHandler(Activity activity, View contentView) {
        rootView = activity.getWindow().getDecorView();
        this.contentView = contentView;

        // Field initialisers run before the constructor body, so layoutListener is already set
        // here.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            int screenHeight = rootView.getContext().getResources().getDisplayMetrics().heightPixels;
            int keypadHeight = screenHeight - r.bottom;

            if (keypadHeight != 0) {
                if (contentView.getPaddingBottom() != keypadHeight) {
                    // Bottom padding is the keyboard height plus 48 dp, and left, top and right
                    // padding are all set to zero.
                    contentView.setPadding(0, 0, 0, keypadHeight + ViewUtils.dpToPx(48.0F));
                }
            } else {
                if (contentView.getPaddingBottom() != 0) {
                    contentView.setPadding(0, 0, 0, 0);
                }
            }
        }
    };

}
