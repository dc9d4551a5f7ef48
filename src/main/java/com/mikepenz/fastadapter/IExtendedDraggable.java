package com.mikepenz.fastadapter;

import android.support.v7.widget.RecyclerView;

/**
 * Adds no members; it only binds a ViewHolder type onto IDraggable.
 */
public interface IExtendedDraggable<T, VH extends RecyclerView.ViewHolder, Item extends IItem> extends IDraggable<T, Item> {
}
