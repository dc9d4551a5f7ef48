/*
 * Serializable record of one file's name, label, absolute path, checksum and flags.
 */
package app.model2;

import app.ui.items.ShareServiceItem;

import java.io.File;
import java.io.Serializable;

public class FileRecord implements Serializable {
    /**
     * Java serialization checks this ID, so changing it makes stored records fail to load.
     */
    public static final long serialVersionUID = 41242342L;

    public String name, absolutePath, label, checksum;
    public boolean shared;
    public boolean directory;
    /**
     * Marked transient, so it is skipped when written and is null after deserialization.
     */
    public transient ShareServiceItem storage;

    public FileRecord(String name, String label, File file, boolean directory, ShareServiceItem storage) {
        this.name = name;
        this.label = label;
        this.absolutePath = file.getAbsolutePath();
        this.directory = directory;
        this.storage = storage;
    }
}
