package com.pelbenia.acd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved in the app's file of the given name, registers it under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR, or CANCELLED when no name is given. MERGE_AND_DELETE is echoed.
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {
  // Intent Action names broadcast by this class:
  private static final String BROADCAST_LOADED = "com.example.acd.AudioCacheLoader.broadcast.LOADED";
  private static final String BROADCAST_FILE_NOT_FOUND = "com.example.acd.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
  private static final String BROADCAST_CANCELLED = "com.example.acd.AudioCacheLoader.broadcast.CANCELLED";
  private static final String BROADCAST_ERROR = "com.example.acd.AudioCacheLoader.broadcast.ERROR";
  // Intent extra names that are accepted or broadcast by this class.
  private static final String EXTRA_FILENAME = "com.example.acd.extra.FILENAME";
  private static final String EXTRA_MERGE_AND_DELETE = "com.example.acd.extra.MERGE_AND_DELETE";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    String action = BROADCAST_CANCELLED;
    if (filename != null && filename.length() > 0) {
      try {
        // registered before the broadcast, whose receiver looks the map up by name
        AudioCacheService.registerMap(filename, AudioCacheMap.load(getFileStreamPath(filename)));
        action = BROADCAST_LOADED;
      } catch (FileNotFoundException e) {
        action = BROADCAST_FILE_NOT_FOUND;
      } catch (IOException e) {
        action = BROADCAST_ERROR;
      }
    }
    Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }
}
