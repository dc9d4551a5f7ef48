package app.model2;

/**
 * Type of channel entry
 */
public enum ExploreEntryType {
    /**
     * ChannelItem.exploreEntryType starts null, so none of these is a default.
     */
    entryTypeUser,
    entryTypeGallery,
    entryTypeLansator,
    entryTypeTutorial,
}
