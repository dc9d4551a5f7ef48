/*
 * A filter item drawn as centred 10sp text under an icon, tinted with the theme's primary text
 * colour when deselected and the accent colour when selected. Selecting copies the bound
 * Parameter's value onto the shared seek bar. Deselecting restores the colours only; the bar keeps
 * its progress and visibility.
 */
package com.beltevik.lansator.views.widgets.editor;

import android.content.Context;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;

import app.render.param.Parameter;
import app.ui.filter.tone.FilterItem;
import app.util.ViewUtils;

import com.beltevik.lansator.R;

/**
 * A text item with a tinted icon on top. The seek bar belongs to the caller, and select sets
 * its progress and shows it.
 */
public class AdjustItemView extends AppCompatTextView implements FilterItem {
    private final SeekBar seekBar;
    private final Parameter filter;
    private int iconType;

    @Override
    public final Parameter getFilterControl() {
        return this.filter;
    }

    @Override
    public final void deselect() {
        // Undoes the accent colouring that select applies.
        int primaryColor = ViewUtils.resolveThemeColor(this.getContext(), android.R.attr.textColorPrimary);
        this.setTextColor(primaryColor);
        this.setCompoundDrawablesWithIntrinsicBounds(null, ViewUtils.getTintedDrawable(this.getContext(), this.iconType, primaryColor), null, null);
    }

    @Override
    public final void select() {
        // The value is scaled to a percentage and truncated toward zero, so 0.756 becomes progress
        // 75.
        int progress = (int) (this.filter.getValue() * 100.0F);
        this.seekBar.setProgress(progress);
        this.seekBar.setVisibility(View.VISIBLE);
        int accentColor = ContextCompat.getColor(this.getContext(), R.integer.lansator_accent_color);
        this.setTextColor(accentColor);
        this.setCompoundDrawablesWithIntrinsicBounds(null, ViewUtils.getTintedDrawable(this.getContext(), this.iconType, accentColor), null, null);
    }

    public AdjustItemView(Context context, SeekBar seekBar, String name, int graphicId, Parameter filter) {
        super(context);
        this.seekBar = seekBar;
        // This drawable id is retinted by both select and deselect.
        this.iconType = graphicId;
        this.filter = filter;
        this.setBackground(ContextCompat.getDrawable(context, ViewUtils.getSelectableItemBackground(context)));
        int padding = ViewUtils.dpToPx(4.0F);
        this.setPadding(padding, padding, padding, padding);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.0F);
        this.setGravity(Gravity.CENTER);
        this.setText(name);
        // Gives a new item its unselected colours and icon. It must run after iconType is
        // assigned, since it tints that drawable.
        this.deselect();
    }
}
