/*
 * Builds a gallery cell by inflating its layout into itself, loading a center-cropped, cross-faded
 * thumbnail from the item's file path, and showing an overlay only for lansator items. As a
 * Checkable it shows a badge while checked, but every change of state goes through setChecked,
 * which does nothing while selection is disabled app-wide, so toggle is ignored then too.
 */
package com.beltevik.lansator.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.beltevik.lansator.AppController;
import com.beltevik.lansator.R;

import java.io.File;

import unnamed.ImageRequestManager;
import unnamed.ThumbnailInfo;

public class CheckableLayout extends RelativeLayout implements Checkable {

    private boolean checkedState;
    private View checkBadge;

    public CheckableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLayout(Context context, ThumbnailInfo thumbnailInfo) {
        super(context);
        // create the layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attach set to true makes the inflated views children of this layout,
        // so the findViewById calls below can find them.
        inflater.inflate(R.layout.gallery_item, this, true);


        /// set the photo
        ImageView preview = (ImageView) this.findViewById(R.id.image);

        ImageRequestManager
                .with(this.getContext())
                .load(new File(thumbnailInfo.path))
                .centerCrop().crossFade()
                .into(preview);

        // set lansator overlay visibility
        View overlay = this.findViewById(R.id.lansatorOverlay);
        // INVISIBLE rather than GONE keeps the overlay's space in the layout, so cells keep the
        // same arrangement whether or not the item is a lansator.
        if (thumbnailInfo.isLansator) {
            overlay.setVisibility(VISIBLE);
        } else {
            overlay.setVisibility(INVISIBLE);
        }

        // The badge reference is kept so setChecked can show or hide it without searching the
        // layout again.
        checkBadge = this.findViewById(R.id.checked_badge);
    }

    @Override
    public void setChecked(boolean b) {
        // While selection is disabled, neither the stored state nor the badge changes, so
        // isChecked keeps its last value.
        if (AppController.isSelectionEnabled()) {
            checkedState = b;
            // GONE rather than INVISIBLE, so an unchecked cell keeps no space for the badge.
            checkBadge.setVisibility(b ? VISIBLE : GONE);
        }
    }

    @Override
    public boolean isChecked() {
        return checkedState;
    }

    @Override
    public void toggle() {
        // Delegates to setChecked, so a toggle is ignored while selection is disabled.
        setChecked(!checkedState);
    }
}
