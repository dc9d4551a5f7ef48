/*
 * Text label with a tinted top icon that acts as one selectable tone-filter item and drives a
 * SeekBar passed in from outside. select() loads the filter's current progress into that slider,
 * shows it, and tints text and icon with the accent color. deselect() restores the theme's primary
 * text color and re-tints the icon but leaves the slider untouched.
 */
package app.ui.filter.tone;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.SeekBar;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.render.param.Parameter;
import app.util.ViewUtils;

import com.beltevik.lansator.R;

/**
 * An extension of {@link AppCompatTextView} with specific functionality for a tone filter.
 *
 * <p>This type of view is meant to be used with
 * the generic {@link FilterPanel} class.</p>
 */
public class FilterLabelView extends AppCompatTextView implements FilterItem {
    public final SeekBar seekBar;
    public final Parameter filterControl;
    public int iconResId;

    public FilterLabelView(final Context context,
                           final SeekBar seekBar,
                           final String name,
                           @DrawableRes final int iconResId,
                           final Parameter filterControl) {
        super(context);
        this.seekBar = seekBar;
        this.iconResId = iconResId;
        this.filterControl = filterControl;

        final int selectableBg = ViewUtils.getSelectableItemBackground(context);
        setBackground(ContextCompat.getDrawable(context, selectableBg));
        final int padding = ViewUtils.dpToPx(4f);
        setPadding(padding, padding, padding, padding);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
        setGravity(Gravity.CENTER);
        setText(name);
        // Starts in the unselected look, which also sets the icon; without this call the label
        // would show no drawable until first selected.
        deselect();
    }

    @Override
    public void select() {
        // Progress is scaled by 100 to match the panel, which divides slider progress by 100; e.g.
        // 0.37 becomes 37, and the cast truncates.
        final int progress = (int) (filterControl.getProgress() * 100);
        seekBar.setProgress(progress);
        seekBar.setVisibility(VISIBLE);
        @ColorInt final int selectedColor = ContextCompat.getColor(getContext(), R.color.colorAccent);
        setTextColor(selectedColor);
        setCompoundDrawablesWithIntrinsicBounds(
                null, ViewUtils.getTintedDrawable(getContext(), iconResId, selectedColor), null, null);
    }

    @Override
    public void deselect() {
        // Resolved from the theme attribute on each call, so it follows the current context's
        // theme.
        @ColorInt final int primaryColor = ViewUtils.resolveThemeColor(getContext(), android.R.attr.textColorPrimary);
        setTextColor(primaryColor);
        setCompoundDrawablesWithIntrinsicBounds(
                null, ViewUtils.getTintedDrawable(getContext(), iconResId, primaryColor), null, null);
    }

    @Override
    public Parameter getFilterControl() {
        return filterControl;
    }
}
