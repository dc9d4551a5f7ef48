/*
 * Inflates a filter-picking panel with two tabs, a range seek bar, a plain seek bar, approve and
 * cancel buttons and a strip of filter entries. Callers set a preview generator and a thumbnail
 * and then call setFilters. It builds one entry per design filter type from the thumbnail, starts
 * one background task that renders real previews and posts them back through a main-thread
 * handler, and then adds the tool entries. Every entry's FilterItem goes into a static queue
 * shared by all instances, which getAppliedFilters reads. Static getters expose private fields,
 * and the click, tab and seek bar listeners each receive this component.
 */
package com.beltevik.lansator.core.filtering;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import com.google.android.material.tabs.TabLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beltevik.lansator.R;
import com.beltevik.lansator.views.widgets.RangeSeekBar;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.FilterActionListener;
import unnamed.FilterItem;
import unnamed.FilterPreviewGenerator;
import unnamed.FilterTabSelectedListener;
import unnamed.CancelFilterClickListener;
import unnamed.ApproveFilterClickListener;
import unnamed.FilterSeekBarListener;
import unnamed.DesignFilterClickListener;
import unnamed.FilterPreviewCallback;
import unnamed.ToolFilterClickListener;
import unnamed.FilterAdapter;
import unnamed.FilterType;
import unnamed.FilterPreviewTask;
import unnamed.ImageFilter;
import unnamed.BaudelaireFilter;
import unnamed.GingerFilter;
import unnamed.BukowskiFilter;
import unnamed.EastmanFilter;
import unnamed.DoloresFilter;
import unnamed.EmmaFilter;
import unnamed.SuzanneFilter;
import unnamed.BitmapUtils;
import unnamed.ViewUtils;
import unnamed.MainThreadHandler;
import unnamed.AppLog;
import unnamed.OnRangeSeekBarChangeListener;
import unnamed.ContextColors;

public class FilterSelectionComponent extends LinearLayout {

    /**
     * The current selected filter.
     */
    public FilterItem selectedFilter = new FilterItem();
    public FilterAdapter filterAdapter;
    public FilterActionListener filterActionListener;
    private View mainPanel;
    private View secondaryPanel;
    private View hiddenPanel;
    private TabLayout tabLayout;
    private Bitmap thumbnail;
    // the filter items added to this component
    private static Queue<FilterItem> filterItems = new ConcurrentLinkedQueue<>();
    private SeekBar seekBar;
    /**
     * Range bar over Double values; its listener, bounds and handle color are set through the
     * methods below.
     */
    public RangeSeekBar<Double> rangeSeekBar;
    private FilterPreviewGenerator filterPreviewGenerator;

    /**
     * These static getters take the component as an argument and return its private fields to
     * outside code.
     */
    public static View getMainPanel(FilterSelectionComponent component) {
        return component.mainPanel;
    }

    /**
     * Returns the item it stored, so the caller can use the assignment as an expression.
     */
    public static FilterItem setSelectedFilter(FilterSelectionComponent component, FilterItem item) {
        component.selectedFilter = item;
        return item;
    }

    public static View getSecondaryPanel(FilterSelectionComponent component) {
        return component.secondaryPanel;
    }

    /**
     * Returns the live shared queue itself, as a raw type, not a snapshot.
     */
    public static Queue getFilterItems() {
        return filterItems;
    }

    public static FilterAdapter getFilterAdapter(FilterSelectionComponent component) {
        return component.filterAdapter;
    }

    public static View getHiddenPanel(FilterSelectionComponent component) {
        return component.hiddenPanel;
    }

    public static TabLayout getTabLayout(FilterSelectionComponent component) {
        return component.tabLayout;
    }

    public static FilterItem getSelectedFilter(FilterSelectionComponent component) {
        return component.selectedFilter;
    }

    public static RangeSeekBar getRangeSeekBar(FilterSelectionComponent component) {
        return component.rangeSeekBar;
    }

    public static FilterActionListener getFilterActionListener(FilterSelectionComponent component) {
        return component.filterActionListener;
    }

    public static SeekBar getSeekBar(FilterSelectionComponent component) {
        return component.seekBar;
    }

