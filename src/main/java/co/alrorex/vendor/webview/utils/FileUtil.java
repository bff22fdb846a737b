package co.alrorex.vendor.webview.utils;

import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {

  /**
   * true when the external storage is mounted and writable
   */
  public static boolean existSDCard() {
    // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A timestamp for file names, such as 20190612153045
   */
  public static String getTime() {
    // Locale.US keeps the digits ASCII whatever the device locale is.
    return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
  }
}
