/*
 * Serializable value holder for one carousel entry: four text fields that default to empty
 * strings, a CarouselType starting at DEFAULT, and an untyped target.
 */
package app.model2;

import java.io.Serializable;

public class CarouselEntry implements Serializable {

    public String uid = "";
    public String title = "";
    public String desc = "";
    public String thumb = "";
    public CarouselType type = CarouselType.DEFAULT;
    /**
     * Declared as Object, so serializing an entry also needs whatever is stored here to be
     * Serializable.
     */
    public Object target;

    @Override
    public String toString() {
        // Prints every field; an unset target shows as null.
        return "CarouselEntry{uid='" + uid + '\''
                + ", title='" + title + '\''
                + ", desc='" + desc + '\''
                + ", thumb='" + thumb + '\''
                + ", type=" + type
                + ", target=" + target
                + '}';
    }

    /**
     * Type of object that this carousel represents.
     */
    public enum CarouselType {
        DEFAULT,
        CarouselLansator,
        CarouselUser,
        CarouselTag,
        CarouselCategory,
        CarouselWeb,
        CarouselLocation,
        CarouselTutorial,
        CarouselYoutube,
    }
}
