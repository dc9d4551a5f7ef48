package app.ui.items;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.beltevik.lansator.R;

import java.util.List;

/**
 * Non-clickable-looking text row used to separate list sections.
 */
public class TextDividerItem extends b.f.a.m.a {

    public String text;

    @Override
    public RecyclerView.d0 a(View v) {
        return new TextDividerViewHolder(v);
    }

    @Override
    public int getType() {
        return R.layout.text_divider_list_item;
    }

    @Override
    public int a() {
        return R.layout.text_divider_list_item;
    }

    /**
     * A null text leaves the divider blank.
     */
    @Override
    public void a(RecyclerView.d0 viewHolder, List payloads) {
        TextDividerViewHolder holder = (TextDividerViewHolder) viewHolder;
        holder.a_4.setSelected(c);

        holder.dividerView.setText(text);
    }

    public static class TextDividerViewHolder extends RecyclerView.d0 {
        public AppCompatTextView dividerView;

        /**
         * The layout must contain R.id.divider.
         */
        public TextDividerViewHolder(View view) {
            super(view);
            dividerView = view.findViewById(R.id.divider);
        }
    }
}
