package com.beltevik.lansator;

/**
 * Holds all Constants for database,
 * to be shared across DB helper and ContentProvider
 *
 */
public class ContentConstants {
    /**
     * Must match the authority the content provider is registered under, or URIs built from it
     * resolve to nothing.
     */
    public static final String BASE_AUTHORITY = "com.beltevik.lansator.contentprovider.app";
    public static final String CONTENT_URI = "content://" + BASE_AUTHORITY;
    public static final String DATABASE_TABLE = "BeltevikSDK";
    public static final String FILE_PROVIDER = "com.beltevik.lansator.fileprovider.app";
    public static final String FILE = "FILE";
    public static final String METADATA = "METADATA";
    public static final String KEY_ID = "FILENAME";

}
