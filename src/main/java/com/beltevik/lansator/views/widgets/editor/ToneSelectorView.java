/*
 * Builds a one-time strip of tone-curve previews from a frame in the working directory: a square
 * Default item plus one item per tone curve, each rendered in the background through
 * ImageProcessor. When the view becomes visible it loads the frame and calls setupThumbnails.
 * setFilters must run before that for its tone curve to be preselected and its value applied.
 * Selection uses two slots: selectedItem is the current pick and pendingItem is the last committed
 * one. onConfirm commits the pick, and onCancel reverts to the committed item and resets all other
 * curves.
 */
package com.beltevik.lansator.views.widgets.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import app.effect.Effect;
import app.feed2.AppLog;
import app.lansator.core.LansatorContainer;
import app.render.param.ClampedParameter;
import app.render.param.Parameter;
import app.render.process.ImageProcessor;
import app.render.process.ProcessJob;
import app.ui.filter.tone.FilterItem;
import app.ui.filter.tone.FilterPanel;
import app.ui.filter.tone.FilterThumbnailView;
import app.util.ViewUtils;

import com.beltevik.lansator.R;
import com.beltevik.sdk.common.ext.filter.BoudelaireToneCurve;
import com.beltevik.sdk.common.ext.filter.BukowskiToneCurve;
import com.beltevik.sdk.common.ext.filter.DoloresToneCurve;
import com.beltevik.sdk.common.ext.filter.EastmanToneCurve;
import com.beltevik.sdk.common.ext.filter.EmmaToneCurve;
import com.beltevik.sdk.common.ext.filter.GingerToneCurve;
import com.beltevik.sdk.common.ext.filter.SuzanneToneCurve;

import app.util.AppUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * View used to show tone-mapping selection thumbnails
 */
public class ToneSelectorView extends FilterPanel<ClampedParameter> {

  /**
   * Square preview source; once it is set, setupThumbnails returns at once, so the strip is built
   * only once per view.
   */
  public Bitmap thumbnail;

  public Parameter initialControl;
  public String workingDir;
  public List<ClampedParameter> toneCurves = Arrays.asList(
      new BoudelaireToneCurve(),
      new GingerToneCurve(),
      new BukowskiToneCurve(),
      new EastmanToneCurve(),
      new DoloresToneCurve(),
      new EmmaToneCurve(),
      new SuzanneToneCurve()
  );

  public ToneSelectorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.view_tone_selector, this, true);
    bindViews();
  }

  /**
   * Generates thumbnail images to preview the effects
   */
  public final void setupThumbnails(Bitmap frame, int size) {

    if (thumbnail != null) {
      return;
    } else if (frame == null) {
      return;
    }

    // Round the size up to a multiple of 4
    while (size % 4 > 0) {
      size++;
    }

    // extractThumbnail center-crops the frame to a size by size square.
    thumbnail = ThumbnailUtils.extractThumbnail(frame, size, size);

    FilterThumbnailView defaultThumb = new FilterThumbnailView(getContext(), seekBar);
    defaultThumb.setName("Default");
    defaultThumb.setThumbnail(thumbnail);
    defaultThumb.setOnClickListener(itemClickListener);
    // With no initial tone curve, Default is both shown as selected and treated as the committed
    // item.
    if (initialControl == null) {
      defaultThumb.select();
      pendingItem = defaultThumb;
    }
    itemContainer.addView(defaultThumb);

    ImageProcessor processor = new ImageProcessor();

    // Generate a thumbnail for each tone curve in the background
    for (ClampedParameter toneCurve : toneCurves) {
      FilterThumbnailView view = new FilterThumbnailView(getContext(), seekBar);
      view.setFilterControl(toneCurve);
      view.setName(toneCurve.getName());
      view.setOnClickListener(itemClickListener);
      if (initialControl != null && toneCurve.getClass().equals(initialControl.getClass())) {
        selectedItem = view;
        pendingItem = view;
        toneCurve.setRawValue(initialControl.getValue());
        view.select();
      }

      // Tone items reach the container only when their callback posts, so Default is always the
      // first child.
      ThumbnailCallback callback = new ThumbnailCallback(this, view);
      Effect effect = toneCurve.createEffect();
      if (thumbnail != null && effect != null) {
        ImageProcessor.executor.execute(new ProcessJob(processor, thumbnail, callback, effect));
      } else {
        // Curves without an effect show the unfiltered thumbnail through the same callback path.
        callback.onResult(thumbnail);
      }
    }
    // Queued after every ProcessJob for this processor on the same executor.
    ImageProcessor.executor.execute(new ImageProcessor.ProcessTask(processor));
  }

  public boolean hasThumbnail() {
    return thumbnail != null;
  }

  public void setWorkingDir(String dir) {
    workingDir = dir;
  }

  @Override
  public void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility == VISIBLE) {
      if (!hasThumbnail()) {
        if (workingDir == null) {
          return;
        }
        int size = ViewUtils.dpToPx(66.0F);
        try {
          File dir = new File(workingDir);
          LansatorContainer fc = new LansatorContainer(dir);
          Bitmap frame = AppUtils.loadFrame(dir, fc.getLansatorDataBundle());
          setupThumbnails(frame, size);
        } catch (Exception e) {
          AppLog.logCaution("ToneSelectorView", "Unable to get original thumbnail.");
          setupThumbnails(AppUtils.loadPreviewFrame(new File(workingDir)), size);
        }
      }
    }
  }

  @Override
  public void setFilters(List<Parameter> filters) {
    // Only the first ClampedParameter is kept; a list without one leaves initialControl unchanged.
    for (Parameter f : filters) {
      if (f instanceof ClampedParameter) {
        initialControl = f;
        break;
      }
    }
  }

  @Override
  public void onConfirm() {
    // Switching to another item resets the previously committed curve so its value does not
    // linger.
    if (pendingItem != null && pendingItem != selectedItem) {
      if (pendingItem.getFilterControl() != null) {
        pendingItem.getFilterControl().reset();
      }
    }
    pendingItem = selectedItem;
  }

  @Override
  public void onCancel() {
    if (pendingItem == null) {
      return;
    }

    selectedItem = pendingItem;

    int count = itemContainer.getChildCount();
    for (int i = 0; i < count; i++) {
      FilterItem view = (FilterItem) itemContainer.getChildAt(i);
      view.deselect();
      Parameter control = view.getFilterControl();
      // Every control except the committed item's is reset; items whose control is null are
      // skipped.
      if (control != null && control != pendingItem.getFilterControl()) {
        control.reset();
      }
    }

    pendingItem.select();
    // Reports the committed control, which may be null for an item without a filter control.
    listener.onSelected(pendingItem.getFilterControl());
    seekBar.setVisibility(INVISIBLE);
  }
}
