/*
 * Serializable carousel slot holding display strings, a CarouselType and an untyped target. The
 * strings default to empty and the type defaults to DEFAULT.
 */
package com.beltevik.lansator.models;

import java.io.Serializable;

public class CarouselEntry implements Serializable {
    public enum CarouselType {
        DEFAULT,
        CarouselLansator,
        CarouselUser,
        CarouselTag,
        CarouselCategory,
        CarouselWeb,
        CarouselLocation,
        CarouselTutorial,
        CarouselYoutube
    }

    public String uid = "";
    public String title = "";
    public String desc = "";
    public String thumb = "";
    public CarouselType type = CarouselType.DEFAULT;
    /**
     * Any object; callers must cast it to whatever the type implies.
     */
    public Object target;

    public CarouselEntry() {

    }

    @Override
    public String toString() {
        return "CarouselEntry{" +
                "uid='" + uid + '\'' +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", thumb='" + thumb + '\'' +
                ", type=" + type +
                ", target=" + target +
                '}';
    }
}
