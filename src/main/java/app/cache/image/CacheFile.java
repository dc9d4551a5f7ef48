/*
 * Describes one image file in a file store, identified by its file id and known size and quality.
 * Streams are opened and released through the store handle. The hash is computed once in the
 * constructor from the path and dimensions, while equality stays identity-based.
 */
package app.cache.image;

import app.auth2.PdqFileHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Describes an image file of a given size in a file store.
 */
public class CacheFile {
    public String path;  // path to file
    public final int width;
    public final int height;
    public final int fileId; // id of file
    public int slot;
    public int hash = 0;
    public PdqFileHandle store; // file representation
    public int quality;

    public CacheFile(PdqFileHandle store, int fileId, int width, int height, int quality) {
        this.width = width;
        this.height = height;
        this.quality = quality;
        this.fileId = fileId;
        slot = -1;
        this.store = store;
        this.path = store.directory + File.separator + fileId;
        // The hash is fixed at construction, so later changes to path do not change it; e.g. path
        // "d/7", 100x50 hashes the string "d/7x100x50".
        this.hash = (path + "x" + width + "x" + height).hashCode();
    }

    public FileInputStream openInput() throws IOException {
        try {
            return store.openInput(fileId);
        } catch (IndexOutOfBoundsException e) {
            throw new IOException("Index out of bounds");
        }
    }

    public void releaseInput(FileInputStream input) {
        if (input != null) {
            store.closeInput(input);
        }
    }

    public FileOutputStream openOutput() throws IOException {
        return store.openOutput(fileId);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is object identity, which stays consistent with hashCode because the same
        // object always returns the same hash.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return hash;
    }

}
