/*
 * Initialises XLog when the process starts and publishes this Application in a static holder,
 * which stays empty until onCreate has run.
 */
package com.valritro.gifmaker;

import android.app.Application;

import com.elvishew.xlog.XLog;

import java.util.concurrent.atomic.AtomicReference;

public class GifFactoryApplication extends Application {
  /** The running application, set in onCreate. */
  public static final AtomicReference<GifFactoryApplication> instanceHolder =
      new AtomicReference<>();

  @Override
  public void onCreate() {
    super.onCreate();
    XLog.init();
    // Set after XLog.init, so code that finds the holder filled can also log.
    instanceHolder.set(this);
  }
}
