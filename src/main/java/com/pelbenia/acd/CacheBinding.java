package com.pelbenia.acd;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService about the cache map of the current file.
 */
public interface CacheBinding {
  void setCurrentFile(String filename);
  void mergeFile(String filename);
  void setState(String key, CacheItem.CacheState status);
  void setPosition(String key, int position);
  void setDownloaded(String key, boolean status);
  boolean download(String key);
  boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
  void cancelDownload(String key);
  boolean delete(String key);
  CacheItem getItem(String key);
  boolean contains(String key);
  boolean isDownloaded(String key);
  String getPath(String key);
}
