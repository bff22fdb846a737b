package co.alrorex.vendor.webview.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * The immutable settings of one image pick: the original and resized files, the size limits
 * (0 is no limit), the jpeg quality, the extra rotation in degrees and whether a capture goes to
 * the camera roll.
 */
public class ImageConfig {
  public final @Nullable File original;
  public final @Nullable File resized;
  public final int maxWidth;
  public final int maxHeight;
  public final int quality;
  public final int rotation;
  public final boolean saveToCameraRoll;

  public ImageConfig(@Nullable File original, @Nullable File resized, int maxWidth, int maxHeight,
                     int quality, int rotation, boolean saveToCameraRoll) {
    this.original = original;
    this.resized = resized;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.quality = quality;
    this.rotation = rotation;
    this.saveToCameraRoll = saveToCameraRoll;
  }

  /**
   * A config for another original; a resized file of the old one no longer belongs to it.
   */
  public @NonNull ImageConfig withOriginalFile(@Nullable File original) {
    return new ImageConfig(original, null, maxWidth, maxHeight, quality, rotation, saveToCameraRoll);
  }

  /**
   * true when the original can be handed on as it is: it fits the limits, needs no
   * re-compression and, with its EXIF rotation, no turning.
   */
  public boolean useOriginal(int initialWidth, int initialHeight, int currentRotation) {
    // A limit of 0 means no limit. With maxWidth 800, a 1024x768 image does not fit; with maxWidth
    // 0 and maxHeight 1000 it fits.
    boolean fits = (maxWidth == 0 || initialWidth <= maxWidth) && (maxHeight == 0 || initialHeight <= maxHeight);
    // Rotations add up modulo 360. An EXIF 270 plus a configured 90 gives 0, so no turning is
    // needed.
    return fits && quality == 100 && (currentRotation + rotation) % 360 == 0;
  }

  /**
   * This is the resized copy when one was made, otherwise the original. It is null when neither is
   * set.
   */
  public @Nullable File getActualFile() {
    return resized != null ? resized : original;
  }
}
