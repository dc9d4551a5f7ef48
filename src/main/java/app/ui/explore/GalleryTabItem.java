/*
 * Renders a gallery tab as a two-line label: a bold formatted count on top and an upper-cased
 * caption below, chosen by whether the count is exactly one. The layout id serves as both the
 * layout and the view type.
 */
package app.ui.explore;

import com.mikepenz.fastadapter.items.AbstractItem;

import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.MediaUtils;
import app.util.ViewUtils;


import com.beltevik.lansator.R;

import java.util.List;

public class GalleryTabItem extends AbstractItem {
    /**
     * Both labels default to empty strings, so the caption line is blank rather than failing when
     * a label is never set.
     */
    public String firstLabel = "";
    public String secondLabel = "";

    public int count;

    public void bindView(RecyclerView.ViewHolder holder, List list) {
        final GalleryTabHolder vh = (GalleryTabHolder) holder;
        vh.itemView.setSelected(isSelected());
        TextView tv = vh.countView;
        // Binding is skipped when the layout has no view with the gallery_count id.
        if (tv != null) {
            CharSequence txt;
            {
                // The count line shows the count run through formatBytesShort. A count of 1 picks
                // firstLabel and any other value picks secondLabel.
                SpannableStringBuilder ss = new SpannableStringBuilder(MediaUtils.formatBytesShort(count));
                // The span is applied before the newline and caption are appended, so only the
                // count text is bold.
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
                ss.append("\n");
                // toUpperCase uses the default locale.
                ss.append((count == 1? firstLabel: secondLabel).toUpperCase());
                txt = ss;
            }
            tv.setText(txt);
        }
    }


    public RecyclerView.ViewHolder getViewHolder(View v) {
        return new GalleryTabHolder(v);
    }


    public int getLayoutRes() {
        return R.layout.gallery_tab;
    }

    public int getType() {
        return R.layout.gallery_tab;
    }


    public static class GalleryTabHolder extends RecyclerView.ViewHolder {

        public TextView countView;

        public GalleryTabHolder(View itemView) {
            super(itemView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                itemView.setElevation(ViewUtils.dpToPx(6f));
            }
            this.countView = (TextView) itemView.findViewById(R.id.gallery_count);
        }
    }
}
