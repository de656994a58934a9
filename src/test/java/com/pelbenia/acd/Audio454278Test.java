/*
 * Drives Audio454278 from the launcher through playback and the track-info dialog. One
 * AudioService is bound in-process, and deliver() acts as the system, running each started intent
 * in either the playlist manager or that service. row() lays the list out so a row exists to
 * click. trackInfo() long-clicks a row, picks the first context-menu entry and waits for the
 * background read. It returns the dialog, or null when a toast appeared instead. A loopback HTTP
 * server answering 404 counts the fetches of the live stream's url.
 */
package com.pelbenia.acd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio454278Test {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * A single instance for the test: both the binder handed to the screen and the intents deliver()
   * passes on reach it.
   */
  private final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
  private Audio454278 screen;

  /** Runs the intents the screen started in AudioService and in the playlist manager. */
  private void deliver() throws Exception {
    shadowOf(getMainLooper()).idle();
    // Reads started intents until none is left, idling the main looper after each so that intents
    // they start in turn are found too.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      if (i.getComponent().getClassName().equals(Audio454278_PlaylistManager.class.getName())) {
        // Built with the intent as its start intent, then run synchronously on the test thread.
        Robolectric.buildService(Audio454278_PlaylistManager.class, i).create().get().onHandleIntent(i);
      } else if (i.getAction() != null && !i.getAction().equals(AudioService.ACTION_START)) {
        audio.onStartCommand(i, 0, 1);
      }
      shadowOf(getMainLooper()).idle();
    }
  }

  private PlaylistAdapter adapter() {
    return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
  }

  private View row(int position) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    // A tall exact box, so rows far down the list get view holders. A position with no laid-out
    // row would give null here.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 5000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Chooses track info in the row's context menu; returns the dialog after dialog 3, or null */
  private Dialog trackInfo(int position) throws Exception {
    // Counting toasts first lets the method tell a failure, which shows a toast, from a dialog.
    int toasts = ShadowToast.shownToastCount();
    assertTrue(row(position).performLongClick());
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    assertEquals(app.getString(R.string.audio_context_menu_track_info),
        ((MenuItem) items.getItemAtPosition(0)).getTitle().toString());
    // Clicks the first entry, checked above to be track info, with position and id 0.
    items.performItemClick(null, 0, 0);
    // The read runs off the main thread. Up to 500 polls at 20 ms allow about ten seconds, ending
    // once the screen clears trackInfoItem.
    for (int i = 0; i < 500 && screen.trackInfoItem != null; i++) {
      Thread.sleep(20);
      shadowOf(getMainLooper()).idle();
    }
    shadowOf(getMainLooper()).idle();
    // A new toast means the request failed, so there is no dialog to return.
    if (ShadowToast.shownToastCount() > toasts) return null;
    Dialog info = ShadowDialog.getLatestDialog();
    // Robolectric prepares a managed dialog only when it creates it: the next one starts afresh
    info.dismiss();
    screen.removeDialog(2);
    return info;
  }

  private String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  /** Through the launcher: its rows, a tapped row playing, track info through helpers $16..$19 */
  @Test
  public void opensWithItsRowsPlaysATappedRowAndShowsTrackInfo() throws Exception {
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor afd = app.getAssets().openFd("tone.ogg")) {
      DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
          afd.getLength());
      // A 65-second tone with no preparation delay, tagged with an artist but no album.
      ShadowMediaPlayer.addMediaInfo(tone, new ShadowMediaPlayer.MediaInfo(65000, 0));
      ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
    }
    // Registered by component name, so a bind to AudioService with any intent gets this service's
    // binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), audio.onBind(null));

    Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
    ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    int position = Arrays.asList(Activity000.SCREENS).indexOf(Audio454278.class);
    // The launcher row at the index found in SCREENS shows this screen's title, so the list
    // follows the order of SCREENS.
    assertEquals(app.getString(R.string.Audio454278_activity_title), list.getAdapter().getItem(position));
    list.performItemClick(null, position, position);
    Intent started = shadowOf(launcher).getNextStartedActivity();
    ActivityController<Audio454278> controller =
        Robolectric.buildActivity(Audio454278.class, started).setup();
    screen = controller.get();
    // the manager finds no saved playlist and expands the arrays: 3 tracks and the 3 of the M3U list
    deliver();
    assertEquals(6, adapter().getItemCount());
    assertEquals("Live stream", ((TextView) row(2).findViewById(R.id.title)).getText().toString());

    // The tap starts service intents that deliver() hands to the shared service, which then plays
    // the tone.
    row(0).performClick();
    deliver();
    assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    assertEquals("Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

    // the asset's tags ($17)
    Dialog info = trackInfo(0);
    assertEquals("Tone", text(info, R.id.title_text));
    assertEquals("Sox", text(info, R.id.artist_text));
    assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    // a live stream whose server has no status page ($16): title and description, url remembered
    AtomicInteger asked = new AtomicInteger();
    // Port 0 lets the system pick a free port, read back below to build the stream's url.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      asked.incrementAndGet();
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    // Changing the adapter's item in place points the stream row at the local server before track
    // info reads it.
    AudioItem live = adapter().getItem(2);
    live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    try {
      info = trackInfo(2);
      assertEquals(1, asked.get());
      // After the 404 the screen remembers the url, and the dialog hides its SHOUTcast section.
      assertEquals(live.uri, screen.lastBadUrl);
      assertEquals("Live stream", text(info, R.id.title_text));
      assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
      // asked again, the remembered url is not fetched ($18)
      info = trackInfo(2);
      assertEquals(1, asked.get());
      assertEquals("A live stream", text(info, R.id.description_text));
    } finally {
      // Stopped in finally so a failed assertion does not leave the port bound.
      server.stop(0);
    }
    // an asset that can't be opened ($19)
    adapter().getItem(0).uri = "missing.ogg";
    // The package has no such asset, so the read fails, a toast appears and trackInfo returns
    // null.
    assertNull(trackInfo(0));
    assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    // its receivers leave the LocalBroadcastManager, which outlives the test
    controller.pause().stop().destroy();
  }
}
