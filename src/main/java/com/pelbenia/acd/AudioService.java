package com.pelbenia.acd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays a playlist in the background. The playlist managers tell the running service, from their
 * worker threads, about each playlist they load or expand.
 *
 * <p>A screen binds the service (any action) and starts it with the actions of getPlayAction() and
 * its siblings. PLAY carries TRACK_INDEX; a PLAY that also carries PLAYLIST_ID and
 * PLAYLIST_LOAD_INTENT, for a playlist the service doesn't hold, sends the load intent and plays
 * once onPlaylistLoaded delivers that playlist (download, then play). The service reports through
 * local broadcasts: STATE_CHANGED (STATE, PLAYER_TYPE), NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT),
 * POSITION_CHANGED (SEEK_POSITION, in ms), TRACK_CHANGED and ERROR (ERROR_MESSAGE).
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  /** The player's state. The names travel in broadcasts and are read back with valueOf. */
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String PREFIX = "com.pelbenia.acd.";
  static final String ACTION_START = PREFIX + "audio.action.START";
  static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = PREFIX + "extra.STATE";
  static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
  static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  /** How often a track that fails is tried again before the service gives up on it */
  static final int MAX_RETRIES = 3;

  /** The running service, set in onCreate and cleared in onDestroy; touched on the main thread */
  private static AudioService instance;
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /** The playlist being played, or null */
  Playlist playlist;
  /** Retries of a failing track; the screens reset it at each hand-over, a finished track too */
  public int retryCount;

  private LocalBroadcastManager broadcastManager;
  private MediaPlayer player;
  /** The track the player holds, and whether it is prepared and whether it plays from its URL */
  private AudioItem playerItem;
  private boolean prepared;
  private boolean streaming;
  private PlaybackState state = PlaybackState.Stopped;
  private String nowPlayingText = "";
  private int playerType;
  /** A start that waits for its playlist to load (download, then play); setAutoPlay cancels it */
  private boolean autoPlay;
  private String pendingPlaylistId;
  private int pendingIndex;

  /**
   * Called by a playlist manager after a fresh load. The running service moves on to the loaded
   * copy when it plays the same list.
   */
  static void onPlaylistLoaded(final Playlist loaded) {
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (instance != null) {
          instance.refreshPlaylist(loaded);
          instance.playPending(loaded);
        }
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

  /** Takes the playlist that a pending PLAY waited for, and plays its track. */
  private void playPending(Playlist loaded) {
    if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
      autoPlay = false;
      playlist = loaded;
      retryCount = 0;
      playTrack(pendingIndex);
    }
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** Plays from this very playlist from now on; the screen that passes it shares it. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  /** Lets a start that waits for its playlist go ahead, or (false) cancels it. */
  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** @return whether the track plays from its URL, rather than from an asset or a downloaded copy */
  public boolean isStreaming() {
    return streaming;
  }

  /** @return whether the player holds a prepared track, so it has a duration and a position */
  public boolean hasTrack() {
    return prepared;
  }

  /** @return the track's length in ms, or -1 when unknown */
  public int getDuration() {
    return prepared ? player.getDuration() : -1;
  }

  /** @return the position in the track in ms, or -1 when there is none yet */
  public int getPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  /** Moves within the track, and broadcasts the new position. */
  public void seekTo(int position) {
    if (prepared) {
      player.seekTo(position);
      Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
      intent.putExtra(EXTRA_SEEK_POSITION, position);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /** @return the title of the track playing or being prepared, or "" */
  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public AudioItem getCurrentItem() {
    return playlist != null ? playlist.getCurrentItem() : null;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) playlist.repeatMode = repeatMode;
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      play(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action) && playlist != null) {
      playlist.next(Playlist.AdvanceReason.MANUAL);
      prepare(playlist.getCurrentItem());
    } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
      playlist.previous();
      prepare(playlist.getCurrentItem());
    }
    return START_NOT_STICKY;
  }

  /**
   * Plays TRACK_INDEX of the playlist, or for a playlist the service doesn't hold, shows TITLE and
   * sends PLAYLIST_LOAD_INTENT, to play once the playlist has loaded.
   */
  private void play(Intent intent) {
    playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
    String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    if (loadIntent != null && (playlist == null || !TextUtils.equals(id, playlist.id))) {
      autoPlay = true;
      pendingPlaylistId = id;
      pendingIndex = index;
      setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
      try {
        loadIntent.send();
      } catch (PendingIntent.CanceledException e) {
        autoPlay = false;
      }
    } else {
      playTrack(index);
    }
  }

  /**
   * Plays the track at the index; an invalid index plays the first track in play order. The track
   * the player already holds goes on (from a pause) rather than starting over.
   */
  private void playTrack(int index) {
    if (playlist == null) return;
    if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
    else playlist.next(Playlist.AdvanceReason.MANUAL);
    AudioItem item = playlist.getCurrentItem();
    if (state == PlaybackState.Stopped || !AudioItem.areSame(item, playerItem)) {
      prepare(item);
    } else if (state == PlaybackState.Paused) {
      if (prepared) player.start();
      setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
    }
  }

  private void pause() {
    if (state == PlaybackState.Playing) player.pause();
    if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    release();
    setState(PlaybackState.Stopped);
    stopSelf();
  }

  /**
   * Opens the track in a new player and prepares it: an asset (relative to the playlist's folder),
   * else the copy AudioCacheService keeps of it, else its URL. No track stops the player.
   */
  private void prepare(AudioItem item) {
    release();
    if (item == null) {
      stop();
      return;
    }
    playerItem = item;
    nowPlayingText = item.title;
    setState(PlaybackState.Preparing);
    setNowPlayingText(item.title);
    broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      String copy = item.isAsset() ? null : getCachedPath(item);
      if (item.isAsset()) {
        String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
        AssetFileDescriptor afd = getAssets().openFd(path);
        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
      } else if (copy != null) {
        player.setDataSource(copy);
      } else {
        streaming = true;
        player.setDataSource(item.uri);
      }
      player.prepareAsync();
    } catch (IOException e) {
      failed();
    }
  }

  /**
   * @return the path of the copy that AudioCacheService keeps of the track, in the cache map of
   *     the playlist's screen ("AudioNNNNNN_cache.dat"), or null
   */
  private String getCachedPath(AudioItem item) {
    if (playlist.ownerClassName == null) return null;
    String owner = playlist.ownerClassName.substring(playlist.ownerClassName.lastIndexOf('.') + 1);
    AudioCacheMap map = AudioCacheService.findMap(owner + "_cache.dat");
    return map != null && map.isDownloaded(item.uri) ? map.getPath(item.uri) : null;
  }

  private void release() {
    if (player != null) player.release();
    player = null;
    playerItem = null;
    prepared = false;
    streaming = false;
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    prepared = true;
    if (state == PlaybackState.Preparing) {
      player.start();
      setState(PlaybackState.Playing);
    }
  }

  /** Moves on by the playlist's shuffle and repeat rules; past the last track OFF stops. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    AudioItem next = null;
    retryCount = 0;
    if (playlist != null) {
      playlist.next(Playlist.AdvanceReason.AUTOMATIC);
      next = playlist.getCurrentItem();
    }
    prepare(next);
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    failed();
    return true;
  }

  /** Tries the track again, up to MAX_RETRIES times; then stops and broadcasts the error. */
  private void failed() {
    AudioItem item = playerItem;
    if (retryCount < MAX_RETRIES) {
      retryCount++;
      prepare(item);
    } else {
      stop();
      Intent intent = broadcast(BROADCAST_ERROR);
      intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, item.title));
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Sets the state on the service and its playlist and broadcasts it. The service is in the
   * foreground while it plays, with a notification that opens the playlist's screen.
   */
  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) playlist.playerState = newState;
    Intent intent = broadcast(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    broadcastManager.sendBroadcast(intent);
    if (newState == PlaybackState.Playing) {
      startForeground(R.id.audio_playback_notification, buildNotification());
    } else if (newState != PlaybackState.Preparing) {
      stopForeground(newState == PlaybackState.Stopped);
    }
  }

  private void setNowPlayingText(String text) {
    nowPlayingText = text != null ? text : "";
    Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
    broadcastManager.sendBroadcast(intent);
  }

  private static Intent broadcast(String action) {
    Intent intent = new Intent(action);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    return intent;
  }

  private Notification buildNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_playback")
        .setContentTitle(nowPlayingText)
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    if (playlist.ownerClassName != null) {
      Intent open = new Intent().setClassName(this, playlist.ownerClassName)
          .putExtra("fromNotification", true);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, open, 0));
    }
    return builder.build();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel("audio_playback",
          getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    release();
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }
}
