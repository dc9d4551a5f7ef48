package app.model2;

import android.content.Context;

/**
 * option with a key, address, name, latitude and longitude.
 */
public interface Preferences {



    /**
     * returns the key of the options.
     *
     * @return the key
     */
    String getKey();


    /**
     * address of the location
     *
     * @return the address
     */
    String getAddress();

    /**
     * returns the user friendly name of the option
     *
     * @return the name
     */
    String getName();


    /**
     * Clears the location.
     */
    void clearLocation();

    /**
     * @return the latitude
     */
    double getLatitude();


    /**
     * @return the longitude
     */
    double getLongitude();

    /**
     * @return true when the record has coordinates
     */
    boolean hasLocation();


    /**
     * @param context the context
     * @return true if deleted, otherwise false
     */
    boolean delete(Context context);


    /**
     * @return true if public
     */
    boolean isPublic();


    /**
     * sets the location
     */
    void setLocation(LocationInfo location, boolean persist);


    /**
     * Counterpart of isPublic.
     */
    void setPublic(boolean enable);
}
