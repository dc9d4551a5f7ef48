package com.beltevik.lansator.friends.item;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;

/**
 * The viewHolder used for this item.
 */
public class InviteContactsItem$ViewHolder extends RecyclerView.ViewHolder {
    protected View view;

    public LatoTextView headLine;
    public LatoTextView description;

    public InviteContactsItem$ViewHolder(View view) {
        super(view);
        this.view = view;

        // headLine is found by a raw numeric id and description by an R constant. If either is
        // missing from the layout, its field is left null.
        this.headLine = (LatoTextView) view.findViewById(2131755542);
        this.description = (LatoTextView) view.findViewById(R.id.description_text);
    }
}
