/*
 * Builds and tears down the image filter chain of a FilterView from saved Lansator state and from
 * user selections. getSavedFilters turns the selected tone-curve filter and the stored adjustment
 * lists into FilterItems. loadFiltersFromLansatorClass feeds each item, its strength divided by
 * 100, through loadFilters into the renderer's FilterContainer, then reinitializes and re-renders.
 * onFilterUnselect undoes a single type in an event queued on the view. Highlights and shadows
 * share one filter object, and two flags decide when it is inserted or removed.
 */
package com.beltevik.lansator.helpers;

import android.util.Log;

import com.beltevik.lansator.filtering.BrightnessFilter;
import com.beltevik.lansator.filtering.ContrastFilter;
import com.beltevik.lansator.filtering.ExposureFilter;
import com.beltevik.lansator.filtering.FilterContainer;
import com.beltevik.lansator.filtering.FilterItem;
import com.beltevik.lansator.filtering.FilterSelectionComponent;
import com.beltevik.lansator.filtering.FilterType;
import com.beltevik.lansator.filtering.FilterView;
import com.beltevik.lansator.filtering.HighlightShadowFilter;
import com.beltevik.lansator.filtering.SaturationFilter;
import com.beltevik.lansator.filtering.SharpenFilter;
import com.beltevik.lansator.filtering.ToneCurveFilter;
import com.beltevik.lansator.filtering.VignetteFilter;

import beltevik.vislib.Lansator;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Applies filters to a {@link FilterView}.
 */
public class FilterHelper implements Closeable {
    /**
     * Turns the filter state stored in a Lansator into filter objects on a FilterView. One instance
     * of each filter type is reused across calls. setLansator must be called before reading saved
     * filters or loading vignette or sharpen. setFilterSelectionComponent must be called before
     * loading a tone-curve filter.
     */
    private FilterSelectionComponent filterSelectionComponent;
    /**
     * Supplies saved selections and the processed image size; it stays null until setLansator, and
     * getSavedFilter, getSavedFilters and the VIGNETTE and SHARPEN cases of loadFilters read it.
     */
    private Lansator lansator_;
    private SharpenFilter sharpen_filter_;
    private ToneCurveFilter tone_curve_filter_;
    private BrightnessFilter brightness_filter_;
    private ContrastFilter contrast_filter_;
    private SaturationFilter saturation_filter_;
    private ExposureFilter exposure_filter_;
    /**
     * One HighlightShadowFilter serves both HIGHLIGHTS and SHADOWS; the two flags below record
     * which is active, so the shared object is inserted once and removed only when neither
     * remains.
     */
    HighlightShadowFilter highlight_shadow_filter_;
    boolean highlight_filter_enabled_;
    boolean shadow_filter_enabled_;
    private VignetteFilter vignette_filter_;
    FilterView filterView;


    /**
     * Creates one reusable instance per filter kind; both flags start false, so the first
     * HIGHLIGHTS or SHADOWS load inserts the shared filter.
     */
    public FilterHelper(FilterView filterView) {
        sharpen_filter_ = new SharpenFilter();
        tone_curve_filter_ = new ToneCurveFilter();
        brightness_filter_ = new BrightnessFilter();
        contrast_filter_ = new ContrastFilter();
        saturation_filter_ = new SaturationFilter();
        exposure_filter_ = new ExposureFilter();
        highlight_shadow_filter_ = new HighlightShadowFilter();
        highlight_filter_enabled_ = false;
        shadow_filter_enabled_ = false;
        vignette_filter_ = new VignetteFilter();
        this.filterView = filterView;
    }

    /**
     * Drops the view and selection-component references; after this, loadFiltersFromLansatorClass,
     * onFilterUnselect and the tone-curve cases of loadFilters must not be called, since they
     * dereference these fields.
     */
    @Override
    public void close() throws IOException {
        filterView = null;
        filterSelectionComponent = null;
    }

    public BrightnessFilter getBrightness_filter() {
        return brightness_filter_;
    }

    public ContrastFilter getContrast_filter() {
        return contrast_filter_;
    }

    public ExposureFilter getExposure_filter() {
        return exposure_filter_;
    }

    public FilterSelectionComponent getFilterSelectionComponent() {
        return filterSelectionComponent;
    }

    public FilterView getFilterView() {
        return filterView;
    }

    public Lansator getLansator() {
        return lansator_;
    }

    public HighlightShadowFilter getHighlight_shadow_filter() {
        return highlight_shadow_filter_;
    }

