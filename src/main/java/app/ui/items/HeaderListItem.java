/*
 * Section header row for a FastAdapter list: a title and an optional divider, both set through
 * chainable setters before the item is added. bindView copies them into the holder on each bind.
 */
package app.ui.items;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.items.AbstractItem;

import com.beltevik.lansator.R;

import java.util.List;

public class HeaderListItem extends AbstractItem<HeaderListItem, HeaderListItem.HeaderViewHolder>
    {
    public String title;
    public boolean showDivider   = false;


    public HeaderListItem()
        {
        super();
        }
    

    @Override
    public int getLayoutRes()
        {
        return R.layout.header_list_item;
        }


    @Override
    public int getType()
        {
        return R.layout.header_list_item;
        }


    @Override
    public HeaderViewHolder getViewHolder(View a_view)
        {
        return new HeaderViewHolder(a_view);
        }


    /**
     * When showDivider is false, GONE removes the divider's space. The selected state is read
     * straight from the mSelected field.
     */
    @Override
    public void bindView(HeaderViewHolder holder, List a_payloads)
        {
        holder.itemView.setSelected(mSelected);
        holder.titleView.setText(title);
        holder.dividerView.setVisibility(showDivider ? View.VISIBLE : View.GONE);
        }


    public static class HeaderViewHolder extends RecyclerView.ViewHolder
        {
        public AppCompatTextView titleView;
        public View     dividerView;


        public HeaderViewHolder(View a_view)
            {
            super(a_view);
            titleView = (AppCompatTextView) a_view.findViewById(R.id.header);
            dividerView = a_view.findViewById(R.id.divider);
            }
        }
    

    /**
     * Returns this so calls can chain, as in new
     * HeaderListItem().setTitle(t).setShowDivider(true).
     */
    public HeaderListItem setTitle(String title)
        {
        this.title = title;
        return this;
        }


    public HeaderListItem setShowDivider(boolean showDivider)
        {
        this.showDivider = showDivider;
        return this;
        }
    }
