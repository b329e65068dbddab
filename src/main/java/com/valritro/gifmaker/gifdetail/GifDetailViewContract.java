/*
 * Defines what the GIF detail screen's view must provide: lifecycle and permission notification,
 * progress and option panels for creating, saving and sharing, playback state, the GIF file,
 * dialogs, messages, and fields for frame rate, delay and quality. It also exposes the retained
 * fragment, so the other side of the contract can reach the long-running create and save jobs.
 */
package com.valritro.gifmaker.gifdetail;

import android.content.Intent;
import android.net.Uri;
import android.view.GestureDetector;

import com.afollestad.materialdialogs.MaterialDialog;
import com.valritro.gifmaker.base.LifecycleNotifier;
import com.valritro.gifmaker.permissions.PermissionsNotifier;

import java.io.File;

public interface GifDetailViewContract extends LifecycleNotifier, PermissionsNotifier {
  GifDetailRetainedFragment getRetainedFragment();

  void showGifCreationProgress();

  void hideGifCreationProgress();

  void showGifSavingProgress();

  void hideGifSavingProgress();

  GestureDetector getGestureDetector();

  void showShareOptions();

  void hideShareOptions();

  void showSaveOptions();

  void hideSaveOptions();

  void finishActivity();

  int getCurrentFrame();

  boolean isPlaying();

  File getGifFile();

  MaterialDialog getDialog();

  void showGifUri(Uri uri);

  void showMessage(String message);

  void setLoading(boolean isLoading);

  Intent getIntent();

  void setFrameRate(int fps);

  void setDelay(int millis);

  void setQuality(int percent);
}
