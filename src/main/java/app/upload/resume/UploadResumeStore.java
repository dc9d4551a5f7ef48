/*
 * Keeps resumable-upload state in SharedPreferences. A global "upload_resumes" store maps each
 * file hash to the time its state was last saved. A per-file "upload_resume_<hash>" store holds
 * the session, the try count and the keys of chunks marked true. The constructor hashes the path,
 * restores or clears that file's state depending on its age, and prunes expired entries of other
 * files. Callers then read and fill session and chunks, and close() writes them back, counting one
 * try per save. All preference access needs LansatorSDK.getContext() to be non-null.
 */
package app.upload.resume;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.beltevik.sdk.common.LansatorSDK;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util2.StringUtil;

public class UploadResumeStore implements AutoCloseable {
    public String fileId;
    public String session;
    // 3 days
    private final long resumeActualAge = 1000 * 60 * 60 * 24  * 3;

    public ConcurrentHashMap<String, Boolean> chunks = new ConcurrentHashMap<>();
    public int tries;
    /**
     * close() saves only while tries is below 3, and once tries reaches 3 the next close() clears
     * the state. restoreSession() drops only state whose saved tries exceed 3.
     */
    private final long maxRetry = 3;

    public UploadResumeStore(String path) {
        // With an empty path or no context, fileId and session stay null and chunks stays empty.
        if (TextUtils.isEmpty(path) || LansatorSDK.getContext() == null) {
            return;
        }

        try {
            File file = new File(path);
            if (!file.exists()) {
                return;
            }

            try {
                if (file.isDirectory()) {
                    File fyuFile = new File(file, "lansator.fyu");
                    if (!fyuFile.exists()) {
                        // A directory is hashed through lansator.fyu, or through lansator_raw.mp4 when
                        // lansator.fyu is absent.
                        fyuFile = new File(file, "lansator_raw.mp4");
                    }
                    fileId = AppUtils.hash(fyuFile);
                } else {
                    fileId = AppUtils.hash(file);
                }

                // A saved time of 0 means no state exists for this hash, so neither restore nor
                // clear runs.
                long startedAt = getGlobalPrefs().getLong(fileId, 0);
                if (startedAt > 0) {
                    // Example: state saved 4 days ago is 345,600,000 ms old. That is above
                    // 259,200,000, so the state is cleared rather than restored.
                    if (System.currentTimeMillis() - startedAt > resumeActualAge) {
                        clearSession();
                    } else {
                        restoreSession();
                    }
                }

                // Drop expired resume state of any upload
                Map<String, ?> items = getGlobalPrefs().getAll();
                // Each key in upload_resumes holds a saved time, so this pass also removes expired
                // state of other files. getLong throws ClassCastException for a non-long value,
                // and the outer RuntimeException handler would catch it.
                for (Map.Entry<String, ?> item: items.entrySet()) {
                    startedAt = getGlobalPrefs().getLong(item.getKey(), 0);
                    if (startedAt > 0 && System.currentTimeMillis() - startedAt > resumeActualAge) {
                        removeState(item.getKey());
                    }
                }
            } catch (IOException e) {
                AppUtils.log(UploadResumeStore.class.getSimpleName(), e.getMessage());
            }
        } catch (RuntimeException e) {
            AppUtils.log(UploadResumeStore.class.getSimpleName(), e.getMessage());
        }
    }

    @Override
    public void close() {
        // Nothing is saved without a session, but chunks is still cleared at the end either way.
        if (!TextUtils.isEmpty(this.session)) {
            if (tries < maxRetry) {
                tries++;
                try {
                    SharedPreferences.Editor editor = getResumePrefs().edit();
                    editor.putString("session", this.session);
                    // "bits" stores the total count of chunk entries, false ones included. Each
                    // true key is written under its position in iteration order. Example: a=true,
                    // b=false, c=true writes bits=3, "0"=a and "2"=c, and restoreSession() skips
                    // the missing "1".
                    editor.putInt("bits", chunks.size());
                    editor.putInt("tries", tries);

                    int i = 0;
                    for (Map.Entry<String, Boolean> entry : chunks.entrySet()) {
                        if (entry.getValue()) {
                            editor.putString(String.valueOf(i), entry.getKey());
                        }
                        i++;
                    }
                    editor.apply();
                    // The global timestamp is refreshed on every save, so the three-day age counts
                    // from the last save.
                    getGlobalPrefs().edit().putLong(fileId, System.currentTimeMillis()).apply();
                } catch (RuntimeException e) {
                    AppUtils.log(UploadResumeStore.class.getSimpleName(), e.getMessage());
                }
            } else {
                // Clearing removes both the global entry and the per-file store, so the next store
                // built for this file starts with no session.
                clearSession();
            }
        }
        // chunks is emptied even when saving failed or was skipped.
        chunks.clear();
    }

    /**
     * Removes the global timestamp, clears the per-file store with a synchronous commit, then
     * deletes that store's XML file under shared_prefs. Errors are logged, not thrown.
     */
    public static void removeState(String key) {
        try {
            getGlobalPrefs().edit().remove(key).apply();
            LansatorSDK.getContext()
                    .getSharedPreferences("upload_resume_" + key, Context.MODE_PRIVATE)
                    .edit().clear().commit();

            String pathToXML = LansatorSDK.getContext().getFilesDir().getParent() + "/shared_prefs/upload_resume_" + key + ".xml";
            File xmlFile = new File(pathToXML);
            if (xmlFile.exists()) {
                xmlFile.delete();
            }
        } catch (RuntimeException e) {
            AppUtils.log(UploadResumeStore.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * The RuntimeException thrown here is caught and logged by every caller in this class.
     */
    public static SharedPreferences getGlobalPrefs() throws RuntimeException {
        if (LansatorSDK.getContext() == null) {
            throw new RuntimeException("Context null");
        }
        return LansatorSDK.getContext().getSharedPreferences("upload_resumes", Context.MODE_PRIVATE);
    }

    public final SharedPreferences getResumePrefs() throws RuntimeException {
        if (LansatorSDK.getContext() == null) {
            throw new RuntimeException("Context null");
        }
        return LansatorSDK.getContext().getSharedPreferences(StringUtil.newBuilder("upload_resume_").append(fileId).toString(), Context.MODE_PRIVATE);
    }

    /**
     * Per-file state is read only when a session is saved. Restored chunk keys are put with true.
     */
    public final void restoreSession() {
        try {
            this.session = getResumePrefs().getString("session", null);

            if (!TextUtils.isEmpty(this.session)) {
                tries = getResumePrefs().getInt("tries", 0);
                if (tries > maxRetry) {
                    clearSession();
                    // clearSession() removes stored state but leaves the fields alone, so session
                    // is reset here. tries keeps the value that was read.
                    this.session = null;
                    return;
                }

                int bits = getResumePrefs().getInt("bits", 0);
                for (int i = 0; i < bits; i++) {
                    String upload = getResumePrefs().getString(String.valueOf(i), null);
                    if (!TextUtils.isEmpty(upload)) {
                        chunks.put(upload, true);
                    }
                }
            }
        } catch (RuntimeException e) {
            AppUtils.log(UploadResumeStore.class.getSimpleName(), e.getMessage());
        }
    }

    public final void clearSession() {
        try {
            removeState(fileId);
        } catch (RuntimeException e) {
            AppUtils.log(UploadResumeStore.class.getSimpleName(), e.getMessage());
        }
    }
}
