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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio454076_PlaylistManager extends IntentService {

	// Variables
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread while
     * onHandleIntent() runs on the worker thread, and they share these fields to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so the playlist outlives each service instance; an IntentService stops itself once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

    /**
     * Empty constructor creates an IntentService with a name.
     */
    public Audio454076_PlaylistManager() {
        super("Audio454076_PlaylistManager");
    }

	/**
	 * Called when the service is created.
	 *
	 * Obtains the local broadcast manager used for result broadcasts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is stopped.
	 *
	 * Cancels a running load unless still saving, and cancels a running expansion.
	 */
	@Override
	public void onDestroy() {
		// During a save the loader field holds the writer made in savePlaylist(), so it is left
		// running.
		if (status != PlaylistStatus.SAVING) { // not unless saving
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) { // loading?
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) { // expanding?
				expander.cancel(); // stop
			}
		}
		super.onDestroy();
	}

    /**
     * Intent handler.
     * <p/>
     * Performs the load, expand and save actions requested by activities.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
			if ("com.pelbenia.acd.Audio454076.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; 0 turns the age check off.
				final long maxAgeMillis = intent.getLongExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				Playlist playlist = null;
				// An empty or missing filename fails at once, and the error broadcast carries no
				// filename.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis); // may return null

					// A cancel seen after loading wins over any result, including a playlist that
					// did load.
					if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							broadcastLoaded(filename, playlist);
						} else {
							// A null result carries the status set in loadPlaylist(): STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastNotLoaded(filename);
						}
					}
				}
			} else if ("com.pelbenia.acd.Audio454076.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = getCurrentPlaylist();

				if (oldPlaylist != null) {
					// The ID is taken before any work so every error broadcast below can name the
					// playlist.
					final String oldPlaylistId = oldPlaylist.id;

					final int filesResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null one does not, and savePlaylist()
					// then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expandedPlaylist = null; // assume error
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						if (oldPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Kept in the field so a CANCEL request or onDestroy() can stop
								// the expansion.
								expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] types = resources.getStringArray(typesResId);
									// The expanded playlist keeps the old playlist's type, source,
									// format and flags.
									expander.type = oldPlaylist.type;
									expander.source = oldPlaylist.source;
									expander.format = oldPlaylist.format;
									expander.flags = oldPlaylist.flags;
									expander.ownerClassName = oldPlaylist.ownerClassName;
									expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}

					// A cancel during expansion wins over a built playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						if (expandedPlaylist != null) { // success
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the old playlist before broadcastExpanded()
							// makes the new one current.
							AudioService.onPlaylistExpanded(oldPlaylist);
							broadcastExpanded(expandedPlaylist);
							// Saving runs after the EXPANDED broadcast, and its status then
							// replaces EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING); // expanding failed; set error status
							broadcastError(null, oldPlaylistId);
						}
					}
				} else { // no playlist loaded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if ("com.pelbenia.acd.Audio454076.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

                final Playlist oldPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME");

				// With no current playlist this reports ERROR_SAVING.
				savePlaylist(oldPlaylist, filename);
			} else if ("com.pelbenia.acd.Audio454076.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand()
			}
        }
    }

	/**
	 * Called for every start request, before the intent is queued for onHandleIntent().
	 *
	 * Handles cancel requests immediately.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread, so a cancel takes effect while a job is running on the
			// worker thread.
			if ("com.pelbenia.acd.Audio454076.PlaylistManager.action.CANCEL".equals(intent.getAction())) { // cancel if requested
				cancelled = true; // set flag

				// cancel running process
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // stop
				}

				if (expander != null) {
					expander.cancel(); // stop
				}

				// stopSelf() without an ID stops the service even if other start requests are
				// still pending.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns current playlist or null.
	 *
	 * Current playlist stored in static variable currentPlaylist.
	 *
	 * @return current playlist or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio454076_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns string containing prefix used for actions.
	 *
	 * @return prefix
	 */
	public static String getActionPrefix() {
		return "com.pelbenia.acd.Audio454076.PlaylistManager.";
	}

	/**
	 * Creates intent that can be used to load a playlist without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.pelbenia.acd.Audio454076.PlaylistManager.action.LOAD", null, context, com.pelbenia.acd.Audio454076_PlaylistManager.class);
		intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 skips the expiry check in loadPlaylist(), so any stored playlist loads.
		intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads PlaylistManager status from preferences.
	 *
	 * @return status of PlaylistManager
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences("com.pelbenia.acd.Audio454076.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				// The stored string must be a PlaylistStatus name; setStatus() writes only
				// status.name().
				status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns true if playlist is expanding.
	 *
	 * @return true if playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		// The status is read from preferences, so callers outside the service see it, and it
		// persists after the service stops.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if playlist is currently loading or expanding.
	 *
	 * @return true if playlist is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true if playlist is saving or expanding.
	 *
	 * @return true if playlist is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

    /**
     * Loads playlist.
     *
     * @param filename name of playlist file to read from
     * @param maxAgeMilliSecs maximum age of playlist in milliseconds
     *
     * @return playlist or null
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the header is read, so reading time does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled()) {
						return null; // cancelled
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null; // error reading header
				}
				// compute age of the stored playlist
				long lastModifiedTime = loader.timestamp;
				long age = now - lastModifiedTime;
				// A timestamp in the future (age below 0) also counts as expired. For example, a
				// max age of 86400000 and an age of 90000000 give STALE.
				if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs))) { // expired
					setStatus(PlaylistStatus.STALE);
					return null; // expired
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); // tell caller about playlist error
			}
		}
        return playlist;
    }

	/**
	 * Saves playlist.
	 *
	 * @param playlist playlist to be saved
	 * @param filename name of file to write to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false; // assume failure
		if (playlist != null) {
			if ((filename != null) && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// This replaces the loader field, so a CANCEL during a save acts on this writer.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, filename);
						success = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets status.
	 *
	 * Saves status in preferences.
	 *
	 * @param status new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences("com.pelbenia.acd.Audio454076.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus() sees the new value at once;
				// blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts error message with the current status by sending intent.
	 *
	 * @param filename name of file involved, or null
	 * @param playlistId ID of playlist involved, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers read the outcome from this status, so setStatus() must be called before
		// broadcastError().
		intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		// Local broadcasts reach only receivers in this process.
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts message indicating successful playlist saving by sending intent.
	 *
	 * @param filename name of file that was written to
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts message indicating successful playlist expanding by sending intent.
	 *
	 * @param playlist expanded playlist
	 */
	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is set current before sending, so receivers calling
			// getCurrentPlaylist() get the new playlist.
			setCurrentPlaylist(playlist);
			intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts message indicating unsuccessful playlist loading by sending intent.
	 *
	 * @param filename name of file read from
	 */
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts message indicating successful playlist loading by sending intent.
	 *
	 * @param filename name of file read from
	 * @param playlist loaded playlist
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The playlist is made current before sending, as in broadcastExpanded().
			setCurrentPlaylist(playlist);
			intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
}
