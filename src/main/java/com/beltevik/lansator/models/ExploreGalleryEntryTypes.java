package com.beltevik.lansator.models;

/**
 * Explore Gallery Entry Item Types
 */
public enum ExploreGalleryEntryTypes {
    /**
     * Declaration order fixes each constant's ordinal.
     */
    entryTypeUser,

    entryTypeGallery,

    entryTypeLansator,

    entryTypeTutorial

}
