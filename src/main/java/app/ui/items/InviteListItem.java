/*
 * Untyped FastAdapter row that shows an invite title and subtitle. Because the raw AbstractItem is
 * used, bindView receives a plain ViewHolder and casts it to the InviteViewHolder that
 * getViewHolder creates.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;


import com.beltevik.lansator.R;

import java.util.List;

public class InviteListItem extends AbstractItem
    {
    public String title;
    public String subtitle;


    public InviteListItem()
        {
        super();
        }


    @Override
    public int getLayoutRes()
        {
        return R.layout.invite_list_item;
        }


    @Override
    public int getType()
        {
        return R.layout.invite_list_item;
        }


    @Override
    public RecyclerView.ViewHolder getViewHolder(View a_view)
        {
        return new InviteViewHolder(a_view);
        }


    /**
     * The cast relies on holders of this view type coming from getViewHolder here.
     */
    @Override
    public void bindView(RecyclerView.ViewHolder a_holder, List a_payloads)
        {
        InviteViewHolder holder = (InviteViewHolder) a_holder;
        holder.itemView.setSelected(isSelected());
        holder.titleView.setText(title);
        holder.subtitleView.setText(subtitle);
        }


    public static class InviteViewHolder extends RecyclerView.ViewHolder
        {
        public AppCompatTextView titleView;
        public AppCompatTextView subtitleView;


        public InviteViewHolder(View a_view)
            {
            super(a_view);
            // The title goes into the headLine view and the subtitle into description.
            titleView = (AppCompatTextView) a_view.findViewById(R.id.headLine);
            subtitleView = (AppCompatTextView) a_view.findViewById(R.id.description);
            }
        }
    }
