/*
 * Forwards each gesture callback to the touch listener of a LocalAppLansatorView when one is set,
 * and otherwise to the GestureListener base behavior. The view's touchListener is read on every
 * event, so setting or clearing it takes effect at the next gesture without building a new
 * listener. Boolean callbacks return the delegate's result in place of the base one, while
 * onLongPress and onShowPress notify the delegate and then run the base version as well.
 */
package app.lansator.control;

import android.os.Build;
import android.view.MotionEvent;

import com.beltevik.sdk.viewer.view.LocalAppLansatorView;

public class LocalViewGestureListener extends GestureListener {

    public final LocalAppLansatorView view;

    public LocalViewGestureListener(LocalAppLansatorView localAppLansatorView) {
        view = localAppLansatorView;
    }

    @Override
    public void handleMotion(MotionEvent motionEvent) {
        // With no touch listener the motion event is simply dropped; the base handleMotion is not
        // called.
        if (view.touchListener != null) {
            view.touchListener.handleMotion(motionEvent);
        }
    }

    @Override
    public boolean onContextClick(MotionEvent motionEvent) {
        // The && is evaluated before ?:, so the delegate is used only when a listener is set and
        // the API level is 23 or higher; below 23 the base method handles context clicks even if a
        // listener exists.
        return view.touchListener != null && Build.VERSION.SDK_INT >= 23 ? view.touchListener.onContextClick(motionEvent) : super.onContextClick(motionEvent);
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        return view.touchListener != null ? view.touchListener.onDoubleTap(motionEvent) : super.onDoubleTap(motionEvent);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return view.touchListener != null ? view.touchListener.onDoubleTapEvent(motionEvent) : super.onDoubleTapEvent(motionEvent);
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return view.touchListener != null ? view.touchListener.onDown(motionEvent) : super.onDown(motionEvent);
    }

    @Override
    public boolean onFling(MotionEvent evt1, MotionEvent evt2, float gradX, float gradY) {
        return view.touchListener != null ? view.touchListener.onFling(evt1, evt2, gradX, gradY) : super.onFling(evt1, evt2, gradX, gradY);
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        if (view.touchListener != null) {
            view.touchListener.onLongPress(motionEvent);
        }
        // The base method runs after the delegate, so both see every long press.
        super.onLongPress(motionEvent);
    }

    @Override
    public boolean onScroll(MotionEvent evt1, MotionEvent evt2, float distX, float distY) {
        return view.touchListener != null ? view.touchListener.onScroll(evt1, evt2, distX, distY) : super.onScroll(evt1, evt2, distX, distY);
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        if (view.touchListener != null) {
            view.touchListener.onShowPress(motionEvent);
        }
        // As with long press, the base method also runs after the delegate.
        super.onShowPress(motionEvent);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return view.touchListener != null ? view.touchListener.onSingleTapConfirmed(motionEvent) : super.onSingleTapConfirmed(motionEvent);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return view.touchListener != null ? view.touchListener.onSingleTapUp(motionEvent) : super.onSingleTapUp(motionEvent);
    }
}
