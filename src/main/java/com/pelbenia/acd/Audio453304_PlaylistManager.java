package com.pelbenia.acd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>A service for loading, expanding and saving playlists in a separate background thread.</p>
 *
 * <p>The service provides broadcasts for success and error.  Loaded playlists are kept in memory.</p>
 */
public class Audio453304_PlaylistManager extends IntentService {

  /** Keys for intent extras sent by calling activities */
  private static final String extraBackslashDelim = "com.pelbenia.acd.PlaylistManager.extra.";
  /** Name of the file to load, save, or expand */
  private static final String EXTRA_FILENAME = extraBackslashDelim + "FILENAME";
  /** The maximum age in milliseconds for a locally cached playlist */
  private static final String EXTRA_MAX_AGE_MILLISECS = extraBackslashDelim + "MAX_AGE_MILLISECS";
  /** The resource ID of the file list */
  private static final String EXTRA_FILES_RES_ID = extraBackslashDelim + "FILES_RES_ID";
  /** The resource ID of the titles list */
  private static final String EXTRA_TITLES_RES_ID = extraBackslashDelim + "TITLES_RES_ID";
  /** The resource ID of the description list */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      extraBackslashDelim + "DESCRIPTIONS_RES_ID";
  /** The resource ID of the track type list */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      extraBackslashDelim + "TRACK_TYPES_RES_ID";
  /** The ID of the playlist found or generated */
  private static final String EXTRA_PLAYLIST_ID = extraBackslashDelim + "PLAYLIST_ID";
  /** Ture or false determines if the playlist will be saved after expanding */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      extraBackslashDelim + "SAVE_AFTER_EXPANDING";

  /** The ype of playlist error encountered */
  private static final String EXTRA_STATUS = extraBackslashDelim + "STATUS";

  /** Actions handled by the service */
  private static final String actionBackslashDelim =
      "com.pelbenia.acd.Audio453304.PlaylistManager.action.";
  /** Action for playlist service loading an extant playlist */
  private static final String ACTION_LOAD = actionBackslashDelim + "LOAD";
  /** Action for playlist service expanding a new playlist */
  private static final String ACTION_EXPAND = actionBackslashDelim + "EXPAND";
  /** Action for playlist service saving a playlist */
  private static final String ACTION_SAVE = actionBackslashDelim + "SAVE";
  /** Action for cancel the loading, saving, or expanding */
  private static final String ACTION_CANCEL = actionBackslashDelim + "CANCEL";

  /** The playlist was loaded and is available for use. */
  private static final String BROADCAST_PLAYLIST_LOADED =
      "com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /** No playlist has been loaded. */
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /** The playlist was expanded and is available for use. */
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /** the playlist was saved sucessfully */
  private static final String BROADCAST_PLAYLIST_SAVED =
      "com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /** An error has occurred */
  private static final String BROADCAST_ERROR =
      "com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.ERROR";

  /** Name of the shared preferences that hold the status */
  private static final String SHARED_PREFS_NAME = "com.pelbenia.acd.Audio453304.PlaylistManager";
  /** Preference key of the status */
  private static final String PREFS_PLAYLIST_STATUS = "STATUS";
  /** Default maximum age of a cached playlist: one day in milliseconds */
  private static final long A_DAY = 86400000L;

  /** The type of playlist error encountered */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /** The broadcast manager */
  private LocalBroadcastManager broadcastManager;
  /** Used for loading and saving playlist files */
  private volatile Playlist.PlaylistLoader loader;
  /** Used to expand a new playlist from resource arrays */
  private volatile Playlist.PlaylistExpander expander;

  /** Most recently loaded or expanded playlist */
  private static Playlist loadedPlaylist;

  /** Set when a cancel intent has been received */
  private volatile boolean cancelled;

  /**
   * The constructor called by the Android framework. The super is passed the service name.
   */
  public Audio453304_PlaylistManager() {
    // The name is given to the IntentService worker thread. That one thread handles the queued
    // intents one at a time.
    super("Audio453304_PlaylistManager");
  }

