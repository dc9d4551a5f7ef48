/*
 * CoordinatorLayout behaviour that slides its view off the bottom edge and back according to
 * scroll direction, and pads Snackbars so they clear it. Vertical pre-scrolls and flings arrive
 * from the base class as a direction and go to slideOnFling. It animates translationY to the
 * view's height or back to 0 and records the result in hidden. While a Snackbar is shown, sliding
 * is switched off and the view returns to place; removing the Snackbar switches sliding back on.
 * onLayoutChild finds the container named by the XML id, and its first child fades with each
 * slide.
 */
package com.beltevik.lansator.views.scrollingbehavior;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

public final class BottomNavigationBehavior<V extends View>  extends VerticalScrollingBehavior<V> {

    public static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();
    /**
     * Invoked from layoutDependsOn for every candidate view, so it does its own Snackbar type
     * check.
     */
    public final SnackbarDependencyListener dependencyListener;
    public ViewGroup container;
    public View childView;
    public ViewPropertyAnimatorCompat animator;

    public boolean hidden = false;
    /**
     * When true, both Snackbar handling and Snackbar padding are skipped.
     */
    public boolean disabled;
    /**
     * Gates slideOnFling; handleSnackbar clears it while a Snackbar is present and sets it again
     * on removal.
     */
    public boolean enabled;
    /**
     * -1 when no id attribute was given; the value 0 also leaves the container null.
     */
    public int targetViewId;
    public int[] attrs;

    /**
     * Cached from the first Snackbar measured and then reused for every later one, whatever that
     * one's own height.
     */
    public int snackbarHeight = -1;

