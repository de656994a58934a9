package com.pelbenia.acd;

/**
 * Told by an AudioCacheMap whenever one of its items changes; state is the item's state after the
 * change and is never null.
 */
public interface StatusListener {
  void onStatusChanged(String key, CacheItem.CacheState state);
}