  /** Returns the {@link PlaylistStatus} of the last reported playlist operation: expanding,
   *  loading, saving, etc., as stored in the shared preferences.
   *  @param context the context of the calling application
   *  @return a {@link PlaylistStatus} value according to the progress of the service. The method
   *  never returns null. */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(
        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    // The status is read from shared preferences, not from a service field, so it can be read
    // while no service instance exists. valueOf throws IllegalArgumentException if the stored text
    // is not a PlaylistStatus constant name.
    if ((prefs != null) && prefs.contains(PREFS_PLAYLIST_STATUS))
      status = PlaylistStatus.valueOf(prefs.getString(
          PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /** Returns true if the service is loading a playlist */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus s = getStatus(context);
    // EXPANDING counts as loading as well as LOADING.
    return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
  }

  /** Returns true if the application is expanding a playlist */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /** Returns true if the service is saving a playlist */
  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus s = getStatus(context);
    // EXPANDING counts as saving as well as SAVING.
    return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
  }

  /** Returns the playlist manager's intent prefix for constants */
  public static String getPrefix() {
    return "com.pelbenia.acd.Audio453304.PlaylistManager.";
  }

  /**
   * Returns the most recently loaded playlist. If a playlist failed to load or was never loaded by
   * the service, a null is returned.
   * @return the most recently loaded or expanded playlist
   */
  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  /** Sets the most recently loaded playlist */
  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /** Returns an intent to load the given file name */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio453304_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 accepts a cached file of any age. Without this extra, onHandleIntent falls
    // back to A_DAY.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Called by the Android framework when the service is created. 
   */
  @Override
  public void onCreate() {
    super.onCreate();
    // Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
    // them.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /** Called by the Android framework when the service is destroyed. Loading (unless saving)
   *  and expanding are stopped */
  @Override
  public void onDestroy() {
    // A save in progress is not cancelled here, so the file write can finish. Loads are cancelled
    // by setting the loader state directly.
    if ((status != PlaylistStatus.SAVING) && (loader != null)
        && (loader.isRunning() || loader.isPending()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((expander != null) && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * The main entrance for the playlist manager service.
   *
   * <p>{@link #ACTION_LOAD} loads the playlist named by the {@link #EXTRA_FILENAME} extra,
   * using the optional {@link #EXTRA_MAX_AGE_MILLISECS} extra. On success the playlist is made
   * available through the static loadedPlaylist field and a loaded broadcast is sent; otherwise a
   * not-loaded or error broadcast is sent.</p>
   *
   * <p>{@link #ACTION_EXPAND} expands the loaded playlist with the string arrays whose resource IDs
   * are given as extras, and optionally saves the result.</p>
   *
   * <p>{@link #ACTION_SAVE} saves the loaded playlist under the file name given as
   * {@link #EXTRA_FILENAME}. A {@link #BROADCAST_PLAYLIST_SAVED} or {@link #BROADCAST_ERROR}
   * broadcast is sent.</p>
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    // Nothing to do without an intent
    if (intent == null)
      return;

    // This runs on the worker thread, while onStartCommand runs on the main thread. This is why
    // the shared fields are volatile.
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // If the extra is absent, cached files up to one day old are accepted.
      final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, A_DAY);
      // With a null filename, the error broadcast carries no filename extra. An empty name is sent
      // as it is.
      if ((filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename,  null);
        return;
      }
      
      // Use the optional maximum age as a criterion for loading the locally cached playlist
      Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

      // If cancelled, set the status and send a broadcast error
      if (cancelled || ((loader != null) && loader.isCancelled())
          || ((expander != null) && expander.isCancelled())) {
        // Cancellation is checked after loading, so a playlist loaded just before a cancel is
        // still discarded. The expander checked here may be left over from an earlier expand
        // handled by this instance.
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // If the playlist was loaded, send a success broadcast
      if (playlist != null)
        broadcastPlaylistLoaded(filename, playlist);

      // Otherwise, report that no playlist was loaded
      else {
        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        Intent notLoaded = new Intent();
        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        notLoaded.putExtra(EXTRA_STATUS, status.name());
        notLoaded.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoaded);
      }
    }

    else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion builds on the loaded playlist, so a load or an earlier expansion must have
      // completed first.
      final Playlist base = getLoadedPlaylist();

      // A loaded base playlist is needed for the expansion
      if (base == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      final String basePlaylistId = base.id;
      // A missing resource ID extra gives 0, and getStringArray then throws
      // Resources.NotFoundException.
      final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A save happens only when the flag is set and the name is not empty. A null name gets past
      // this check, and savePlaylist then reports ERROR_SAVING.
      final boolean saveAfterExpanding = !"".equals(filename) &&
          intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      // Do the expansion only if not cancelled
      Playlist expansion = null;
      // A cancel received before this point stops the expansion before it starts.
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, base.id);
        return;
      } else if (base != null) {
        Resources res = getResources();
        if (res != null) {
          // The expander is kept in a field so that onStartCommand and onDestroy can cancel it
          // while it runs.
          expander = new Playlist.PlaylistExpander(base.id, base.name);
          if (expander != null) {

            // Find the raw data and use it to fill out the expander and generate a new playlist
            String[] files = res.getStringArray(filesId);
            String[] titles = res.getStringArray(titlesId);
            String[] descriptions = res.getStringArray(descriptionsId);
            String[] trackTypes = res.getStringArray(trackTypesId);
            Playlist.PlaylistExpander playlistExpander = expander;
            // The expansion takes the base playlist's server settings, so its tracks resolve
            // against the same host and port.
            playlistExpander.baseUrl = base.baseUrl;
            playlistExpander.network = base.network;
            playlistExpander.hostname = base.hostname;
            playlistExpander.port = base.port;
            playlistExpander.ownerClassName = base.ownerClassName;
            expansion = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // If the expansion was cancelled, send an error and set status
      if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, basePlaylistId);
        return;
      }
      if (expansion != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // The audio service is handed the base playlist; the expansion itself goes out in the
        // broadcast.
        AudioService.onPlaylistExpanded(base);
        // This also makes the expansion the loaded playlist, so a later ACTION_SAVE saves the
        // expansion.
        broadcastPlaylistExpanded(expansion);

        // Save the playlist after expanding if the save flag was set
        if (saveAfterExpanding)
          savePlaylist(expansion, filename);
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null,  basePlaylistId);
      }
    } //---------EXPAND

    // The save action saves the current playlist with the given name
    else if (ACTION_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // This saves whatever playlist is loaded when the intent is handled. A null playlist gives
      // ERROR_SAVING.
      savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    }

    // Canceling is done by the onStartCommand method
    else if (ACTION_CANCEL.equals(action)) {
      // The cancel work was already done in onStartCommand when this intent was delivered.
      return;
    }
  }

  /**
   * Handles the cancel intent before it is queued.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on delivery, before queuing, so it can interrupt the job running on the worker
    // thread. The cancelled flag is never reset, so later loads and expansions handled by this
    // instance report cancellation.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    // The cancel intent is still queued, and onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Loads a playlist file.
   * @param filename the name of the desired playlist file
   * @param maxAgeMilliSecs the maximum age of the file, or 0 or less for any age
   * @return the playlist if found, or null if not found or a problem occurred
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    // The loader is kept in a field so it can be cancelled from the main thread.
    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return null;
    try {
      // The time is taken before loading, so the age does not include the time spent loading.
      final long beforeLoadTime = System.currentTimeMillis();
      loader.open(this, filename);
      if (loader.hasFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      if (loader.isCancelled() || loader.hasFailed())
        return null;

      // Return null if it was found to be too old to use
      long fileAge = beforeLoadTime - loader.timestamp;
      // A stale file returns null, so the caller sends the not-loaded broadcast with STALE.
      if ((maxAgeMilliSecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMilliSecs)))
        setStatus(PlaylistStatus.STALE);
      else {

        // Otherwise, set the status of the load operation and return the playlist if found
        final Playlist playlist = loader.readPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // Update the audio service playlist
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return null;
  }

  /** Saves the given playlist with the given file name
   *  @param playlist the playlist to save
   *  @param filename the file name to use */
  private void savePlaylist(Playlist playlist, String filename) {
    
    // Return with a save error broadcasts if a null playlist or empty file name is given
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {

      // Save the playlist with the given file name
      setStatus(PlaylistStatus.SAVING);
      // This replaces the loader field. onDestroy leaves it running because the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        // Send the broadcast saved message and the filename
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // This is reached for a null playlist, a null or empty name, or an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Stores the given status in the field and in the shared preferences and commits it, so that
   * both hold the same value.
   * @param status the playlist error type just reported
   */
  private void setStatus(PlaylistStatus status) {
    // The field feeds the broadcasts; the preference feeds the static getters.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    final SharedPreferences.Editor editor = prefs.edit();
    if (editor != null) {
      editor.putString(PREFS_PLAYLIST_STATUS, status.name());
      // commit writes synchronously, so getStatus sees the new value as soon as this returns.
      editor.commit();
    }
  }

  /**
   * Stores the loaded playlist and broadcasts its file name and ID
   * @param filename the original playlist file name
   * @param playlist the playlist loaded
   */
  private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

    // Send the playlist-found message and playlist id
    Intent foundMessage = new Intent();
    foundMessage.setAction(BROADCAST_PLAYLIST_LOADED);
    foundMessage.addCategory(Intent.CATEGORY_DEFAULT);
    // The playlist is stored before sending, so receivers calling getLoadedPlaylist get it. The
    // field is static, so it outlives this service instance.
    loadedPlaylist = playlist;
    foundMessage.putExtra(EXTRA_FILENAME, filename);
    // The playlist must not be null here.
    foundMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(foundMessage);
  }

  /**
   * Stores the expanded playlist and broadcasts its ID
   * @param playlist the expanded playlist
   */
  private void broadcastPlaylistExpanded(Playlist playlist) {

    // Send the playlist-found message and playlist id
    Intent foundMessage = new Intent();
    foundMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
    foundMessage.addCategory(Intent.CATEGORY_DEFAULT);
    loadedPlaylist = playlist;
    foundMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(foundMessage);
  }

  /**
   * Broadcasts a playlist manager error
   * @param filename the original playlist file name, or null
   * @param playlistId the ID of the playlist concerned, or null
   */
  private void broadcastError(String filename, String playlistId) {

    // Send the error intent with the current status, and the filename and playlist ID if given
    Intent errorMessage = new Intent();
    errorMessage.setAction(BROADCAST_ERROR);
    errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status first, because the broadcast carries the current field value.
    errorMessage.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      errorMessage.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      errorMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(errorMessage);
  }
}