    public BottomNavigationBehavior() {
        dependencyListener = new SnackbarPaddingUpdater();
        enabled = true;
        attrs = new int[]{android.R.attr.id};
    }

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        dependencyListener = new SnackbarPaddingUpdater();
        enabled = true;
        this.attrs = new int[]{android.R.attr.id};
        TypedArray typedArray = context.obtainStyledAttributes(attrs, this.attrs);
        // Falls back to -1 when the layout gives no id attribute.
        this.targetViewId = typedArray.getResourceId(0, -1);
        typedArray.recycle();
    }

    /**
     * Left empty: the post-scroll totals are ignored, and sliding comes only from pre-scroll and
     * fling directions.
     */
    @Override
    public void onScrolled(CoordinatorLayout coordinatorLayout, V child,
                           int scrollDirection, int dy, int totalDy) {
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, V child, View dependency) {
        // Padding is applied as a side effect of each dependency check, before the type test
        // decides the return value.
        dependencyListener.onDependencyChanged(parent, dependency, child);
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, V child, View dependency) {
        handleSnackbar(dependency, child, false);
        return false;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, V child, View dependency) {
        handleSnackbar(dependency, child, true);
        super.onDependentViewRemoved(parent, child, dependency);
    }

    @Override
    public boolean onNestedDirectionFling(CoordinatorLayout coordinatorLayout, V child,
                                          View target, float velocityX, float velocityY, int scrollDirection) {
        slideOnFling(child, scrollDirection);
        // Always reports the fling as consumed; the base class returns this from onNestedFling.
        return true;
    }

    // scrollDirection: -1 shows the view, 1 hides it
    public final void slideOnFling(V child, int scrollDirection) {
        if (!enabled) {
            return;
        }
        // Each branch fires only on a state change, so repeated events in one direction do not
        // restart the animation. With hidden false, direction 1 hides; a second 1 does nothing. A
        // direction of 0 matches neither branch.
        if (scrollDirection == -1 && hidden) {
            hidden = false;
            animateTranslation(child, 0);
        } else if (scrollDirection == 1 && !hidden) {
            hidden = true;
            // Shifting by the view's own height places it just below its laid-out position.
            animateTranslation(child, child.getHeight());
        }
    }

    @Override
    public void onNestedVerticalPreScroll(CoordinatorLayout coordinatorLayout, V child,
                                          View target, int dx, int dy, int[] consumed, int scrollDirection) {
        // Uses the base class's pre-scroll direction, which changes only when dy reverses against
        // its running total or a fling sets it.
        slideOnFling(child, scrollDirection);
    }

    public class SnackbarPaddingUpdater implements SnackbarDependencyListener {
        public SnackbarPaddingUpdater() {
        }

        @Override
        public void onDependencyChanged(CoordinatorLayout parent, View dependency, View child) {
            // isContainerHidden is also true before onLayoutChild has found a container, or when
            // no id was given, so no padding is applied then.
            if (disabled || isContainerHidden(BottomNavigationBehavior.this)) {
                // Do nothing if the host is invisible...
                return;
            }
            if (dependency instanceof Snackbar.SnackbarLayout) {
                if (snackbarHeight == -1) {
                    snackbarHeight = dependency.getHeight();
                }
                // Example: child measured at 56 px and cached Snackbar height 48 px give a bottom
                // padding of 104 px.
                int paddingBottom = child.getMeasuredHeight() + snackbarHeight;
                dependency.setPadding(dependency.getPaddingLeft(), dependency.getPaddingTop(), dependency.getPaddingRight(), paddingBottom);
            }
        }
    }

    public static boolean isContainerHidden(BottomNavigationBehavior behavior) {
        return behavior.container == null || behavior.container.getVisibility() == View.GONE;
    }

    public interface SnackbarDependencyListener {
        void onDependencyChanged(CoordinatorLayout parent, View dependency, View child);
    }

    /**
     * The animator is created once and reused. On reuse, the running animation is cancelled before
     * the new target is set.
     */
    public final void animateTranslation(V child, int translation) {
        // The animator stays tied to the view passed on the first call.
        if (this.animator == null) {
            this.animator = ViewCompat.animate(child);
            this.animator.setDuration(100L);
            this.animator.setInterpolator(INTERPOLATOR);
        } else {
            this.animator.cancel();
        }
        this.animator.translationY(translation);
        this.animator.start();
        if(childView != null) {
            // The first child fades to 0 on any positive target and back to 1 at 0. A new animator
            // is used each time, at 200 ms, twice the slide's 100 ms.
            int iAlpha = (translation > 0) ? 0 : 1;
            ViewPropertyAnimatorCompat animatorChild = ViewCompat.animate(childView);
            animatorChild.alpha(iAlpha);
            animatorChild.setDuration(200L);
            animatorChild.start();
        }
    }

    public final void handleSnackbar(View dependency, V child, boolean destroyed) {
        if (disabled) {
            return;
        }
        if (!(dependency instanceof Snackbar.SnackbarLayout)) {
            return;
        }
        // Changes pass false and removals pass true, so sliding pauses only while a Snackbar is on
        // screen.
        this.enabled = destroyed;
        // Immediately move the view back into place
        if (child.getTranslationY() != 0f) {
            animateTranslation(child, 0);
            hidden = false;
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        // The lookup repeats on each layout until a container is found; an id of -1 skips it
        // entirely.
        if (container == null && targetViewId != -1) {
            if (targetViewId == 0) {
                container = null;
            } else {
                // Searched only within the behaviour's own view.
                container = (ViewGroup) child.findViewById(targetViewId);
            }
            if (container != null) {
                // The first child is what animateTranslation fades; it is null if the container is
                // empty.
                childView = container.getChildAt(0);
            }
        }

        // Returning false lets CoordinatorLayout lay out the child in its default way.
        return false;
    }

    public void setHidden(V view, boolean hidden) {
        // Unlike slideOnFling, this ignores enabled, so it still moves the view while a Snackbar
        // is shown.
        if (!hidden && this.hidden) {
            animateTranslation(view, 0);
        } else if (hidden && !this.hidden) {
            animateTranslation(view, view.getHeight());
        }
        this.hidden = hidden;
    }

}
