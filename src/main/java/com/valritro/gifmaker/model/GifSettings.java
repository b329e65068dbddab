/*
 * Immutable GIF parameters read from the detail screen's intent; the values are stored unchecked,
 * so missing extras arrive as 0.
 */
package com.valritro.gifmaker.model;

public class GifSettings {
  private final int width;
  private final int height;
  private final int delay;

  /** The size of the GIF in pixels and the delay between its frames in milliseconds. */
  public GifSettings(int width, int height, int delay) {
    this.width = width;
    this.height = height;
    this.delay = delay;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public int getDelay() {
    return delay;
  }
}