    public SaturationFilter getSaturation_filter() {
        return saturation_filter_;
    }

    /**
     * Builds the FilterItem for the single selected tone-curve filter from the Lansator's stored
     * ID and parameter.
     */
    public FilterItem getSavedFilter() {
        FilterItem filterItem = new FilterItem();
        String filterId = lansator_.getSelectedFilterID();
        String filterParam = lansator_.getSelectedFilterParameter();
        float filterStrengh;
        // An empty parameter gives strength 0; otherwise the text is parsed as a float, so "75.6"
        // becomes 75 after the int cast below.
        if (filterParam.equals("")) {
            filterStrengh = 0f;
        } else {
            filterStrengh = Float.parseFloat(filterParam);
        }
        // Starts from DEFAULT, so an ID matching none of the names below leaves the item as
        // DEFAULT.
        FilterType filterType = FilterType.DEFAULT;
        if ((filterId.equals(FilterType.DEFAULT.getName()))) {
            filterType = FilterType.DEFAULT;
        } else if ((filterId.equals(FilterType.BAUDELAIRE.getName()))) {
            filterType = FilterType.BAUDELAIRE;
        } else if ((filterId.equals(FilterType.GINGER.getName()))) {
            filterType = FilterType.GINGER;
        } else if ((filterId.equals(FilterType.BUKOWSKI.getName()))) {
            filterType = FilterType.BUKOWSKI;
        } else if ((filterId.equals(FilterType.EASTMAN.getName()))) {
            filterType = FilterType.EASTMAN;
        } else if ((filterId.equals(FilterType.DOLORES.getName()))) {
            filterType = FilterType.DOLORES;
        } else if ((filterId.equals(FilterType.EMMA.getName()))) {
            filterType = FilterType.EMMA;
        } else if ((filterId.equals(FilterType.SUZANNE.getName()))) {
            filterType = FilterType.SUZANNE;
        } else if ((filterId.equals(FilterType.HORENSTEIN.getName()))) {
            filterType = FilterType.HORENSTEIN;
        }

        filterItem.setStrength((int) filterStrengh);
        filterItem.setType(filterType);
        return filterItem;
    }

    /**
     * Returns the selected tone-curve item first, followed by one applied item per stored
     * adjustment filter.
     */
    public ArrayList<FilterItem> getSavedFilters() {
        ArrayList<FilterItem> filterItems = new ArrayList<>();
        FilterItem filterItem = getSavedFilter();
        filterItems.add(filterItem);

        // Adjustment IDs are comma-separated, while their parameters are bracketed groups joined
        // by "],[", so "[50,1],[30]" splits into "[50,1" and "30]".
        if (!lansator_.getListOfAdjustmentFilters().equals("")) {
            String[] listOfFilterTypes = lansator_.getListOfAdjustmentFilters().split(",");
            String[] listOfParameters = lansator_.getListOfAdjustmentFilterParameters().split("\\],\\[");
            // The two lists are used only if they pair up one to one; otherwise every adjustment
            // is skipped and only the tone-curve item is returned.
            if (listOfFilterTypes.length == listOfParameters.length) {
                for (int i = 0; i < listOfFilterTypes.length; i++) {
                    filterItem = new FilterItem();
                    String filterId = listOfFilterTypes[i];
                    String filterParam = listOfParameters[i];
                    // Stripping the leftover brackets and splitting on commas makes the first
                    // value the strength, so "[50,1" gives "50,1" and strength 50.
                    filterParam = filterParam.replace("[", "").replace("]", "");
                    String[] params = filterParam.split(",");
                    filterItem.setStrength((int) Float.parseFloat(params[0]));
                    // An ID matching none of these types gets no setType call here, though the
                    // item is still added as applied.
                    if (filterId.equals(FilterType.BRIGHTNESS.getName())) {
                        filterItem.setType(FilterType.BRIGHTNESS);
                    } else if (filterId.equals(FilterType.SATURATION.getName())) {
                        filterItem.setType(FilterType.SATURATION);
                    } else if (filterId.equals(FilterType.CONTRAST.getName())) {
                        filterItem.setType(FilterType.CONTRAST);
                    } else if (filterId.equals(FilterType.EXPOSURE.getName())) {
                        filterItem.setType(FilterType.EXPOSURE);
                    } else if (filterId.equals(FilterType.HIGHLIGHTS.getName())) {
                        filterItem.setType(FilterType.HIGHLIGHTS);
                    } else if (filterId.equals(FilterType.SHADOWS.getName())) {
                        filterItem.setType(FilterType.SHADOWS);
                    } else if (filterId.equals(FilterType.VIGNETTE.getName())) {
                        filterItem.setType(FilterType.VIGNETTE);
                    } else if (filterId.equals(FilterType.SHARPEN.getName())) {
                        filterItem.setType(FilterType.SHARPEN);
                    }
                    filterItem.setApplied(true);
                    filterItems.add(filterItem);
                }
            }
        }
        return filterItems;
    }

