/*
 * Declares no members; it only adds a view-holder type parameter to IDraggable.
 */
package com.mikepenz.fastadapter;

import androidx.recyclerview.widget.RecyclerView;

public interface IExtendedDraggable<T, VH extends RecyclerView.ViewHolder, Item extends IItem> extends IDraggable<T, Item> {
}
