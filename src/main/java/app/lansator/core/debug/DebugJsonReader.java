/*
 * Reads debug.json from the given directory and parses it into a JSONObject, or returns null.
 */
package app.lansator.core.debug;

import android.util.Log;

import app.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;

public class DebugJsonReader {
    public File directory;
    public JSONObject debugJson;
    public boolean modified = false;

    public DebugJsonReader(File directory) {
        this.directory = directory;
    }

    public JSONObject readDebugJson() {
        File file = new File(directory.getPath(), "debug.json");
        String fileContent = null;
        // A missing file leaves the content null, so the method returns null.
        if (file.exists()) {
            // read
            try (FileInputStream fis = new FileInputStream(file)) {
                fileContent = AppUtils.readText(fis);
            }
            catch (Exception e) {
                // Read errors are only logged; the content stays null and the method returns null.
                Log.w("IOHelper", "Failed to read file: " + file, e);
            }
        }
        if (fileContent != null) {
            try {
                return new JSONObject(fileContent);
            }
            catch (Exception ignore) {}
        }
        return null;
    }

}
