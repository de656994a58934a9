package com.pelbenia.acd;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * Reads the tags of a track from its uri, e.g. a file on a web server, as execute() gets it.
 */
final class FetchTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
  private final TrackInfoListener listener;

  FetchTrackInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      try {
        retriever.setDataSource(uris[0], new HashMap<String, String>());
        return TrackInfo.read(retriever);
      } finally {
        retriever.release();
      }
    } catch (Exception e) {
      // setDataSource throws for a uri that cannot be reached or read
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
