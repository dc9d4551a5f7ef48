package app.lansator.core;

import app.config.AppConstants;

import beltevik.vislib.Lansator;
import beltevik.vislib.LansatorContainerType;
import beltevik.vislib.LansatorDataBundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Tells lansator files apart: a bundle is a capture packed in one container file
 * (LansatorContainerUtils: a zip whose comment names its LansatorContainerType); a capture folder
 * holds its container as AppConstants.lansatorFile.
 */
public class BundleLoader {
    static {
        // the bundles it makes and fills are native objects
        System.loadLibrary("vislib_jni");
    }

    public static boolean isBundle(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            String comment = zip.getComment();
            if (comment == null) {
                return false;
            }
            LansatorContainerType.valueOf(comment);
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** A bundle, or a capture folder that holds its container file. */
    public static boolean isLansatorFile(File file) {
        return isBundle(file) || (file.isDirectory() && isBundle(new File(file, AppConstants.lansatorFile)));
    }

    /** The container file of a bundle or capture folder, or null if there is none. */
    public static File resolveFile(File file) {
        if (isBundle(file)) {
            return file;
        }
        File container = new File(file, AppConstants.lansatorFile);
        return file.isDirectory() && isBundle(container) ? container : null;
    }

    /** An empty bundle (with an empty Lansator) for load, or the legacy magic file, to fill. */
    public static LansatorDataBundle create() {
        LansatorDataBundle bundle = new LansatorDataBundle();
        bundle.setLansator(new Lansator());
        return bundle;
    }

    /** Fills the bundle with the Lansator read from the container's lansator.magic; false if there is none. */
    public static boolean load(File file, LansatorDataBundle bundle) {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("lansator.magic");
            if (entry == null) {
                return false;
            }
            File magic = File.createTempFile("lansator", ".magic");
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, magic.toPath(), StandardCopyOption.REPLACE_EXISTING);
                Lansator lansator = new Lansator();
                if (!lansator.loadFromMagicFile(magic.getAbsolutePath())) {
                    return false;
                }
                bundle.setLansator(lansator);
                return true;
            } finally {
                magic.delete();
            }
        } catch (IOException e) {
            return false;
        }
    }
}
