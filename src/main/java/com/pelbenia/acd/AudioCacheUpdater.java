package com.pelbenia.acd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the key gets the path,
 * the downloaded flag and state DOWNLOADED in that file's registered map, or else in the map saved
 * in the app's file of that name, and the map is written back. Answers SAVED, ERROR, or CANCELLED
 * when the file name, key or path is missing, with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) echoed. Started in the foreground.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {
  // Intent Actions Accepted by this class:
  private static final String ACTION_SET_DOWNLOADED = "com.example.acd.AudioCacheUpdater.action.SET_DOWNLOADED";
  // Intent Action names broadcast by this class:
  private static final String BROADCAST_SAVED = "com.example.acd.AudioCacheUpdater.broadcast.SAVED";
  private static final String BROADCAST_CANCELLED = "com.example.acd.AudioCacheUpdater.broadcast.CANCELLED";
  private static final String BROADCAST_ERROR = "com.example.acd.AudioCacheUpdater.broadcast.ERROR";
  // Intent extra names that are accepted or broadcast by this class.
  private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.acd.extra.AUDIO_CACHE_FILENAME";
  private static final String EXTRA_KEY = "com.example.acd.extra.KEY";
  private static final String EXTRA_PATH = "com.example.acd.extra.PATH";

  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The channel is made by AudioCacheService, which starts this service.
    startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
    String key = intent.getStringExtra(EXTRA_KEY);
    String path = intent.getStringExtra(EXTRA_PATH);
    String action = BROADCAST_CANCELLED;
    if (ACTION_SET_DOWNLOADED.equals(intent.getAction())
        && !TextUtils.isEmpty(filename) && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(path)) {
      File file = getFileStreamPath(filename);
      try {
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null) {
          map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
        }
        map.setPath(key, path);
        map.setDownloaded(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        map.save(file);
        action = BROADCAST_SAVED;
      } catch (IOException e) {
        action = BROADCAST_ERROR;
      }
    }
    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