    public SharpenFilter getSharpen_filter() {
        return sharpen_filter_;
    }

    public ToneCurveFilter getTone_curve_filter() {
        return tone_curve_filter_;
    }

    public VignetteFilter getVignette_filter() {
        return vignette_filter_;
    }

    public boolean isHighlight_filter_enabled() {
        return highlight_filter_enabled_;
    }

    public boolean isShadow_filter_enabled() {
        return shadow_filter_enabled_;
    }

    /**
     * Configures the filter for one type from alpha, a stored strength divided by 100, and puts it
     * into or removes it from the container; alpha 0.5 maps to brightness 0, contrast 1,
     * saturation 1, exposure 0 and highlights or shadows 0.
     */
    public void loadFilters(FilterContainer filters, FilterType filterType, float alpha) {
        switch (filterType) {
            case DEFAULT:
                // DEFAULT means no tone curve, so any per-pixel filter under the DEFAULT key is
                // removed instead of added.
                filters.removePerPixelFilter(filterType.getKey());
                break;
            case BAUDELAIRE:
            case GINGER:
            case BUKOWSKI:
            case EASTMAN:
            case DOLORES:
            case EMMA:
            case SUZANNE:
            case HORENSTEIN:
                // All tone-curve types share one ToneCurveFilter, reconfigured with the curve from
                // filterSelectionComponent, which must already be set; alpha is passed through
                // unchanged.
                tone_curve_filter_.setToneCurve(filterSelectionComponent.getToneCurve(filterType));
                tone_curve_filter_.setAlpha(alpha);
                filters.putPerPixelFilter(filterType.getKey(), tone_curve_filter_);
                break;
            case BRIGHTNESS:
                // Alpha 0 gives brightness -0.5, alpha 0.5 gives 0 and alpha 1 gives 0.5.
                brightness_filter_.setBrightness(alpha - 0.5f);
                filters.putPerPixelFilter(filterType.getKey(), brightness_filter_);
                break;
            case CONTRAST:
                // Alpha 0 gives contrast 0.5, alpha 0.5 gives 1.0 and alpha 1 gives 1.5.
                contrast_filter_.setContrast(0.5f + 1.0f * alpha);
                filters.putPerPixelFilter(filterType.getKey(), contrast_filter_);
                break;
            case SATURATION:
                // Alpha 0 gives saturation 0.5, alpha 0.5 gives 1.0 and alpha 1 gives 1.5.
                saturation_filter_.setSaturation(alpha + 0.5f);
                filters.putPerPixelFilter(filterType.getKey(), saturation_filter_);
                break;
            case VIGNETTE:
                // The range end shrinks from 1.0 at alpha 0 to 0.5 at alpha 1; the image size is
                // the Lansator's processed size, truncated to ints.
                vignette_filter_.setVignetteRange(0, 1.0f - 0.5f * alpha);
                vignette_filter_.setImageSize((int) lansator_.getProcessedSize().width, (int) lansator_.getProcessedSize().height);
                // An alpha at or below 0.01, such as a stored strength of 0 divided by 100,
                // removes the vignette instead of rendering it.
                if (alpha > 0.01) {
                    filters.putPerPixelFilter(filterType.getKey(), vignette_filter_);
                } else {
                    if (filters.hasPerPixelFilter(filterType.getKey())) {
                        filters.removePerPixelFilter(filterType.getKey());
                    }
                }
                break;
            case EXPOSURE:
                // Alpha 0 gives exposure -2, alpha 0.5 gives 0 and alpha 1 gives 2.
                exposure_filter_.setExposure(4.0f * alpha - 2.0f);
                filters.putPerPixelFilter(filterType.getKey(), exposure_filter_);
                break;
            case HIGHLIGHTS:
                // Alpha maps to -1..1 with 0.5 giving 0; the shared filter is put in only if
                // neither highlights nor shadows was active, so the second of the pair only
                // updates its parameter on the object already inserted.
                highlight_shadow_filter_.setHighlights(2.0f * alpha - 1.0f);
                if (!highlight_filter_enabled_ && !shadow_filter_enabled_) {
                    filters.putPerPixelFilter(filterType.getKey(), highlight_shadow_filter_);
                }
                highlight_filter_enabled_ = true;

                break;
            case SHADOWS:
                // Mirrors HIGHLIGHTS for the shadows parameter on the same shared filter.
                highlight_shadow_filter_.setShadows(2.0f * alpha - 1.0f);
                if (!highlight_filter_enabled_ && !shadow_filter_enabled_) {
                    filters.putPerPixelFilter(filterType.getKey(), highlight_shadow_filter_);
                }
                shadow_filter_enabled_ = true;
                break;
            case SHARPEN:
                // Sharpen fills the container's single multiple-pixel slot rather than the
                // per-pixel map, with sharpness equal to alpha and the Lansator's processed size.
                sharpen_filter_.setSharpness(alpha);
                sharpen_filter_.setImageWidth((float) lansator_.getProcessedSize().width);
                sharpen_filter_.setImageHeight((float) lansator_.getProcessedSize().height);
                filters.setMultiplePixelFilter(sharpen_filter_);
                break;
        }

    }

