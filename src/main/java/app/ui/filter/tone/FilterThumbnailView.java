/*
 * Thumbnail tile with a name and a selection marker, acting as one filter item whose filter
 * control may be null. The constructor inflates view_tone_item into itself and caches its three
 * child views, and setters fill in the image, name and ClampedParameter. select() either hides the
 * shared slider when no control is set or loads the control's progress into it, and in both cases
 * shows the marker. deselect() only hides the marker.
 */
package app.ui.filter.tone;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.render.param.ClampedParameter;
import app.util.ViewUtils;

import com.beltevik.lansator.R;

public class FilterThumbnailView extends FrameLayout implements FilterItem {
    public ImageView thumbnailView;
    public TextView nameView;
    public View selectedView;
    public SeekBar seekBar;
    public ClampedParameter filterControl;

    /**
     * Creates a new FilterThumbnailView with the {@link SeekBar} shared by all
     * the items in the {@link FilterPanel}.
     *
     * @param context the context to inflate the item layout with
     * @param seekBar the shared strength slider
     */
    public FilterThumbnailView(final Context context, final SeekBar seekBar) {
        super(context);

        final int padding = ViewUtils.dpToPx(2f);
        setPadding(padding, padding, padding, padding);

        this.seekBar = seekBar;

        // Attaching to this view (third argument true) lets the findViewById lookups below find
        // the inflated children.
        LayoutInflater.from(context).inflate(R.layout.view_tone_item, this, true);
        this.thumbnailView = (ImageView) findViewById(R.id.iv_thumbnail);
        this.nameView = (TextView) findViewById(R.id.tv_name);
        this.selectedView = findViewById(R.id.selected_view);
    }

    @Override
    public void select() {
        if (filterControl == null) {
            // INVISIBLE rather than GONE keeps the slider's space in the layout.
            seekBar.setVisibility(INVISIBLE);
        } else {
            final int progress = (int) (filterControl.getProgress() * 100);
            seekBar.setProgress(progress);
            seekBar.setVisibility(VISIBLE);
        }
        selectedView.setVisibility(VISIBLE);
    }

    @Override
    public void deselect() {
        selectedView.setVisibility(GONE);
    }

    @Override
    public ClampedParameter getFilterControl() {
        return filterControl;
    }

    public void setFilterControl(final ClampedParameter filterControl) {
        this.filterControl = filterControl;
    }

    public void setName(final String name) {
        this.nameView.setText(name);
    }

    public void setThumbnail(final Bitmap thumbnail) {
        this.thumbnailView.setImageBitmap(thumbnail);
    }


}
