package com.pelbenia.acd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a file name to the app's file of that name and answers SAVED,
 * ERROR, or CANCELLED when no map is registered. Started in the foreground.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {
  // Intent Action names broadcast by this class:
  private static final String BROADCAST_SAVED = "com.example.acd.AudioCacheSaver.broadcast.SAVED";
  private static final String BROADCAST_CANCELLED = "com.example.acd.AudioCacheSaver.broadcast.CANCELLED";
  private static final String BROADCAST_ERROR = "com.example.acd.AudioCacheSaver.broadcast.ERROR";
  // Intent extra names that are accepted or broadcast by this class.
  private static final String EXTRA_FILENAME = "com.example.acd.extra.FILENAME";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The channel is made by AudioCacheService, which starts this service.
    startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    AudioCacheMap map = AudioCacheService.findMap(filename);
    String action = BROADCAST_CANCELLED;
    if (map != null) {
      try {
        map.save(getFileStreamPath(filename));
        action = BROADCAST_SAVED;
      } catch (IOException e) {
        action = BROADCAST_ERROR;
      }
    }
    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_FILENAME, filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
