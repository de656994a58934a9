package com.pelbenia.acd;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a track stored as an asset of the app. The caller opens the asset
 * (AssetManager.openFd, which fails for a missing or compressed asset) and passes its descriptor to
 * execute(); the task closes it.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
  private final TrackInfoListener listener;

  AssetInfoTask(TrackInfoListener listener) {
    this.listener = listener;
  }

  @Override
  protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
    AssetFileDescriptor asset = descriptors[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      try {
        retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
            asset.getLength());
        return TrackInfo.read(retriever);
      } finally {
        retriever.release();
        asset.close();
      }
    } catch (Exception e) {
      // setDataSource throws for a file the framework cannot read
      e.printStackTrace();
      return null;
    }
  }

  @Override
  protected void onPostExecute(TrackInfo info) {
    listener.onTrackInfo(info);
  }
}
