package app.ui.filter.tone;

import app.render.param.Parameter;

/**
 * Base type for a view representing {@link Parameter}.
 * This interface is implemented by different view types.
 * <p/>
 * These views will be displayed by a {@link FilterPanel} which will use
 * the methods defined in this interface to select and deselect them and set
 * the values of the filters.
 */
public interface FilterItem {

    /**
     * Called by the panel on the clicked item; may also update the shared slider.
     */
    void select();

    void deselect();

    /**
     * Can be null; the panel then skips slider updates for this item.
     */
    Parameter getFilterControl();
}
