/*
 * Headless retained fragment that runs two long GIF jobs so they outlive activity recreation:
 * encoding frame image files into a watermarked temporary GIF, then copying that file into the
 * public Pictures folder and media-scanning it. Each job is built once as a replayed,
 * auto-connecting Observable cached in a field, so a caller that subscribes again after a rotation
 * gets the same running or finished result. A finished flag, saved through the generated
 * StateSaver class, makes createGif or saveGif return null, and setting it true drops the cached
 * stream and cancels its connection. onDestroy cancels both connections and releases the lazily
 * created media scanner.
 */
package com.valritro.gifmaker.gifdetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.valritro.gifmaker.GifFactoryApplication;
import com.valritro.gifmaker.base.Constants;
import com.valritro.gifmaker.base.Preconditions;
import com.valritro.gifmaker.media.MediaScanner;
import com.valritro.gifmaker.media.MediaScannerRequest;
import com.valritro.gifmaker.media.MediaScannerResult;
import com.valritro.gifmaker.media.Size;
import com.valritro.gifmaker.model.GifSettings;
import com.valritro.gifmaker.util.FileUtils;
import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.evernote.android.state.State;
import com.evernote.android.state.StateSaver;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.waynejo.androidndkgif.GifEncoder;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

@SuppressWarnings("WeakerAccess")
public class GifDetailRetainedFragment extends Fragment {
  /**
   * The watermark box is 90% of the GIF width and 10% of its height, truncated to int. For
   * example, a 400x300 GIF gives a 360x30 box.
   */
  private static final float WATERMARK_WIDTH_RATIO = 0.9f;
  private static final float WATERMARK_HEIGHT_RATIO = 0.1f;
  private static final Logger LOG = XLog.tag("GifDetailRetainedFragment").build();

  @State private boolean creatingGifTaskFinished = false;
  @State private boolean savingGifTaskFinished = false;
  private MediaScanner mediaScanner;
  private Observable<File> creatingGifObservable;
  /**
   * Connection handle from autoConnect. Disposing it cancels the upstream encoding work.
   */
  private Disposable creatingDisposable;
  private Observable<File> savingGifObservable;
  private Disposable savingDisposable;
  /**
   * Only stored and returned here. The fragment never subscribes to it.
   */
  private Single<Uri> uri;

  /**
   * Picasso's blocking get() throws on the main thread, so this runs only inside the encoding
   * callable. The asset is scaled to fit inside canvasSize with its aspect ratio kept, and it is
   * never enlarged. Caching is turned off so the caller alone owns the bitmap and may recycle it.
   * If the load fails with an IOException, this returns null and frames are encoded without a
   * watermark.
   */
  private Bitmap loadWatermark(Picasso picasso, Size canvasSize) {
    Bitmap watermark = null;

    try {
      watermark = picasso.load("file:///android_asset/images/watermark.png")
          .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
          .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
          .centerInside()
          .resize(canvasSize.getWidth(), canvasSize.getHeight())
          .onlyScaleDown()
          .noPlaceholder()
          .config(Bitmap.Config.ARGB_8888)
          .get();
    } catch (IOException e) {
      LOG.w("Failed to locate the watermark");
    }

    return watermark;
  }

  public MediaScanner getMediaScanner(Context context) {
    Preconditions.checkNotNull(context, "scanner context must not be null");

    // Uses the application context so the retained fragment holds no reference to an activity. The
    // same instance is returned until onDestroy clears it.
    if (mediaScanner == null) {
      mediaScanner = MediaScanner.create(context.getApplicationContext());
    }

    return mediaScanner;
  }

