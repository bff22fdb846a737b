package co.alrorex.vendor.webview.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;

import java.io.File;

public class RealPathUtil {

  /**
   * A content uri of the app's FileProvider for the file, or null when the file lies outside
   * the provider's paths.
   */
  public static @Nullable Uri compatUriFromFile(Context context, File file) {
    // For package a.b the authority is a.b.fileprovider. It has to equal the authority the
    // provider is declared with.
    String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
    try {
      return FileProvider.getUriForFile(context, authority, file);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * The file path of a file uri, or of a content uri whose provider knows one; else null.
   */
  public static @Nullable String getRealPathFromURI(Context context, Uri uri) {
    // A file uri already carries the path.
    if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
      return uri.getPath();
    }
    if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
      return null;
    }
    // DATA is the media store's file path column. A provider without it gives index -1 or throws,
    // and both paths end in null.
    String[] projection = {MediaStore.MediaColumns.DATA};
    try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        return index < 0 ? null : cursor.getString(index);
      }
    } catch (RuntimeException e) {
      // the provider has no file path column
    }
    return null;
  }
}
