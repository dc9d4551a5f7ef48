package com.beltevik.lansator.views.widgets.editor;

import android.view.View;

/**
 * Reset button of a BaseSelectorView: returns the selection to the current item.
 */
public class ResetClickListener implements View.OnClickListener {
    public final BaseSelectorView owner;

    public ResetClickListener(BaseSelectorView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.selectedItem = owner.currentItem;
        owner.updateItems();
    }
}
