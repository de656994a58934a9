/*
 * Runs a background service that keeps the download state of audio files for one current cache
 * file in an AudioCacheMap, and reports changes to that state as local AudioCache broadcasts.
 * Requests arrive as intents in onStartCommand or as CacheBinding calls from bound clients. The
 * work is handed to other services: FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Four inner receivers turn those services' broadcasts back into changes to the
 * map and the service's own fields. download() raises activeDownloads and starts the foreground
 * notification, and each finished download lowers it through onDownloadFinished. When the count
 * reaches zero, the cache is saved if it changed and the notification is dropped. The fields
 * savingFileName, loadingFileName and currentFileName tie each broadcast to the save, load or file
 * it belongs to.
 */
package com.pelbenia.acd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pelbenia.acd.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, so they call the same methods that
 * onStartCommand uses.
 */
public class AudioCacheService extends Service implements CacheBinding {

	/**
	 * Maps registered by cache file name in a static registry, so they outlive a single service
	 * instance. It is created lazily by registerMap and read through findMap, switchFile and
	 * mergeAndDelete.
	 */
	private static Map<String,AudioCacheMap> audioCacheMaps;
	
	/**
	 * Keys whose downloads are in flight. The set is created lazily by addPending and set back to
	 * null by removePending once it is empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts download requests not yet balanced by onDownloadFinished; it is kept at zero or
	 * above.
	 */
	private int activeDownloads;

