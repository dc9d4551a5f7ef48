package com.beltevik.lansator.views.widgets.editor;

import android.view.View;

/**
 * Apply button of a BaseSelectorView: the selection becomes the current item.
 */
public class ApplyClickListener implements View.OnClickListener {
    public final BaseSelectorView owner;

    public ApplyClickListener(BaseSelectorView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.currentItem = owner.selectedItem;
        owner.updateItems();
    }
}
