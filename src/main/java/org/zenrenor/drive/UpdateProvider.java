/*
 * Hands the downloaded update to the system installer as content://<package>.updates/update.apk,
 * read-only. The installer gets access through the URI grant that LocalActivity adds.
 */
package org.zenrenor.drive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
  @Override public boolean onCreate() { return true; }
  /** Only the one file that downloadUpdate writes is served, whatever mode is asked for. */
  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(new File(new File(getContext().getCacheDir(), "updates"), "update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
  @Override public Uri insert(Uri uri, ContentValues values) { return null; }
  @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
