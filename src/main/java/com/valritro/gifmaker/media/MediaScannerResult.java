/*
 * Immutable result of a finished scan: the path, and the id its request was recorded under, or
 * null.
 */
package com.valritro.gifmaker.media;

public class MediaScannerResult {
  private final String id;
  private final String path;

  public MediaScannerResult(String id, String path) {
    this.id = id;
    this.path = path;
  }

  public String getId() {
    return id;
  }

  public String getPath() {
    return path;
  }
}
