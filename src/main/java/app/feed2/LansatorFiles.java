/*
 * Lists the public Pictures/Fyuses folder in two ways. loadLansatorFiles wraps every entry, newest
 * first, and stores the list in a static field. listLansatorFiles keeps only the entries
 * BundleLoader.isLansatorFile accepts and returns them as CacheEntry objects in listing order.
 */
package app.feed2;

import android.os.Environment;

import app.lansator.core.BundleLoader;
import app.model2.CacheEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LansatorFiles {

    public static ArrayList<LansatorFileItem> lansatorFiles;

    public static final File lansatorDirectory = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            "Fyuses");

    public static class LansatorFileItem {
        public File file;
    }

    public static class FileAgeEntry implements Comparable
    {
        public File file;
        /**
         * Modification time in whole seconds; File.lastModified gives 0 for a missing file.
         */
        public int modifiedSeconds;

        public FileAgeEntry(File file)
        {
            this.file = file;
            this.modifiedSeconds = (int) (file.lastModified() / 1000);
        }

        @Override public int compareTo(Object arg0) {
            FileAgeEntry other = (FileAgeEntry) arg0;
            // Sorts newest first: with other at 200 s and this at 100 s the result is 100, so this
            // entry comes after other.
            return other.modifiedSeconds - this.modifiedSeconds;
        }
    }

    public static ArrayList<LansatorFileItem> loadLansatorFiles() {
        // The static field is reset before listing, so when the folder cannot be read the field is
        // left empty while null is returned.
        lansatorFiles = new ArrayList<>();
        File[] list = lansatorDirectory.listFiles();
        if (list == null) {
            return null;
        }
        FileAgeEntry[] ages = new FileAgeEntry[list.length];


        for (int i = 0; i < list.length; i++)
        {
            ages[i] = new FileAgeEntry( list[i] );
        }

        Arrays.sort( ages );

        // Every file is kept, not just lansator files.
        for (FileAgeEntry age : ages) {
            LansatorFileItem item = new LansatorFileItem();
            item.file = age.file;
            lansatorFiles.add(item);
        }
        return lansatorFiles;
    }

    public static List<CacheEntry> listLansatorFiles() {
        List<CacheEntry> res = new ArrayList<>();

        File[] files = lansatorDirectory.listFiles();
        if (files == null) {
            return res;
        }

        for (File f : files) {
            if ( BundleLoader.isLansatorFile(f) ) {
                CacheEntry entry = new CacheEntry();
                entry.file = f;
                entry.label = f.toString();
                // lastAccess takes the modification time in milliseconds; label is the full path.
                entry.lastAccess = f.lastModified();

                res.add(entry);
            }
        }
        return res;
    }
}
