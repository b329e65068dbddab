/*
 * Wraps one MediaScannerConnection. create connects at once; scan records each path's id, then
 * scans straight away or queues the request until onMediaScannerConnected drains the queue.
 * onScanCompleted publishes a result tagged with the recorded id. scan, release and the connect
 * callback share one lock, so a request cannot fall between the connected check and the drain.
 */
package com.valritro.gifmaker.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import io.reactivex.Observable;
import io.reactivex.subjects.ReplaySubject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scans files into the media store over one connection. A request made before the connection is
 * up waits for it. Results are replayed, so a subscriber that comes after a scan still gets it.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
  /**
   * Keyed by path, so a second request for the same path replaces the first one's id; read in
   * onScanCompleted without the lock, hence the concurrent map.
   */
  private final Map<String, String> requestIds = new ConcurrentHashMap<>();
  private final List<MediaScannerRequest> pendingRequests = new ArrayList<>();
  private final ReplaySubject<MediaScannerResult> results = ReplaySubject.create();
  private MediaScannerConnection connection;

  private MediaScanner() {
  }

  public static MediaScanner create(Context context) {
    final MediaScanner scanner = new MediaScanner();
    scanner.connection = new MediaScannerConnection(context, scanner);
    scanner.connection.connect();
    return scanner;
  }

  public synchronized void scan(MediaScannerRequest request) {
    requestIds.put(request.getPath(), request.getId());

    if (connection.isConnected()) {
      connection.scanFile(request.getPath(), request.getMimeType());
    } else {
      pendingRequests.add(request);
    }
  }

  public Observable<MediaScannerResult> results() {
    return results;
  }

  public synchronized void release() {
    connection.disconnect();
  }

  @Override
  public synchronized void onMediaScannerConnected() {
    for (final MediaScannerRequest request : pendingRequests) {
      connection.scanFile(request.getPath(), request.getMimeType());
    }

    pendingRequests.clear();
  }

  @Override
  public void onScanCompleted(String path, Uri uri) {
    // A path with no recorded id gives a result whose id is null.
    results.onNext(new MediaScannerResult(requestIds.get(path), path));
  }
}