	/**
	 * Reacts only to saver broadcasts naming savingFileName. All three outcomes clear that name,
	 * so a later save of the same file is not rejected by startSave, and any load waiting for the
	 * save is then started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.example.acd.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.acd.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					// The save's start time is recorded rather than the current time, so changes
					// made while the save ran still count. Example: the save starts at 1000, a
					// change lands at 1500 and SAVED arrives at 2000; lastSaveTime becomes 1000,
					// and 1500 > 1000 keeps hasChangedSinceSave true.
					lastSaveTime = saveStartTime;
					broadcastSave(fileName);
					savingFileName = "";
					// load the file that waited for this save
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if("com.example.acd.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.acd.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					// load the file that waited for this save
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if("com.example.acd.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.acd.extra.FILENAME");
				if(fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					// load the file that waited for this save
					if(pendingFileName != null && pendingFileName.length() > 0) {
						loadFile(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}		
	}
	
	/**
	 * Handles results of AudioCacheLoader. A plain load is applied only if its file is still
	 * current. A load started by mergeFile carries MERGE_AND_DELETE and is folded into the current
	 * map instead.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.example.acd.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.acd.extra.FILENAME");
				if(fileName != null && fileName.length() > 0) {
					if(intent.getBooleanExtra("com.example.acd.extra.MERGE_AND_DELETE", false)) {
						// merge into current
						if(mergeAndDelete(fileName)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else if(fileName.equals(currentFileName)) {
						// With load set, switchFile takes the map registered for this name and
						// merges the in-memory entries into it via AudioCacheMap.merge.
						switchFile(fileName, true);
						if(fileName.equals(pendingFileName)) {
							pendingFileName = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						// loadingFileName is cleared here only for the current file; a LOADED
						// broadcast for any other file leaves it set.
						loadingFileName = "";
					}
				}
			} else if("com.example.acd.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.example.acd.extra.FILENAME");
				if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if("com.example.acd.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.example.acd.extra.FILENAME");
				// A missing file during a merge is recorded in preferences, so mergeFile skips it
				// later; no error broadcast is sent.
				if(intent.getBooleanExtra("com.example.acd.extra.MERGE_AND_DELETE", false)) {
					// mark this file so it won't be merged again
					markNotFound(AudioCacheService.this, fileName);
				} else if(fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if("com.example.acd.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.example.acd.extra.FILENAME");
				// Errors while loading a file for a merge are dropped without a broadcast.
				if(!intent.getBooleanExtra("com.example.acd.extra.MERGE_AND_DELETE", false)) {
					if(fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Receives the outcome of the AudioCacheUpdater runs started by queueUpdate, which record a
	 * download in a cache file that is no longer current.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.example.acd.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.example.acd.extra.KEY");
				if(key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.example.acd.extra.PATH");
					if(intent.getBooleanExtra("com.example.acd.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.acd.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is ignored; the download is still
								// reported below.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only keys still pending balance the download counter. Both branches send the
					// DOWNLOADED broadcast.
					if(isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if("com.example.acd.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.acd.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			} else if("com.example.acd.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.acd.extra.KEY");
				if(key != null && key.length() > 0) {
					if(isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
		}
	}
	
	// reports the progress and the outcome of file downloads
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The downloader tags each broadcast with the cache file that was current when the
			// download started.
			String filename = intent.getStringExtra("com.example.acd.extra.AUDIO_CACHE_FILENAME");
			// A broadcast for another file is still handled for keys found in the current map,
			// through the cacheMap.contains checks below.
			boolean isCurrent = (filename != null && filename.equals(currentFileName));
			if("com.example.acd.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.example.acd.extra.FROM_URI");
				if(key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
					String path = intent.getStringExtra("com.example.acd.extra.TO_PATH");
					cacheMap.setState(key, CacheState.DOWNLOADING);
					// The key is added to pendingDownloads here without changing activeDownloads.
					addPending(key);
					broadcastDownloading(key, path);
				}
			}
			if("com.example.acd.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.example.acd.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(isCurrent || cacheMap.contains(key)) {
						String path = intent.getStringExtra("com.example.acd.extra.TO_PATH");
						cacheMap.setDownloaded(key, true);
						cacheMap.setState(key, CacheState.DOWNLOADED);
						if(intent.getBooleanExtra("com.example.acd.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.acd.extra.AUTOPLAY_INTENT");
							if(autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before removePending, which would otherwise make isPending
						// false.
						boolean relateToCurrent = isCurrent || isPending(key);
						removePending(key);
						broadcastDownloaded(key, path);
						if(relateToCurrent) {
							onDownloadFinished();
						}
					}
					// Runs even when the key is not in the current map. A download tagged with
					// another file is therefore always forwarded to that file's cache through
					// AudioCacheUpdater.
					if(!isCurrent) {
						// the download belongs to another cache file, so record it there
						String path = intent.getStringExtra("com.example.acd.extra.TO_PATH");
						// A null or empty filename makes queueUpdate return without starting
						// anything.
						queueUpdate(filename, key, path, intent);
					}
				}
				return;
			}
			if("com.example.acd.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.example.acd.extra.FROM_URI");
				if(key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
					long progressBytes = intent.getLongExtra("com.example.acd.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.example.acd.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.example.acd.extra.TO_PATH");
					// Example: a path of "/x/y/song.mp3" gives "song.mp3" as the notification
					// text.
					String fileName = path != null ? fileNameOf(path) : "";
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Uses the same id that download() passes to startForeground, so the
					// foreground notification is updated in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}
			if("com.example.acd.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.example.acd.extra.FROM_URI");
				if(key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
					// The download counter is balanced only for the current file's downloads or
					// keys still pending.
					cacheMap.setState(key, CacheState.CANCELLED);
					if(isCurrent || isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
				return;
			}
			if("com.example.acd.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.example.acd.extra.FROM_URI");
				if(key != null && key.length() > 0 && (isCurrent || cacheMap.contains(key))) {
					cacheMap.setState(key, CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.example.acd.extra.ERROR_MESSAGE");
					if(errorMessage != null && errorMessage.length() > 0) {
						// The downloader's error message is forwarded to listeners together with
						// the key.
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.example.acd.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.example.acd.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.example.acd.extra.FILE", key);
						// The message is sent in the ERROR_MESSAGE extra, as broadcastFileError
						// does.
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if(isCurrent || isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
		}
	}
	
	LocalBroadcastManager broadcastManager;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	/**
	 * Set from saveStartTime when a save of the current name completes; compared with
	 * lastChangeTime by hasChangedSinceSave.
	 */
	private long lastSaveTime;
	private long saveStartTime;
	/**
	 * Updated on every status change and on each applied load or merge.
	 */
	private long lastChangeTime;
	/**
	 * Name whose save is running, or "" when none. startSave refuses to start a second save of the
	 * same name.
	 */
	private String savingFileName;
	/**
	 * Name whose load is running; loadFile skips a repeat request for it, and the loader receiver
	 * clears it.
	 */
	private String loadingFileName;
	private String currentFileName = "";
	/**
	 * A load waiting for a save to finish. The saver receiver starts it, and loadFile or a
	 * matching LOADED broadcast clears it.
	 */
	private String pendingFileName = "";
	
