/*
 * Reads the capture index through ContentResolver with the provider's authority, after writing
 * capture folders under the public lansator path. Each row's METADATA id is matched to the folder
 * name, and its FILE column to the FileProvider URI of that folder's thumbnail. The other tests
 * check the type answer for the provider's URI, and that a FileProvider link into the databases
 * directory is refused.
 */
package com.beltevik.lansator.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.config.AppConstants;
import app.util.MediaUtils;

import com.beltevik.lansator.AppController;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The local captures as other apps and UploadLog.listFyuses read them: a query of the provider in a fresh
 * process (nothing has loaded vislib_jni yet) indexes the capture folders that hold a 125x125 thumbnail.
 * External storage is laid out as on a device (Pictures lies in it); the FileProvider links no file outside its roots.
 */
@RunWith(RobolectricTestRunner.class)
public class LansatorContentProviderTest {

    @Before
    public void externalStorageAsOnADevice() {
        // Sets the external storage root to the grandparent of publicFyusesDir, so the public
        // lansator folder sits at its usual depth under it.
        ShadowEnvironment.setExternalStorageDirectory(MediaUtils.publicFyusesDir.getParentFile().getParentFile().toPath());
    }

    @Test
    public void freshProcessListsOneRowPerCaptureFolderWithItsThumbnailUri() throws Exception {
        Map<String, File> thumbs = new HashMap<>();
        // Creates four folders; all but "fy-nothumb" get a one-byte thumbnail125File.
        for (String name : new String[]{"fy-1", "fy-2", "upload", "fy-nothumb"}) {
            File folder = new File(MediaUtils.getPublicFyusesPath(), name);
            folder.mkdirs();
            if (!name.equals("fy-nothumb")) {
                File thumb = new File(folder, AppConstants.thumbnail125File);
                Files.write(thumb.toPath(), new byte[]{1});
                thumbs.put(name, thumb);
            }
        }
        // "upload" has a thumbnail but is dropped from the expected set, so the provider must
        // leave out that folder name; the expected rows are only fy-1 and fy-2.
        thumbs.remove("upload");
        ContentResolver resolver = AppController.instance.getContentResolver();
        Uri provider = Uri.parse("content://com.beltevik.lansator.contentprovider.app");

        Map<String, String> rows = new HashMap<>();
        // Column 1 is FILE and column 2 is METADATA in this projection.
        try (Cursor cursor = resolver.query(provider, new String[]{"FILENAME", "FILE", "METADATA"}, null, null, null)) {
            while (cursor.moveToNext()) {
                // Keeps what follows "id=" up to the first "&", e.g. "id=fy-1&w=125" gives "fy-1".
                rows.put(cursor.getString(2).replaceFirst("^id=([^&]*).*", "$1"), cursor.getString(1));
            }
        }

        // Equal key sets mean exactly one row per indexed folder, with no row for fy-nothumb or
        // upload.
        assertEquals(thumbs.keySet(), rows.keySet());
        for (Map.Entry<String, File> thumb : thumbs.entrySet()) {
            assertEquals(FileProvider.getUriForFile(AppController.instance, "com.beltevik.lansator.fileprovider.app",
                    thumb.getValue()).toString(), rows.get(thumb.getKey()));
        }
        // An insert with FILE and METADATA answers a URI on the provider's own authority.
        ContentValues values = new ContentValues();
        values.put("FILE", "file");
        values.put("METADATA", "id=x");
        assertEquals(provider.getAuthority(), resolver.insert(provider, values).getAuthority());
    }

    /** Another app's VIEW intent or ClipData asks the type of the provider's URI. */
    @Test
    public void typeOfTheProvidersUriIsAnswered() {
        assertNull(new Intent(Intent.ACTION_VIEW, LansatorContentProvider.sdkUri)
                .resolveTypeIfNeeded(AppController.instance.getContentResolver()));
    }

    @Test
    public void fileProviderRefusesALinkToTheAppsDatabases() throws Exception {
        // A first query makes the provider create my.db, so the file exists to be linked.
        AppController.instance.getContentResolver().query(LansatorContentProvider.contentUri, null, null, null, null).close();
        File db = AppController.instance.getDatabasePath("my.db");
        assertTrue(db.exists());
        // Builds a link under the "root" path segment that points straight at the database file's
        // absolute path.
        Uri link = Uri.parse("content://com.beltevik.lansator.fileprovider.app/root" + db.getAbsolutePath());

        assertThrows(IllegalArgumentException.class, () -> AppController.instance.getContentResolver().openInputStream(link));
    }
}
