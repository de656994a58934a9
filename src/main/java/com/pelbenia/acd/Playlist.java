package com.pelbenia.acd;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelbenia.acd.Playlist.PlaylistLoader.LoaderState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of {@link AudioItem}s with a current track, and the rules for moving through it.
 *
 * <p>Each entry of a screen's AudioNNNNNN_track_types array is one of these tokens (see
 * {@link AudioItem.TrackType}), and the entry at the same index of AudioNNNNNN_track_files is:
 * <ul>
 * <li>{@code file}: an audio file, as an asset path (relative to {@link #folder}) or a URL;</li>
 * <li>{@code stream}: a live stream, as a URL;</li>
 * <li>{@code playlist}: an M3U list, as an asset path or a URL. Expansion reads it and adds one
 * track per uri line, titled by the {@code #EXTINF:length,Title} line before it. A negative length
 * marks a live stream, any other a file. In a list at a URL, relative uris resolve against it.</li>
 * </ul>
 * A list with a playlist entry is expandable: its screen loads it from its manager's file, or has
 * its manager expand it.
 *
 * <p>The manager's file, in the app's files dir, is a JSON object: {"id", "name", "folder",
 * "loadMode", "ownerClassName", "shuffleMode", "repeatMode", "currentIndex", "order": [the shuffled
 * play order], "items": [{"title", "uri", "description", "artist", "album", "year", "type"}]}, with
 * null values left out.
 */
public class Playlist {

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum PlaylistLoadMode { AUTOMATIC }

  /** Why the playlist moves on: the user asked, or the track ended */
  public enum AdvanceReason { MANUAL, AUTOMATIC }

  public String id;
  public String name;
  /** The folder of the asset tracks within the assets, or null for the assets root */
  public String folder;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public PlaylistLoadMode loadMode;
  /** The class name of the screen that owns this playlist */
  public String ownerClassName;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  /** Carried over from the source playlist when a manager expands it; nothing else reads them */
  public String header, extras, options, metadata, description, author, category, version, baseUrl,
      network, hostname, folderName, folderPath, rootPath, basePath, type, source, format, policy,
      hostType, original, imageName;
  public int port, currentTrack, trackPosition, flags, historyLength, maxRetries, tries, ordinal;
  public long maxPlaylistAge, duration, dateCreated, dateLoaded, dateModified;

  private final List<AudioItem> items = new ArrayList<>();
  private int currentIndex = -1;
  /** The play order while shuffled: every item index once, or null before the first shuffle */
  private List<Integer> order;

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** @return the item at the index, or null for an invalid index */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** @return the uri of the item at the index, or null for an invalid index */
  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /** @return the index of the current track, or -1 for none */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(int index) {
    return isValidIndex(index) && index == currentIndex;
  }

  /** @return the index of the first item that is the same track, or -1 */
  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++)
      if (items.get(i).isSameTrack(item)) return i;
    return -1;
  }

  /** @return the index of the first item with the uri, or -1 */
  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++)
      if (TextUtils.equals(items.get(i).uri, uri)) return i;
    return -1;
  }

  /**
   * Moves to the next track, in item order or, while shuffleMode is SHUFFLE, in the shuffled
   * order; with no current track, to the first one. An AUTOMATIC advance stays on the track under
   * ONE_TRACK, and after the last track wraps to the first under ALL_TRACKS and ends under OFF,
   * leaving no current track (-1). A MANUAL advance always moves on, wrapping after the last track.
   */
  public void next(AdvanceReason reason) {
    if (items.isEmpty()) return;
    boolean automatic = reason == AdvanceReason.AUTOMATIC;
    if (automatic && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return;
    int position = positionOf(currentIndex) + 1;
    if (position == items.size()) {
      if (automatic && repeatMode == RepeatMode.OFF) {
        currentIndex = -1;
        return;
      }
      position = 0;
    }
    currentIndex = indexAt(position);
  }

  /** Moves to the previous track in the order next uses; from the first track or none, to the last. */
  public void previous() {
    if (items.isEmpty()) return;
    int position = positionOf(currentIndex) - 1;
    currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
  }

  /** Makes a new random play order, starting with the current track, for the SHUFFLE mode. */
  public void shuffle() {
    order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) order.add(i);
    Collections.shuffle(order);
    if (isValidIndex(currentIndex)) {
      order.remove(Integer.valueOf(currentIndex));
      order.add(0, currentIndex);
    }
  }

  /** @return the place of the item index in the play order, -1 for none; shuffles when needed */
  private int positionOf(int index) {
    if (shuffleMode != ShuffleMode.SHUFFLE) return index;
    if (order == null || order.size() != items.size()) shuffle();
    return order.indexOf(index);
  }

  private int indexAt(int position) {
    return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
  }

  /** @return whether the other playlist is a copy of this one: the same id */
  public boolean isSamePlaylist(Playlist other) {
    return other != null && TextUtils.equals(id, other.id);
  }

  /** @return whether the other object is this very playlist */
  public boolean isEqualTo(Object other) {
    return this == other;
  }

  /**
   * Called by the screens before they compare their playlist with the service's. Playlists keep
   * nothing that needs bringing up to date first, so there is nothing to do.
   */
  public static void validate() {
  }

  /** @return whether a type in the arrays is an expandable playlist entry */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesResId);
    String[] files = res.getStringArray(filesResId);
    for (int i = 0; i < types.length && i < files.length; i++)
      if (AudioItem.TrackType.parse(types[i]).isExpandable()) return true;
    return false;
  }

  private static List<String> readLines(InputStream in) throws IOException {
    List<String> lines = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
      for (String line; (line = reader.readLine()) != null; ) lines.add(line);
    }
    return lines;
  }

  /** Work that a manager runs on its worker thread and may cancel from the main thread. */
  abstract static class PlaylistTask {
    /** Set to CANCELLED from another thread to stop the work; it then stays CANCELLED */
    public volatile LoaderState state = LoaderState.PENDING;

    void setState(LoaderState newState) {
      if (state != LoaderState.CANCELLED) state = newState;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    public boolean hasFailed() {
      return state == LoaderState.FAILED;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }
  }

  /**
   * Reads a playlist from its file (open, then readPlaylist) or writes one to it (save). The file
   * is in the app's files dir.
   */
  public static class PlaylistLoader extends PlaylistTask {

    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    /** When the opened file was last modified, in ms since the epoch */
    public long timestamp;
    private Playlist playlist;
    private JSONObject json;

    /** Makes a loader that reads a file. */
    public PlaylistLoader() {
    }

    /** Makes a loader that saves the playlist. */
    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    /**
     * Reads the file and notes when it was modified. A missing file throws
     * FileNotFoundException; content that is not JSON fails the loader without an exception.
     */
    public void open(Context context, String filename) throws IOException {
      setState(LoaderState.RUNNING);
      List<String> lines = readLines(context.openFileInput(filename));
      timestamp = context.getFileStreamPath(filename).lastModified();
      try {
        json = new JSONObject(TextUtils.join("\n", lines));
      } catch (JSONException e) {
        setState(LoaderState.FAILED);
      }
    }

    /** @return the playlist in the file that open read */
    public Playlist readPlaylist(Context context) throws IOException {
      try {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.folder = json.optString("folder", null);
        String loadMode = json.optString("loadMode", null);
        p.loadMode = loadMode != null ? PlaylistLoadMode.valueOf(loadMode) : null;
        p.ownerClassName = json.optString("ownerClassName", null);
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          JSONObject o = items.getJSONObject(i);
          AudioItem item = new AudioItem(o.getString("title"), o.getString("uri"),
              o.optString("description", null), AudioItem.TrackType.parse(o.getString("type")));
          item.artist = o.optString("artist", null);
          item.album = o.optString("album", null);
          item.year = o.optString("year", null);
          p.items.add(item);
        }
        p.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.optJSONArray("order");
        if (order != null) {
          p.order = new ArrayList<>();
          for (int i = 0; i < order.length(); i++) p.order.add(order.getInt(i));
        }
        setState(LoaderState.DONE);
        return p;
      } catch (JSONException e) {
        throw new IOException(e);
      }
    }

    /** Writes the playlist to the file, replacing it. */
    public void save(Context context, String filename) throws IOException {
      setState(LoaderState.RUNNING);
      Playlist p = playlist;
      String text;
      try {
        JSONArray items = new JSONArray();
        for (AudioItem item : p.items)
          items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
              .put("description", item.description).put("artist", item.artist)
              .put("album", item.album).put("year", item.year)
              .put("type", item.type.name().toLowerCase(Locale.US)));
        text = new JSONObject().put("id", p.id).put("name", p.name).put("folder", p.folder)
            .put("loadMode", p.loadMode != null ? p.loadMode.name() : null)
            .put("ownerClassName", p.ownerClassName).put("shuffleMode", p.shuffleMode.name())
            .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
            .put("order", p.order != null ? new JSONArray(p.order) : null).put("items", items)
            .toString();
      } catch (JSONException e) {
        throw new IOException(e);
      }
      try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
        out.write(text.getBytes("UTF-8"));
      }
      setState(LoaderState.DONE);
    }
  }

  /**
   * Builds a playlist from a screen's four resource arrays: one track per entry, where each
   * playlist entry gives the tracks of the list it names. A screen builds one with its Context
   * (fromResources, or no tracks for the seed that a manager expands); a manager builds one from
   * the seed's id and name on its worker thread (expand).
   */
  public static class PlaylistExpander extends PlaylistTask {
    /**
     * The application context of the last screen that made an expander. A manager's expander has
     * none of its own and reads asset lists through this one.
     */
    private static Context appContext;

    public String id;
    public String name;
    public PlaylistLoadMode loadMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /** Carried over from the source playlist by the managers, and handed on by build() */
    public String header, extras, options, metadata, description, author, category, version, baseUrl,
        network, hostname, folderName, folderPath, rootPath, basePath, type, source, format, policy,
        hostType, original, imageName;
    public int port, currentTrack, trackPosition, flags, historyLength, maxRetries, tries, ordinal;
    public long maxPlaylistAge, duration, dateCreated, dateLoaded, dateModified;

    private final List<AudioItem> items = new ArrayList<>();

    public PlaylistExpander(Context context) {
      appContext = context.getApplicationContext();
    }

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /** Adds the tracks of the four string arrays, see expand. */
    public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
        int descriptionsResId, int typesResId) {
      Resources res = context.getResources();
      return expand(res.getStringArray(filesResId), res.getStringArray(titlesResId),
          res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
    }

    /**
     * Adds one track per entry of the arrays, and for a playlist entry the tracks of its list, with
     * the entry's description. It stops when cancelled. A list that can't be read fails the
     * expansion, and build then gives null.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] types) {
      setState(LoaderState.RUNNING);
      try {
        for (int i = 0; i < files.length && !isCancelled(); i++) {
          AudioItem entry = new AudioItem(titles[i], files[i], descriptions[i],
              AudioItem.TrackType.parse(types[i]));
          if (entry.type.isExpandable()) addListTracks(entry);
          else items.add(entry);
        }
        setState(LoaderState.DONE);
      } catch (IOException e) {
        e.printStackTrace();
        setState(LoaderState.FAILED);
      }
      return this;
    }

    /** Reads the M3U list that the entry names, at a URL or in the assets, and adds its tracks. */
    private void addListTracks(AudioItem entry) throws IOException {
      URL base = entry.isUrl() ? new URL(entry.uri) : null;
      InputStream in = base != null ? base.openStream() : appContext.getAssets().open(entry.uri);
      String title = null;
      boolean live = false;
      for (String line : readLines(in)) {
        line = line.trim();
        if (line.startsWith("#EXTINF:")) {
          live = line.startsWith("#EXTINF:-");
          int comma = line.indexOf(',');
          title = comma < 0 ? null : line.substring(comma + 1).trim();
        } else if (line.length() > 0 && !line.startsWith("#")) {
          String uri = base != null ? new URL(base, line).toString() : line;
          items.add(new AudioItem(title != null ? title : line, uri, entry.description,
              live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
          title = null;
          live = false;
        }
      }
    }

    public void cancel() {
      state = LoaderState.CANCELLED;
    }

    /** @return the playlist built, or null when the expansion failed */
    public Playlist build() {
      if (hasFailed()) return null;
      Playlist p = new Playlist();
      p.id = id;
      p.name = name;
      p.loadMode = loadMode;
      p.shuffleMode = shuffleMode;
      p.repeatMode = repeatMode;
      p.ownerClassName = ownerClassName;
      p.header = header; p.extras = extras; p.options = options; p.metadata = metadata;
      p.description = description; p.author = author; p.category = category; p.version = version;
      p.baseUrl = baseUrl; p.network = network; p.hostname = hostname; p.port = port;
      p.currentTrack = currentTrack; p.trackPosition = trackPosition; p.flags = flags;
      p.maxPlaylistAge = maxPlaylistAge; p.historyLength = historyLength;
      p.maxRetries = maxRetries; p.tries = tries; p.folderName = folderName;
      p.folderPath = folderPath; p.rootPath = rootPath; p.basePath = basePath; p.type = type;
      p.source = source; p.format = format; p.policy = policy; p.ordinal = ordinal;
      p.hostType = hostType; p.original = original; p.duration = duration;
      p.dateCreated = dateCreated; p.dateLoaded = dateLoaded; p.dateModified = dateModified;
      p.imageName = imageName;
      p.items.addAll(items);
      return p;
    }
  }
}
