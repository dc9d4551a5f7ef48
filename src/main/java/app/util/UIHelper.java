package app.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Small view helpers of the camera screen: tinted icons, theme colours, dialogs.
 */
public class UIHelper {

	/** The drawable, mutated so the tint stays on this copy only. */
	public static Drawable getSupportTintedDrawable(Context context, @DrawableRes int resId, @ColorInt int color) {
		Drawable drawable = AppCompatResources.getDrawable(context, resId);
		if (drawable == null) {
			return null;
		}
		drawable = DrawableCompat.wrap(drawable).mutate();
		DrawableCompat.setTint(drawable, color);
		return drawable;
	}

	/** The colour the context's theme gives the attribute. */
	@ColorInt
	public static int getColorFromAttr(Context context, @AttrRes int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
	}

	public static void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
