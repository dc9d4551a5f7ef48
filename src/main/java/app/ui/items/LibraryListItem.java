/*
 * Non-selectable card row naming a library with an HTML description. bindView sets the title as
 * plain text and parses the description with Html.fromHtml, so its tags render as styling instead
 * of showing raw.
 */
package app.ui.items;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.fastadapter.items.AbstractItem;

import com.beltevik.lansator.R;

import java.util.List;

public class LibraryListItem extends AbstractItem<LibraryListItem, LibraryListItem.LibraryViewHolder>
    {
    public String title;
    public String description;


    public LibraryListItem()
        {
        super();
        }


    @Override
    public int getLayoutRes()
        {
        return R.layout.library_list_item;
        }


    /**
     * Returning false keeps taps from toggling selection in FastAdapter.
     */
    @Override
    public boolean isSelectable()
        {
        return false;
        }


    @Override
    public int getType()
        {
        return R.layout.library_list_item;
        }


    @Override
    public LibraryViewHolder getViewHolder(View a_view)
        {
        return new LibraryViewHolder(a_view);
        }


    @SuppressWarnings("deprecation")
    @Override
    public void bindView(LibraryViewHolder holder, List a_payloads)
        {

        holder.itemView.setSelected(mSelected);
        holder.itemView.getContext();
        
        holder.titleView.setText(title);
        // The single-argument Html.fromHtml is the deprecated form, which is why deprecation
        // warnings are suppressed on this method.
        holder.descriptionView.setText(Html.fromHtml(description));
        }


    public static class LibraryViewHolder extends RecyclerView.ViewHolder
        {
        public TextView titleView;
        public TextView descriptionView;


        public LibraryViewHolder(View a_view)
            {
            super(a_view);

            // The cast requires the layout's root view to be a CardView, or construction throws
            // ClassCastException.
            CardView cv = (CardView)a_view;
            titleView = (TextView)a_view.findViewById(R.id.libraryName);
            descriptionView = (TextView)a_view.findViewById(R.id.libraryDescription);
            }
        }
    }
