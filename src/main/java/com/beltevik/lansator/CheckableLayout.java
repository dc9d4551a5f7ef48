package com.beltevik.lansator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.beltevik.lansator.AppController;
import com.beltevik.lansator.data.GalleryLocalItem;

import java.io.File;

/**
 * Extended RelativeLayout with a Checkable function
 */
public class CheckableLayout extends RelativeLayout implements Checkable {
    private boolean mChecked;
    private View indicator;

    /**
     * create a checkable layout
     * @param context the context to create it in
     * @param attrs the properties of the view
     */
    public CheckableLayout(Context context, AttributeSet attrs) {
        // The indicator is never assigned on this path. setChecked then throws once multi-select
        // is on.
        super(context, attrs);
    }

    /**
     * create a checkable layout
     * @param context the context to create it in
     * @param item the image to display
     */
    public CheckableLayout(Context context, GalleryLocalItem item) {
        super(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view makes the findViewById calls below search the inflated children.
        inflater.inflate(R.layout.item_check_image_view, this, true);

        ImageView imageView = (ImageView) findViewById(R.id.selectableImage);

        Glide.b(getContext()).a(new File(item.getFilePath())).a().c().a(imageView);

        View uploadedView = (View) findViewById(R.id.uploaded_view);

        if (item.isUploaded()) {
            uploadedView.setVisibility(VISIBLE);
        } else {
            uploadedView.setVisibility(INVISIBLE);
        }

        indicator = (View) findViewById(R.id.selectedindicator);
    }


    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        // While multi-select is off, checks are ignored and mChecked keeps its value, so toggle
        // does nothing either.
        if(AppController.isLocalItemsMultiSelect()) {
            mChecked = checked;
            indicator.setVisibility(checked ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