	/**
	 * Receives every status change after it is broadcast, when set.
	 */
	private StatusListener externalListener;
	
	/**
	 * Attached to each map that becomes current, so the map's deletions are reported as DELETED
	 * broadcasts or as file errors.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDeleteResult(String key, final String path, boolean deleted) {
			if(deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
		
	};

	/**
	 * Replaced in onCreate if null or AudioCacheMap.DEFAULT. It is also swapped out by switchFile
	 * and mergeAndDelete.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	
	/**
	 * Marks the cache as changed, so a later saveIfChanged writes it, then broadcasts the change
	 * and forwards it to externalListener.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheState state) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatus(key, state);
			if(externalListener != null) {
				externalListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * Starts AudioCacheUpdater as a foreground service. Its result comes back through
	 * AudioCacheUpdaterReceiver. Nothing is started if any of the three strings is null or empty.
	 */
	private void queueUpdate(String filename, String key, String path, Intent intent) {
		if(filename == null || filename.isEmpty()) {
			return;
		}
		if(key == null || key.isEmpty()) {
			return;
		}
		if(path == null || path.isEmpty()) {
			return;
		}
		Intent updateIntent = new Intent("com.example.acd.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if(intent != null) {
			// All extras of the downloader broadcast, including the autoplay ones, are copied
			// first, so the three explicit puts below win over copied values.
			updateIntent.putExtras(intent.getExtras());
		}
		updateIntent.putExtra("com.example.acd.extra.AUDIO_CACHE_FILENAME", filename);
		updateIntent.putExtra("com.example.acd.extra.KEY", key);
		updateIntent.putExtra("com.example.acd.extra.PATH", path);
		ContextCompat.startForegroundService(this, updateIntent);
	}

	/**
	 * A null map unregisters the name. An empty or null name is ignored.
	 */
	public static void registerMap(String filename, AudioCacheMap map) {
		if(filename == null || filename.length() == 0) {
			return;
		}
		if(audioCacheMaps == null) {
			audioCacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
		}
		if(audioCacheMaps == null) {
			return;
		}
		if(map == null) {
			audioCacheMaps.remove(filename);
		} else {
			audioCacheMaps.put(filename, map);
		}
	}

	public static AudioCacheMap findMap(String filename) {
		if(filename == null || filename.length() == 0) {
			return null;
		}
		if(audioCacheMaps == null) {
			return null;
		}
		return audioCacheMaps.get(filename);
	}

	/**
	 * Writes the flag "notfound_" + filename to the service's private preferences; mergeFile reads
	 * it. apply() writes to disk asynchronously.
	 */
	private static void markNotFound(Context context, String filename) {
		// the filename was not found, mark that 
		if(filename == null || filename.length() == 0) {
			return;
		}
		SharedPreferences state = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(state == null) {
			return;
		}
		SharedPreferences.Editor ed = state.edit();
		if(ed == null) {
			return;
		}
		ed.putBoolean("notfound_" + filename, true);
		ed.apply();
	}

	/**
	 * Saves the current map under currentFileName; startSave ignores an empty name.
	 */
	private void saveIfChanged() {
		// save if our cache is newer than our save
		if(hasChangedSinceSave()) {
			long time = System.currentTimeMillis();
			startSave(currentFileName, cacheMap);
		}
	}

