/*
 * Abstract vertical panel that holds a row of filter items, a seek bar, and reset and apply
 * buttons. Subclasses supply the filters through setFilters and refresh the items through
 * updateItems. They must call bindViews after inflating their layout, because seekBar and
 * itemContainer stay null until then. The click and seek bar listeners are created once per
 * instance with a reference to this view and are attached in bindViews.
 */
package com.beltevik.lansator.views.widgets.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.beltevik.lansator.R;

import java.util.List;

import app.render.param.Parameter;
import app.ui.filter.tone.FilterItem;
import app.ui.filter.tone.FilterPanel.FilterListener;

public abstract class BaseSelectorView<T extends Parameter> extends LinearLayout {
    public LinearLayout itemContainer;
    protected SeekBar seekBar;
    protected FilterItem currentItem;
    public FilterItem selectedItem;

    /**
     * Protected so subclasses can attach it to the items they create.
     */
    protected View.OnClickListener defaultClickListener = new DefaultClickListener(this);

    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBarListener(this);

    private View.OnClickListener resetClickListener = new ResetClickListener(this);

    private View.OnClickListener applyClickListener =  new ApplyClickListener(this);

    private View resetButton;

    private View applyButton;

    public FilterListener listener;

    public abstract void setFilters(List<Parameter> filters);

    public abstract void updateItems();

    public BaseSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * If any of these ids is absent from the inflated layout, findViewById returns null and the
     * listener calls below throw.
     */
    protected final void bindViews() {
        this.resetButton = this.findViewById(R.id.pv__reset);
        this.applyButton = this.findViewById(R.id.pv__apply);
        this.seekBar = (SeekBar)this.findViewById(R.id.pv__seek_bar);
        this.itemContainer = (LinearLayout)this.findViewById(R.id.pv__items);
        this.resetButton.setOnClickListener(this.resetClickListener);
        this.applyButton.setOnClickListener(this.applyClickListener);
        this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);
    }

    /**
     * Does nothing here; subclasses may override it.
     */
    public void onFilterChanged() {
    }
}
