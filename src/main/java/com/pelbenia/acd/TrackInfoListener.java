package com.pelbenia.acd;

/**
 * Receives the tags that an AssetInfoTask or a FetchTrackInfoTask read, on the main thread.
 */
interface TrackInfoListener {

  /** Called with the track's tags, or with null when none could be read. */
  void onTrackInfo(TrackInfo info);
}
