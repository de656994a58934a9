/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread and reports each
 * outcome as a local broadcast. The progress status is stored in private shared preferences, so
 * getStatus and the is* helpers can read it from any component. A load reads a file through
 * PlaylistLoader, rejects it as stale when it is older than the allowed age, and publishes it as
 * the static current playlist. An expand builds a new playlist from four string-array resources
 * plus the current playlist's paths, replaces the current playlist with it, and can then save it.
 * A cancel is handled in onStartCommand on the main thread, which flags the loader or expander, so
 * the worker checks those flags after each long step.
 */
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

public class Audio454071_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from PREFIX, while extra keys use the shorter
	 * EXTRA_PREFIX, so senders and receivers must use these exact constants; getPrefix exposes
	 * PREFIX to other classes.
	 */
	private static final String PREFIX = "com.pelbenia.acd.Audio454071.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pelbenia.acd.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String SHARED_PREFERENCES_NAME = "com.pelbenia.acd.Audio454071.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	/**
	 * Process-wide playlist that starts out null: the load and expand handlers replace it after
	 * success, setCurrentPlaylist sets it from outside, and the save and expand handlers read it.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The volatile fields are written by onStartCommand and onDestroy on the main thread and read
	 * by onHandleIntent on the worker thread; volatile makes each write visible across the two
	 * threads.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	 
	public Audio454071_PlaylistManager()
	{
		super("Audio454071_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra defaults to one day.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(Audio454071_PlaylistManager.ACTION_LOAD, null, context, Audio454071_PlaylistManager.class);
		intent.putExtra(Audio454071_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		intent.putExtra(Audio454071_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader reports cancel or
	 * failure. In that last case the status is left as set by the caller.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// Kept in the field rather than in a local so that a cancel request or onDestroy can mark
		// this loader cancelled while it runs.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null)
			return playlist;
		
		try
		{
			long now = System.currentTimeMillis();  // when we started to load
			
			this.loader.open(this, playlistFilename);
			// A failed open records ERROR_LOADING; a cancelled open returns null without touching
			// the status, and onHandleIntent later turns that into CANCELLED_LOADING.
			if (this.loader.hasFailed())
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			if (this.loader.isCancelled() || this.loader.hasFailed())
				return playlist;
			
			long age = now - this.loader.timestamp;  // length of time since file's been modified
			
			// Only a positive max age enables the check, and a modification time in the future
			// also counts as stale; with the default of 86,400,000 ms, a file modified 90,000,000
			// ms before the load began gives age > max and yields STALE.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
			{
				this.setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			// AudioService is notified here, before onHandleIntent checks for cancellation and
			// before the static current playlist is replaced.
			playlist = this.loader.readPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so this catch must stay ahead of
			// the general one; that order is what makes a missing file yield NOT_FOUND rather than
			// ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status instead of the service field, so any component can ask even when
	 * no service instance exists; it returns UNKNOWN when nothing has been written. The stored
	 * text must be a PlaylistStatus name, as setStatus writes, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(Audio454071_PlaylistManager.SHARED_PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(Audio454071_PlaylistManager.SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getPrefix()
	{
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename, or it ends at ERROR_SAVING with an error
	 * broadcast. On success the status goes from SAVING to SAVED and PLAYLIST_SAVED carries the
	 * filename; an IOException also gives ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
		{
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
			return;
		}
		
		this.setStatus(PlaylistStatus.SAVING);
		
		// The wrapping loader goes into the shared field, and onDestroy leaves it alone while the
		// status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		
		try
		{
			this.loader.save(this, playlistFilename);
			this.setStatus(PlaylistStatus.SAVED);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Audio454071_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(Audio454071_PlaylistManager.EXTRA_FILENAME, playlistFilename);
			this.localBroadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so getStatus and the is* helpers see the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(Audio454071_PlaylistManager.SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status name, so every caller sets the status before calling this; the
	 * filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio454071_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Audio454071_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (playlistFilename != null)
			broadcastIntent.putExtra(Audio454071_PlaylistManager.EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			broadcastIntent.putExtra(Audio454071_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so they report the last value written even after the
	 * service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left as it is; otherwise a running or pending
		// loader is marked cancelled, and a running or pending expander is cancelled in every
		// case.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.loader != null)
			{
				if (this.loader.isRunning() || this.loader.isPending())
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService runs this on one worker thread, one intent at a time, so a later intent
		// waits until the current one returns.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is recorded before the filename is checked, so isLoadingOrExpanding reports
			// true as soon as handling starts.
			this.setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(Audio454071_PlaylistManager.EXTRA_FILENAME);
			final long MILLISECS_IN_DAY = (24 * 60 * 60 * 1000);  // 86,400,000 milliseconds in a day
			final long maxAgeMillis = intent.getLongExtra(Audio454071_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
			
			if (playlistFilename == null || "".equals(playlistFilename))
			{
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				this.broadcastError(playlistFilename, null);
				return;
			}
			
			final Playlist playlist = this.loadPlaylist(playlistFilename, maxAgeMillis);
			
			// A cancel seen through the service flag, the loader or the expander overrides any
			// playlist already read: CANCELLED_LOADING is reported and the current playlist is
			// left unchanged.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
			{
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(playlistFilename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio454071_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static current playlist is replaced before the broadcast is sent, so a
					// receiver that calls getCurrentPlaylist finds the loaded playlist.
					Audio454071_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(Audio454071_PlaylistManager.EXTRA_FILENAME, playlistFilename);
					broadcastIntent.putExtra(Audio454071_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio454071_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers get STALE, NOT_FOUND or ERROR_LOADING here.
				broadcastIntent.putExtra(Audio454071_PlaylistManager.EXTRA_STATUS, this.status.name());
				broadcastIntent.putExtra(Audio454071_PlaylistManager.EXTRA_FILENAME, playlistFilename);
				this.localBroadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			this.setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local so that the id and paths used below all come from the same
			// playlist, even if setCurrentPlaylist replaces the static field meanwhile.
			final Playlist current = currentPlaylist;
			
			if (current == null)
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			
			final String playlistId = current.id;
			// Each of the four ids defaults to 0 when absent, and getStringArray throws
			// Resources.NotFoundException for 0, so callers must supply all four.
			final int folderFilesResId = intent.getIntExtra(Audio454071_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			final int folderTitlesResId = intent.getIntExtra(Audio454071_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			final int folderDescriptionsResId = intent.getIntExtra(Audio454071_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int folderTrackTypesResId = intent.getIntExtra(Audio454071_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			final String playlistFilename = intent.getStringExtra(Audio454071_PlaylistManager.EXTRA_FILENAME);
			// A null filename passes the empty-string test, so with the flag set the later
			// savePlaylist call reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(Audio454071_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist;
			String[] folderFiles;
			String[] folderTitles;
			String[] folderDescriptions;
			String[] folderTrackTypes;
			Resources resources;
			
			if (this.cancelled)
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, current.id);
				playlist = null;
				return;
			}
			else if (current == null || (resources = this.getResources()) == null)
				playlist = null;
			else
			{
				// Stored in the field so that a cancel request can reach it; it starts from the
				// current id and name, then takes the folder, root and base paths and the owner
				// class name.
				this.expander = new Playlist.PlaylistExpander(current.id, current.name);
				if (this.expander != null)
				{
					folderFiles = resources.getStringArray(folderFilesResId);
					folderTitles = resources.getStringArray(folderTitlesResId);
					folderDescriptions = resources.getStringArray(folderDescriptionsResId);
					folderTrackTypes = resources.getStringArray(folderTrackTypesResId);
					
					this.expander.folderName = current.folderName;  // copy core properties
					this.expander.folderPath = current.folderPath;
					this.expander.rootPath = current.rootPath;
					this.expander.basePath = current.basePath;
					this.expander.ownerClassName = current.ownerClassName;
					
					playlist = this.expander.expand(folderFiles, folderTitles, folderDescriptions, folderTrackTypes).build();
				}
				else
					playlist = null;
			}
			
			// A cancel during expansion reports CANCELLED_EXPANDING with the id captured before
			// expanding, and it skips both publishing and saving.
			if (this.expander != null && this.expander.isCancelled())
			{
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, playlistId);
				return;
			}
			
			if (playlist != null)
			{
				this.setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives current, the playlist that was expanded, before the static
				// field is switched to the built result.
				AudioService.onPlaylistExpanded(current);
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio454071_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio454071_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(Audio454071_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					this.localBroadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// The save runs within this same call, so its SAVING status, followed by SAVED or
				// ERROR_SAVING, overwrites EXPANDED.
				if (saveAfterExpanding)
					this.savePlaylist(playlist, playlistFilename);
			}
			else
			{
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever the static current playlist holds at this moment; if there is none,
			// or no filename, savePlaylist reports ERROR_SAVING.
			this.setStatus(PlaylistStatus.SAVING);
			this.savePlaylist(currentPlaylist, intent.getStringExtra(Audio454071_PlaylistManager.EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread when the intent is delivered, before the intent joins the worker
		// queue, so a cancel takes effect while another intent is still being handled.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if (this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.expander != null)
					this.expander.cancel();
				// stopSelf ends the service, and its onDestroy repeats the cancel marks on the
				// loader and the expander.
				this.stopSelf();
			}
		}
		
		// super queues the cancel intent like any other intent, and onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
