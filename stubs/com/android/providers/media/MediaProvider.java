/*
 * Stand-in for the device's "media" content provider, which Robolectric does not have. It answers
 * only the media scanner's call("scan_file", path): each scanned file gets a content Uri of its
 * own. A run under Robolectric registers it as a device would.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.concurrent.atomic.AtomicLong;

public class MediaProvider extends ContentProvider {
  private final AtomicLong lastId = new AtomicLong();

  @Override
  public Bundle call(String method, String arg, Bundle extras) {
    final Bundle out = new Bundle();

    if ("scan_file".equals(method)) {
      out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(
          MediaStore.Files.getContentUri("external"), lastId.incrementAndGet()));
    }

    return out;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  /**
   * In this stub, query, insert, update and delete touch nothing and return null or 0, unlike the
   * device's provider, which works on its media database.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
