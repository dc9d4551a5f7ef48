/*
 * Builds a LinearLayout picker from FilterType. Look filters (type 1) sit in a strip of preview
 * thumbnails, adjustment tools (type 2) sit in a settings list, and a two-tab bar switches between
 * the two. Clicking an entry makes its item activeFilter and usually hides the tabs and that list
 * behind a panel holding either the strength bar or the trim range bar, with confirm and cancel
 * buttons. Every created FilterItem goes into the static filterItems queue, which the constructor
 * empties and the static getAppliedFilterItems reads. Callers must set the preview generator, and
 * the thumbnail, before setFilters; the listeners are optional and null-checked.
 */
package com.beltevik.lansator.filtering;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.ColorInt;
import com.google.android.material.tabs.TabLayout;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beltevik.lansator.DLog;
import com.beltevik.lansator.HandlerThreadExecutor;
import com.beltevik.lansator.R;
import com.beltevik.lansator.RangeSeekBar;
import com.beltevik.lansator.helpers.RoundImageHelper;
import com.beltevik.lansator.helpers.UIHelper;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FilterSelectionComponent extends LinearLayout {

  public static final int FUNCTION_ENHANCE = 1;
  public static final int FUNCTION_FILTER = 0;
  public static final int FUNCTION_TRIM = 2;
  private static final String TAG = "Filters";
  /**
   * Static, so it is shared by every instance and by the static accessors, and the newest
   * constructor's queue is the one they see. It holds one item per offered entry, type-2 tools
   * included, but none for HORENSTEIN.
   */
  static Queue<FilterItem> filterItems = new ConcurrentLinkedQueue<>();
  FilterActionListener filterActionListener;
  /**
   * Starts as a fresh item so the buttons and seek bar have a target before any click, and
   * setFilters sets its type to DEFAULT. Each click replaces it with that entry's item, so later
   * strength changes land on that item.
   */
  FilterItem activeFilter = new FilterItem();
  OnFunctionChangedListener listener;
  private Bitmap thumbnail;
  View controls;
  TabLayout tabLayout;
  View filtersListView, settingsListView;
  RangeSeekBar<Double> trimSeekBar;
  SeekBar seekBar;
  private FilterPreviewGenerator filter_preview_generator_;

  public FilterSelectionComponent(Context context, AttributeSet attrs) {
    super(context, attrs);

    // To make the design preview builds
    if (isInEditMode()) {
      return;
    }

    // Emptying the shared queue lets setFilters, which returns early on a non-empty queue, build
    // the entries again for this new view.
    filterItems = new ConcurrentLinkedQueue<>();

    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.filter_selection, this, true);
    filtersListView = findViewById(R.id.filter_list_view);
    settingsListView = findViewById(R.id.settings_list_view);
    // PENTRU TRIM FUNCTION
    trimSeekBar = (RangeSeekBar<Double>) findViewById(R.id.timeline_seek_bar);
    trimSeekBar.setLineColor(
        ContextCompat.getColor(getContext(), R.color.timeline_seek_bar_middle_line));
    tabLayout = (TabLayout) findViewById(R.id.tabs_layout);
    tabLayout.a(ContextCompat.getColor(getContext(), R.color.timeline_seek_bar_middle_line));
    tabLayout.b(UIHelper.convertDpToPixel(2));
    tabLayout.a(tabLayout.a().c(R.drawable.ic_tune_black_24dp));
    tabLayout.a(tabLayout.a().c(R.drawable.ic_filter_black_24dp));
    // Each selection shows one list and hides the other, then reports the same value to the
    // OnFunctionChangedListener; value 0 shows the filter strip and value 1 the settings list.
    tabLayout.a(new TabLayout.OnTabSelectedListener() {
      int previousTab = -1;

      @Override
      public void onTabReselected(TabLayout.Tab tab) {

        onTabSelected(tab);
      }

      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        switch (tab.c()) {
          case 0:
            filtersListView.setVisibility(VISIBLE);
            settingsListView.setVisibility(GONE);
            break;
          case 1:
            filtersListView.setVisibility(GONE);
            settingsListView.setVisibility(VISIBLE);

            break;
        }

        if (listener != null) {
          listener.onFunctionChanged(tab.c());
        }
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {

        previousTab = tab.c();
      }
    });
    settingsListView = findViewById(R.id.settings_list_view);
    controls = findViewById(R.id.controls);
    final TextView cancel = (TextView) findViewById(R.id.cancel);
    final TextView confirm = (TextView) findViewById(R.id.confirm);
    seekBar = (SeekBar) findViewById(R.id.opacity_seek_bar);
    // The settings list and the panel start hidden, so only the filter strip and tabs show until
    // the user picks something.
    settingsListView.setVisibility(GONE);
    controls.setVisibility(GONE);
    confirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        controls.setVisibility(GONE);
        tabLayout.setVisibility(VISIBLE);
        // only one filter stays applied at a time
        if (activeFilter.getType().getType() == 1) {
          // Every applied look filter is cleared before the active one is marked; for example,
          // with EMMA applied, confirming GINGER leaves only GINGER applied.
          for (FilterItem f : getAppliedFilterItems()) {
            if (f.getType().getType() == 1) {
              f.setApplied(false);
            }
          }
        }
        // Restores the list that matches the tab bar's current value, using the same rule as the
        // tab listener, where 1 means settings.
        if (tabLayout.c() != 1) {
          filtersListView.setVisibility(VISIBLE);
        }
        else {
          settingsListView.setVisibility(VISIBLE);
        }
        // TRIM is never marked applied, so it never shows up in getAppliedFilterItems; its choice
        // is held by the range bar thumbs.
        if (activeFilter.getType() != FilterType.TRIM) {
          activeFilter.setApplied(true);
        }
      }
    });

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        controls.setVisibility(GONE);
        tabLayout.setVisibility(VISIBLE);
        if (tabLayout.c() != 1) {
          filtersListView.setVisibility(VISIBLE);
        }
        else {
          settingsListView.setVisibility(VISIBLE);
        }
        // Cancelling a trim moves both thumbs back to the bar's absolute bounds and pushes that
        // full range through the bar's listener, so the owner sees the reset as if the user had
        // dragged there.
        if (activeFilter.getType() == FilterType.TRIM) {
          trimSeekBar.setNormalizedMinValue((Double) trimSeekBar.getAbsoluteMinValue());
          trimSeekBar.setNormalizedMaxValue((Double) trimSeekBar.getAbsoluteMaxValue());
          trimSeekBar.getListener()
              .onRangeSeekBarValuesChanged(trimSeekBar, trimSeekBar.getAbsoluteMinValue(),
                  trimSeekBar.getAbsoluteMaxValue());
        }
        else {
          // For other entries the listener is told to drop the preview, and the item is marked not
          // applied while keeping its last strength.
          if (filterActionListener != null) {
            filterActionListener.onFilterCancel(activeFilter.getType());
          }
          activeFilter.setApplied(false);
        }
      }
    });
    // Every progress change, from a drag or from a setProgress call that changes the value,
    // previews the active type at that value and stores it as the active item's strength.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      int progress;

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        this.progress = progress;
        if (filterActionListener != null) {
          filterActionListener.onFilterSelectedPreview(activeFilter.getType(), progress);
        }
        activeFilter.setStrength(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {

      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
  }

  /**
   * Scans the shared queue on each call and returns a new list of applied items in insertion
   * order; an empty queue gives an empty list.
   */
  public static ArrayList<FilterItem> getAppliedFilterItems() {

    ArrayList<FilterItem> result = new ArrayList<>();
    for (FilterItem filterItem : filterItems) {
      Log.d("getAppliedFilterItems", "1:" + filterItem);
      if (filterItem.isApplied()) {
        result.add(filterItem);
      }
    }
    return result;
  }

  /**
   * Returns the live queue, not a copy, so a holder sees later additions but keeps the old queue
   * after a constructor replaces the field.
   */
  public static Queue<FilterItem> getFilterItems() {

    return filterItems;
  }

  /**
   * Builds the settings list from type-2 values, each with its getDrawable icon tinted to the
   * primary text colour and its name as label, queuing each item. It is called only from the end
   * of setFilters, so it shares that method's early return.
   */
  private void setFiltersSecondType(Context context) {

    LinearLayout filters = (LinearLayout) findViewById(R.id.filters);
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    for (FilterType key : FilterType.values()) {
      if (key.getType() != 2) {
        continue;
      }
      final FilterItem item = new FilterItem();
      item.setType(key);
      // sharpen starts at strength 0
      if (key == FilterType.SHARPEN) {

        item.setStrength(0);
      }
      View view = inflater.inflate(R.layout.view_filter, filters, false);
      ImageView imageView = ((ImageView) view.findViewById(R.id.icon));
      int iconPadding = UIHelper.convertDpToPixel(24);  // in pixels
      imageView.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
      int color = UIHelper.getThemeColor(getContext(), android.R.attr.textColorPrimary);
      imageView.setImageDrawable(
          UIHelper.getSupportTintedVectorDrawable(getContext(), key.getDrawable(), color));
      TextView label = ((TextView) view.findViewById(R.id.label));
      label.setText(item.getType().getName());
      final FilterType type = key;
      view.setTag(key);

      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {

          // activeFilter is replaced before setProgress below, so the progress callback stores the
          // strength on this item rather than the previous one.
          activeFilter = item;
          // TRIM swaps in the range bar and hides the strength bar; every other tool shows the
          // strength bar at its stored strength and previews it at once.
          if (type == FilterType.TRIM) {
            filtersListView.setVisibility(GONE);
            settingsListView.setVisibility(GONE);
            tabLayout.setVisibility(GONE);
            controls.setVisibility(VISIBLE);
            trimSeekBar.setVisibility(View.VISIBLE);
            seekBar.setVisibility(GONE);
          }
          else {
            seekBar.setProgress(item.getStrength());
            controls.setVisibility(VISIBLE);
            tabLayout.setVisibility(GONE);
            seekBar.setVisibility(View.VISIBLE);
            trimSeekBar.setVisibility(GONE);
            settingsListView.setVisibility(GONE);
            if (filterActionListener != null) {
              filterActionListener.onFilterSelectedPreview(key, item.getStrength());
            }
          }
        }
      });
      filterItems.add(item);
      filters.addView(view);
    }
  }

  public FilterItem getActiveFilter() {

    return activeFilter;
  }

  public FilterActionListener getFilterActionListener() {

    return filterActionListener;
  }

  /**
   * Retrieve the ToneCurveTextureData for the given FilterType
   *
   * @param type FilterType
   * @return ToneCurveTextureData
   */
  public ToneCurveTextureData getToneCurve(FilterType type) {

    ToneCurveTextureData result;
    // Each look filter maps to its own tone-curve data class, except that SUZANNE and HORENSTEIN
    // share the yellow-red one. DEFAULT and every type-2 value reach the default branch and throw.
    switch (type) {
      case BAUDELAIRE:
        result = new ToneCurveTextureData02();
        break;
      case GINGER:
        result = new ToneCurveTextureData06();
        break;
      case BUKOWSKI:
        result = new ToneCurveTextureData17();
        break;
      case EASTMAN:
        result = new ToneCurveTextureDataAqua();
        break;
      case DOLORES:
        result = new ToneCurveTextureDataCrossProcess();
        break;
      case EMMA:
        result = new ToneCurveTextureDataPurpleGreen();
        break;
      case SUZANNE:
        result = new ToneCurveTextureDataYellowRed();
        break;
      case HORENSTEIN:
        result = new ToneCurveTextureDataYellowRed();
        break;
      default:
        throw new RuntimeException("Invalid case: '" + type.getName() + "'");
    }
    return result;
  }

  public RangeSeekBar<Double> getTrimSeekBar() {

    return trimSeekBar;
  }

  public void setFilterActionListener(FilterActionListener filterActionListener) {

    this.filterActionListener = filterActionListener;
  }

  public void setFilterPreviewGenerator(FilterPreviewGenerator filter_preview_generator) {

    filter_preview_generator_ = filter_preview_generator;
  }

  public void setFilters(Context context) {

    // The generator check comes first, so a missing generator fails even on a filled queue; the
    // size check then makes repeat calls do nothing.
    if (filter_preview_generator_ == null) {
      throw new RuntimeException("Please set the FilterPreviewGenerator before calling setFilters");
    }
    if (filterItems.size() > 0) {
      Log.d(TAG, "Filters already set! " + filterItems.size());
      return;
    }

    // A null thumbnail is only logged; the code still goes on to use it for the icons and the
    // preview input.
    if (thumbnail == null) {
      DLog.e(TAG, "Thumbnail is NULL. This should not be happening here.");
    }

    LinearLayout filters = (LinearLayout) findViewById(R.id.filters_images);
    LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // One strip entry is built per type-1 value, each showing the plain thumbnail with rounded
    // corners until its own preview arrives.
    for (FilterType key : FilterType.values()) {
      if (key.getType() != 1) {
        continue;
      }
      final FilterItem item = new FilterItem();
      item.setType(key);
      View view = inflater.inflate(R.layout.view_filter, filters, false);
      final FilterType type = key;
      view.setTag(key);
      final TextView label = (TextView) view.findViewById(R.id.label);
      label.setText(key.getName());

      ImageView imageView = ((ImageView) view.findViewById(R.id.icon));
      imageView.setImageBitmap(RoundImageHelper.getRoundedCornerBitmap(thumbnail,
          UIHelper.convertDpToPixel(2)));
      if (key == FilterType.DEFAULT) {
        int color = UIHelper.getThemeColor(getContext(), android.R.attr.textColorPrimary);
        label.setTextColor(color);
        activeFilter.setType(FilterType.DEFAULT);
      }
      else {
        int color = UIHelper.getThemeColor(getContext(), android.R.attr.textColorSecondary);
        label.setTextColor(color);
      }
      // HORENSTEIN's view is built but the loop moves on before it is queued, given a click
      // listener or added, so it never appears in the strip.
      if (item.getType() == FilterType.HORENSTEIN) {
        // skip this one, it is not offered to the user
        continue;
      }
      filterItems.add(item);

      view.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {

          // Before switching, the previous look filter is unselected through the listener and
          // every look-filter label, found by its FilterType tag, is greyed, so only the clicked
          // label ends up in the primary colour.
          if (item.getType().getType() == 1) {
            if (filterActionListener != null && activeFilter.getType().getType()
                == 1) {

              filterActionListener.onFilterUnselect(activeFilter.getType());
            }
            for (FilterItem f : filterItems) {
              if (f.getType().getType() == 1) {
                int color =
                    UIHelper.getThemeColor(getContext(), android.R.attr.textColorSecondary);
                View filterView = findViewWithTag(f.getType());
                if (filterView != null) {
                  ((TextView) filterView.findViewById(R.id.label)).setTextColor(color);
                }
              }
            }
          }
          activeFilter = item;

          int color = UIHelper.getThemeColor(getContext(), android.R.attr.textColorPrimary);
          label.setTextColor(color);

          // DEFAULT needs no strength, so it closes the panel and restores the tabs; the others
          // open the strength bar at the item's stored strength.
          if (type == FilterType.DEFAULT) {
            controls.setVisibility(GONE);
            tabLayout.setVisibility(VISIBLE);
          }
          else {
            controls.setVisibility(VISIBLE);
            filtersListView.setVisibility(GONE);
            tabLayout.setVisibility(GONE);
            seekBar.setVisibility(View.VISIBLE);
            trimSeekBar.setVisibility(GONE);
            seekBar.setProgress(item.getStrength());
          }
          if (filterActionListener != null) {
            filterActionListener.onFilterSelectedPreview(key, item.getStrength());
          }
        }
      });
      filters.addView(view);
    }

    // Previews render on one background thread; calling shutdown right after execute lets the
    // queued runnable finish and then ends that thread.
    ExecutorService executorService = Executors.newSingleThreadExecutor();
    // Results arrive on the worker thread, and Android views may only be changed on the main
    // thread, so icon updates go through an executor built on a main-looper Handler.
    final HandlerThreadExecutor uiHandler = new HandlerThreadExecutor(new Handler(Looper.getMainLooper()));
    FiltersPreviewRunnable filtersPreviewRunnable = new FiltersPreviewRunnable();
    // The preview input is a centre-cropped square of the thumbnail, with its side from
    // UIHelper.minSizeModulo applied to the camera_thumb_size dimension and 4.
    int size =
        UIHelper.minSizeModulo(getResources().getDimensionPixelSize(R.dimen.camera_thumb_size), 4);
    filtersPreviewRunnable.setInputBitmap(ThumbnailUtils.extractThumbnail(thumbnail, size, size));
    filtersPreviewRunnable.setFilterPreviewGenerator(filter_preview_generator_);
    filtersPreviewRunnable.setListener(new FiltersPreviewRunnable.FiltersPreviewRunnableListener() {
      @Override
      public void onFinishedExecuting(final FilterType filter_type, final Bitmap bitmap) {

        // Only types present in the queue get an update, which keeps HORENSTEIN, whose view was
        // never added, out of the tag lookup below.
        for (FilterItem filterItem : filterItems) {
          if (filterItem.getType() == filter_type) {
            uiHandler.execute(new Runnable() {
              @Override
              public void run() {
                View v = findViewWithTag(filter_type);
                final ImageView imageView = (ImageView) v.findViewById(R.id.icon);
                imageView.setImageBitmap(
                    RoundImageHelper.getRoundedCornerBitmap(bitmap, UIHelper.convertDpToPixel(2)));
              }
            });
          }
        }
      }
    });
    executorService.execute(filtersPreviewRunnable);
    executorService.shutdown();

    // The settings list is built last, after the preview job is queued, so both lists depend on
    // this call's single duplicate check.
    setFiltersSecondType(context);
  }

  public void setOnRangeSeekBarChangeListener(
      RangeSeekBar.OnRangeSeekBarChangeListener<Double> listener) {

    trimSeekBar.setOnRangeSeekBarChangeListener(listener);
    trimSeekBar.setNotifyWhileDragging(true);
  }

  /**
   * Sets both thumbs of the double seek bar
   *
   * @param fromNorm where to start
   * @param toNorm   where to end
   */
  public void setSeekBarFromTo(double fromNorm, double toNorm) {

    trimSeekBar.setNormalizedMinValue(fromNorm);
    trimSeekBar.setNormalizedMaxValue(toNorm);
  }

  /**
   * Sets the color used for the handles of the trim seekbar
   *
   * @param color color to use
   */
  public void setSeekBarHandleColor(@ColorInt int color) {

    trimSeekBar.setHandleColor(color);
  }

  public void setSelectedMax(Double value) {

    trimSeekBar.setSelectedMaxValue(value);
  }

  public void setSelectedMin(Double value) {

    trimSeekBar.setSelectedMinValue(value);
  }

  public void setThumbnail(Bitmap thumbnail) {

    this.thumbnail = thumbnail;
  }

  /**
   * Returns this so the setter can be chained, and the listener receives the tab value on every
   * select and reselect.
   */
  public FilterSelectionComponent withListener(OnFunctionChangedListener listener) {

    this.listener = listener;
    return this;
  }

  public interface OnFunctionChangedListener {

    void onFunctionChanged(int index);
  }
}
