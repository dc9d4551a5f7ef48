package com.beltevik.lansator.friends.item;

import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.beltevik.lansator.LatoTextView;
import com.beltevik.lansator.R;

/**
 * The viewHolder used for this item.
 */
public class HeaderItem$ViewHolder extends RecyclerView.ViewHolder {
    protected View view;

    public LatoTextView header;

    /**
     * header is found once here. The cast assumes header_text is a LatoTextView.
     */
    public HeaderItem$ViewHolder(View view) {
        super(view);
        this.view = view;

        this.header = (LatoTextView) view.findViewById(R.id.header_text);
    }
}
