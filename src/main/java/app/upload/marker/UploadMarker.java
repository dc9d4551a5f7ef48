/*
 * Records that a file was uploaded by creating an empty sibling file. The sibling's name is the
 * file's absolute path, then a dot, then a hash. The preset hash field is used when it is set;
 * otherwise the file itself is hashed. Failures are logged and never thrown.
 */
package app.upload.marker;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;

import app.share.upload.UploadTask2;
import app.util2.StringUtil;

public class UploadMarker {
    public File file;
    public String hash;

    public UploadMarker(File file) {
        this.file = file;
    }

    public void markUploaded() {
        try {
            if (hash == null && !file.exists()) {
                AppUtils.log(UploadTask2.class.getSimpleName(), "Can't mark as uploaded");
                return;
            }

            // A preset hash lets marking go ahead even when the file is gone. Without one, a
            // missing file has already been rejected above.
            String h = hash == null ? AppUtils.hash(file) : hash;
            File checkMarker = new File(file.getAbsolutePath() + "." + h);
            // createNewFile returns false when the marker already exists, so repeated calls leave
            // a single marker.
            checkMarker.createNewFile();

        } catch (IOException e) {
            AppUtils.log(UploadTask2.class.getSimpleName(), StringUtil.newBuilder("Can't mark as uploaded: ").append(e.getMessage()).toString());
        }
    }
}
