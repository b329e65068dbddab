/*
 * Holds app-wide constants; the thread count is read once, when the class loads.
 */
package com.valritro.gifmaker.base;

public final class Constants {
  /** The number of threads the GIF encoder uses. */
  public static final int THREAD_COUNT = Runtime.getRuntime().availableProcessors();

  private Constants() {
  }
}
