/*
 * Prepares a captured or picked photo for upload, with ImageConfig carrying the files and limits
 * from step to step. readExifInterface turns the EXIF orientation into degrees, and
 * getResizedImage uses it with the config's rotation, limits and quality to write a new jpeg made
 * by createNewFile. rolloutPhotoFromCamera moves the current file into the public camera folder,
 * fileScan lets the media scanner index a path, and removeUselessFiles deletes files after a
 * failure. The methods that change files return a new config rather than changing the given one.
 */
package co.alrorex.vendor.webview.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.support.annotation.Nullable;

import co.alrorex.vendor.webview.media.ImageConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class MediaUtils {

  /**
   * A new empty jpeg file: in the app's external pictures folder, or with forceLocal in the
   * internal cache. null when no file can be made.
   */
  public static @Nullable File createNewFile(Context context, boolean forceLocal) {
    File dir = forceLocal ? context.getCacheDir() : context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    // Fails when there is no external files dir or the folder can't be made.
    if (dir == null || (!dir.exists() && !dir.mkdirs())) {
      return null;
    }
    // The random UUID keeps names apart, and createNewFile returns false if the file already
    // exists, which gives null here.
    File file = new File(dir, "image-" + UUID.randomUUID() + ".jpg");
    try {
      return file.createNewFile() ? file : null;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Maps the EXIF orientation tag to clockwise degrees; mirrored or transposed orientations fall
   * to the default and count as 0. On a read error the rotation is 0 and the exception is kept in
   * error. original must be non-null.
   */
  public static ReadExifResult readExifInterface(ImageConfig imageConfig) {
    try {
      ExifInterface exif = new ExifInterface(imageConfig.original.getAbsolutePath());
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          return new ReadExifResult(90, null);
        case ExifInterface.ORIENTATION_ROTATE_180:
          return new ReadExifResult(180, null);
        case ExifInterface.ORIENTATION_ROTATE_270:
          return new ReadExifResult(270, null);
        default:
          return new ReadExifResult(0, null);
      }
    } catch (IOException e) {
      return new ReadExifResult(0, e);
    }
  }

  /**
   * Scales the original to fit maxWidth/maxHeight, turns it by its EXIF rotation plus the
   * configured one and writes it at the configured quality into a new file: a picked image's
   * copy goes to the internal cache, a capture's beside it. resized is null on failure.
   */
  public static ImageConfig getResizedImage(Context context, ImageConfig imageConfig, int initialWidth,
                                            int initialHeight, int requestCode) {
    ImageConfig failed = withResizedFile(imageConfig, null);
    Bitmap bitmap = BitmapFactory.decodeFile(imageConfig.original.getAbsolutePath());
    if (bitmap == null) {
      return failed;
    }
    // A library pick writes its copy to the internal cache; any other request code writes to the
    // external pictures folder.
    File resized = createNewFile(context, requestCode == WebViewUploadFileUtil.REQUEST_LAUNCH_IMAGE_LIBRARY);
    if (resized == null) {
      return failed;
    }
    // Fits the width first, then the height at that scale. Example: 4000x3000 with maxWidth 1000
    // and maxHeight 500 gives 0.25, then 3000 * 0.25 = 750 > 500, so the scale becomes 500 / 3000
    // ≈ 0.167, about 667x500. A limit of 0 leaves its side alone.
    float scale = 1f;
    if (imageConfig.maxWidth > 0 && initialWidth > imageConfig.maxWidth) {
      scale = (float) imageConfig.maxWidth / initialWidth;
    }
    if (imageConfig.maxHeight > 0 && initialHeight * scale > imageConfig.maxHeight) {
      scale = (float) imageConfig.maxHeight / initialHeight;
    }
    Matrix matrix = new Matrix();
    matrix.postScale(scale, scale);
    // Rotation is added after scaling, so the output's width and height swap for 90 or 270
    // degrees.
    matrix.postRotate(readExifInterface(imageConfig).currentRotation + imageConfig.rotation);
    Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    try (OutputStream out = new FileOutputStream(resized)) {
      scaled.compress(Bitmap.CompressFormat.JPEG, imageConfig.quality, out);
    } catch (IOException e) {
      // A half-written file is removed so only the original remains.
      resized.delete();
      return failed;
    }
    return withResizedFile(imageConfig, resized);
  }

  /**
   * Unlike ImageConfig.withOriginalFile, this keeps original and replaces only resized.
   */
  private static ImageConfig withResizedFile(ImageConfig c, @Nullable File resized) {
    return new ImageConfig(c.original, resized, c.maxWidth, c.maxHeight, c.quality, c.rotation, c.saveToCameraRoll);
  }

  /**
   * After a failure: deletes a capture's own file and any resized file, never a picked original.
   */
  public static void removeUselessFiles(int requestCode, ImageConfig imageConfig) {
    if (requestCode == WebViewUploadFileUtil.REQUEST_LAUNCH_IMAGE_CAPTURE && imageConfig.original != null) {
      imageConfig.original.delete();
    }
    if (imageConfig.resized != null) {
      imageConfig.resized.delete();
    }
  }

  /**
   * Asks the system media scanner to index the file so galleries list it; no callback is given, so
   * the call does not wait for the scan.
   */
  public static void fileScan(Context context, String path) {
    MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
  }

  /**
   * Moves the captured (or resized) photo into the public camera folder.
   */
  public static RolloutPhotoResult rolloutPhotoFromCamera(ImageConfig imageConfig) {
    File file = imageConfig.getActualFile();
    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    File target = new File(dir, file.getName());
    // renameTo only moves within one file system; on failure the config comes back unchanged
    // together with the error.
    if ((!dir.exists() && !dir.mkdirs()) || !file.renameTo(target)) {
      return new RolloutPhotoResult(imageConfig, new IOException("Could not move " + file + " to " + dir));
    }
    // The moved file keeps its role: a resized file stays resized next to its original, while a
    // moved original replaces original and clears resized.
    ImageConfig moved = imageConfig.resized != null
        ? withResizedFile(imageConfig, target)
        : imageConfig.withOriginalFile(target);
    return new RolloutPhotoResult(moved, null);
  }

  public static class ReadExifResult {
    public final int currentRotation;
    public final @Nullable Throwable error;

    public ReadExifResult(int currentRotation, @Nullable Throwable error) {
      this.currentRotation = currentRotation;
      this.error = error;
    }
  }

  public static class RolloutPhotoResult {
    public final ImageConfig imageConfig;
    public final @Nullable Throwable error;

    public RolloutPhotoResult(ImageConfig imageConfig, @Nullable Throwable error) {
      this.imageConfig = imageConfig;
      this.error = error;
    }
  }
}
