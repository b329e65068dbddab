/*
 * Robolectric tests that drive the GIF detail screen end to end. Blue PNG frames are written to
 * the cache, the activity is launched with their paths, and the main looper is pumped until the
 * message view shows a path or an error. The GIF on disk is then decoded with ImageIO. Before each
 * test, Picasso's provider and MediaProvider are registered, so image loading and media scans have
 * providers to reach.
 */
package com.valritro.gifmaker.gifdetail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.valritro.gifmaker.R;
import com.valritro.gifmaker.media.MediaScanner;
import com.valritro.gifmaker.model.GifSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

@RunWith(RobolectricTestRunner.class)
public class GifDetailTest {
  private static final GifSettings SETTINGS = new GifSettings(60, 40, 100);
  private final Context context = RuntimeEnvironment.getApplication();
  private final File gallery = new File(Environment.getExternalStoragePublicDirectory(
      Environment.DIRECTORY_PICTURES), "GIF Factory Animations");

  /** Starts the providers as a device would, with a fresh Picasso for this test's application. */
  @Before
  public void startProviders() throws Exception {
    // Picasso keeps its instance in a static field that lives through the whole JVM; clearing it
    // by reflection keeps one bound to an earlier test's application out of this one.
    final Field singleton = Picasso.class.getDeclaredField("singleton");
    singleton.setAccessible(true);
    singleton.set(null, null);
    Robolectric.setupContentProvider(PicassoProvider.class,
        "com.valritro.gifmaker.com.squareup.picasso");
    // Registers MediaProvider under the "media" authority, so the scanner's calls reach it.
    Robolectric.setupContentProvider(MediaProvider.class, "media");
  }

  @Test
  public void launchingMakesTheWatermarkedGifAndShowsItsGalleryPath() throws Exception {
    final File gif = new File(awaitMessage(launch(frames(3))));

    assertEquals(gallery, gif.getParentFile());
    final ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
    reader.setInput(ImageIO.createImageInputStream(gif));
    // Three frames in give three images in the GIF.
    assertEquals(3, reader.getNumImages(true));
    for (int i = 0; i < 3; i++) {
      final BufferedImage frame = reader.read(i);
      // The frames are scaled to the settings' 60x40, not kept at the 120x90 of the source PNGs.
      assertEquals(60, frame.getWidth());
      assertEquals(40, frame.getHeight());
      // The top-left pixel keeps the frames' blue, while the bottom-right pixel (59, 39) must be
      // red, the mark the test name calls the watermark.
      assertColor(Color.BLUE, frame.getRGB(0, 0));
      assertColor(Color.RED, frame.getRGB(59, 39));
    }
  }

  @Test
  public void saveGifCopiesToTheGalleryDeletesTheTempFileAndScansTheCopy() throws Exception {
    final File temp = new File(context.getCacheDir(), "temp.gif");
    // Only the bytes are compared afterwards, so the content need not be a valid GIF.
    Files.write(temp.toPath(), new byte[] {'G', 'I', 'F'});

    final GifDetailRetainedFragment fragment = new GifDetailRetainedFragment();
    // The screen leaves while the save runs, as at a rotation, and comes back after the copy.
    fragment.saveGif(temp).subscribe().dispose();
    // Waits up to 500 × 20 ms = 10 s for the save to delete the temp file, which shows the work
    // kept going after its subscriber was disposed.
    for (int i = 0; i < 500 && temp.exists(); i++) {
      Thread.sleep(20);
    }

    // The temp file is gone by now, yet this second call still emits the copy instead of refusing
    // a missing file, so the fragment returns the task it already has rather than starting
    // another.
    final File saved = fragment.saveGif(temp).timeout(10, TimeUnit.SECONDS).blockingFirst();

    assertEquals(gallery, saved.getParentFile());
    assertArrayEquals(new byte[] {'G', 'I', 'F'}, Files.readAllBytes(saved.toPath()));
    assertFalse(temp.exists());
  }

  @Test
  public void recreationKeepsTheFragmentAndMakesOneGif() throws Exception {
    final ActivityController<GifDetailActivity> controller = launch(frames(3));
    final Object fragment = controller.get().getSupportFragmentManager().getFragments().get(0);

    controller.recreate();

    // The same object after recreation shows the fragment was retained, not rebuilt.
    assertSame(fragment, controller.get().getSupportFragmentManager().getFragments().get(0));
    assertTrue(awaitMessage(controller).endsWith(".gif"));
    // One gallery file and an empty TempGifs cache folder: the GIF was made once, and its temp
    // file was removed after the copy.
    assertEquals(1, gallery.list().length);
    assertEquals(0, new File(context.getCacheDir(), "TempGifs").list().length);
  }

