package app.render.tags.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.Objects;

/**
 * Keeps the style and state of a tag label, such as text size, colors,
 * an optional bitmap and a timestamp.
 * The timestamp is used for checking whether the label needs to be re-rendered
 * into a texture, or if it can be used as is.
 */
public class TagLabelStyle implements TagLabelMarker, Serializable {

    @SuppressWarnings("unused")
    public String footer = null;
    @SuppressWarnings("unused")
    public String title = null;
    @SuppressWarnings("unused")
    public String subtitle = null;

    @SuppressWarnings("unused")
    public String prefix = null;
    @SuppressWarnings("unused")
    public String suffix = null;
    @SuppressWarnings("unused")
    public boolean visible = true;
    @SuppressWarnings("unused")
    public int textSize = 20;
    // Color as an rgb-8 value
    @SuppressWarnings("unused")
    public int backgroundColor = 0xFFFFFFFF;
    @SuppressWarnings("unused")
    public int textColor = 0xFF000000;
    /**
     * When this is newer than the overlay's last refresh, the label texture is redrawn.
     */
    @SuppressWarnings("unused")
    public long timestamp = 0;
    /**
     * Multiplied by 255 and truncated for the background paint, so 0.5 gives 127.
     */
    @SuppressWarnings("unused")
    public float alpha = 1.0f;
    /**
     * When true the label draws bitmap instead of text, so bitmap must be non-null.
     */
    @SuppressWarnings("unused")
    public boolean cached = false;
    public int key;
    /**
     * Transient, so a deserialized style always has a null bitmap.
     */
    public transient Bitmap bitmap = null;

    /**
     * Only key and timestamp are taken from the arguments.
     */
    public TagLabelStyle(String text, int key, String userId, long updatedAtTimestamp) {
        this.key = key;
        this.timestamp = updatedAtTimestamp;
    }

    public int getTextSize() {
        return textSize;
    }
    public boolean isCached() { return cached; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || TagLabelStyle.class != o.getClass()) return false;
        TagLabelStyle that = (TagLabelStyle) o;
        // Compares key and the five text fields. Colors, size, visibility, alpha and bitmap are
        // ignored.
        return key == that.key &&
                Objects.equals(footer, that.footer) &&
                Objects.equals(title, that.title) &&
                Objects.equals(this.subtitle, that.subtitle) &&
                Objects.equals(prefix, that.prefix) &&
                Objects.equals(suffix, that.suffix);
    }


    @Override
    public void finalize() throws Throwable {
        // Recycles the bitmap at finalization, so it must not be used elsewhere once this style is
        // collected.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        super.finalize();
    }
    @Override
    public int hashCode() {
        // Hashes key only, which equal objects always share.
        return Objects.hash(key);
    }
}
