/*
 * A single-line dialog row. The public text field is shown in the android.R.id.text1 view of
 * simple_dialog_item, which SimpleDialogViewHolder looks up once and bindView sets on each bind.
 * getText returns the same string to callers that hold the item.
 */
package app.ui.items;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.R;

import java.util.List;

public class SimpleDialogItem extends AbstractItem {

    public String text;

    @Override
    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new SimpleDialogViewHolder(v);
    }

    @Override
    public int getType() {
        return R.layout.simple_dialog_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.simple_dialog_item;
    }

    @Override
    public void bindView(RecyclerView.ViewHolder viewHolder, List payloads) {
        SimpleDialogViewHolder holder = (SimpleDialogViewHolder) viewHolder;
        holder.itemView.setSelected(isSelected());

        holder.textView.setText(text);
    }

    public String getText() {
        return text;
    }

    public static class SimpleDialogViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView textView;

        public SimpleDialogViewHolder(View view) {
            super(view);
            // The platform id is used, so the layout must declare its text view with the id
            // @android:id/text1.
            textView = view.findViewById(android.R.id.text1);
        }
    }
}
