/*
 * Tests for AudioService's playback that work through its bound instance and the start intents a
 * screen sends. Every local broadcast the service sends is recorded in events as a short string.
 * The tests then check those events together with the service's state, its playlist's index and
 * the shadow MediaPlayer's data source. setUp does its work in this order: it registers media info
 * so the shadow player can prepare the asset and the three URIs, builds a four-track playlist,
 * registers the receiver, and then creates and binds the service. Each send delivers one intent
 * and idles the main looper so that callbacks and broadcasts have run before assertions. Tests
 * that need a track to end, an error to fire or a retry to run advance the looper clock with
 * idleFor.
 */
package com.pelbenia.acd;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import com.pelbenia.acd.AudioService.PlaybackState;
import com.pelbenia.acd.Playlist.RepeatMode;
import com.pelbenia.acd.Playlist.ShuffleMode;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** The playback jobs, driven through AudioService's binding and the intents a screen sends it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  /**
   * Prefix shared by the service's actions ("audio.action."), extras ("extra.") and broadcasts
   * ("broadcast."), each built by concatenation below.
   */
  private static final String P = "com.pelbenia.acd.";
  private static final String REMOTE = "http://audio.example.org/a.mp3";
  private static final String OTHER = "http://audio.example.org/b.mp3";
  /**
   * playlist() gives this URI the type "stream" and every other URI "file".
   */
  private static final String LIVE = "http://stream.example.org/live";

  private Application app;
  private ServiceController<AudioService> controller;
  private AudioService service;
  private Playlist playlist;
  /**
   * A STATE_CHANGED broadcast is stored as the bare state name; any other is stored as
   * "NAME:extra", e.g. "TRACK_CHANGED:".
   */
  private final List<String> events = new ArrayList<>();
  /**
   * Incremented on every send so that each onStartCommand gets a new start id.
   */
  private int startId;
  private DataSource tone;

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    // Keys a descriptor-based data source by its offset, so the source built here from the asset
    // and the one the service builds for the same asset compare equal.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor afd = app.getAssets().openFd("tone.ogg")) {
      tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }
    // 1000 ms long with no preparation delay, so the asset plays at once and ends after the looper
    // clock advances 1000 ms.
    ShadowMediaPlayer.addMediaInfo(tone, new MediaInfo(1000, 0));
    for (String uri : new String[] {REMOTE, OTHER, LIVE}) {
      // 60-second tracks with a 100 ms preparation delay, which leaves a window where a pause
      // lands while the track is still preparing.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new MediaInfo(60000, 100));
    }
    // Indexes 0 to 3 are the asset, REMOTE, OTHER and LIVE, which the tests pick by index.
    playlist = playlist("p1", "tone.ogg", REMOTE, OTHER, LIVE);
    IntentFilter filter = new IntentFilter();
    // Filter matching requires each category of an intent to be in the filter, so this lets
    // broadcasts that carry the default category through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
        "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(P + "broadcast." + b);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Strips the prefix, leaving the short name such as "ERROR".
        String name = intent.getAction().substring((P + "broadcast.").length());
        String extra = name.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
            : name.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
            : name.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -9)
            : name.equals("ERROR") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE") : "";
        events.add(name.equals("STATE_CHANGED") ? extra : name + ":" + extra);
      }
    }, filter);
    // As a screen's onStart does: bind with START, then hand the service its playlist
    Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
    controller = Robolectric.buildService(AudioService.class, start).create();
    // The instance comes from the binder's reference, as a bound screen would get it, and all
    // later calls go to that instance.
    service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
    service.setPlaylist(playlist);
    // Starts at zero so the retry test can watch it climb to MAX_RETRIES.
    service.retryCount = 0;
    service.setAutoPlay(false);
  }

  /**
   * Builds titles "Track 0", "Track 1", …, leaves every description null and gives each track the
   * type "stream" or "file".
   */
  private static Playlist playlist(String id, String... uris) {
    String[] titles = new String[uris.length], descriptions = new String[uris.length];
    String[] types = new String[uris.length];
    for (int i = 0; i < uris.length; i++) {
      titles[i] = "Track " + i;
      types[i] = uris[i].equals(LIVE) ? "stream" : "file";
    }
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "List " + id);
    // The class the foreground notification opens, as asserted in playsATrackOfItsPlaylist.
    expander.ownerClassName = "com.pelbenia.acd.Audio454076";
    return expander.expand(uris, titles, descriptions, types).build();
  }

  /** Sends a screen's intent to the service and lets the main thread run. */
  private void send(String action, Integer index) {
    Intent intent = new Intent(action, null, app, AudioService.class);
    if (index != null) intent.putExtra(P + "extra.TRACK_INDEX", index);
    intent.putExtra(P + "extra.PLAYER_TYPE", 0);
    // Called directly with flags 0 rather than through the controller, so it reaches the same
    // bound instance.
    service.onStartCommand(intent, 0, ++startId);
    // Runs whatever the service posted, such as preparation callbacks and broadcasts, before the
    // caller asserts.
    shadowOf(getMainLooper()).idle();
  }

  private MediaPlayer player() throws ReflectiveOperationException {
    // The player is private, so it is read by reflection; comparing the returned objects tells a
    // reused player from a new one.
    Field field = AudioService.class.getDeclaredField("player");
    field.setAccessible(true);
    return (MediaPlayer) field.get(service);
  }

  private DataSource source() throws ReflectiveOperationException {
    return shadowOf(player()).getDataSource();
  }

  @Test
  public void playsATrackOfItsPlaylist() throws Exception {
    // The expected order is Preparing, then the text and track broadcasts, then Playing once the
    // zero-delay asset has prepared.
    send(service.getPlayAction(), 0);
    assertEquals(Arrays.asList("Preparing", "NOW_PLAYING_TEXT_CHANGED:Track 0", "TRACK_CHANGED:",
        "Playing"), events);
    assertTrue(service.isPlaying());
    assertTrue(service.hasTrack());
    assertFalse(service.isStreaming());
    assertEquals(1000, service.getDuration());
    assertEquals("Track 0", service.getNowPlayingText());
    assertSame(playlist.getItem(0), service.getCurrentItem());
    assertEquals(PlaybackState.Playing, playlist.playerState);
    // in the foreground, with a notification that opens the playlist's screen
    Notification notification = shadowOf(service).getLastForegroundNotification();
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals("com.pelbenia.acd.Audio454076", open.getComponent().getClassName());
    // The notification's intent marks that it came from the notification.
    assertTrue(open.getBooleanExtra("fromNotification", false));
  }

  @Test
  public void playsAnAssetACachedCopyOrTheUrl() throws Exception {
    // With the folder set to "music", the service looks for music/tone.ogg, finds no such asset
    // and stays Stopped.
    playlist.folder = "music";
    send(service.getPlayAction(), 0);
    assertEquals(PlaybackState.Stopped, service.getState()); // no asset music/tone.ogg
    playlist.folder = "";
    send(service.getPlayAction(), 0);
    assertEquals(tone, source());
    // Track 1 is a URL with no cached copy, so it plays from the URL and counts as streaming.
    send(service.getPlayAction(), 1);
    assertEquals(DataSource.toDataSource(REMOTE), source());
    assertTrue(service.isStreaming());
    // Registers, under the cache file's name, a map that marks REMOTE as downloaded to a local
    // copy; the service then plays that path instead of the URL.
    AudioCacheMap map = new AudioCacheMap(null);
    map.setPath(REMOTE, map.getDirectory() + "/copy.mp3");
    map.setDownloaded(REMOTE, true);
    AudioCacheService.registerMap("Audio454076_cache.dat", map);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(map.getPath(REMOTE)), new MediaInfo(60000, 0));
    // PLAY of the current index resumes the existing player (see pausesAndResumes), so STOP first
    // makes the next PLAY open track 1 again.
    send(service.getStopAction(), null);
    send(service.getPlayAction(), 1);
    assertEquals(DataSource.toDataSource(map.getPath(REMOTE)), source());
    assertFalse(service.isStreaming());
    // The map is registered statically, so it is cleared to keep it out of other tests.
    AudioCacheService.registerMap("Audio454076_cache.dat", null);
  }

  @Test
  public void pausesAndResumes() throws Exception {
    send(service.getPlayAction(), 1);
    // Moves 5 seconds into the 60-second track so that the saved position is not zero.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(5000));
    MediaPlayer player = player();
    send(service.getPauseAction(), null);
    assertTrue(service.isPaused());
    assertFalse(player.isPlaying());
    int position = service.getPosition();
    events.clear();
    // PLAY with the current index resumes: only "Playing" is broadcast, the player is the same
    // object and the position has not moved.
    send(service.getPlayAction(), playlist.getCurrentIndex());
    assertEquals(Arrays.asList("Playing"), events);
    assertSame(player, player());
    assertEquals(position, service.getPosition());
    // a pause while preparing holds the track until PLAY
    send(service.getPlayAction(), 2);
    send(service.getPauseAction(), null);
    // 200 ms outlasts the 100 ms preparation, yet the paused track does not start.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
    assertTrue(service.isPaused());
    assertFalse(player().isPlaying());
    send(service.getPlayAction(), 2);
    assertTrue(player().isPlaying());
  }

  @Test
  public void stops() throws Exception {
    send(service.getPlayAction(), 0);
    send(service.getStopAction(), null);
    assertTrue(service.isStopped());
    assertFalse(service.hasTrack());
    assertEquals(-1, service.getPosition());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void goesToTheNextAndPreviousTrack() throws Exception {
    send(service.getPlayAction(), 0);
    events.clear();
    send(service.getNextAction(), null);
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals(Arrays.asList("Preparing", "NOW_PLAYING_TEXT_CHANGED:Track 1", "TRACK_CHANGED:"), events);
    send(service.getPreviousAction(), null);
    send(service.getPreviousAction(), null);
    // From index 1, PREVIOUS goes to 0 and then wraps to the last index, 3, which is LIVE.
    assertEquals(3, playlist.getCurrentIndex());
    assertEquals(DataSource.toDataSource(LIVE), source());
  }

  @Test
  public void seeks() throws Exception {
    send(service.getPlayAction(), 1);
    // Lets the 100 ms preparation finish before seeking.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    service.seekTo(30000);
    shadowOf(getMainLooper()).idle();
    // The seek's POSITION_CHANGED is the most recent broadcast, carrying 30000.
    assertEquals("POSITION_CHANGED:30000", events.get(events.size() - 1));
    assertEquals(30000, service.getPosition());
  }

  @Test
  public void advancesAtTheEndOfATrackByRepeatAndShuffle() throws Exception {
    // Three 1000 ms asset tracks with no preparation delay, so each 1000 ms of idling ends exactly
    // one track.
    Playlist tones = playlist("p2", "tone.ogg", "tone.ogg", "tone.ogg");
    service.setPlaylist(tones);
    service.setRepeatMode(RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 2);
    MediaPlayer first = player();
    // Track 2 ends; ONE_TRACK starts index 2 again on a new MediaPlayer.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(2, tones.getCurrentIndex());
    assertNotSame(first, player());
    assertTrue(service.isPlaying());
    service.setRepeatMode(RepeatMode.ALL_TRACKS);
    // With ALL_TRACKS, the end of the last track, index 2, wraps to index 0.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertEquals(0, tones.getCurrentIndex());
    // shuffled, from the last track: all three play (in item order only one would), then it stops
    service.setRepeatMode(RepeatMode.OFF);
    send(service.getPlayAction(), 2);
    tones.shuffleMode = ShuffleMode.SHUFFLE;
    tones.shuffle();
    Set<Integer> played = new TreeSet<>();
    for (int i = 0; i < 3; i++) {
      played.add(tones.getCurrentIndex());
      assertTrue(service.isPlaying());
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
    }
    assertEquals(new TreeSet<>(Arrays.asList(0, 1, 2)), played);
    // After the third track ends with repeat off, the service stops and the playlist's index
    // becomes -1.
    assertTrue(service.isStopped());
    assertEquals(-1, tones.getCurrentIndex());
  }

  @Test
  public void downloadsThenPlays() throws Exception {
    send(service.getPlayAction(), 0);
    Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
    play.putExtra(P + "extra.TRACK_INDEX", 1);
    // A PLAY naming playlist p3, which the service lacks, together with a pending intent that
    // loads it.
    play.putExtra(P + "extra.PLAYLIST_ID", "p3");
    play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", "com.pelbenia.acd.Audio454076.PlaylistManager.");
    play.putExtra(P + "extra.TITLE", "Downloaded");
    Intent load = Audio454076_PlaylistManager.createLoadIntent(app, "Audio454076_playlist.json");
    play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
    // Cleared so that the next started service seen is the one the PLAY triggers.
    shadowOf(app).clearStartedServices();
    service.onStartCommand(play, 0, ++startId);
    // The service fires the load intent and shows the TITLE extra while it waits.
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    assertEquals("Downloaded", service.getNowPlayingText());
    Playlist loaded = playlist("p3", OTHER, REMOTE);
    // A loaded playlist with another id (p4) is ignored and the current playlist stays.
    AudioService.onPlaylistLoaded(playlist("p4", OTHER));
    shadowOf(getMainLooper()).idle();
    assertSame(playlist, service.getPlaylist());
    // The playlist with the awaited id replaces the current one and plays its TRACK_INDEX 1, which
    // in p3 is REMOTE.
    AudioService.onPlaylistLoaded(loaded);
    shadowOf(getMainLooper()).idle();
    assertSame(loaded, service.getPlaylist());
    assertEquals(1, loaded.getCurrentIndex());
    assertEquals(DataSource.toDataSource(REMOTE), source());
    // a screen that takes over cancels a start still waiting for its playlist
    play.putExtra(P + "extra.PLAYLIST_ID", "p5");
    service.onStartCommand(play, 0, ++startId);
    service.setAutoPlay(false);
    // The awaited p5 now arrives but is not adopted.
    AudioService.onPlaylistLoaded(playlist("p5", OTHER, OTHER));
    shadowOf(getMainLooper()).idle();
    assertSame(loaded, service.getPlaylist());
  }

  @Test
  public void retriesAFailingTrackThenReportsTheError() throws Exception {
    // Makes preparing REMOTE throw, so each attempt fails synchronously and every retry runs
    // within this one send.
    ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
    send(service.getPlayAction(), 1);
    assertEquals(AudioService.MAX_RETRIES, service.retryCount);
    assertTrue(service.isStopped());
    assertEquals("ERROR:Unable to play Track 1", events.get(events.size() - 1));
    // The Stopped state is broadcast just before the error.
    assertEquals("Stopped", events.get(events.size() - 2));
    // an error while playing is retried as well, and reported after the last retry
    MediaInfo info = new MediaInfo(60000, 0);
    // The shadow player reports an error 1000 ms into OTHER's playback.
    info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(OTHER), info);
    service.retryCount = 0;
    send(service.getPlayAction(), 2);
    // At 1500 ms the first error has fired and one retry is playing again.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    assertTrue(service.isPlaying());
    assertEquals(1, service.retryCount);
    // Further errors during the retries use up the retry count, and the service then stops and
    // reports the error.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
    assertTrue(service.isStopped());
    assertEquals("ERROR:Unable to play Track 2", events.get(events.size() - 1));
  }
}