  /**
   * Returns null once the task is marked finished. The Preconditions checks run on every call, but
   * the pipeline is built only on the first call, and later calls ignore their arguments and
   * return the cached observable. Nothing runs until the first subscriber connects, through
   * autoConnect(1). replay then hands the emitted file, or the error, to later subscribers.
   */
  @SuppressWarnings("UnusedReturnValue")
  public Observable<File> createGif(
      final GifSettings settings,
      final List<String> frames,
      final File outputDir) {
    if (isCreatingGifTaskFinished()) {
      return null;
    }

    Preconditions.checkNotNull(settings, "The GIF settings must not be null");
    Preconditions.checkArgument(!frames.isEmpty(), "The GIF frames array must not be empty");
    Preconditions.checkArgument(outputDir.isDirectory(), "The output directory is invalid");

    if (creatingGifObservable == null) {
      final Picasso picasso = Picasso.get();
      // The file name is fixed when the pipeline is built, so every subscriber shares the same
      // temporary file.
      final String fileName = FileUtils.generateFileName("GIF_", ".gif");

      // toSingleDefault turns the directory Completable's completion into a value that flatMap can
      // chain on. If the directory cannot be created, encoding is skipped and the error is passed
      // on. No scheduler is set here, so the blocking work runs on whichever thread makes the
      // connecting subscription.
      creatingGifObservable = FileUtils.createDirectory(new File(outputDir, "TempGifs"))
          .toSingleDefault(true)
          .toObservable()
          .flatMap(new Function<Boolean, ObservableSource<File>>() {
            @Override
            public ObservableSource<File> apply(Boolean isDirectoryInPlace) {
              return Observable.fromCallable(new Callable<File>() {
                @Override
                public File call() throws IOException {
                  final File tempGif = FileUtils.createFile(fileName, outputDir, "TempGifs");

                  if (tempGif == null) {
                    // Exceptions.propagate wraps the checked IOException in a RuntimeException, so
                    // subscribers see that wrapper with the IOException as its cause.
                    throw Exceptions.propagate(new IOException(String.format(
                        Locale.getDefault(),
                        "Failed to create new file %s in a directory %s",
                        fileName, "TempGifs")));
                  } else {
                    final GifEncoder gifEncoder = new GifEncoder();
                    gifEncoder.init(settings.getWidth(), settings.getHeight(), tempGif.getPath(),
                        GifEncoder.EncodingType.ENCODING_TYPE_FAST);
                    gifEncoder.setThreadCount(Constants.THREAD_COUNT);
                    final Bitmap watermark = loadWatermark(picasso,
                        new Size(
                            (int) (settings.getWidth() * WATERMARK_WIDTH_RATIO),
                            (int) (settings.getHeight() * WATERMARK_HEIGHT_RATIO)));

                    try {
                      for (final String pathToFrame : frames) {
                        final Uri uri = Uri.fromFile(new File(pathToFrame));
                        // Frames larger than the GIF size are center-cropped and scaled down to
                        // it. With onlyScaleDown, smaller frames are not enlarged, so a frame can
                        // end up smaller than the encoder size.
                        final Bitmap frame = picasso.load(uri)
                            .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.NO_CACHE,
                                NetworkPolicy.NO_STORE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                            .centerCrop()
                            .resize(settings.getWidth(), settings.getHeight())
                            .onlyScaleDown()
                            .noPlaceholder()
                            .config(Bitmap.Config.ARGB_8888)
                            .get();
                        final Bitmap toEncode;

                        // The frame and the watermark are drawn onto a fresh bitmap, with the
                        // watermark anchored to the bottom-right corner. For a 400x300 frame and a
                        // 360x30 watermark, the watermark lands at (40, 270). If a small frame is
                        // narrower than the watermark, the offsets go negative and the watermark
                        // is clipped at the top or left.
                        if (watermark != null) {
                          toEncode = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(),
                              frame.getConfig());
                          Canvas canvas = new Canvas(toEncode);
                          canvas.drawBitmap(frame, new Matrix(), null);

                          final int watermarkX = frame.getWidth() - watermark.getWidth();
                          final int watermarkY = frame.getHeight() - watermark.getHeight();

                          canvas.drawBitmap(watermark, watermarkX, watermarkY, null);
                        } else {
                          toEncode = frame;
                        }

                        gifEncoder.encodeFrame(toEncode, settings.getDelay());
                        frame.recycle();
                        // When there is no watermark, toEncode is the same object as frame, which
                        // was just recycled. This check keeps it from being recycled twice.
                        if (!toEncode.isRecycled()) {
                          toEncode.recycle();
                        }
                      }
                    } finally {
                      // Recycled even when a frame load throws partway through the loop.
                      if (watermark != null) {
                        watermark.recycle();
                      }

                      // Closed after the last frame, or when a frame fails to load.
                      gifEncoder.close();
                    }

                    // This temporary file is what callers later pass to saveGif.
                    return tempGif;
                  }
                }
              });
            }
          })
          .replay()
          .autoConnect(1, new Consumer<Disposable>() {
            @Override public void accept(Disposable disposable) {
              // keep only the latest connection
              if (creatingDisposable != null) {
                creatingDisposable.dispose();
              }

              creatingDisposable = disposable;
            }
          });
    }

