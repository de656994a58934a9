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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. Each step is
 * written to shared preferences, so other components can query the status through the static
 * helpers. CANCEL is acted on in onStartCommand, because onHandleIntent would only reach it after
 * the running job.
 */
public class Audio454271_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.pelbenia.acd.Audio454271.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pelbenia.acd.PlaylistManager.extra.";

	/**
	 *	@return	prefix of this class's intent actions
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 *	Create an intent to asynchronously load a given playlist
	 *
	 *	@param	ctx				required context
	 *	@param	sourceFilename		name of playlist source file
	 *	@return	constructed intent
	 */
	static Intent createLoadIntent(final Context ctx, final String sourceFilename) {
		final Intent ret = new Intent(ACTION_LOAD, null, ctx, Audio454271_PlaylistManager.class);

		ret.putExtra(EXTRA_FILENAME, sourceFilename);

		// 0 means no stale limit. Without this extra, onHandleIntent falls back to a one-day
		// limit.
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return ret;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * is loading or saving.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;		// loader for last loaded or currently loading playlist; for cancelling

	/**
	 *	Open and load a given Playlist store file
	 *
	 *	@param	sourceFilename		required name of playlist source file
	 *	@param	maxAgeMillis		max age beyond which it's too stale to load; 0 = no limit
	 *	@return	new playlist, or null on failure
	 */
	private Playlist loadPlaylist(final String sourceFilename, final long maxAgeMillis) {
		Playlist ret = null;

		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null) {
			try {
				// Taken before opening, so the time spent opening does not count toward the
				// playlist's age.
				final long systemMillis = System.currentTimeMillis();	// time before opening, for age calculation

				playlistStore.open(this, sourceFilename);

				// A cancelled open sets no status here and returns null. The status stays LOADING
				// and the caller decides the outcome.
				if (!playlistStore.isCancelled()
				&& !playlistStore.hasFailed()) {
					// For example, now 90000000 and timestamp 1000000 give an age of 89000000,
					// which is stale under a one-day limit of 86400000.
					final long playlistAgeMillis = systemMillis - playlistStore.timestamp;

					// A negative age, meaning a timestamp in the future, counts as stale unless
					// there is no limit.
					if (maxAgeMillis <= 0L	// no stale limit
					|| (playlistAgeMillis >= 0L
					&& playlistAgeMillis <= maxAgeMillis)) {	// not too stale
						ret = playlistStore.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent sets currentPlaylist and
						// broadcasts.
						AudioService.onPlaylistLoaded(ret);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	private static final String KEY_STATUS = "STATUS";

	static PlaylistStatus readStatus(final ContextWrapper ctx) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		// The preferences name is ACTION_PREFIX without its trailing dot. It must match the name
		// used in setStatus.
		final SharedPreferences sharedPrefs = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (sharedPrefs != null
		&& sharedPrefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException for a stored name that is not a constant, so
			// renaming a status constant breaks stored values.
			ret = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	private volatile Playlist.PlaylistExpander playlistExpander;	// expander for last expanded or currently expanding playlist; for cancelling

	/**
	 * Static, so it outlives this service instance, which stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;	// holds last loaded or expanded playlist

	/**
	 *	Set private static currentPlaylist
	 *
	 *	@param	playlist	new current playlist
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Set only by CANCEL and never cleared, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	static boolean isExpanding(final ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return (status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus status = readStatus(ctx);

		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}

	/**
	 *	Constructor
	 */
	public Audio454271_PlaylistManager() {
		// This name is used for the worker thread.
		super(Audio454271_PlaylistManager.class.getSimpleName());
	}

	/**
	 *	Save a given Playlist to a given destination
	 *	<p>Posts broadcast back representing success or failure of action
	 *
	 *	@param	playlist	handle of playlist to save
	 *	@param	filename	name of destination file
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty filename is reported as ERROR_SAVING, with an error broadcast.
		if (playlist == null
		|| filename == null
		|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader reference, so a later CANCEL targets this save. onDestroy skips
			// cancelling while the status is SAVING.
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {
				playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(intent);
			}
			catch (final IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);

				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 *	Remember current status locally, and update application-wide status in shared preferences
	 *
	 *	@param	newStatus	new status
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		final SharedPreferences sharedPrefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();

			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());

				// commit writes synchronously, so readStatus sees the new status as soon as this
				// returns.
				editor.commit();	// force synchronous commit
			}
		}
	}

	private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 *	Broadcast status and playlistId
	 *
	 *	@param	filename		optional name of file that failed to load
	 *	@param	playlistId		optional id of loading or expanding playlist
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();

		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is the error reason, so callers must call setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 *	@return	static field currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while it's saving
		if (status != PlaylistStatus.SAVING
		&& playlistStore != null
		&& (playlistStore.isRunning()
		|| playlistStore.isPending())) {
			// Only a running or pending loader is cancelled here.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (playlistExpander != null
		&& (playlistExpander.isRunning()
		|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoadingOrExpanding is true at once.
				setStatus(PlaylistStatus.LOADING);

				final String sourceFilename = intent.getStringExtra(EXTRA_FILENAME);

				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// max 1 day old

				if (sourceFilename == null
				|| "".equals(sourceFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(sourceFilename, null);
				}
				else {
					Playlist playlist = loadPlaylist(sourceFilename, maxAge);

					// Any cancel flag counts, including one on an expander left from an earlier
					// EXPAND in this instance.
					if (cancelled
					|| (playlistStore != null
					&& playlistStore.isCancelled())
					|| (playlistExpander != null
					&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(sourceFilename, null);
					}
					else if (playlist == null) {	// not loaded

						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						final Intent returnIntent = new Intent();

						returnIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

						returnIntent.putExtra(EXTRA_STATUS, status.name());

						returnIntent.putExtra(EXTRA_FILENAME, sourceFilename);

						broadcastManager.sendBroadcast(returnIntent);
					}
					else {
						final Intent returnIntent = new Intent();

						returnIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set before broadcasting, so receivers calling getCurrentPlaylist see the
						// new playlist.
						currentPlaylist = playlist;

						returnIntent.putExtra(EXTRA_FILENAME, sourceFilename);
						returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(returnIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding works on a snapshot of the playlist that was last loaded or expanded.
				final Playlist sourcePlaylist = currentPlaylist;

				Playlist expandedPlaylist = null;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
				else {
					final String playlistId = sourcePlaylist.id;	// originating playlistId

					// All four ids are needed. A missing extra gives 0, which getStringArray
					// rejects with Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, sourcePlaylist.id);
					}
					else {
						final Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

							if (playlistExpander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);

								// Carries these fields over, so the expanded playlist keeps the
								// source's settings.
								playlistExpander.policy = sourcePlaylist.policy;
								playlistExpander.ordinal = sourcePlaylist.ordinal;
								playlistExpander.hostType = sourcePlaylist.hostType;
								playlistExpander.original = sourcePlaylist.original;
								playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
								expandedPlaylist = playlistExpander.expand(files, titles, descs, types).build();
							}
						}
					}

					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename with the flag set ends
					// in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding = "".equals(saveFilename)? false: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	// true to save expanded playlist afterwards

					// Cancellation is checked first, so a cancelled expand is never reported as an
					// error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already set and broadcast above
					}
					else if (playlistExpander != null
					&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);

						// notify audioService

						AudioService.onPlaylistExpanded(sourcePlaylist);

						final Intent returnIntent = new Intent();

						returnIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced only after AudioService has been given the original playlist.
						currentPlaylist = expandedPlaylist;

						returnIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

						broadcastManager.sendBroadcast(returnIntent);

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, saveFilename);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set before reading currentPlaylist; savePlaylist sets it again for valid input.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, saveFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null
		&& ACTION_CANCEL.equals(intent.getAction())) {	// clean up and stop service
			// Runs on the main thread, ahead of the queued intents. The worker thread sees the
			// volatile flag.
			cancelled = true;

			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// cancel
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// super still queues the CANCEL intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
