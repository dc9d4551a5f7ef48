/*
 * Keeps frames as files named by their integer id in one folder. open must come first: it records
 * the access mode and whether the folder exists, and openOutput refuses to write unless the store
 * was opened READ_WRITE and not closed since. openInput checks only that the frame file exists, so
 * it reads whether or not the store was opened.
 */
package app.auth2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A store of PDQ frame files: a folder holding one file per frame id.
 */
public class PdqFileHandle {

    public enum AccessMode { READ_ONLY, READ_WRITE }

    public enum OpenMode { NONE, TRUNCATE }

    public final String directory;
    public AccessMode accessMode;
    public boolean opened;
    public boolean closed;

    public PdqFileHandle(File directory) {
        this.directory = directory.getPath();
    }

    /** READ_WRITE creates the folder; TRUNCATE empties it first. */
    public boolean open(AccessMode accessMode, OpenMode openMode) {
        File dir = new File(directory);
        // Truncation happens only in READ_WRITE mode, so a READ_ONLY open with TRUNCATE leaves the
        // files alone. Failed deletes are ignored, and a subfolder that is not empty stays.
        if (accessMode == AccessMode.READ_WRITE) {
            if (openMode == OpenMode.TRUNCATE) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
            dir.mkdirs();
        }
        this.accessMode = accessMode;
        // Opening a folder that doesn't exist in READ_ONLY returns false and sets closed to true.
        opened = dir.isDirectory();
        closed = !opened;
        return opened;
    }

    public void close() {
        closed = true;
    }

    public FileInputStream openInput(int fileId) throws IOException {
        File file = new File(directory, String.valueOf(fileId));
        if (!file.isFile()) {
            // A missing frame raises IndexOutOfBoundsException rather than IOException, so a
            // caller that catches only IOException does not catch it.
            throw new IndexOutOfBoundsException("No frame " + fileId + " in " + directory);
        }
        return new FileInputStream(file);
    }

    public void closeInput(FileInputStream input) {
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    public FileOutputStream openOutput(int fileId) throws IOException {
        if (closed || accessMode != AccessMode.READ_WRITE) {
            throw new IOException("Store " + directory + " is not open for writing");
        }
        return new FileOutputStream(new File(directory, String.valueOf(fileId)));
    }
}