	/**
	 * Only one saving name is tracked. Starting a save for a different name replaces
	 * savingFileName, so the saver receiver then reacts only to the newer name.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if(filename == null || filename.length() == 0) {
			return;
		}
		if(map == null) {
			return;
		}
		if(filename.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the name before the saver starts, so findMap can return it
		// for that name.
		registerMap(filename, map);
		intent.putExtra("com.example.acd.extra.FILENAME", filename);
		savingFileName = filename;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Saves the current in-memory map under the given name, even if that name is not
	 * currentFileName.
	 */
	private void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * With no registered map, an empty map becomes current (with load set, the map in use is kept)
	 * and the file is loaded from disk; the LOADED broadcast then fills it in. currentFileName is
	 * set last, in both branches.
	 */
	private void switchFile(String filename, boolean load) {
		AudioCacheMap newMap = findMap(filename);
		if(newMap == null) {
			// Without load (setCurrentFile leaving a non-empty file), a fresh empty map replaces
			// the old one. The old map stays registered under the old name.
			if(!load || cacheMap == null) {
				cacheMap = new AudioCacheMap(deleteListener);
			}
			cacheMap.statusListener = statusListener;
			registerMap(filename, cacheMap);
			loadFile(filename);
		} else {
			newMap.deleteListener = deleteListener;
			newMap.statusListener = statusListener;
			// The map registered for the new file becomes current. With load set, the in-memory
			// entries are merged into it first.
			if(load && cacheMap != null && newMap != cacheMap) {
				newMap.merge(cacheMap);
			}
			cacheMap = newMap;
		}
		// now this file is the current one
		currentFileName = filename;
	}