    /**
     * Applies every saved item to the view's container and returns the items, turning a stored
     * strength of 75 into alpha 0.75.
     */
    public ArrayList<FilterItem> loadFiltersFromLansatorClass() {
        FilterContainer filters = filterView.renderer_.filtered_texture_renderer_.filters;
        filters.is_drawn_on_screen = true;
        ArrayList<FilterItem> filterItems = getSavedFilters();
        for (FilterItem filterItem : filterItems) {
            FilterType filterType = filterItem.getType();
            float strengh = filterItem.getStrength() / 100f;
            loadFilters(filters, filterType, strengh);
        }
        // The renderer is reinitialized once, after all filters are in place, and then a frame is
        // requested.
        filterView.renderer_.filtered_texture_renderer_.reinitialize();
        filterView.requestRender();
        return filterItems;
    }

    /**
     * Removes or neutralises one filter type; the work is posted through filterView.queueEvent, so
     * it runs later in the view's event queue, not during this call.
     */
    public void onFilterUnselect(final FilterType type) {
        Log.d("onFilterUnselect", "" + type);
        filterView.queueEvent(new Runnable() {
            @Override
            public void run() {
                FilterContainer filters = filterView.renderer_.filtered_texture_renderer_.filters;
                switch (type) {
                    case DEFAULT:
                    case BAUDELAIRE:
                    case GINGER:
                    case BUKOWSKI:
                    case EASTMAN:
                    case DOLORES:
                    case EMMA:
                    case SUZANNE:
                    case HORENSTEIN:
                        // Tone-curve types and DEFAULT are removed under their own key.
                        filters.removePerPixelFilter(type.getKey());
                        break;
                    case BRIGHTNESS:
                    case CONTRAST:
                    case SATURATION:
                    case VIGNETTE:
                    case EXPOSURE:
                        filters.removePerPixelFilter(type.getKey());
                        break;
                    case HIGHLIGHTS:
                        // Highlights is reset to 0 on the shared filter, which is removed only
                        // when shadows is also inactive, so an active shadows adjustment keeps
                        // rendering.
                        highlight_filter_enabled_ = false;
                        highlight_shadow_filter_.setHighlights(0.0f);
                        if (!shadow_filter_enabled_) {
                            filters.removePerPixelFilter(type.getKey());
                        }
                        break;

                    case SHADOWS:
                        // Same rule as HIGHLIGHTS with the roles reversed.
                        shadow_filter_enabled_ = false;
                        highlight_shadow_filter_.setShadows(0f);
                        if (!highlight_filter_enabled_) {
                            filters.removePerPixelFilter(type.getKey());
                        }
                        break;
                    case SHARPEN:
                        // Sharpen lives in the multiple-pixel slot, so that slot is reset instead
                        // of removing a per-pixel key.
                        filters.resetMultiplePixelFilter();
                        break;
                }
                // Every unselect path reinitializes the renderer and requests a frame, including
                // the cases that only change a parameter.
                filterView.renderer_.filtered_texture_renderer_.reinitialize();
                filterView.requestRender();
            }
        });
    }

    public void setFilterSelectionComponent(FilterSelectionComponent filterSelectionComponent) {
        this.filterSelectionComponent = filterSelectionComponent;
    }

    public void setLansator(Lansator lansator_) {
        this.lansator_ = lansator_;
    }
}