    public FilterSelectionComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor nothing is inflated and every view field stays null.
        if (!isInEditMode()) {
            // Replaces the static queue, so building a new component drops the items gathered by
            // any earlier one, and later static reads see only the newest component's items.
            filterItems = new ConcurrentLinkedQueue();
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates with attachToRoot set, so the panel's views become children of this layout
            // and findViewById below can reach them.
            inflater.inflate(2130903165, this, true);
            mainPanel = findViewById(R.id.main_panel);
            secondaryPanel = findViewById(R.id.secondary_panel);
            rangeSeekBar = (RangeSeekBar) findViewById(R.id.seek_bar);
            rangeSeekBar.setLineColor(ContextColors.getColor(getContext(), 2131623968));
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            tabLayout.setSelectedTabIndicatorColor(
                    ContextColors.getColor(getContext(), 2131623968));
            // The tab indicator is 2dp high, converted to pixels.
            tabLayout.setSelectedTabIndicatorHeight(ViewUtils.dpToPx(2.0F));
            // Two tabs are added in this order, and tab changes go to a FilterTabSelectedListener
            // holding this component.
            TabLayout.Tab designTab =
                    tabLayout.newTab().b(2131231000);
            tabLayout.addTab(designTab);
            TabLayout.Tab compositionTab =
                    tabLayout.newTab().b(2131230958);
            tabLayout.addTab(compositionTab);
            tabLayout.a(new FilterTabSelectedListener(this));
            secondaryPanel = findViewById(R.id.secondary_panel);
            hiddenPanel = findViewById(R.id.filter_values_panel);
            TextView approveButton = (TextView) findViewById(R.id.btn_approve_filter);
            TextView cancelButton = (TextView) findViewById(R.id.btn_cancel_filter);
            seekBar = (SeekBar) findViewById(R.id.sb);
            // The secondary and values panels start hidden.
            secondaryPanel.setVisibility(GONE);
            hiddenPanel.setVisibility(GONE);
            cancelButton.setOnClickListener(new CancelFilterClickListener(this));
            approveButton.setOnClickListener(new ApproveFilterClickListener(this));
            seekBar.setOnSeekBarChangeListener(new FilterSeekBarListener(this));
        }
    }

    public void setFilterPreviewGenerator(FilterPreviewGenerator generator) {
        filterPreviewGenerator = generator;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<Double> listener) {
        rangeSeekBar.setOnRangeSeekBarChangeListener(listener);
        // With notify-while-dragging on, the listener gets values during a drag, not only on
        // release.
        rangeSeekBar.setNotifyWhileDragging(true);
    }

    public void setSelectedMin(Double min) {
        rangeSeekBar.setSelectedMinValue(min);
    }

    public void setSelectedMax(Double max) {
        rangeSeekBar.setSelectedMaxValue(max);
    }

    /**
     * Passes the lower bound to the range bar's normalized minimum setter and the upper bound to
     * its normalized maximum setter.
     */
    public void setSeekBarFromTo(double from, double to) {
        rangeSeekBar.setNormalizedMinValue(from);
        rangeSeekBar.setNormalizedMaxValue(to);
    }

    public void setSeekBarHandleColor(int color) {
        rangeSeekBar.setHandleColor(color);
    }

    /**
     * Must be set before setFilters, which draws it on every design entry and crops it for the
     * background preview task.
     */
    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns a new filter instance on every call; any type without a case here throws a
     * RuntimeException naming the type's label.
     */
    public static ImageFilter createFilter(FilterType type) {
        ImageFilter filter;
        switch (type) {
            case BAUDELAIRE:
                filter = new BaudelaireFilter();
                break;
            case GINGER:
                filter = new GingerFilter();
                break;
            case BUKOWSKI:
                filter = new BukowskiFilter();
                break;
            case EASTMAN:
                filter = new EastmanFilter();
                break;
            case DOLORES:
                filter = new DoloresFilter();
                break;
            case EMMA:
                filter = new EmmaFilter();
                break;
            case SUZANNE:
                filter = new SuzanneFilter();
                break;
            case HORENSTEIN:
                filter = new SuzanneFilter();
                break;
            default:
                throw new RuntimeException("Invalid case: '" + type.label + "'");
        }
        return filter;
    }

    /**
     * Returns a list of all the filter items that are marked as applied.
     */
    public static ArrayList<FilterItem> getAppliedFilters() {
        ArrayList<FilterItem> appliedFilters =
                new ArrayList<>();
        Iterator<FilterItem> it =
                filterItems.iterator();
        while (it.hasNext()) {
            FilterItem filter = it.next();
            Log.d("getAppliedFilterItems", "1:" + filter);
            if (filter.applied) {
                appliedFilters.add(filter);
            }
        }
        return appliedFilters;
    }

    /**
     * Set the filter items on this widget.
     */
    public void setFilters(Context context) {
        // The preview generator is a precondition; without it this throws before any view is
        // built.
        if (filterPreviewGenerator == null) {
            throw new RuntimeException(
                    "Please set the FilterPreviewGenerator before calling " + "setFilters");
        }

        // bail out if the filters were already set.
        if (filterItems.size() > 0) {
            Log.d("Filters", "Filters already set! " + filterItems.size());
            return;
        }
        // A missing thumbnail is only logged, and building goes on with it.
        if (thumbnail == null) {
            AppLog.error("Filters", "Thumbnail is NULL. This should not be happening here.");
        }

        LinearLayout filterList = (LinearLayout) findViewById(R.id.linear_layout);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // set the design filters.
        for (FilterType type : FilterType.values()) {
            // Only category 1 types become design entries here; category 2 is handled in
            // addToolFilters.
            if (type.category != 1) {
                continue;
            }
            FilterItem filter = new FilterItem();
            filter.type = type;
            // create a view
            View newView = inflater.inflate(2130903122, filterList, false);
            // tag the view with its filter type.
            newView.setTag(type);
            TextView label = (TextView) newView.findViewById(R.id.filter_label);
            label.setText(type.label);
            ImageView iv = (ImageView) newView.findViewById(R.id.filter_preview);
            // Each entry first shows the thumbnail with 2dp rounded corners until the background
            // task supplies its real preview.
            iv.setImageBitmap(BitmapUtils.roundCorners(thumbnail, ViewUtils.dpToPx(2.0F)));

            // The DEFAULT entry is drawn in the primary text color and becomes the selected
            // filter; every other label uses the secondary color.
            if (type == FilterType.DEFAULT) {
                label.setTextColor(ViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
                selectedFilter.type = FilterType.DEFAULT;
            } else {
                label.setTextColor(
                        ViewUtils.getThemeColor(getContext(), android.R.attr.textColorSecondary));
            }
            if (filter.type != FilterType.HORENSTEIN) {
                // the horenstein filter is not added
                filterItems.add(filter);
                newView.setOnClickListener(
                        new DesignFilterClickListener(this, filter, label, type));
                filterList.addView(newView);
            }
        }
        // set the "real" preview images for the filters
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Binds the handler to the main looper so the callback can update views from the worker
        // thread.
        MainThreadHandler handler = new MainThreadHandler(new Handler(Looper.getMainLooper()));
        FilterPreviewTask task = new FilterPreviewTask();
        // The preview edge comes from a dimension resource passed through ViewUtils.scaleSize with
        // 4; extractThumbnail then center-crops the thumbnail to a square of that size.
        int size = ViewUtils.scaleSize(getResources().getDimensionPixelSize(2131361814),
                4);
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(this.thumbnail, size, size);
        task.thumbnail = thumbnail;
        task.generator = filterPreviewGenerator;
        task.callback = new FilterPreviewCallback(this, handler);
        executorService.execute(task);
        // Shutdown lets the queued task finish but accepts no more tasks, so the worker thread
        // ends once the previews are done.
        executorService.shutdown();

        // add tool filters
        addToolFilters(context);
    }

    /**
     * Builds one entry per category 2 type, each showing its icon tinted in the primary text color
     * with 24dp padding instead of a thumbnail. Every tool item is added to the shared queue after
     * the design items.
     */
    private void addToolFilters(Context context) {
        LinearLayout filterList = (LinearLayout) findViewById(R.id.bottom_bar_text);
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // set the tool filters.
        for (FilterType type : FilterType.values()) {
            if (type.category != 2) {
                continue;
            }
            FilterItem filter = new FilterItem();
            filter.type = type;
            // SHARPEN starts with a value of 0; other tool types keep FilterItem's default value.
            if (type == FilterType.SHARPEN) {
                filter.value = 0;
            }
            // create a view
            View newView = inflater.inflate(2130903122, filterList, false);
            ImageView iv = (ImageView) newView.findViewById(R.id.filter_preview);
            int padding = ViewUtils.dpToPx(24.0F);
            iv.setPadding(padding, padding, padding, padding);
            Drawable drawable = ViewUtils.getTintedDrawable(getContext(),
                    type.icon,
                    ViewUtils.getThemeColor(getContext(), android.R.attr.textColorPrimary));
            iv.setImageDrawable(drawable);
            TextView label = (TextView) newView.findViewById(R.id.filter_label);
            label.setText(filter.type.label);
            // The view is tagged with its type, as the design entries are.
            newView.setTag(type);
            newView.setOnClickListener(
                    new ToolFilterClickListener(this, filter, type));
            filterItems.add(filter);
            filterList.addView(newView);
        }
    }

    public void setFilterActionListener(FilterActionListener l) {
        filterActionListener = l;
    }
}
