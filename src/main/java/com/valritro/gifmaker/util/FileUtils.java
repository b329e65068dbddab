/*
 * File helpers for the GIF flow: time-stamped names, folder creation and copying. Failures come
 * back as null, except in createDirectory, which does nothing until it is subscribed and then
 * fails with an IOException. All folder creation goes through makeDirectory, so a folder that
 * already exists counts as success.
 */
package com.valritro.gifmaker.util;

import io.reactivex.Completable;
import io.reactivex.functions.Action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FileUtils {
  private FileUtils() {
  }

  /** The prefix, a time stamp down to the millisecond and the suffix. */
  public static String generateFileName(String prefix, String suffix) {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe; two calls
    // in the same millisecond give the same name.
    return prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date())
        + suffix;
  }

  /** Completes when the directory exists or was made, else fails with an IOException. */
  public static Completable createDirectory(final File directory) {
    // Nothing runs until the Completable is subscribed, and the action runs again on each
    // subscription.
    return Completable.fromAction(new Action() {
      @Override public void run() throws IOException {
        if (!makeDirectory(directory)) {
          throw new IOException("Failed to create the directory " + directory);
        }
      }
    });
  }

  /** Returns the new empty file in parent/folderName, or null when it cannot be made. */
  public static File createFile(String name, File parent, String folderName) {
    final File folder = new File(parent, folderName);
    final File file = new File(folder, name);

    try {
      // No file is tried when the folder cannot be made; createNewFile returns false, so the
      // result is null, when the name already exists.
      return makeDirectory(folder) && file.createNewFile() ? file : null;
    } catch (IOException e) {
      return null;
    }
  }

  /** Returns the copy of the source in the folder, or null when it cannot be made. */
  public static File copyFile(File source, File folder, String name) {
    final File copy = new File(folder, name);

    if (!makeDirectory(folder)) {
      return null;
    }

    // Try-with-resources closes both streams even on failure; if a read or write fails, the
    // partial copy stays on disk.
    try (InputStream in = new FileInputStream(source);
         OutputStream out = new FileOutputStream(copy)) {
      final byte[] buffer = new byte[8192];

      for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
        out.write(buffer, 0, read);
      }

      return copy;
    } catch (IOException e) {
      return null;
    }
  }

  private static boolean makeDirectory(File directory) {
    // mkdirs returns false for a folder that already exists, so isDirectory turns that case into
    // success.
    return directory.mkdirs() || directory.isDirectory();
  }
}
