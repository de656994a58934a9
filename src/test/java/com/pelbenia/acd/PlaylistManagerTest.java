/*
 * Tests each generated playlist manager service, found by number through reflection, together with
 * the names each one builds for its actions, extras and broadcasts. listen records a manager's
 * local broadcasts in received as "NAME" or "NAME:STATUS". handle runs one request through
 * onHandleIntent on the test thread and then idles the main looper so those broadcasts arrive
 * before assertions. The manager's static current playlist is read and set through call, and the
 * status it stores in shared preferences through status. Each request goes to a newly created
 * service, except in the cancel test.
 */
package com.pelbenia.acd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each manager job, sent as its screen sends it and answered by local broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Each number names an Audio<n>_PlaylistManager class, its R.array resources and the prefixes of
   * its actions and broadcasts.
   */
  private static final String[] NUMBERS = {"453107", "453110", "453304", "453306", "453332",
      "454029", "454071", "454076", "454271", "454278", "454288"};
  /**
   * One day in milliseconds, used as a maximum age and to date files in the past and future.
   */
  private static final long ONE_DAY = 86400000L;
  private final Context context = RuntimeEnvironment.getApplication();
  /** The broadcasts received, as "NAME" or "NAME:STATUS" */
  private final List<String> received = new ArrayList<>();

  /** The 453306 pair keeps its own com.example strings; the others use the app's package. */
  private static String prefix(String n) {
    return n.equals("453306") ? "com.example.acd." : "com.pelbenia.acd.";
  }

  private static String extra(String n, String name) {
    // Extras lack the "Audio<n>." part that actions and broadcasts carry.
    return prefix(n) + "PlaylistManager.extra." + name;
  }

  private static Class<? extends IntentService> manager(String n) throws Exception {
    // asSubclass throws ClassCastException if the class is not an IntentService.
    return Class.forName("com.pelbenia.acd.Audio" + n + "_PlaylistManager").asSubclass(IntentService.class);
  }

  /** Calls the manager's static get/set of its current playlist, named after 453107's or 453110's. */
  private static Object call(String n, String name, Object... args) throws Exception {
    // The regex keeps the four accessor shapes and the prefix picks get or set; the first match is
    // invoked statically, and NoSuchMethodException is thrown when none matches.
    for (Method m : manager(n).getDeclaredMethods())
      if (m.getName().matches("(get|set)(Current|Loaded)Playlist") && m.getName().startsWith(name)) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    throw new NoSuchMethodException(name);
  }

  private void listen(final String n) {
    IntentFilter filter = new IntentFilter();
    for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
        "PLAYLIST_SAVED", "ERROR"})
      filter.addAction(prefix(n) + "Audio" + n + ".PlaylistManager.broadcast." + b);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        String status = intent.getStringExtra(extra(n, "STATUS"));
        String action = intent.getAction();
        // Keeps only the last segment of the action, e.g. "PLAYLIST_SAVED", followed by the status
        // if there is one.
        received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
      }
    }, filter);
  }

  private static Intent request(String n, String action, String filename) {
    Intent intent = new Intent(prefix(n) + "Audio" + n + ".PlaylistManager.action." + action);
    intent.putExtra(extra(n, "FILENAME"), filename);
    return intent;
  }

  private Intent expandRequest(String n, String filename) throws Exception {
    Intent intent = request(n, "EXPAND", filename);
    String[][] arrays = {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
        {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}};
    for (String[] a : arrays)
      intent.putExtra(extra(n, a[0]), R.array.class.getField("Audio" + n + "_track_" + a[1]).getInt(null));
    // With saving after expanding, one request yields both an EXPANDED and a SAVED broadcast.
    intent.putExtra(extra(n, "SAVE_AFTER_EXPANDING"), true);
    return intent;
  }

  /** The empty playlist that a screen hands its manager before EXPAND */
  private Playlist seed(String n) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
    // The load test checks that this id is kept in the saved file.
    expander.id = "Audio" + n + "/playlist";
    return expander.build();
  }

  /** Runs one request on the manager's worker as IntentService does, then delivers the broadcasts. */
  private void handle(IntentService service, Intent intent) throws Exception {
    // The worker method is protected, so it is reached by reflection and runs synchronously.
    Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
    onHandleIntent.setAccessible(true);
    onHandleIntent.invoke(service, intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private IntentService start(String n) throws Exception {
    // Each request goes to a new instance, so no state carries over between calls on the instance.
    return Robolectric.buildService(manager(n)).create().get();
  }

  private String status(String n) {
    // Read from the manager's shared preferences under the key "STATUS".
    return context.getSharedPreferences(prefix(n) + "Audio" + n + ".PlaylistManager", 0).getString("STATUS", null);
  }

  /**
   * EXPAND with save, then LOAD of the saved file, on every manager. AudioService keeps its list
   * when told of the empty source of an expansion, and moves on to the loaded copy of its list.
   */
  @Test
  public void everyManagerExpandsSavesAndLoads() throws Exception {
    // Created but not started or bound; its playlist field is set directly for each manager.
    AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    for (String n : NUMBERS) {
      listen(n);
      received.clear();
      String file = "Audio" + n + "_playlist.json";
      call(n, "set", seed(n));
      // A separate seed with the same id stands in for the list AudioService is playing.
      Playlist playing = seed(n);
      audioService.playlist = playing;
      handle(start(n), expandRequest(n, file));
      assertEquals(n, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
      assertEquals("SAVED", status(n));
      Playlist expanded = (Playlist) call(n, "get");
      // Each manager's resource arrays hold six tracks.
      assertEquals(n, 6, expanded.size());
      assertSame(playing, audioService.playlist);

      audioService.playlist = expanded;
      // Index 4 set here should carry over into the loaded copy once AudioService moves on to it.
      expanded.setCurrentIndex(4);
      // Casting to Object passes null as one argument rather than as a null varargs array, and
      // clearing makes the LOAD result come from the file.
      call(n, "set", (Object) null);
      received.clear();
      Intent load = request(n, "LOAD", file);
      // The file was written just now, so a one-day limit finds it FRESH.
      load.putExtra(extra(n, "MAX_AGE_MILLISECS"), ONE_DAY);
      handle(start(n), load);
      assertEquals(n, Arrays.asList("PLAYLIST_LOADED"), received);
      assertEquals("FRESH", status(n));
      Playlist loaded = (Playlist) call(n, "get");
      assertEquals("Audio" + n + "/playlist", loaded.id);
      assertEquals(expanded.getUri(5), loaded.getUri(5));
      assertSame(n, loaded, audioService.playlist);
      assertEquals(4, loaded.getCurrentIndex());
    }
  }

  /** LOAD of a missing, stale, future-dated or broken file says why; createLoadIntent takes any age. */
  @Test
  public void loadReportsWhyNothingWasLoaded() throws Exception {
    String n = "454071";
    String file = "Audio454071_playlist.json";
    listen(n);
    Intent load = request(n, "LOAD", file);
    // No file exists yet, so this LOAD reports NOT_FOUND.
    handle(start(n), load);
    new Playlist.PlaylistLoader(seed(n)).save(context, file);
    // Dated two days back: the plain request reports STALE, while the intent from createLoadIntent
    // still loads the file.
    context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * ONE_DAY);
    handle(start(n), load);
    handle(start(n), Audio454071_PlaylistManager.createLoadIntent(context, file));
    // Dated one hour (ONE_DAY / 24 = 3600000 ms) ahead, which is also reported as STALE.
    context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() + ONE_DAY / 24);
    handle(start(n), load);
    try (OutputStream out = context.openFileOutput(file, 0)) {
      // Truncated JSON makes the next LOAD report ERROR_LOADING.
      out.write("{\"id\":".getBytes("UTF-8"));
    }
    handle(start(n), load);
    assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE",
        "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:ERROR_LOADING"), received);
  }

  /** SAVE writes the current playlist; with none it reports ERROR_SAVING. */
  @Test
  public void saveWritesTheCurrentPlaylist() throws Exception {
    String n = "453332";
    String file = "Audio453332_playlist.json";
    listen(n);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context).fromResources(context,
        R.array.Audio453332_track_files, R.array.Audio453332_track_titles,
        R.array.Audio453332_track_descriptions, R.array.Audio453332_track_types);
    expander.id = "Audio453332/playlist";
    Audio453332_PlaylistManager.setCurrentPlaylist(expander.build());
    handle(start(n), request(n, "SAVE", file));
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.open(context, file);
    Playlist saved = loader.readPlaylist(context);
    assertEquals("Audio453332/playlist", saved.id);
    assertEquals(6, saved.size());
    Audio453332_PlaylistManager.setCurrentPlaylist(null);
    // With no current playlist, SAVE reports ERROR with ERROR_SAVING.
    handle(start(n), request(n, "SAVE", file));
    assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR:ERROR_SAVING"), received);
  }

  /** CANCEL, acted on in onStartCommand, ends the requests still queued and keeps the playlist. */
  @Test
  public void cancelEndsTheQueuedRequests() throws Exception {
    String n = "454029";
    listen(n);
    Playlist seed = seed(n);
    Audio454029_PlaylistManager.setCurrentPlaylist(seed);
    IntentService service = Robolectric.buildService(Audio454029_PlaylistManager.class,
        request(n, "CANCEL", null)).create().startCommand(0, 1).get();
    handle(service, expandRequest(n, "Audio454029_playlist.json"));
    handle(service, request(n, "LOAD", "Audio454029_playlist.json"));
    assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING", "ERROR:CANCELLED_LOADING"), received);
    assertSame(seed, Audio454029_PlaylistManager.getCurrentPlaylist());
    assertFalse(context.getFileStreamPath("Audio454029_playlist.json").exists());
  }
}
