/*
 * The tapped view becomes the owner's selectedItem, which the slider, apply and reset listeners
 * then act on. The owner's listener is told of the new control only when one is set.
 */
package com.beltevik.lansator.views.widgets.editor;

import android.view.View;

import app.ui.filter.tone.FilterItem;

/**
 * Item click in a BaseSelectorView: selects the clicked item, deselects the others and reports its
 * control.
 */
public class DefaultClickListener implements View.OnClickListener {
    public final BaseSelectorView owner;

    public DefaultClickListener(BaseSelectorView owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.selectedItem = (FilterItem) v;
        // Each child is cast to FilterItem, so the container must hold only FilterItem views or
        // this throws ClassCastException.
        for (int i = 0; i < owner.itemContainer.getChildCount(); i++) {
            final View child = owner.itemContainer.getChildAt(i);
            if (child == v) {
                ((FilterItem) child).select();
            } else {
                ((FilterItem) child).deselect();
            }
        }
        if (owner.listener != null) {
            owner.listener.onSelected(owner.selectedItem.getFilterControl());
        }
    }
}
