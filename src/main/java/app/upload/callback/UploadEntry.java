package app.upload.callback;

import app.upload.marker.UploadMarker;

import java.io.File;

/** An extra file of a group upload, with the path, title and category it is filed under. */
public class UploadEntry extends UploadMarker {
    public String path;
    public String title;
    public String category;

    public UploadEntry(File file, String path, String title, String category) {
        super(file);
        this.path = path;
        this.title = title;
        this.category = category;
    }
}
