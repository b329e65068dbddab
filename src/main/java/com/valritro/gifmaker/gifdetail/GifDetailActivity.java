/*
 * Reads the frames and GIF settings from its intent and asks the retained fragment for the create
 * task. When that task emits the temp file, it asks for the save task and shows the gallery path.
 * gifPath is the state carried across recreation: once set, it makes onCreate go straight to
 * saving. The fragment gives null for a task already marked finished, so a recreated activity then
 * subscribes to nothing.
 */
package com.valritro.gifmaker.gifdetail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.TextView;

import com.valritro.gifmaker.R;
import com.valritro.gifmaker.model.GifSettings;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * Makes a GIF from the frames in its intent, saves it to the gallery and shows the saved file's
 * path, or the failure's message. The tasks run in the retained fragment; after a configuration
 * change this activity subscribes again to the one still running.
 */
public class GifDetailActivity extends FragmentActivity {
  /** A string array list with the paths of the frame images. */
  public static final String EXTRA_FRAMES = "frames";
  /**
   * GIF size in pixels; a missing extra is read as 0.
   */
  public static final String EXTRA_WIDTH = "width";
  public static final String EXTRA_HEIGHT = "height";
  /** The delay between frames in milliseconds. */
  public static final String EXTRA_DELAY = "delay";
  private static final String RETAINED_FRAGMENT_TAG = "GifDetailRetainedFragment";
  private static final String STATE_GIF_PATH = "GifPath";

  private final CompositeDisposable disposables = new CompositeDisposable();
  private GifDetailRetainedFragment retainedFragment;
  private TextView messageView;
  private String gifPath;

  /**
   * Error handler shared by both tasks: the throwable's message goes where the saved path would
   * otherwise show.
   */
  private final Consumer<Throwable> showError = new Consumer<Throwable>() {
    @Override public void accept(Throwable error) {
      messageView.setText(error.getMessage());
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gif_detail);
    messageView = findViewById(R.id.message);

    final FragmentManager fragmentManager = getSupportFragmentManager();
    retainedFragment =
        (GifDetailRetainedFragment) fragmentManager.findFragmentByTag(RETAINED_FRAGMENT_TAG);

    if (retainedFragment == null) {
      retainedFragment = new GifDetailRetainedFragment();
      // commitNow attaches the fragment synchronously, so it is in place before createGif or
      // saveGif is called below.
      fragmentManager.beginTransaction().add(retainedFragment, RETAINED_FRAGMENT_TAG).commitNow();
    }

    // After a recreation that followed creation, the saved path sends control to saveGif instead
    // of making a second GIF.
    if (savedInstanceState != null) {
      gifPath = savedInstanceState.getString(STATE_GIF_PATH);
    }

    try {
      if (gifPath == null) {
        createGif();
      } else {
        saveGif();
      }
    } catch (RuntimeException e) {
      messageView.setText(e.getMessage());
    }
  }

  private void createGif() {
    final Intent intent = getIntent();
    final GifSettings settings = new GifSettings(intent.getIntExtra(EXTRA_WIDTH, 0),
        intent.getIntExtra(EXTRA_HEIGHT, 0), intent.getIntExtra(EXTRA_DELAY, 0));
    final Observable<File> creating = retainedFragment.createGif(settings,
        intent.getStringArrayListExtra(EXTRA_FRAMES), getCacheDir());

    // Null means the task has already finished, so there is nothing to wait for.
    if (creating != null) {
      // Creation runs on the io scheduler, and results return on the main thread because they
      // touch views.
      disposables.add(creating.subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<File>() {
            @Override public void accept(File gifFile) {
              // Marked finished before saving starts, so a recreation from here on does not create
              // again.
              retainedFragment.setCreatingGifTaskFinished(true);
              gifPath = gifFile.getPath();
              saveGif();
            }
          }, showError));
    }
  }

  private void saveGif() {
    final Observable<File> saving = retainedFragment.saveGif(new File(gifPath));

    if (saving != null) {
      disposables.add(saving.observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<File>() {
            @Override public void accept(File galleryFile) {
              // With both flags set, the fragment hands out neither task again.
              retainedFragment.setSavingGifTaskFinished(true);
              messageView.setText(galleryFile.getPath());
            }
          }, showError));
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Null until creation finishes; after that it lets the next onCreate resume at the save step.
    outState.putString(STATE_GIF_PATH, gifPath);
  }

  @Override
  protected void onDestroy() {
    // The tasks live on in the retained fragment; only this activity's subscriptions end here.
    disposables.dispose();
    super.onDestroy();
  }
}