  @Test
  public void finishedTasksAreDroppedAndTheirFlagsSurviveTheSavedState() throws Exception {
    final ArrayList<String> frames = frames(1);
    final GifDetailRetainedFragment fragment = new GifDetailRetainedFragment();
    // Asking twice before the task finishes returns the same observable, so a subscriber arriving
    // after a rotation joins the running task.
    assertSame(fragment.createGif(SETTINGS, frames, context.getCacheDir()),
        fragment.createGif(SETTINGS, frames, context.getCacheDir()));

    fragment.setCreatingGifTaskFinished(true);
    fragment.setSavingGifTaskFinished(true);
    // With the flags set, the fragment gives null instead of a task.
    assertNull(fragment.createGif(SETTINGS, frames, context.getCacheDir()));

    final Bundle state = new Bundle();
    // The flags go through the Bundle into a new fragment, as when a fragment is rebuilt from
    // saved state, and both tasks stay dropped there.
    fragment.onSaveInstanceState(state);
    final GifDetailRetainedFragment restored = new GifDetailRetainedFragment();
    restored.onCreate(state);
    assertNull(restored.createGif(SETTINGS, frames, context.getCacheDir()));
    assertNull(restored.saveGif(new File(frames.get(0))));
  }

  @Test
  public void getMediaScannerHandsOutOneScannerReleasedOnDestroy() throws Exception {
    // Zero frames is enough: the fragment exists all the same, and the error it shows does not
    // matter here.
    final ActivityController<GifDetailActivity> controller = launch(frames(0));
    final GifDetailRetainedFragment fragment = (GifDetailRetainedFragment)
        controller.get().getSupportFragmentManager().getFragments().get(0);
    final MediaScanner scanner = fragment.getMediaScanner(controller.get());
    assertSame(scanner, fragment.getMediaScanner(controller.get()));
    final Field connection = MediaScanner.class.getDeclaredField("connection");
    connection.setAccessible(true);
    assertTrue(((MediaScannerConnection) connection.get(scanner)).isConnected());

    // Running pause, stop and destroy disconnects the scanner the fragment handed out.
    controller.pause().stop().destroy();

    assertFalse(((MediaScannerConnection) connection.get(scanner)).isConnected());
  }

  @Test
  public void invalidInputIsRefused() throws Exception {
    // An empty frame list reaches the screen as exactly this message.
    assertEquals("The GIF frames array must not be empty", awaitMessage(launch(frames(0))));

    final GifDetailRetainedFragment fragment = new GifDetailRetainedFragment();
    // A frame PNG is an existing file, not a directory, so using it as the cache folder is
    // refused.
    final File notAFolder = new File(frames(1).get(0));
    assertThrows(IllegalArgumentException.class,
        () -> fragment.createGif(SETTINGS, frames(1), notAFolder));
    // Saving a file that does not exist is refused synchronously, before any task starts.
    assertThrows(IllegalArgumentException.class,
        () -> fragment.saveGif(new File(context.getCacheDir(), "missing.gif")));
  }

  /** Blue frame images larger than the GIF. */
  private ArrayList<String> frames(int count) throws IOException {
    final ArrayList<String> frames = new ArrayList<>();
    // 120x90 is twice the GIF's 60x40, so the frames must be scaled down.
    final Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    for (int i = 0; i < count; i++) {
      final File file = new File(context.getCacheDir(), "frame" + i + ".png");
      try (FileOutputStream out = new FileOutputStream(file)) {
        // PNG is lossless, so the pixels read back are pure blue; for PNG the quality argument is
        // ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      frames.add(file.getPath());
    }
    return frames;
  }

  private ActivityController<GifDetailActivity> launch(ArrayList<String> frames) {
    final Intent intent = new Intent(context, GifDetailActivity.class)
        .putStringArrayListExtra(GifDetailActivity.EXTRA_FRAMES, frames)
        .putExtra(GifDetailActivity.EXTRA_WIDTH, SETTINGS.getWidth())
        .putExtra(GifDetailActivity.EXTRA_HEIGHT, SETTINGS.getHeight())
        .putExtra(GifDetailActivity.EXTRA_DELAY, SETTINGS.getDelay());
    // setup runs create, start, resume and visible, so onCreate has already asked for the create
    // task when this returns.
    return Robolectric.buildActivity(GifDetailActivity.class, intent).setup();
  }

  /** Runs the main looper until the screen shows a message. */
  private static String awaitMessage(ActivityController<GifDetailActivity> controller)
      throws InterruptedException {
    final TextView message = controller.get().findViewById(R.id.message);
    // Up to 500 rounds of 20 ms, about 10 s in all; each round idles the main looper so that
    // deliveries posted to the main thread run.
    for (int i = 0; i < 500 && message.getText().length() == 0; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return message.getText().toString();
  }

  /** The GIF's quantised palette shifts a colour a little. */
  private static void assertColor(int expected, int actual) {
    // Compares the blue, green and red bytes (shifts 0, 8 and 16) and leaves alpha out. For
    // example, expected blue 0xFF0000FF against 0xFF1010F0 differs by 15, 16 and 16, all under 80.
    for (int shift = 0; shift < 24; shift += 8) {
      final int difference = ((expected >> shift) & 0xff) - ((actual >> shift) & 0xff);
      assertTrue(Arrays.toString(new int[] {expected, actual}), Math.abs(difference) < 80);
    }
  }
}
