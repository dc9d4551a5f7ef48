/*
 * A section divider row that shows the public text field in the divider text view of
 * text_divider_list_item. The holder finds that view once, and bindView copies the text on each
 * bind.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.R;

import java.util.List;

public class TextDividerItem extends AbstractItem {

    public String text;

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new TextDividerViewHolder(v);
    }

    @Override
    public int getType() {
        // The layout id serves as the view type, so divider rows are recycled only into divider
        // holders.
        return R.layout.text_divider_list_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.text_divider_list_item;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        TextDividerViewHolder holder = (TextDividerViewHolder) viewHolder;
        holder.itemView.setSelected(isSelected());

        holder.dividerView.setText(text);
    }

    public static class TextDividerViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView dividerView;

        public TextDividerViewHolder(View view) {
            super(view);
            dividerView = view.findViewById(R.id.divider);
        }
    }
}
