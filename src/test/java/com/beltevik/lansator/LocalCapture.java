package com.beltevik.lansator;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.config.AppConstants;
import app.feed2.LansatorFiles;
import app.util.AppUtils;
import app.util.MediaUtils;

import beltevik.vislib.LansatorContainerType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * A processed capture as it is left on disk: a folder under MediaUtils.fyusesDir with the magic
 * (the native stand-in's JSON) and thumbnails that LansatorContentProvider reads, tween data, one
 * video slice, and all of them packed in its container (AppConstants.lansatorFile).
 */
public final class LocalCapture {

    public static File make(String name) throws Exception {
        return make(name, Color.BLUE);
    }

    /** A capture whose thumbnails are of that colour. */
    public static File make(String name, int color) throws Exception {
        File files = new File(MediaUtils.fyusesDir, name);
        files.mkdirs();
        Files.write(new File(files, "lansator.magic").toPath(),
                "{\"f\":10,\"t\":0,\"w\":320,\"h\":240,\"s\":[[0,9,0]]}".getBytes(StandardCharsets.UTF_8));
        byte[] bytes = new byte[5000];
        new Random(name.hashCode()).nextBytes(bytes);
        Files.write(new File(files, "tween.magic").toPath(), bytes);
        Files.write(new File(files, "lansator_h264_0.mp4").toPath(), bytes);
        Bitmap thumb = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        thumb.eraseColor(color);
        for (String jpg : new String[]{AppConstants.thumbnailFile, AppConstants.thumbnail125File}) {
            try (FileOutputStream out = new FileOutputStream(new File(files, jpg))) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        AppUtils.composeFromDir(files.getPath(), new File(files, AppConstants.lansatorFile), LansatorContainerType.PROCESSED);
        return files;
    }

    /**
     * A capture in the camera's folder, as a recording leaves it (fy-NAME.jpg, last changed at that
     * time): the container of make(name, color). Under native graphics the stand-in camera records
     * no frames (it writes only to the legacy ImageReader's surfaces).
     */
    public static File recorded(String name, int color, long modified) throws Exception {
        MediaUtils.publicFyusesDir = LansatorFiles.lansatorDirectory;
        ShadowEnvironment.setExternalStorageDirectory(LansatorFiles.lansatorDirectory.getParentFile().getParentFile().toPath());
        LansatorFiles.lansatorDirectory.mkdirs();
        File file = new File(LansatorFiles.lansatorDirectory, "fy-" + name + ".jpg");
        Files.copy(new File(make(name, color), AppConstants.lansatorFile).toPath(), file.toPath());
        file.setLastModified(modified);
        return file;
    }
}
