/*
 * Drives Audio454029 end to end. The test registers fake media info and tags for the packaged tone
 * asset and binds an AudioService in-process. It opens the screen through the launcher and runs
 * the playlist manager by hand on each started intent. It then taps a row and makes two track-info
 * requests. The first reads the tone's tags on a background task, which is polled until the screen
 * clears its task field. The second uses a remembered stream url and finishes without a task left
 * running.
 */
package com.pelbenia.acd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio454029Test {

  /**
   * Opened from the launcher, the screen shows the tracks its manager expanded, a tapped row plays,
   * and track info shows the tone's tags through TrackInfoLoadedListener and a remembered bad
   * stream's title and description through ShowTrackInfoRunnable.
   */
  @Test
  public void opensPlaysAndShowsTrackInfo() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The source key depends only on the offset. So the descriptor the screen opens for tone.ogg
    // maps to the same DataSource as the one registered here.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor afd = app.getAssets().openFd("tone.ogg")) {
      DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      // One second long, with no preparation delay, so the player can start as soon as the tap is
      // delivered.
      ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(1000, 0));
      ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Artist");
    }
    AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    Intent start = new Intent("com.pelbenia.acd.audio.action.START", null, app, AudioService.class);
    // Binding with this intent hands the screen this service's binder. The screen therefore talks
    // to the same AudioService instance the test passes commands to below.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
        new ComponentName(app, AudioService.class), audio.onBind(start));

    Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
    ListView screens = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    int index = Arrays.asList(Activity000.SCREENS).indexOf(Audio454029.class);
    screens.performItemClick(null, index, index);
    Audio454029 screen = Robolectric.buildActivity(Audio454029.class,
        shadowOf(launcher).getNextStartedActivity()).setup().get();
    // LOAD finds no saved playlist, so the manager expands the arrays: the list gives more tracks
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      // A fresh manager handles each intent. Idling the main looper delivers what it posted back
      // before the next started intent is read.
      Robolectric.buildService(Audio454029_PlaylistManager.class).create().get().onHandleIntent(intent);
      shadowOf(getMainLooper()).idle();
    }
    RecyclerView rows = screen.findViewById(R.id.recycler);
    // The list has no window to lay it out. A measure spec of 0 (UNSPECIFIED) and a 1000x5000
    // layout make it create its child rows.
    rows.measure(0, 0);
    rows.layout(0, 0, 1000, 5000);
    assertTrue(rows.getAdapter().getItemCount() > 4);

    rows.getChildAt(0).performClick();
    // The tap only starts a service intent. It is handed to the bound AudioService by hand, with
    // start id 1.
    audio.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    shadowOf(getMainLooper()).idle();
    assertTrue(audio.isPlaying());
    assertEquals("Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

    // Both requests use group 6. The item id differs: 0 for the tone's request here, 2 for the
    // stream's request below.
    RoboMenuItem trackInfo = new RoboMenuItem(0);
    trackInfo.setGroupId(6);
    screen.onContextItemSelected(trackInfo);
    // The tags are read off the main thread. So the loop sleeps and drains the main looper up to
    // 100 times, about two seconds, until the screen drops its task.
    for (int i = 0; i < 100 && screen.trackInfoTask != null; i++) {
      Thread.sleep(20);
      shadowOf(getMainLooper()).idle();
    }
    assertEquals("Tone Artist", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
    assertNull(screen.pendingItem);
    // Robolectric prepares a managed dialog only when it creates it
    screen.removeDialog(2);

    // With this url remembered, the request below finishes without leaving a task running, as the
    // null check after it shows.
    screen.lastBadHtml = "http://stream.example.org/454029/live";
    trackInfo = new RoboMenuItem(2);
    trackInfo.setGroupId(6);
    screen.onContextItemSelected(trackInfo);
    shadowOf(getMainLooper()).idle();
    assertNull(screen.trackInfoTask);
    assertEquals("Live stream", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
    assertEquals("A live stream", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
  }
}
