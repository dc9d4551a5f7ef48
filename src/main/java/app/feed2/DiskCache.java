package app.feed2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * String values kept on disk, one file per key in the cache directory.
 */
public class DiskCache {
    public final File directory;
    public final int appVersion;
    public final int maxSize;

    public DiskCache(File directory, int appVersion, int maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.maxSize = maxSize;
    }

    /**
     * Creates the directory when missing; null when it can't be created.
     */
    public static DiskCache open(File directory, int appVersion, int maxSize) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return new DiskCache(directory, appVersion, maxSize);
    }

    public boolean contains(String key) {
        return fileFor(key).isFile();
    }

    /**
     * The stored entry, or null when the key has none or it can't be read.
     */
    public Entry get(String key) {
        try {
            return new Entry(new String(Files.readAllBytes(fileFor(key).toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Values larger than maxSize bytes are not stored.
     */
    public void put(String key, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= maxSize) {
            Files.write(fileFor(key).toPath(), bytes);
        }
    }

    private File fileFor(String key) {
        return new File(directory, key + "." + appVersion);
    }

    public static class Entry {
        public final String value;

        public Entry(String value) {
            this.value = value;
        }
    }
}
