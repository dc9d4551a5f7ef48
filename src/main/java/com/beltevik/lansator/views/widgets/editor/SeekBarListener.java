/*
 * Maps slider progress onto the selected item's control, then tells the owner's listener and the
 * owner itself. Nothing happens before an item is picked or when the item has no control.
 */
package com.beltevik.lansator.views.widgets.editor;

import android.widget.SeekBar;

import app.render.param.Parameter;

/**
 * Slider of a BaseSelectorView: sets the selected item's control from the 0..100 progress.
 */
public class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final BaseSelectorView owner;

    public SeekBarListener(BaseSelectorView owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (owner.selectedItem == null) {
            return;
        }
        final Parameter control = owner.selectedItem.getFilterControl();
        if (control != null) {
            // Progress is read as a percentage: 0 gives 0.0, 50 gives 0.5 and 100 gives 1.0, and
            // the float division keeps fractions.
            control.setNormalized(progress / 100f);
            if (owner.listener != null) {
                owner.listener.onSelected(control);
            }
            owner.onFilterChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
