/*
 * Static helpers for views, drawables, dialogs, theme colors and screen metrics. Converting dp to
 * pixels caches the display density from the application context in a static field, read on first
 * use. The tinting helpers wrap or create compat drawables and apply a tint. The dialog and popup
 * helpers check that the window is showing and log any failure while dismissing it. The
 * system-metric helpers read platform resources by name and return 0, or another fallback, when
 * the resource is absent or the context is null.
 */
package app.util;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;
import com.beltevik.lansator.views.widgets.TabLayout;
import com.google.android.material.snackbar.Snackbar;

import java.lang.reflect.Method;

import app.feed2.AppLog;

public class ViewUtils {
    /**
     * Base size in dp; baseSizePx holds its pixel value, computed once when the class loads.
     */
    public static int baseSizeDp = 48;
    public static int baseSizePx = dpToPx(baseSizeDp);
    public static int sdkLevelFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 24 : 25;

    static {
        dpToPx(sdkLevelFlag);
    }

    // Reset after the static sizes above are computed, so the density is read again on next use
    public static float density = 0.0f;

    /**
     * Multiplies by the cached density and rounds to the nearest pixel. Example: 48 dp at density
     * 2.0 gives 96 px, and 1.5 dp at density 1.5 gives 2.25, which rounds to 2. The density is
     * read from the application's base context whenever the cached value is not positive.
     */
    public static int dpToPx(float dp) {
        Context context = AppController.instance.getBaseContext();
        if (density <= 0.0f)
            density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * The tint is set only on Lollipop and later; the wrapped drawable is returned mutated, so
     * later state changes stay on this instance.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colorStateList) {
        drawable = DrawableCompat.wrap(drawable);
        if (drawable != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable.setTintList(colorStateList);
            }
        }
        return drawable.mutate();
    }

    @SuppressWarnings("deprecation")
    public static void styleSnackbar(final Snackbar snackbar) {
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbar.setActionTextColor(ContextCompat.getColor(snackbar.getContext(), R.color.colorAccent));
        textView.setTextColor(resolveThemeColor(snackbar.getContext(), android.R.attr.textColorPrimaryInverse));
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES)
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(snackbar.getContext(), R.color.window_background));
        else
            snackbar.getView().setBackgroundColor(ContextCompat.getColor(snackbar.getContext(), R.color.window_background_dark));
    }

    /**
     * Any TextView subclass goes in and the same instance comes back. Each non-null compound
     * drawable is wrapped, tinted on Lollipop and later, mutated and stored back into its own
     * slot.
     */
    public static <View extends TextView> View tintCompoundDrawables(View textView, int color) {
        Drawable[] drawables = textView.getCompoundDrawables();
        for (int i = 0; i < drawables.length; i++)
            if (drawables[i] != null) {
                drawables[i] = DrawableCompat.wrap(drawables[i]);
                if (drawables[i] != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        drawables[i].setTint(color);
                    }
                }
                drawables[i] = drawables[i].mutate();
            }

        // setCompoundDrawables keeps each drawable's existing bounds, so the drawables must
        // already have bounds to be drawn.
        textView.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

        return textView;
    }

    /**
     * Returns 0 when the attribute does not resolve, which is fully transparent when used as a
     * color. A color state list gives its default color.
     */
    public static int resolveThemeColor(Context context, int resId) {
        TypedValue typedValue = new TypedValue();
        // When the attribute points to a color resource, the color is loaded by that id; otherwise
        // the raw data, which holds an inline color value, is returned.
        if (context.getTheme().resolveAttribute(resId, typedValue, true))
            return typedValue.resourceId != 0 ? ContextCompat.getColor(context, typedValue.resourceId) : typedValue.data;
        return 0;
    }

    /**
     * Peels off ContextWrapper layers until it finds an Activity; it returns null for the
     * application context or for any chain without an activity.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * SRC_IN keeps the vector's shape and replaces its colors with the single tint color.
     */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = VectorDrawableCompat.create(context.getResources(), drawableRes, context.getTheme());
        drawable.setTintMode(PorterDuff.Mode.SRC_IN);
        drawable.setTint(color);
        return drawable;
    }

    @SuppressWarnings("deprecation")
    public static Drawable getTintedDrawable(Context context, int drawableRes, ColorStateList colorStateList) {
        Drawable drawable = VectorDrawableCompat.create(context.getResources(), drawableRes, context.getTheme());
        drawable.setTintMode(PorterDuff.Mode.SRC_IN);
        drawable.setTintList(colorStateList);
        return drawable;
    }

    /**
     * Builds the count, a separator and a label. Example: number 1 with separator "\n" gives the
     * count, a line break and the singular label; 0 or 2 picks the plural.
     */
    public static SpannableStringBuilder buildSpannedText(String singular, String plural, int number, String separator) {
        SpannableStringBuilder spannedText = new SpannableStringBuilder(Job.formatCount(number));
        // The span ends at the current length, so only the count is bold and the appended text is
        // not.
        spannedText.setSpan(new StyleSpan(Typeface.BOLD), 0, spannedText.length(), 0);
        spannedText.append(separator).append((number == 1) ? singular : plural);
        return spannedText;
    }

    public static void clearKeepScreenOn(Activity activity) {
        if (activity != null && activity.getWindow() != null)
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Only a showing dialog is dismissed; an exception thrown while dismissing is logged and not
     * passed on.
     */
    public static void dismissSafely(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            try {
                dialog.dismiss();
            } catch (Exception e) {
                AppLog.logException(e);
            }
    }

    @SuppressWarnings("deprecation")
    public static void styleProgressDialog(ProgressDialog dialog) {
        // The progress bar is found by its platform id; a dialog whose layout does not contain it
        // is left unchanged.
        ProgressBar progressBar = dialog.findViewById(android.R.id.progress);
        if (progressBar != null) {
            Resources resources = progressBar.getResources();
            progressBar.setIndeterminateDrawable(ResourcesCompat.getDrawable(resources, R.drawable.circular_progress_bar_indeterminate, null));
            progressBar.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.circular_progress_bar_background, null));
            progressBar.setProgressDrawable(ResourcesCompat.getDrawable(resources, R.drawable.circular_progress_bar, null));
        }
    }

    /**
     * The color argument is used as a drawable resource id for the layer with the platform mask
     * id; a drawable that is not a RippleDrawable is left alone.
     */
    public static void setRippleMask(Context context, Drawable ripple, int color) {
        if (ripple instanceof RippleDrawable) {
            RippleDrawable rippleDrawable = (RippleDrawable) ripple;
            rippleDrawable.setDrawableByLayerId(android.R.id.mask, ContextCompat.getDrawable(context, color));
        }
    }

    /**
     * Both labels are upper-cased, and the newline separator puts the count on a line of its own
     * above the label.
     */
    public static void setTabTitle(Context context, TabLayout.Tab tab, int singularRes, int pluralRes, int number) {
        if (tab == null)
            return;
        CharSequence spannedText = buildSpannedText(context.getString(singularRes).toUpperCase(), context.getString(pluralRes).toUpperCase(), number, "\n");

        tab.setText(spannedText);
    }

    /**
     * A null context shows nothing.
     */
    public static void showToast(Context context, String message) {
        // Override the toast everywhere
        if (context == null)
            return;

        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an untitled message dialog and closes it through dismissSafely after duration
     * milliseconds. new Handler() binds to the calling thread's looper, so the caller needs a
     * thread with a looper. A BadTokenException from show is swallowed, so nothing appears.
     */
    public static void showTimedDialog(Context context, String message, int duration) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("");
            builder.setMessage(message);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            new Handler().postDelayed(() -> dismissSafely(alertDialog), duration);
        } catch (WindowManager.BadTokenException ignore) {
        }
    }

    /**
     * Null views are ignored, and a visibility equal to the current one is not set again.
     */
    public static void setVisibilityIfChanged(final View view, int visibility) {
        if (view != null && view.getVisibility() != visibility)
            view.setVisibility(visibility);
    }

    public static void dismissPopup(PopupWindow popup) {
        if (popup != null && popup.isShowing()) {
            try {
                popup.dismiss();
            } catch (Exception exception) {
                AppLog.logException(exception);
            }
        }
    }

    /**
     * Jumps near the top first so the smooth scroll covers only a few items. Example: a linear
     * list whose first visible item is 20 jumps to 3 and then animates to 0. A grid must be past 8
     * to jump, and then it jumps to 5. GridLayoutManager extends LinearLayoutManager, so the first
     * test has to exclude grids.
     */
    public static void scrollToTop(RecyclerView recyclerView) {
        if (recyclerView == null)
            return;
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager && !(recyclerView.getLayoutManager() instanceof GridLayoutManager)) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager.findFirstVisibleItemPosition() > 6)
                recyclerView.scrollToPosition(3);
        } else if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            if (layoutManager.findFirstVisibleItemPosition() > 8)
                recyclerView.scrollToPosition(5);
        }
        // Runs in every case, including for layout managers of other types, which get no jump
        // first.
        recyclerView.smoothScrollToPosition(0);
    }

    public static void styleTabLayout(TabLayout tabLayout) {
        // Selected and normal tabs share the secondary text color and the indicator has zero
        // height, so the selected tab is not marked by color or indicator.
        tabLayout.setSelectedTabIndicatorHeight(0);
        tabLayout.setTabTextColors(resolveThemeColor(tabLayout.getContext(), android.R.attr.textColorSecondary), resolveThemeColor(tabLayout.getContext(), android.R.attr.textColorSecondary));
    }

    /**
     * Returns true and shows a short, styled snackbar when there is no connection; otherwise it
     * returns false and shows nothing. The styling is applied after show.
     */
    public static boolean showNoInternetSnackbar(Context context, View showOn) {
        if (!AppController.instance.isNetworkConnected()) {
            Snackbar snackbar;
            snackbar = Snackbar.make(showOn, R.string.m_OOPS_INTERNET_DOWN, Snackbar.LENGTH_SHORT);
            snackbar.show();
            styleSnackbar(snackbar);

            return true;
        }
        return false;
    }

    /**
     * PushRegistrar compares this version code to the one saved with the push token. A failed
     * lookup of the app's own package is rethrown as an unchecked exception.
     */
    public static int getVersionCode(Context context) {
        String pkgName = context.getPackageName();

        try {
            return context.getPackageManager().getPackageInfo(pkgName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new RuntimeException("Could not get package name: " + exception);
        }
    }

    public static void setKeepScreenOn(Activity activity) {
        if (activity != null && activity.getWindow() != null)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static StateListDrawable createCheckDrawable(Context context) {
        StateListDrawable selector = new StateListDrawable();
        // A StateListDrawable picks the first state set that matches, so the checked state is
        // tested first, then unchecked, and the empty set catches every remaining state.
        selector.addState(new int[]{android.R.attr.state_checked},
                getTintedDrawable(context, R.drawable.check_circle_outline, resolveThemeColor(context, R.attr.lansator_icon)));
        selector.addState(new int[]{-android.R.attr.state_checked},
                getTintedDrawable(context, R.drawable.checkbox_blank_circle_outline, resolveThemeColor(context, R.attr.lansator_checkbox_unchecked)));
        selector.addState(new int[]{},
                getTintedDrawable(context, R.drawable.checkbox_blank_circle_outline, resolveThemeColor(context, R.attr.lansator_checkbox_unchecked)));
        return selector;
    }

    /**
     * Reads the platform dimension resource by name and returns 0 when it does not exist.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int barHeight = 0;
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            barHeight = resources.getDimensionPixelSize(id);
        }
        return barHeight;
    }


    /**
     * A null context gives 1, not 0.
     */
    public static int getScreenHeight(Context context) {
        if (context == null) return 1;
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        if (context == null) return 1;
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns 0 when the attribute does not resolve, because a new TypedValue starts with
     * resourceId 0.
     */
    public static int getSelectableItemBackground(Context context) {
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(
                R.attr.selectableItemBackground, outValue, true);
        return outValue.resourceId;

    }

    /**
     * Reads the platform status bar dimension by name and returns 0 when it does not exist.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Starts from the platform config_showNavigationBar boolean. The non-public SystemProperties
     * value qemu.hw.mainkeys, read through reflection, can override it: "1" means no bar and "0"
     * means a bar. Any reflection failure leaves the override empty, so the config value stands.
     * Without the config resource, a permanent menu key means there is no navigation bar.
     */
    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        boolean hasNavigationBar;
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            String navBarOverride = "";
            try {
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method m = systemPropertiesClass.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                navBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable ignored) {

            }
            hasNavigationBar = resources.getBoolean(id);
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } else {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            hasNavigationBar = !hasMenuKey;
        }
        return hasNavigationBar;
    }
}
