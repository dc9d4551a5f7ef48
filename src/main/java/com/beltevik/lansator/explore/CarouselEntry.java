/*
 * Describes one carousel slide with a uid, title, description, thumbnail and a type that tells how
 * target is read. It is Serializable so that HeaderFragment.newInstance can put it into a Bundle
 * and HeaderFragment can read it back in onCreate.
 */
package com.beltevik.lansator.explore;

import java.io.Serializable;

public class CarouselEntry implements Serializable {
    public String uid = "";
    public String title = "";
    public String desc = "";
    public String thumb = "";
    /**
     * An entry left at DEFAULT reaches only the default branch of HeaderFragment's click handler,
     * which just logs a warning.
     */
    public CarouselType type = CarouselType.DEFAULT;
    /**
     * Runtime type depends on type: LansatorEntry, username String, UserCategory, URL String or
     * YoutubeEntry, matching the casts in HeaderFragment's click handler.
     */
    public Object target;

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

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CarouselEntry{");
        sb.append("uid='").append(uid).append('\'');
        sb.append(", title='").append(title).append('\'');
        sb.append(", desc='").append(desc).append('\'');
        sb.append(", thumb='").append(thumb).append('\'');
        sb.append(", type=").append(type);
        sb.append(", target=").append(target);
        sb.append('}');
        return sb.toString();
    }
}
