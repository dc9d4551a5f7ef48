package app.share;

import app.model2.LocationInfo;

/**
 * location info with title
 */
public interface TitledSelectListener {
    /**
     * Gets the chosen location together with its title.
     */
    void onSelected(LocationInfo ref, String title);
}