	/**
	 * Both times start at 0, so this stays false until the first status change or load.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Folds a loaded cache file into the current one. The loaded map absorbs the current entries
	 * and becomes current under currentFileName. The source file is deleted, flagged as not found
	 * and unregistered. Returns true only after all of that has started.
	 */
	private boolean mergeAndDelete(String filename) {
		if(filename == null || filename.length() == 0) {
			return false;
		}
		if(filename.equals(currentFileName)) {
			return false;
		}
		AudioCacheMap newMap = findMap(filename);
		if(newMap == null) {
			return false;
		}
		if(newMap != null) {
			newMap.deleteListener = deleteListener;
			newMap.statusListener = statusListener;
			if(newMap != cacheMap && cacheMap != null) {
				newMap.merge(cacheMap);
			}
			cacheMap = newMap;
			// save the map
			registerMap(currentFileName, cacheMap);
		}
		// getFileStreamPath resolves the name inside the app's private files directory.
		File file = getFileStreamPath(filename);
		final String fn = file.getAbsolutePath();
		if(file.exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {

				@Override
				public void onResult(boolean success) {
					// the result of deleting the merged file is ignored
				}
				
			}).execute(fn);
		}
		markNotFound(this, filename);
		if(audioCacheMaps != null) {
			audioCacheMaps.remove(filename);
		}
		return true;
	}

	/**
	 * One builder is shared, so text and progress set by one caller remain in later builds unless
	 * overwritten. For example, download() resets the text to "" but keeps the last progress bar.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		// Create the notification builder once and reuse it
		if (notificationBuilder == null) {
			// Uses the "audio_cache" channel that onCreate creates on Android O and later.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
			.setContentTitle(getString(R.string.status_downloading))
			.setCategory(Notification.CATEGORY_SERVICE)
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setTicker("")
			.setOnlyAlertOnce(true)
			.setOngoing(true)
			.setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * The broadcast and notification managers are set first, because the receivers registered
	 * below and every download use them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// The initial map is replaced by a new one owned by this service, which also gets the
		// status listener.
		if(cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;
		// our download manager reports when we start and stop a download
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.acd.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.acd.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.acd.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.acd.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.acd.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// our save broadcast reports when we finish saving for our current file
		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.acd.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.acd.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.acd.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// A new receiver starts with no save in progress; the loader branch below does the
				// same for loads.
				savingFileName = "";
			}
		}
		// our loader broadcast reports when we finish, get cancelled, or have an error
		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.acd.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.acd.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.acd.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.acd.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		// our updater broadcast reports when a download was recorded in another cache file,
		// or when that was cancelled or had an error
		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.acd.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.acd.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.acd.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

    @Override
    public void onDestroy() {
        // Write our cache here
    	if(downloaderReceiver != null) {
			// Receivers are unregistered first, so the saver broadcast for the final save below is
			// not received by this instance.
			broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
			savingFileName = "";
    	}
    	if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
			loadingFileName = "";
    	}
    	if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
    	// let's write it now
    	saveIfChanged();
        if(cacheMap != null) {
        	// Detaching the listeners stops a map that stays in the static registry from calling
        	// into the destroyed service.
        	cacheMap.statusListener = null;
        	cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

	@Override
	public void onLowMemory() {
		// called when the system is low on memory
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START and SET_ITEM are accepted and do nothing. A null intent or action is not handled
		// here.
		if(action.equals("com.example.acd.AudioCache.action.START")) {
		} else if(action.equals("com.example.acd.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.example.acd.extra.FILENAME");
			if((filename == null || filename.length() == 0)
					&& currentFileName != null
					&& currentFileName.length() > 0) {
				filename = currentFileName;
			}
			// Example: with ONLY_IF_CHANGED set, lastChangeTime 500 and lastSaveTime 800, no save
			// is started. Without the flag, the save always runs.
			if(!intent.getBooleanExtra("com.example.acd.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
				saveCache(filename); // saves cacheMap
			}
		} else if(action.equals("com.example.acd.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.acd.extra.FILENAME");
			if((fileName == null || fileName.length() == 0)
					&& currentFileName != null
					&& currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if(action.equals("com.example.acd.AudioCache.action.SET_ITEM")) {
		} else if(action.equals("com.example.acd.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.example.acd.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.acd.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.example.acd.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.acd.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.example.acd.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.example.acd.extra.FROM_URI");
			delete(key);
		}
		// the service is not restarted if it is killed
		return START_NOT_STICKY;
	}

	/*
	 * Makes the given file the current one, saving the cache of the previous file first.
	 */
	@Override
	public final void setCurrentFile(String filename) {
		if(filename.length() <= 0) {
			return;
		}
		if(cacheMap != null) {
			// Reselecting the current file does nothing.
			if(filename.equals(currentFileName)) {
				return;
			}
			if(currentFileName == null || currentFileName.length() <= 0) {
				// The first file chosen keeps the map already in use and merges it with any map
				// registered for that name.
				switchFile(filename, true);
				return;
			}
			// keep the current map and save it
			registerMap(currentFileName, cacheMap);
			saveCache(currentFileName);
		}
		// Also reached when cacheMap is null, giving the new file a fresh or registered map.
		switchFile(filename, false);
	}

	/*
	 * Merges the cache saved under the given file into the current one,
	 * then deletes that file.
	 */
	@Override
	public final void mergeFile(String filename) {
		if(filename.length() <= 0) {
			return;
		}
		// skip files already marked as not found
		boolean notFound = false;
		SharedPreferences state = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(state != null) {
			// notFound is true when the file is marked not found.
			notFound = state.getBoolean("notfound_" + filename, false);
		}
		if(notFound) {
			return;
		}
		if(!filename.equals(currentFileName)) {
			// The loader result comes back to AudioCacheLoaderReceiver, which calls
			// mergeAndDelete.
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.example.acd.extra.FILENAME", filename);
			intent.putExtra("com.example.acd.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	/*
	 * Updates the status of a key in the current cache
	 */
	@Override
	public final void setState(String key, CacheState status) {
		if(cacheMap != null) {
			// These setters do nothing once onDestroy has set cacheMap to null.
			cacheMap.setState(key, status);
		}
	}

	@Override
	public final void setPosition(String key, int position) {
		if(cacheMap != null) {
			cacheMap.setPosition(key, position);
		}
	}

	@Override
	public final void setDownloaded(String key, boolean status) {
		if(cacheMap != null) {
			cacheMap.setDownloaded(key, status);
		}
	}

	final void loadFile(String filename) {
	    // A name already loading is not requested again until the loader receiver clears
	    // loadingFileName.
	    if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
	        Intent intent = new Intent(this, AudioCacheLoader.class);
	        intent.putExtra("com.example.acd.extra.FILENAME", filename);
			loadingFileName = filename;
	        this.startService(intent);
			// Starting the load fulfils a waiting request for the same name.
			if(filename.equals(pendingFileName)) {
				pendingFileName = "";
			}
	    }
	}

	final boolean isPending(String key) {
		if(pendingDownloads != null && key != null
				&& pendingDownloads.contains(key)) {
			return true;
		}
		return false;
	}

	private void addPending(String key) {
		if(pendingDownloads == null) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	private void removePending(String key) {
		if(pendingDownloads == null) {
			return;
		}
		pendingDownloads.remove(key);
		if(pendingDownloads.isEmpty()) {
			// Going back to null keeps isPending false until addPending creates a new set.
			pendingDownloads = null;
		}
	}

	private void onDownloadFinished() {
		// Example: two requests raise the count to 2; the first finish lowers it to 1. The second
		// lowers it to 0, which saves the cache if it changed and removes the notification.
		activeDownloads--;
		// if there are no more loads, then write the file
		if(activeDownloads <= 0) {
			// Clamped because some paths call this without a matching increment.
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Returns the text after the last '/' or, when there is none, after the last '\'. A path
	 * without either is returned unchanged, and null gives "".
	 */
	private static String fileNameOf(String path) {
		if(path == null) {
			return "";
		}
		int sep = path.lastIndexOf('/');
		if(sep < 0) {
			sep = path.lastIndexOf('\\');
		}
		if(sep >= 0) {
			path = path.substring(sep + 1);
		}
		return path;
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.acd.extra.FROM_URI", key);
		intent.putExtra("com.example.acd.extra.TO_PATH", path);
		// All AudioCache broadcasts use the default category and LocalBroadcastManager, so only
		// receivers in this app process get them.
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.acd.extra.FROM_URI", key);
		intent.putExtra("com.example.acd.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.acd.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSave(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.acd.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.acd.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.acd.extra.FROM_URI", key);
		intent.putExtra("com.example.acd.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A generic error carries an empty FILE extra and no ERROR_MESSAGE.
		intent.putExtra("com.example.acd.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastFileError(String key, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.acd.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.example.acd.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastStatus(String key, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("com.example.acd.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state is sent as its enum name string.
		intent.putExtra("com.example.acd.extra.STATUS", status.name());
		intent.putExtra("com.example.acd.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public final boolean download(String key) {
		return download(key, false, false, null);
	}

	@Override
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key already in flight is reported as accepted without raising the counter again.
		if(isPending(key)) {
			// Don't download this if we're already working on it
			return true;
		}
		// Start the notification to user that we are downloading when we get a request
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// The counter is raised and the service enters the foreground before the request is
		// checked, so each early exit below calls onDownloadFinished to undo this.
		activeDownloads++;
		// this is balanced by onDownloadFinished()
		startForeground(R.id.audio_download_notification, notification);
		if(cacheMap == null || key == null || key.length() <= 0) {
			onDownloadFinished();
			return false;
		}
		if(!overwrite
				&& cacheMap.isDownloaded(key)) {
			// we already have it, do we?
			String path = cacheMap.getPath(key);
			// The cached copy counts only if its file still exists; otherwise the download goes
			// ahead.
			if(new File(path).exists()) {
				cacheMap.setState(key, CacheState.READY);
				Intent intent = new Intent();
				intent.setAction("com.example.acd.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.example.acd.extra.FROM_URI", key);
				intent.putExtra("com.example.acd.extra.TO_PATH", path);
				broadcastManager.sendBroadcast(intent);
				onDownloadFinished();
				return true;
			}
		}
		// With caching disallowed, nothing is queued and the counter is rolled back.
		if(CachePolicy.isCacheAllowed()) {
			cacheMap.setState(key, CacheState.QUEUED);
			// The cache directory is created if needed; the result of mkdirs is not checked.
			File dir = new File(cacheMap.getDirectory());
			dir.mkdirs();
			String path = cacheMap.createPath(key);
			cacheMap.setPath(key, path);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.example.acd.extra.FROM_URI", key);
			intent.putExtra("com.example.acd.extra.TO_PATH", cacheMap.getPath(key));
			intent.putExtra("com.example.acd.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.example.acd.extra.AUTOPLAY", autoplay);
			// The downloader echoes this name back in its broadcasts. If the current file changes
			// before it finishes, FileDownloaderReceiver forwards the result through queueUpdate.
			intent.putExtra("com.example.acd.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.example.acd.extra.TIMESTAMP", System.currentTimeMillis());
			if(autoplayIntent != null) {
				intent.putExtra("com.example.acd.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			// The caller's overwrite flag only skips the already-cached check above; the
			// downloader always receives false.
			intent.putExtra("com.example.acd.extra.OVERWRITE", false);
			ArrayList<String> list = new ArrayList<String>();
			// reject html pages served instead of audio
			list.add("text/html");
			intent.putStringArrayListExtra("com.example.acd.extra.UNACCEPTABLE_MIME_TYPES", list);
			startService(intent);
			addPending(key);
			return true;
		}
		onDownloadFinished();
		return false;
	}

	@Override
	public final void cancelDownload(String key) {
		if(cacheMap == null || key == null || key.length() <= 0) {
			return;
		}
		CacheState state = cacheMap.getState(key);
		// Only queued or running downloads are cancelled; a CANCELLED broadcast from the
		// downloader is then handled by FileDownloaderReceiver.
		if(state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
			Intent intent = new Intent("com.example.acd.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.example.acd.extra.FROM_URI", key);
			intent.putExtra("com.example.acd.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.example.acd.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	@Override
	public final boolean delete(String key) {
		// Returns true for any downloaded key while caching is allowed, even when no path is
		// stored. When the file exists, the outcome arrives later through the FileDeleteTask
		// callback.
		if(cacheMap != null && key != null && key.length() > 0 && CachePolicy.isCacheAllowed() && cacheMap.isDownloaded(key)) {
			final String path = cacheMap.getPath(key);
			if(path != null && path.length() > 0) {
				File file = new File(path);
				if(file.exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {

						@Override
						public void onResult(boolean success) {
							if(success) {
								cacheMap.setDownloaded(key, false);
								cacheMap.setState(key, CacheState.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
							}
						}
						
					}).execute(path);
					return true;
				} else {
					// A file already gone from disk is simply marked as not downloaded, without a
					// broadcast.
					cacheMap.setDownloaded(key, false);
					cacheMap.setState(key, CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/*
	 * get item methods for our key
	 */
	@Override
	public final CacheItem getItem(String key) {
		if(cacheMap != null) {
			return cacheMap.getItem(key);
		}
		// Without a map, callers get CacheItem.empty() instead of null.
		return CacheItem.empty(); // get empty item
	}
	
	@Override
	public final boolean contains(String key) {
		if(cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	@Override
	public final boolean isDownloaded(String key) {
		if(cacheMap != null) {
			return cacheMap.isDownloaded(key);
		}
		return false;
	}

	@Override
	public final String getPath(String key) {
		// get the path for the key regardless of cache state or network
		String path = "";
		if(cacheMap != null) {
			path = cacheMap.getPath(key);
		}
		// "" when there is no map; otherwise whatever the map returns for the key.
		return path;
	}

}
