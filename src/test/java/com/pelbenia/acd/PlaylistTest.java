/*
 * Tests Playlist on its own under Robolectric: how the current index moves under the repeat and
 * shuffle modes, saving to and reading from an app file through PlaylistLoader, parcelling an
 * AudioItem, and expanding entries through PlaylistExpander, including M3U lists from the assets
 * and from a local HTTP server. The tests share no state but the application context; each builds
 * its lists through files() or the expander.
 */
package com.pelbenia.acd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;
import com.pelbenia.acd.Playlist.AdvanceReason;
import com.pelbenia.acd.Playlist.RepeatMode;
import com.pelbenia.acd.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpServer;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Playlist rules that the manager jobs and the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Builds a list of count file entries t0.ogg, t1.ogg and so on, passing the titles twice so each
   * item's description equals its title, which fileRoundTrips reads back as "Track 1".
   */
  private static Playlist files(int count) {
    String[] files = new String[count];
    String[] titles = new String[count];
    String[] types = new String[count];
    for (int i = 0; i < count; i++) {
      files[i] = "t" + i + ".ogg";
      titles[i] = "Track " + i;
      types[i] = "file";
    }
    return new Playlist.PlaylistExpander("list", null).expand(files, titles, titles, types).build();
  }

  /** next and previous wrap; an automatic advance ends, repeats all or repeats one; shuffle order. */
  @Test
  public void advanceFollowsRepeatAndShuffle() {
    Playlist p = files(3);
    // A fresh list has no current track, so a manual next gives index 0, and previous from 0 wraps
    // to the last index, 2.
    p.next(AdvanceReason.MANUAL);
    assertEquals(0, p.getCurrentIndex());
    p.previous();
    assertEquals(2, p.getCurrentIndex());
    p.next(AdvanceReason.MANUAL);
    assertEquals(0, p.getCurrentIndex());
    // With the default repeat mode, an automatic advance past the last index gives -1, no current
    // track; with ALL_TRACKS the same advance wraps to 0.
    p.setCurrentIndex(2);
    p.next(AdvanceReason.AUTOMATIC);
    assertEquals(-1, p.getCurrentIndex());
    p.repeatMode = RepeatMode.ALL_TRACKS;
    p.setCurrentIndex(2);
    p.next(AdvanceReason.AUTOMATIC);
    assertEquals(0, p.getCurrentIndex());
    // ONE_TRACK keeps index 0 on an automatic advance, but a manual next still moves on to 1.
    p.repeatMode = RepeatMode.ONE_TRACK;
    p.next(AdvanceReason.AUTOMATIC);
    assertEquals(0, p.getCurrentIndex());
    p.next(AdvanceReason.MANUAL);
    assertEquals(1, p.getCurrentIndex());

    Playlist s = files(5);
    s.shuffleMode = ShuffleMode.SHUFFLE;
    s.repeatMode = RepeatMode.ALL_TRACKS;
    // Shuffled from index 3 with ALL_TRACKS, five automatic advances visit all five indices and
    // end back on 3; previous then returns to the fourth one visited.
    s.setCurrentIndex(3);
    s.shuffle();
    List<Integer> played = new ArrayList<>();
    for (int i = 0; i < 5; i++) {
      s.next(AdvanceReason.AUTOMATIC);
      played.add(s.getCurrentIndex());
    }
    assertEquals(3, (int) played.get(4));
    assertTrue(played.containsAll(Arrays.asList(0, 1, 2, 3, 4)));
    s.previous();
    assertEquals(played.get(3), (Integer) s.getCurrentIndex());
    // A list put in SHUFFLE mode without shuffle() gets an order on its first advance.
    Playlist lazy = files(2);
    lazy.shuffleMode = ShuffleMode.SHUFFLE;
    lazy.next(AdvanceReason.MANUAL);
    assertTrue(lazy.isValidIndex(lazy.getCurrentIndex()));
  }

  /**
   * The file keeps what callers read back, shuffled order included, and its timestamp is the file's
   * modification time. A missing file throws FileNotFoundException, a broken one fails the loader.
   * An item also survives a Parcel, as the screens keep it in Bundles.
   */
  @Test
  public void fileRoundTrips() throws Exception {
    Playlist p = files(4);
    p.name = "Name";
    p.folder = "music";
    p.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    p.ownerClassName = "com.pelbenia.acd.Audio453107";
    p.shuffleMode = ShuffleMode.SHUFFLE;
    p.repeatMode = RepeatMode.ALL_TRACKS;
    p.setCurrentIndex(2);
    p.shuffle();
    // Saved as Paused, but the read-back list is expected to hold Stopped, so the player state is
    // not restored from the file.
    p.playerState = AudioService.PlaybackState.Paused;
    AudioItem item = p.getItem(1);
    item.artist = "Artist";
    item.album = "Album";
    item.year = "1999";
    // A null description must come back null, which is checked on item 0.
    p.getItem(0).description = null;
    new Playlist.PlaylistLoader(p).save(context, "p.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.open(context, "p.json");
    assertEquals(context.getFileStreamPath("p.json").lastModified(), loader.timestamp);
    Playlist q = loader.readPlaylist(context);
    assertEquals(Arrays.asList("list", "Name", "music", Playlist.PlaylistLoadMode.AUTOMATIC,
        "com.pelbenia.acd.Audio453107", ShuffleMode.SHUFFLE, RepeatMode.ALL_TRACKS, 2,
        AudioService.PlaybackState.Stopped), Arrays.asList(q.id, q.name, q.folder, q.loadMode,
        q.ownerClassName, q.shuffleMode, q.repeatMode, q.getCurrentIndex(), q.playerState));
    AudioItem read = q.getItem(1);
    assertEquals(Arrays.asList("Track 1", "t1.ogg", "Track 1", "Artist", "Album", "1999",
        AudioItem.TrackType.FILE), Arrays.asList(read.title, read.uri, read.description, read.artist,
        read.album, read.year, read.type));
    assertNull(q.getItem(0).description);
    // Advancing both lists together shows that the shuffled order was stored, not only the current
    // index.
    for (int i = 0; i < 4; i++) {
      p.next(AdvanceReason.AUTOMATIC);
      q.next(AdvanceReason.AUTOMATIC);
      assertEquals(p.getCurrentIndex(), q.getCurrentIndex());
    }

    try {
      new Playlist.PlaylistLoader().open(context, "missing.json");
      fail();
    } catch (FileNotFoundException expected) {
    }
    // Overwrites p.json with a truncated JSON object, so open does not throw but leaves the loader
    // marked as failed.
    try (OutputStream out = context.openFileOutput("p.json", 0)) {
      out.write("{\"id\":".getBytes("UTF-8"));
    }
    loader = new Playlist.PlaylistLoader();
    loader.open(context, "p.json");
    assertTrue(loader.hasFailed());

    // Rewinds the parcel so that CREATOR reads from where writeToParcel began.
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
    assertTrue(copy.isSameTrack(item));
    assertEquals("1999", copy.year);
  }

  /**
   * File and stream entries stay as they are; a playlist entry gives the tracks of its M3U list, in
   * the assets or at a URL; a list that can't be read fails the expansion.
   */
  @Test
  public void expansionReadsTheListsThatEntriesName() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/lists/", exchange -> {
      byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\nhttp://stream.example.org/r\n#EXTINF:30,Song\nsong.mp3\n\nbare.mp3\n"
          .getBytes("UTF-8");
      // Only /lists/a.m3u answers. Any other path under /lists/ gets a 404 with no body (length
      // -1), which is how gone.m3u fails below.
      boolean found = exchange.getRequestURI().getPath().equals("/lists/a.m3u");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      if (found) exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String lists = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
    try {
      String[] titles = {"Tone", "Remote", "Live", "More", "Remote list"};
      String[] descriptions = {"d0", "d1", "d2", "d3", "d4"};
      String[] types = {"file", "file", "stream", "playlist", "playlist"};
      Playlist p = new Playlist.PlaylistExpander(context).expand(new String[] {"tone.ogg",
          "http://audio.example.org/a.mp3", "http://stream.example.org/live", "more_tracks.m3u",
          lists + "a.m3u"}, titles, descriptions, types).build();
      List<String> tracks = new ArrayList<>();
      for (int i = 0; i < p.size(); i++) {
        AudioItem item = p.getItem(i);
        tracks.add(item.type + " " + item.title + " " + item.uri + " " + item.description
            + (item.isAsset() ? " asset" : "") + (item.isCacheable() ? " cacheable" : ""));
      }
      // Tracks expanded from a list take their entry's description (d3, d4), and relative paths
      // resolve against the list's URL. A line without #EXTINF is titled by its file name. Asset
      // files are flagged as assets, remote files as cacheable, and streams as neither.
      assertEquals(Arrays.asList("FILE Tone tone.ogg d0 asset",
          "FILE Remote http://audio.example.org/a.mp3 d1 cacheable",
          "STREAM Live http://stream.example.org/live d2",
          "FILE Tone again tone.ogg d3 asset",
          "FILE Another remote track http://audio.example.org/more/track-5.mp3 d3 cacheable",
          "STREAM Another live stream http://stream.example.org/more/live d3",
          "STREAM Radio http://stream.example.org/r d4",
          "FILE Song " + lists + "song.mp3 d4 cacheable",
          "FILE bare.mp3 " + lists + "bare.mp3 d4 cacheable"), tracks);
      // isExpandable must report true for the track types and files in the Audio453107 resource
      // arrays.
      assertTrue(Playlist.isExpandable(context, R.array.Audio453107_track_types,
          R.array.Audio453107_track_files));

      // A list that answers 404 marks the expander as failed, and build then returns null rather
      // than a partial list.
      Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("list", null).expand(
          new String[] {lists + "gone.m3u"}, new String[] {"Gone"}, new String[] {""},
          new String[] {"playlist"});
      assertTrue(failing.hasFailed());
      assertNull(failing.build());
    } finally {
      // Stopped in finally so that a failed assertion does not leave the server's port bound.
      server.stop(0);
    }
  }
}
