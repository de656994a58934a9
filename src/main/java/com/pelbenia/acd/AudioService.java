package com.pelbenia.acd;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a playlist in the background. The playlist managers tell the running service, from their
 * worker threads, about each playlist they load or expand.
 */
public class AudioService extends Service {

  /** The player's state. The names travel in broadcasts and are read back with valueOf. */
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  /** The running service, set in onCreate and cleared in onDestroy; touched on the main thread */
  private static AudioService instance;
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /** The playlist being played, or null */
  Playlist playlist;

  /**
   * Called by a playlist manager after a fresh load. The running service moves on to the loaded
   * copy when it plays the same list.
   */
  static void onPlaylistLoaded(final Playlist loaded) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (instance != null) instance.refreshPlaylist(loaded);
      }
    });
  }

  /**
   * Called by a playlist manager after an expansion, with the playlist as it was before. The
   * running service moves on to it when it plays the same list.
   */
  static void onPlaylistExpanded(final Playlist source) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (instance != null) instance.refreshPlaylist(source);
      }
    });
  }

  /**
   * Replaces the playlist being played with another copy of it (same id) that has tracks. The
   * current track and the player state carry over: the track is found by item, then by uri.
   */
  private void refreshPlaylist(Playlist newPlaylist) {
    if (newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist) && newPlaylist.size() > 0) {
      AudioItem current = playlist.getCurrentItem();
      int index = newPlaylist.indexOf(current);
      if (index == -1 && current != null) index = newPlaylist.indexOfUri(current.uri);
      newPlaylist.setCurrentIndex(index);
      newPlaylist.playerState = playlist.playerState;
      playlist = newPlaylist;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override
  public void onDestroy() {
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
