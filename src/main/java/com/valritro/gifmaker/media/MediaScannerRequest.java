/*
 * Immutable description of a file to scan: its path, its MIME type and the caller's id, which
 * MediaScanner keys by path to tag the scan's result.
 */
package com.valritro.gifmaker.media;

public class MediaScannerRequest {
  private final String path;
  private final String mimeType;
  private final String id;

  public MediaScannerRequest(String path, String mimeType, String id) {
    this.path = path;
    this.mimeType = mimeType;
    this.id = id;
  }

  public String getPath() {
    return path;
  }

  public String getMimeType() {
    return mimeType;
  }

  public String getId() {
    return id;
  }
}
