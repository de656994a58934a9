/*
 * Runs playlist load, expand and save requests one at a time on a background worker, chosen by
 * intent action, and reports each outcome through local broadcasts. Every step's progress goes
 * through setStatus into both a field and shared preferences, so the static helpers can check it
 * from any context without holding the service. The most recent loaded or expanded playlist sits
 * in a static field shared by all instances. SAVE writes that playlist and EXPAND builds on it, so
 * a LOAD or setCurrentPlaylist has to come first. CANCEL takes effect when the intent arrives,
 * before it is queued, by flagging the running loader and expander.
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

public class Audio453306_PlaylistManager extends IntentService {
	/**
	 * Mirrors the value last passed to setStatus; volatile because onStartCommand and onDestroy
	 * read it on the main thread while onHandleIntent writes it on the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by the worker thread and read from the main thread by the cancel path and onDestroy,
	 * which is why these fields are volatile.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Playlist that SAVE writes and EXPAND starts from; static, so it outlives each service
	 * instance.
	 */
	private static Playlist lastPlaylist;
	
	public Audio453306_PlaylistManager() {
		super("Audio453306_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent
	 * without that extra falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.example.acd.Audio453306.PlaylistManager.action.LOAD", null, context, Audio453306_PlaylistManager.class);
		intent.putExtra("com.example.acd.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is not too
	 * old; every other path returns null and leaves the reason in the status. The loader is kept
	 * in a field so that a CANCEL arriving on the main thread can flag it mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp two days old, age is 172800000,
					// so the result is STALE and nothing is read; a negative age (a timestamp in
					// the future) is also stale, and maxAgeMillis 0 skips the test.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// The audio service hears of the playlist before onHandleIntent broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled load leaves the status unchanged.
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last committed by setStatus and returns UNKNOWN when nothing has been
	 * stored; Enum.valueOf throws if the stored text names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// If stored in a context's file, read the value from there.
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.acd.Audio453306.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusString;
				statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return "com.example.acd.Audio453306.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, reports ERROR_SAVING without touching storage;
	 * otherwise the result goes out as PLAYLIST_SAVED or as an ERROR broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null)||(filename == null)||("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.example.acd.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the value is stored before this returns and a receiver of
	 * the broadcast sent next sees it through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Write to a context's file.
		SharedPreferences sharedPreferences = getSharedPreferences("com.example.acd.Audio453306.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.Audio453306.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.acd.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.acd.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.acd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	} 

	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	} 

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so the write runs to the end; only a pending or
		// running load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			String action = workIntent.getAction();

			if ("com.example.acd.Audio453306.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = workIntent.getStringExtra("com.example.acd.PlaylistManager.extra.FILENAME");
				// Without the extra the max age defaults to 86400000 ms, which is 24 hours.
				long maxAgeMillis = workIntent.getLongExtra("com.example.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation wins over a result: a playlist that did finish loading is
					// discarded and reported as CANCELLED_LOADING. Once a CANCEL has arrived,
					// cancelRequested stays set for this instance.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						
						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Keep track of the current playlist
							lastPlaylist = playlist;
							
							intent.putExtra("com.example.acd.PlaylistManager.extra.FILENAME", filename);
							intent.putExtra("com.example.acd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
					} else {
						Intent intent = new Intent();
						intent.setAction("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever status loadPlaylist left, e.g. NOT_FOUND, STALE or
						// ERROR_LOADING. A cancelled load leaves it as LOADING.
						intent.putExtra("com.example.acd.PlaylistManager.extra.STATUS", status.name());
						intent.putExtra("com.example.acd.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(intent);
					}
				}
			} else if ("com.example.acd.Audio453306.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Read once into a local, so later assignments to the static field do not change
				// which playlist this expansion uses.
				Playlist currentPlaylist = lastPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					
					int filesResId = workIntent.getIntExtra("com.example.acd.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = workIntent.getIntExtra("com.example.acd.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = workIntent.getIntExtra("com.example.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = workIntent.getIntExtra("com.example.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = workIntent.getStringExtra("com.example.acd.PlaylistManager.extra.FILENAME");
					// An empty filename turns off the later save; a null one does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) && workIntent.getBooleanExtra("com.example.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else if (currentPlaylist != null) {
						// Expand the playlist
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (expander != null) {
								String[] items = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The track, position and modes are copied over so that the
								// expanded playlist keeps the current playback state.
								expander.currentTrack = currentPlaylist.currentTrack;
								expander.shuffleMode = currentPlaylist.shuffleMode;
								expander.trackPosition = currentPlaylist.trackPosition;
								expander.repeatMode = currentPlaylist.repeatMode;
								expander.ownerClassName = currentPlaylist.ownerClassName;

								playlist = expander.expand(items, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before the expand was skipped.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null) {
							Intent intent = new Intent();
							intent.setAction("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Keep track of the current playlist
							lastPlaylist = playlist;
							
							intent.putExtra("com.example.acd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(intent);
						}
						
						// Runs on the same worker after PLAYLIST_EXPANDED is sent, using the
						// expanded playlist; its status replaces EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.example.acd.Audio453306.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the last load, expand or setCurrentPlaylist left; a null playlist
				// yields ERROR_SAVING.
				savePlaylist(lastPlaylist, workIntent.getStringExtra("com.example.acd.PlaylistManager.extra.FILENAME"));
			} else if ("com.example.acd.Audio453306.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.example.acd.Audio453306.PlaylistManager.action.CANCEL".equals(action)) {
				cancelRequested = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop this service.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
