package com.pelbenia.acd;

/**
 * What the cache knows of one track, keyed by its URL in an AudioCacheMap.
 */
public class CacheItem {

  /** Download and playback states of a cached track; stored by name. */
  public enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public CacheState state = CacheState.NONE;
  /** True while a downloaded copy is kept for offline play. */
  public boolean downloaded;
  /** Name of the downloaded copy in the cache directory; "" when there is none. */
  public String fileName = "";
  /** Playback position to resume from, in milliseconds. */
  public int position;

  /** Returns a new item that is in no state, not downloaded and has no file. */
  public static CacheItem empty() {
    return new CacheItem();
  }
}
