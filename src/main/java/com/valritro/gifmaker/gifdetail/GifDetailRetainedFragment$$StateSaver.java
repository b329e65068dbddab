/*
 * Copies the two task-finished flags of a GifDetailRetainedFragment into a Bundle and back under
 * fixed string keys, using the StateSaver InjectionHelper. Restoring goes through the fragment's
 * setters, so a restored true also runs their cleanup.
 */
package com.valritro.gifmaker.gifdetail;

import android.os.Bundle;

import com.evernote.android.state.Bundler;
import com.evernote.android.state.InjectionHelper;
import com.evernote.android.state.Injector;

import java.util.HashMap;

@SuppressWarnings("unchecked")
public class GifDetailRetainedFragment$$StateSaver<T extends GifDetailRetainedFragment> extends Injector.Object<T>  {
  /**
   * Stays empty because both saved fields are plain booleans that the helper stores directly, so
   * no custom Bundler is needed.
   */
  private static final HashMap<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final InjectionHelper HELPER = new InjectionHelper("com.valritro.gifmaker.gifdetail.GifDetailRetainedFragment$$StateSaver", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    target.setCreatingGifTaskFinished(HELPER.getBoolean(state, "CreatingGifTaskFinished"));
    target.setSavingGifTaskFinished(HELPER.getBoolean(state, "SavingGifTaskFinished"));
  }

  @Override
  public void save(T target, Bundle state) {
    HELPER.putBoolean(state, "CreatingGifTaskFinished", target.isCreatingGifTaskFinished());
    HELPER.putBoolean(state, "SavingGifTaskFinished", target.isSavingGifTaskFinished());
  }
}
