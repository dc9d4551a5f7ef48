/*
 * A framed thumbnail item that inflates its own layout and keeps the thumbnail, name and selection
 * indicator views from it. Thumbnail and name are filled in after construction through their
 * setters. Selecting shows the indicator and syncs the shared seek bar with the bound clamped
 * parameter. Deselecting hides only the indicator.
 */
package com.beltevik.lansator.views.widgets.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beltevik.lansator.R;

import app.render.param.ClampedParameter;
import app.render.param.Parameter;
import app.ui.filter.tone.FilterItem;
import app.util.ViewUtils;

/**
 * A thumbnail item for a tone filter. filterControl may be null until setFilterControl is called,
 * and select handles that case.
 */
public class ToneItemView extends FrameLayout implements FilterItem {
    private SeekBar seekBar;
    private ClampedParameter filterControl;
    private ImageView thumbnailView;
    private TextView nameView;
    private View indicatorView;

    @Override
    public final Parameter getFilterControl() {
        return this.filterControl;
    }

    public ToneItemView(Context context, SeekBar seekBar) {
        super(context);
        int padding = ViewUtils.dpToPx(2.0F);
        this.setPadding(padding, padding, padding, padding);
        this.seekBar = seekBar;
        // Inflating with attachToRoot true makes the layout's views children of this frame, which
        // lets the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.pv__tone_item, this, true);
        this.thumbnailView = (ImageView)findViewById(R.id.pv__tn_thumbnail);
        this.nameView = (TextView)findViewById(R.id.pv__tn_name);
        this.indicatorView = findViewById(R.id.pv__tn_selection);
    }

    public void setFilterControl(ClampedParameter filterControl) {
        // Passing null returns the item to the state in which select hides the seek bar.
        this.filterControl = filterControl;
    }

    public void setThumbnail(Bitmap bitmap) {
        this.thumbnailView.setImageBitmap(bitmap);
    }

    public void setName(String name) {
        this.nameView.setText(name);
    }

    @Override
    public final void deselect() {
        // Only hides the selection indicator; select shows it again.
        this.indicatorView.setVisibility(View.GONE);
    }

    @Override
    public final void select() {
        if(this.filterControl == null) {
            // INVISIBLE rather than GONE keeps the bar's layout space, so selecting an item
            // without a control does not reflow its parent.
            this.seekBar.setVisibility(View.INVISIBLE);
        } else {
            // The value is truncated to a percentage, for example 0.5 gives progress 50.
            int progress = (int)(this.filterControl.getValue() * 100.0F);
            this.seekBar.setProgress(progress);
            this.seekBar.setVisibility(View.VISIBLE);
        }
        this.indicatorView.setVisibility(View.VISIBLE);
    }
}
