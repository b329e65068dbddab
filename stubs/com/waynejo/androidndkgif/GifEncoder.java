/*
 * Stand-in for the native GIF encoder of com.waynejo:androidndkgif, which cannot be had here. It
 * holds only the members the app calls and hands the encoding on to com.madgag:animated-gif-lib,
 * so a real animated GIF is written.
 */
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;

public class GifEncoder {
  public enum EncodingType {
    ENCODING_TYPE_FAST
  }

  private final AnimatedGifEncoder encoder = new AnimatedGifEncoder();

  /**
   * This stub ignores the encoding type, unlike the library, whose encoder chooses how it encodes
   * by it.
   */
  public void init(int width, int height, String path, EncodingType encodingType)
      throws FileNotFoundException {
    if (!encoder.start(path)) {
      throw new FileNotFoundException(path);
    }

    encoder.setSize(width, height);
    encoder.setRepeat(0);
  }

  /** The Java encoder runs on the calling thread alone. */
  public void setThreadCount(int threadCount) {
  }

  public boolean encodeFrame(Bitmap bitmap, int delayMs) {
    final int width = bitmap.getWidth();
    final int height = bitmap.getHeight();
    final int[] pixels = new int[width * height];
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    image.setRGB(0, 0, width, height, pixels, 0, width);
    encoder.setDelay(delayMs);
    return encoder.addFrame(image);
  }

  public void close() {
    encoder.finish();
  }
}
