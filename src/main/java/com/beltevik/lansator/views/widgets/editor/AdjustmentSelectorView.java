/*
 * Shows a fixed row of nine image adjustments, each a 66dp label tied to its own filter parameter,
 * and keeps the last confirmed value of each. setFilters builds the row and seeds each new
 * parameter from a same-class entry in the given list. onConfirm snapshots every item's value into
 * filterValues, keyed by parameter class. onCancel rolls each item back to that snapshot, or
 * resets it when nothing was confirmed for its class, and reports each restored parameter to the
 * listener.
 */
package com.beltevik.lansator.views.widgets.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.render.param.Parameter;
import app.render.param.ParameterBase;
import app.ui.filter.tone.FilterItem;
import app.ui.filter.tone.FilterLabelView;
import app.ui.filter.tone.FilterPanel;
import app.util.ViewUtils;

import com.beltevik.lansator.R;
import com.beltevik.sdk.common.ext.filter.BlurFilter;
import com.beltevik.sdk.common.ext.filter.BrightnessFilter;
import com.beltevik.sdk.common.ext.filter.ContrastFilter;
import com.beltevik.sdk.common.ext.filter.ExposureFilter;
import com.beltevik.sdk.common.ext.filter.HighlightsFilter;
import com.beltevik.sdk.common.ext.filter.SaturationFilter;
import com.beltevik.sdk.common.ext.filter.ShadowsFilter;
import com.beltevik.sdk.common.ext.filter.SharpenFilter;
import com.beltevik.sdk.common.ext.filter.VignetteFilter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdjustmentSelectorView extends FilterPanel<ParameterBase> {

  /**
   * Holds the last confirmed value per parameter class; it is empty until the first onConfirm, so
   * a cancel before any confirm resets every item.
   */
  public Map<Class, Float> filterValues = new HashMap<>();
  public List<Parameter> filters;

  public AdjustmentSelectorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Attaches the layout's children to this panel before bindViews runs.
    LayoutInflater.from(context).inflate(R.layout.view_adjust_selector, this, true);
    bindViews();
  }

  @Override
  public void setFilters(List<Parameter> filters) {
    // Kept so addAdjustment can copy saved values; items are added in the order below, which is
    // also their order on screen.
    this.filters = filters;
    addAdjustment("Brightness", new BrightnessFilter(), R.drawable.ico_brightness);
    addAdjustment("Contrast", new ContrastFilter(), R.drawable.ico_contrast);
    addAdjustment("Saturation", new SaturationFilter(), R.drawable.ico_saturation);
    addAdjustment("Sharpen", new SharpenFilter(), R.drawable.ico_sharpness);
    addAdjustment("Vignette", new VignetteFilter(), R.drawable.ico_vignette);
    addAdjustment("Exposure", new ExposureFilter(), R.drawable.ico_exposure);
    addAdjustment("Highlights", new HighlightsFilter(), R.drawable.ico_highlights);
    addAdjustment("Shadows", new ShadowsFilter(), R.drawable.ico_shadows);
    addAdjustment("Blur", new BlurFilter(), R.drawable.ico_blur);
  }

  public final void addAdjustment(String name, Parameter control, int icon) {

    // Create the adjustment view
    TextView adjustment = new FilterLabelView(getContext(), seekBar, name, icon, control);

    // Set any already existing filter values
    if (filters != null) {
      // There is no break: if several entries share the control's class, the last one's value
      // wins.
      for (Parameter existing : filters) {
        if (control.getClass().equals(existing.getClass())) {
          control.setRawValue(existing.getValue());
        }
      }
    }

    adjustment.setOnClickListener(itemClickListener);
    adjustment.setLayoutParams(new LinearLayout.LayoutParams(
        ViewUtils.dpToPx(66.0F),
        ViewUtils.dpToPx(66.0F)));
    itemContainer.addView(adjustment);
  }

  @Override
  public void onConfirm() {
    seekBar.setVisibility(INVISIBLE);
    int count = itemContainer.getChildCount();
    for (int i = 0; i < count; i++) {
      // Every child of itemContainer is cast to FilterItem, so only FilterItem views may be added
      // there.
      FilterItem view = (FilterItem) itemContainer.getChildAt(i);
      view.deselect();
      filterValues.put(view.getFilterControl().getClass(), view.getFilterControl().getValue());
    }
  }

  @Override
  public void onCancel() {
    seekBar.setVisibility(INVISIBLE);
    int count = itemContainer.getChildCount();
    for (int i = 0; i < count; i++) {

      FilterItem view = (FilterItem) itemContainer.getChildAt(i);
      view.deselect();

      Float value = filterValues.get(view.getFilterControl().getClass());
      Parameter control = view.getFilterControl();

      if (value != null) {
        control.setRawValue(value);
      } else {
        control.reset();
      }
      // Called once per item, so the listener sees every parameter, changed or not.
      listener.onSelected(control);
    }
  }
}
