package beltevik.vislib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import proguard.KeepNative;

/**
 * Packs a capture's files into one container file and unpacks them. vislib's container format
 * can't be had, so the container here is a plain zip of the directory's files, with the container
 * type's name as the zip comment.
 */
@KeepNative
public class LansatorContainerUtils {

  /** Writes the files of dir (not its subdirectories) into the container at path. */
  public static boolean composeFromDir(String dir, String path, LansatorContainerType type) {
    File[] files = new File(dir).listFiles(File::isFile);
    if (files == null) {
      return false;
    }
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(path))) {
      for (File file : files) {
        if (file.getAbsolutePath().equals(new File(path).getAbsolutePath())) {
          continue;
        }
        out.putNextEntry(new ZipEntry(file.getName()));
        try (InputStream in = new FileInputStream(file)) {
          copy(in, out);
        }
        out.closeEntry();
      }
      out.setComment(type.name());
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  /** Writes the files of the container at path into dir. */
  public static boolean decomposeToDir(String path, String dir) {
    try (ZipFile zip = new ZipFile(path)) {
      new File(dir).mkdirs();
      for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
        ZipEntry entry = entries.nextElement();
        if (entry.isDirectory()) {
          continue;
        }
        try (InputStream in = zip.getInputStream(entry);
             OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName()))) {
          copy(in, out);
        }
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) > 0; ) {
      out.write(buffer, 0, n);
    }
  }
}