    return creatingGifObservable;
  }

  /**
   * Returns null once the saving task is marked finished. The file check and pipeline construction
   * run only on the first call, and later calls ignore gifFile and return the cached observable.
   * The pipeline copies the GIF into the gallery folder under a new generated name, deletes the
   * temporary file, then emits the path reported back by the media scan.
   */
  public Observable<File> saveGif(final File gifFile) {
    if (isSavingGifTaskFinished()) {
      return null;
    }

    if (savingGifObservable == null) {
      Preconditions.checkArgument(gifFile.isFile(), "The given GIF file is invalid");
      final File imagesFolder =
          Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      final File galleryFolder = new File(imagesFolder, "GIF Factory Animations");
      final String fileName = FileUtils.generateFileName("GIF_", ".gif");

      // This scanner is separate from the one returned by getMediaScanner. It is released by the
      // using() wrapper below when the saving connection ends, not directly in onDestroy.
      final MediaScanner scanner = MediaScanner.create(
          GifFactoryApplication.instanceHolder.get().getApplicationContext());

      final Observable<File> observable = Observable.fromCallable(new Callable<File>() {
        @Override
        public File call() throws IOException {
          // Runs on the IO scheduler set by subscribeOn below. If the temporary file cannot be
          // deleted, that is only logged, and the copy still succeeds.
          final File galleryGif = FileUtils.copyFile(gifFile, galleryFolder, fileName);

          if (galleryGif == null) {
            throw Exceptions.propagate(new IOException(String.format(Locale.getDefault(),
                "Failed to copy the GIF file %s to the directory %s",
                fileName, "GIF Factory Animations")));
          } else {
            if (!gifFile.delete()) {
              LOG.d("Failed to delete the temporary GIF file " + gifFile);
            }

            return galleryGif;
          }
        }
      })
          .subscribeOn(Schedulers.io())
          .flatMap(new Function<File, ObservableSource<MediaScannerResult>>() {
            @Override public ObservableSource<MediaScannerResult> apply(File file) {
              final MediaScannerRequest request =
                  new MediaScannerRequest(file.getPath(), "image/gif", "12");
              scanner.scan(request);
              return scanner.results();
            }
          })
          .take(1L)
          .flatMap(new Function<MediaScannerResult, ObservableSource<File>>() {
            @Override public ObservableSource<File> apply(MediaScannerResult mediaScannerResult) {
              // A result whose id differs from the request's id ends the stream with an
              // IllegalStateException instead of emitting a file.
              if (mediaScannerResult.getId().equals("12")) {
                // The emitted File is built from the path the scanner reports, not from the copied
                // file object.
                return Observable.just(new File(mediaScannerResult.getPath()));
              } else {
                throw new IllegalStateException("Unexpected media scanner result id "
                    + mediaScannerResult.getId());
              }
            }
          });

      // releases the media scanner once the shared saving connection terminates or is disposed
      savingGifObservable = Observable.using(new Callable<MediaScanner>() {
        // The scanner already exists when saveGif builds the pipeline. This factory only hands it
        // to using(), so that using() can release it later.
        @Override public MediaScanner call() {
          return scanner;
        }
      }, new Function<MediaScanner, ObservableSource<? extends File>>() {
        @Override public ObservableSource<? extends File> apply(MediaScanner scannerResource) {
          return observable;
        }
      }, new Consumer<MediaScanner>() {
        @Override public void accept(MediaScanner scannerResource) {
          scanner.release();
        }
      })
          .replay()
          .autoConnect(1, new Consumer<Disposable>() {
            @Override public void accept(Disposable disposable) {
              // keep only the latest connection
              if (savingDisposable != null) {
                savingDisposable.dispose();
              }

              savingDisposable = disposable;
            }
          });
    }

    return savingGifObservable;
  }

  public Single<Uri> getUri() {
    return uri;
  }

  public void setUri(Single<Uri> uri) {
    this.uri = uri;
  }

  /**
   * Setting true clears the cached stream and cancels its connection, so createGif returns null
   * afterwards. Setting false only clears the flag, and the next createGif call builds a new
   * pipeline.
   */
  public void setCreatingGifTaskFinished(boolean taskFinished) {
    this.creatingGifTaskFinished = taskFinished;

    if (taskFinished) {
      creatingGifObservable = null;
      if (creatingDisposable != null) {
        creatingDisposable.dispose();
      }
    }
  }

  /**
   * Mirrors setCreatingGifTaskFinished for the saving job and its cached stream.
   */
  public void setSavingGifTaskFinished(boolean taskFinished) {
    this.savingGifTaskFinished = taskFinished;

    if (taskFinished) {
      savingGifObservable = null;
      if (savingDisposable != null) {
        savingDisposable.dispose();
      }
    }
  }

  public boolean isCreatingGifTaskFinished() {
    return creatingGifTaskFinished;
  }

  public boolean isSavingGifTaskFinished() {
    return savingGifTaskFinished;
  }

  /**
   * Flags are restored only when a saved Bundle exists. setRetainInstance(true) keeps the cached
   * observables and their connections alive across activity recreation, and the replay design
   * depends on that.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      StateSaver.restoreInstanceState(this, savedInstanceState);
    }

    setRetainInstance(true);
  }

  @Override
  public void onDestroy() {
    if (mediaScanner != null) {
      mediaScanner.release();
    }

    if (creatingDisposable != null) {
      creatingDisposable.dispose();
    }

    if (savingDisposable != null) {
      savingDisposable.dispose();
    }

    mediaScanner = null;
    creatingGifObservable = null;
    savingGifObservable = null;

    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Writes both flags through the generated saver so they can be restored in onCreate after
    // process death.
    super.onSaveInstanceState(outState);
    StateSaver.saveInstanceState(this, outState);
  }
}
