/*
 * Runs an audio playlist screen: it gets a playlist either built straight from resource arrays or
 * loaded and expanded by a playlist manager service, binds to a playback service and a cache
 * service, and mirrors playback in a list, seek bar, time labels and play/pause buttons. Local
 * broadcasts from the manager replace the playlist, and broadcasts from the player drive the
 * controls. Binding and receiver registration happen in onStart and are undone in onStop, so the
 * service fields can be null while the screen is stopped. Shuffle and repeat modes live in shared
 * preferences, and context-menu actions set tracks as sounds after permission checks.
 */
package com.pelbenia.acd;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity for playing audio
 */
public class Audio454071 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
                PlaylistAdapter.TrackContextMenuListener
{
  //
  // Constants

  private static final String PLAYLIST_FILENAME = "Audio454071_playlist.json";
  /**
   * Merged into the cache service each time it connects, before CACHE_DATAFILENAME is made its
   * current file.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";

  // these are used internally as keys to store state in shared prefs
  private static final String LIST_INDEX_KEY = "listIndex";
  /**
   * This key and PLAYER_STATE_KEY are written next to LIST_INDEX_KEY by savePlaylistPosition, into
   * the activity's own preferences from getPreferences(0), not into the shared file returned by
   * getPrefs.
   */
  private static final String CURRENT_TRACK_KEY = "currentTrack";
  private static final String PLAYER_STATE_KEY = "playerState";
  /**
   * The repeat and shuffle keys belong to the shared file from getPrefs and hold enum names.
   * loadRepeatMode and loadShuffleMode parse those names back with valueOf.
   */
  private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
  private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";


  //
  // Inner classes

  // asynctask to do queries from the cache service and then update the recycler view on the UI thread
  final class CacheRefreshTask extends AsyncTask
  {
    /**
     * Outer activity whose playlist and services the task reads. doInBackground dereferences it
     * before anything else, so it has to be assigned before the task is executed.
     */
    Audio454071 activity;

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the player, and
     * returns true if any record was changed so that onPostExecute knows to redraw the list. With
     * a playback service it also restarts queued downloads and marks the current track as playing,
     * streaming or paused. Without one it only checks files. Both loops stop between items once
     * the task is cancelled.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Set to true whenever a cache record is modified. It is returned boxed as a Boolean and is
      // the only result the task produces.
      boolean ret = false;

      if (activity.playlist != null && activity.audioCacheService != null)
      {
        // When caching is not allowed, deviceHasFile stays false in the checks below. Every pinned
        // record is then unpinned, and every DOWNLOADED record is reset to NONE, as if its file
        // had vanished.
        boolean useCache = CachePolicy.isCacheAllowed();
        // This flag only controls whether QUEUED records are handed to download. The file checks
        // run whatever its value.
        boolean useQueue = CachePolicy.isDownloadAllowed();
        if (activity.audioService != null)
        {
          // The service's current item only matters if the service is playing this same playlist.
          // Otherwise an empty item is compared, so isCurrentTrack is worked out against that
          // empty item.
          boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          // isCancelled is part of the loop condition, so the cancel(true) that onStop sends ends
          // a long scan between two items rather than after the whole list.
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            // A null entry is skipped and the scan goes on, so one bad slot does not stop the
            // others from being reconciled.
            if (item == null) continue;
            String uri = item.uri;
            boolean isCurrentTrack = item.isSameTrack(playingItem);

            // Items with no cache record skip all reconciliation, but they can still get a
            // playback state written by the current-track block further down.
            if (activity.audioCacheService.contains(uri))
            {
              CacheItem cacheInfo = activity.audioCacheService.getItem(uri);
              // A true downloaded flag marks a pinned record. A pinned record whose file cannot be
              // found is unpinned, and ret is set so that the row is redrawn.
              if (cacheInfo.downloaded)
              {
                // pinned, check if the file is still on the device
                boolean deviceHasFile = false;
                if (useCache)
                {
                  if (activity.audioCacheService != null && cacheInfo != null)
                  {
                    // A record only counts as present on the device when its file name is
                    // non-empty and the path that the cache service builds from that name exists.
                    String dataFilePath = cacheInfo.fileName;
                    if (dataFilePath != null && dataFilePath.length() > 0)
                    {
                      String filename = activity.audioCacheService.getPath(dataFilePath);
                      File file = new File(filename);
                      if (file.exists())
                      {
                        deviceHasFile = true;
                      }
                    }
                  }
                }
                if (!deviceHasFile)
                {
                  // pinned, and don't have the file on the device, so un-pin
                  activity.audioCacheService.setDownloaded(uri, false);
                  ret = true;
                }
              }
              else
              {
                // An unpinned record in DOWNLOADED state is settled either way: it is pinned when
                // its file exists and reset to NONE when it does not. ret is set in both branches,
                // so the list redraws after this case.
                if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean deviceHasFile = false;
                  if (useCache)
                  {
                    if (activity.audioCacheService != null && cacheInfo != null)
                    {
                      String dataFilePath = cacheInfo.fileName;
                      if (dataFilePath != null && dataFilePath.length() > 0)
                      {
                        String filename = activity.audioCacheService.getPath(dataFilePath);
                        File file = new File(filename);
                        if (file.exists())
                        {
                          deviceHasFile = true;
                        }
                      }
                    }
                  }
                  if (deviceHasFile)
                  {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  ret = true;
                }
              }

              // Queued records start downloading only when downloads are allowed, and only for
              // items marked cacheable that are not live streams. Other queued records stay
              // queued.
              CacheItem.CacheState state = cacheInfo.state;
              if (useQueue && state == CacheItem.CacheState.QUEUED)
              {
                if (item.isCacheable() && !item.type.isLiveStream())
                {
                  activity.audioCacheService.download(item.uri);
                }
              }
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
              {
                // A record still marked PLAYING or STREAMING for a track the service is not on is
                // set to STOPPED, so stale active states from earlier playback are cleared.
                if (!isPlayingThisPlaylist || !isCurrentTrack)
                {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  ret = true;
                }
              }
            }
            // For the service's current track, the record copies the live playback state. A
            // service that is neither playing nor paused leaves the record as it is.
            if (isPlayingThisPlaylist && isCurrentTrack)
            {
              if (activity.audioService.isPlaying())
              {
                if (activity.audioService.isStreaming())
                {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                }
                else
                {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
              }
              else if (activity.audioService.isPaused())
              {
                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
              }
              else
              {
                // Skips the ret = true below, because nothing was written for this track.
                continue;
              }
              ret = true;
            }
          }
        }
        else
        {
          // Without a playback service only the pin and file checks run. Queued downloads and
          // playback states are left untouched until a later run that has a service.
          int size = activity.playlist.size();
          for (int i = 0; i < size && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            if (activity.audioCacheService.contains(uri))
            {
              CacheItem cacheInfo = activity.audioCacheService.getItem(uri);
              if (cacheInfo.downloaded)
              {
                // pinned, check if the file is still on the device
                boolean deviceHasFile = false;
                if (useCache)
                {
                  if (activity.audioCacheService != null && cacheInfo != null)
                  {
                    String dataFilePath = cacheInfo.fileName;
                    if (dataFilePath != null && dataFilePath.length() > 0)
                    {
                      String filename = activity.audioCacheService.getPath(dataFilePath);
                      File file = new File(filename);
                      if (file.exists())
                      {
                        deviceHasFile = true;
                      }
                    }
                  }
                }
                if (!deviceHasFile)
                {
                  // pinned, and don't have the file on the device, so un-pin
                  activity.audioCacheService.setDownloaded(uri, false);
                  ret = true;
                }
              }
              else
              {
                if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean deviceHasFile = false;
                  if (useCache)
                  {
                    if (activity.audioCacheService != null && cacheInfo != null)
                    {
                      String dataFilePath = cacheInfo.fileName;
                      if (dataFilePath != null && dataFilePath.length() > 0)
                      {
                        String filename = activity.audioCacheService.getPath(dataFilePath);
                        File file = new File(filename);
                        if (file.exists())
                        {
                          deviceHasFile = true;
                        }
                      }
                    }
                  }
                  if (deviceHasFile)
                  {
                    activity.audioCacheService.setDownloaded(uri, true);
                  }
                  else
                  {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  ret = true;
                }
              }
            }
          }
        }
      }

      return ret;
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // The result is the Boolean from doInBackground. The list is redrawn only when something
      // changed and the task was not cancelled in the meantime.
      Boolean changed = (Boolean)result;
      if (!isCancelled() && changed)
      {
        if (activity.playlistView != null)
        {
          RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
          if (adapter != null)
          {
            // A full data-set refresh is used because any number of rows may have changed their
            // cache or playback state.
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected final void onCancelled()
    {
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Turns broadcasts from the playback service into UI updates. It is registered in onStart and
   * unregistered in onStop, so it only acts while the activity is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String broadcastAction = intent.getAction();
      // Broadcasts are dropped unless the service is on this activity's playlist. Playback started
      // from another list therefore cannot change this screen's title, buttons or seek bar.
      if (!isPlayingThisPlaylist()) return;
      if ("com.pelbenia.acd.broadcast.STATE_CHANGED".equals(broadcastAction))
      {
        String stateStr = intent.getStringExtra("com.pelbenia.acd.extra.STATE");
        intent.getIntExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
        // valueOf throws when the extra is missing or is not a PlaybackState name, so any sender
        // of STATE_CHANGED has to include a valid state string.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state)
        {
          // Preparing shows the service's now-playing text and the pause button, and resets the
          // bar and time label to zero before the first position broadcast arrives.
          case Preparing:
          {
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlink();
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          }
          case Stopped:
          {
            // onStop drops the seekBar reference, so it may need to be looked up again here.
            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlink();
            // The title is blanked only when it shows something other than the no_track text. A
            // no_track message therefore stays visible after a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          }
          case Playing:
          {
            // refreshPlaybackUi also reads the duration and position and starts the progress
            // updater, which repeats every second while playing.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlink();
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            // Paused makes the current time blink until a Preparing, Stopped or Playing state
            // calls stopBlink.
            startBlink();
            break;
          }
          default:
            break;
        }
        // always refresh the cache pins
        RecyclerView.Adapter playlistViewAdapter = playlistView.getAdapter();
        // The adapter is notified after every state change so that each row reflects the new
        // playback state.
        if (playlistViewAdapter != null)
        {
          playlistViewAdapter.notifyDataSetChanged();
        }
      }
      else if ("com.pelbenia.acd.broadcast.POSITION_CHANGED".equals(broadcastAction))
      {
        if (seekBar != null)
        {
          // The position uses the same units as the seek bar's maximum, which refreshPlaybackUi
          // sets from getDuration, so it can be passed straight to setProgress.
          int position = intent.getIntExtra("com.pelbenia.acd.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcastAction))
      {
        String nowPlayingText = intent.getStringExtra("com.pelbenia.acd.extra.NOW_PLAYING_TEXT");
        // An empty or missing text falls back to the no_track string.
        if (nowPlayingText == null || nowPlayingText.length() == 0)
        {
          nowPlayingText = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
        {
          // when stopped, don't change the text if we already have a text
          if (statusText != null && !statusText.equals(getString(R.string.no_track)))
          {
            // While the player is stopped, an incoming text replaces an existing real title with
            // an empty string. Only the no_track placeholder, or a null title, is overwritten with
            // the new text.
            nowPlayingText = "";
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.pelbenia.acd.broadcast.TRACK_CHANGED".equals(broadcastAction))
      {
      }
      else if ("com.pelbenia.acd.broadcast.ERROR".equals(broadcastAction))
      {
        // Only a non-null error message replaces the title. Buttons and seek bar keep their
        // current state.
        String errMsg = intent.getStringExtra("com.pelbenia.acd.extra.ERROR_MESSAGE");
        if (errMsg != null)
        {
          setTrackTitle(errMsg);
        }
      }
    }
  }

  /**
   * Handles replies from the playlist manager. A loaded or expanded playlist replaces the local
   * one and is synced to the service, a missing saved playlist triggers an expansion, and an
   * expansion error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String broadcastAction = intent.getAction();
      if ("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcastAction))
      {
        // Must be computed before playlist is replaced, because it compares the service with the
        // old list. A service that has no playlist at all also counts as playing this one.
        boolean wasPlayingThisPlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // Modes are read from preferences rather than taken from the loaded list, so the user's
        // last choice is applied on top of whatever was stored with the playlist.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // retrieve the playlist
        Playlist newPlaylist = Audio454071_PlaylistManager.getCurrentPlaylist();
        // The manager hands the playlist over through a static accessor rather than through the
        // intent, so it is read in response to the broadcast.
        if (newPlaylist != null)
        {
          // replace the local playlist
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // At this point playlist already holds the new list, so the isEqualTo check inside
          // syncServicePlaylist compares the service's copy with the new playlist.
          syncServicePlaylist(playlist);
          // update ui
          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          // Saves at once, so the file now holds the playlist with the preference modes applied.
          sendSavePlaylist();
          if (wasPlayingThisPlaylist)
          {
            // Only when the service was on this playlist, or had none, is it pointed at the new
            // list and its retry count reset.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          refreshPlaybackUi();
          // refreshPlaybackUi does not start the blinking, so a service paused on this playlist
          // gets it started here after the list is replaced.
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
          {
            startBlink();
          }
        }
      }
      else if ("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcastAction))
      {
        // No saved playlist was loaded, so it is rebuilt from the resource arrays through an
        // expansion, which also starts the refresh animation.
        expandPlaylist();
      }
      else if ("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcastAction))
      {
        // expand was done. so replace the local playlist with the new one
        boolean wasPlayingThisPlaylist = audioService != null &&
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        // retrieve the new playlist
        Playlist newPlaylist = Audio454071_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null)
        {
          // Same replacement as for a loaded playlist, except that no save is sent here, because
          // expandPlaylist already asked the manager to save after expanding.
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(loadShuffleMode());
          updateRepeatIndicator(loadRepeatMode());
          if (wasPlayingThisPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        // The refresh animation stops even when no playlist came back, since the expansion has
        // ended either way.
        stopRefreshProgress();
      }
      else if ("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction))
      {
        // do nothing
      }
      else if ("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.ERROR".equals(broadcastAction))
      {
        String statusStr = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS");
        if (statusStr != null)
        {
          // valueOf throws on any status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status)
          {
            case ERROR_LOADING:
            case ERROR_SAVING:
            {
              // do nothing
              break;
            }
            // Only expansion errors end the refresh animation started by expandPlaylist. Load and
            // save errors leave the UI unchanged.
            case ERROR_EXPANDING:
            {
              stopRefreshProgress();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }


  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String broadcastAction = intent.getAction();
      if ("com.pelbenia.acd.SetRingtoneService.RINGTONE_SET".equals(broadcastAction))
      {
      }
      else if ("com.pelbenia.acd.SetRingtoneService.ERROR".equals(broadcastAction))
      {
      }
    }
  }



  //
  // Private data

  private static boolean initialFlag = true;
  private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

  /**
   * Body of the track info dialog. It is created in onCreateDialog, filled in onPrepareDialog, and
   * read by onSaveInstanceState for its scroll offset.
   */
  private View trackInfoView;
  /**
   * Made the cache service's current file on every connect, after CACHE_FILENAME has been merged
   * in.
   */
  private static final String CACHE_DATAFILENAME = "Audio454071_cache.dat";

  private int toolbarColor;
  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  // url of the last status page that failed to load
  volatile String lastBadHtml;
  /**
   * State of the track info dialog. It is kept in fields and in the saved bundle, so that after
   * recreation the dialog can be rebuilt with the same texts and scroll offset.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Read from the podcast preferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The list shown in the UI. After onServiceConnected it may be the very object the service
   * plays, because the service's copy is adopted when both describe the same playlist.
   */
  private Playlist playlist;
  private boolean retainingInstance;

  /**
   * Set by playerConnection once the bind completes and cleared in onDestroy. It is null until the
   * first connect, which is why most uses check it first.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;

  // the ui elements
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * -1 means the name id has not been looked up yet. onCreate resolves it once, and the share
   * fallbacks pass it to AppInfo.getAppName.
   */
  int appNameId = -1;

  // which context menu and action bar entries are offered
  private boolean ringtoneMenuEnabled = true;
  /**
   * These flags are checked both when the context menu is built and again when an entry is chosen.
   */
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;

  // if autoplaytrack is >= 0, start playing that track after initialization is complete
  private int autoPlayTrack = -1;
  /**
   * autoPlayTrack is read from the launching intent only on a fresh start. It is used and reset to
   * -1 by whichever of refreshPlaylistView or onServiceConnected first runs with a playlist and a
   * service. autoPlayPending asks for track 0 instead and is cleared once it has been acted on.
   */
  private boolean autoPlayPending;

  // playlist expander to use on restart
  private boolean playlistExpandable;

  // menu item to animate while refreshing
  private MenuItem refreshItem;
  /**
   * True when a refresh animation was asked for before the options menu existed.
   * onCreateOptionsMenu starts the animation once refreshItem is known, and the flag survives
   * recreation through the saved bundle.
   */
  private boolean progressPending;
  /**
   * Whether the options menu keeps its refresh entry. It is set for expandable playlists and saved
   * across recreation.
   */
  private boolean needRefresh;

  // the ringtone type and track waiting for a permission
  private int pendingType = -1;
  /**
   * Together with pendingType, this carries a set-as-sound request across the rationale dialog,
   * the system settings screen and the permission callback; -1 means nothing is pending.
   * pendingType holds the context-menu group 1 to 3, not a RingtoneManager constant.
   */
  private int pendingTrack = -1;

  /**
   * Cancelled and dropped in onStop.
   */
  private CacheRefreshTask cacheTask;
  // for posting to ui thread
  private final Handler handler = new Handler();
  /**
   * Recorded once in onCreate from the default display.
   */
  private int displayRotation = -1;

  // status
  private String statusText;
  /**
   * One Toast is reused by showToast, so each new message replaces the text of the previous one
   * instead of queuing another toast.
   */
  private Toast toast = null;
  /**
   * Each blink tick applies this flag to the time view and then flips it, so two ticks make one
   * full blink.
   */
  private boolean blinkVisible = false;

  // colors for the ui (tuned by toolbar color)
  private int activeColor = 0xdfffffff;
  /**
   * Both colors are replaced by applyThemeColors. inactiveColor may become a variant derived from
   * activeColor by the toolbar theme.
   */
  private int inactiveColor = 0xdfffffff;

  /**
   * Stops onStart from binding a second time while a bind is still in flight. onStop clears both
   * flags after unbinding.
   */
  private boolean bindRequested = false;
  private boolean serviceBound = false;
  /**
   * On connect it takes the service, redraws the playback UI and reconciles the two playlists. A
   * service with an empty playlist gets the UI list, a service on the same playlist lends its copy
   * to the UI, and any waiting auto play then starts.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // we have bound to a local service, so get the service instance from the binder
      ServiceBinder myBinder = (ServiceBinder)binder;
      audioService = (AudioService)myBinder.serviceRef.get();
      serviceBound = true;
      // see if we're playing the current playlist
      refreshPlaybackUi();
      if (audioService != null && isPlayingThisPlaylist())
      {
        if (audioService.getState() == AudioService.PlaybackState.Paused)
        {
          startBlink();
        }
      }
      // if the service has no playlist, give it the one from ui
      if (playlist != null && audioService != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A null or empty service playlist means nothing is queued there, so the UI list is handed
        // over with auto play turned off.
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
        }
        else
        {
          // the service plays the same list, so use its copy in the ui
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            // From here the UI field and the adapter hold the same object as the service, so
            // changes to index or order made on it are seen on both sides.
            playlist = servicePlaylist;
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // if auto-playing, play it
        if (autoPlayTrack >= 0)
        {
          // Auto play waits until here when refreshPlaylistView ran before the bind. Unlike that
          // path, it plays without checking whether the service is busy with another list.
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      // The indicators are redrawn from preferences, which both loaders read before any other
      // source.
      updateShuffleIndicator(loadShuffleMode());
      updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0)
    {
      // called when disconnecting from the service
      serviceBound = false;
    }
  };

  /**
   * Together with cacheConnection, this tracks the cache service binding. onStop clears it when
   * unbinding.
   */
  private boolean cacheBound;
  private CacheBinding pendingHelper;
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder)
    {
      // we have bound to a local service, so get the service instance from the binder
      ServiceBinder myBinder = (ServiceBinder)binder;
      audioCacheService = (AudioCacheService)myBinder.serviceRef.get();
      cacheBound = true;
      // set the cache filenames
      audioCacheService.mergeFile(CACHE_FILENAME);
      // This runs on every reconnect, so the merge and the choice of current file repeat each time
      // the activity binds.
      audioCacheService.setCurrentFile(CACHE_DATAFILENAME);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className)
    {
      // called when disconnecting from the service
      cacheBound = false;
      pendingHelper = null;
    }
  };


  //
  // events

  // for blinking the time indicator
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The time view may not have been looked up yet, because setCurrentTime finds it lazily.
      // Until then the tick does nothing and the flag does not flip.
      if (currentTimeView != null)
      {
        // toggle visibility
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
            View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // and for updating the progress bar
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      // Returning without posting again ends the update loop when there is no service.
      if (audioService == null)
      {
        return;
      }

      if (seekBar != null)
      {
        // A position of -1 means none is available. The bar is then given -1, which SeekBar clamps
        // to its minimum, and the label shows 0:00.
        int position = -1;
        position = audioService.getPosition();
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }
        // Posts itself again one second later only while playing, so a pause or stop ends the loop
        // until refreshPlaybackUi starts it again.
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };


  //
  // ui

  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
  {
    // Applies the mode to the UI playlist and to the service's playlist, stores it under
    // PLAYLIST_MODE_KEY, and shows the toast. A null or empty message shows no toast.
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null)
    {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      // reshuffle the player's playlist unless it is an identical copy of the ui playlist
      servicePlaylist.shuffleMode = shuffleMode;
      // When isEqualTo reports that the service list matches the UI list, it is not shuffled here.
      // This keeps a list shared with the UI, or identical to it, from being shuffled a second
      // time after the shuffle above.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
          (playlist == null || !servicePlaylist.isEqualTo(playlist)))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(shuffleMode);
    // store mode in local preferences
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      if (ed != null)
      {
        ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
        // commit writes synchronously and returns only once the value is stored.
        ed.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }


  /**
   * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. Both repeat modes
   * are tinted with activeColor and OFF with inactiveColor. The final setColorFilter replaces the
   * primary-color filter set in the ALL_TRACKS branch.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null)
    {
      int color = inactiveColor;
      switch (mode)
      {
        case OFF:
        {
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        }
        case ONE_TRACK:
        {
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        }
        case ALL_TRACKS:
        {
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        }
        default:
        {
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Unlike shuffle, the repeat mode reaches the service through its setRepeatMode rather than by
   * changing the service's playlist object. It is then stored under REPEAT_MODE_KEY.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(REPEAT_MODE_KEY, mode.name());
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0)
    {
      showToast(toastMessage);
    }
  }


  /**
   * Both buttons share one listener, which tells them apart by its which argument. Dismissing with
   * back or an outside tap goes to cancelListener instead.
   */
  private void showConfirmDialog(String confirmationMessage,
      DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(confirmationMessage)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  /**
   * An empty or null text shows nothing. Otherwise the shared Toast gets the new text and is shown
   * again.
   */
  private void showToast(String text)
  {
    if (text == null || text.length() == 0) return;
    if (toast == null)
    {
      toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    }
    if (toast != null)
    {
      toast.setText(text);
      toast.show();
    }
  }

  /**
   * statusText is updated even when the view is missing, so later checks against no_track still
   * see the latest title.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(title);
    }
  }

  /**
   * Example: title "Song", album "A", artist "B" and year "1999" give "Song (A, B, 1999)". Artist
   * and year alone give "Song (B, 1999)". URL items append their uri after a space. With no title
   * only the uri is used, and a non-empty result is wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem item)
  {
    String desc = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String album = item.album;
        boolean hasAlbum = (album != null && album.length() > 0);
        String artist = item.artist;
        boolean hasArtist = (artist != null && artist.length() > 0);
        String year = item.year;
        boolean hasYear = (year != null && year.length() > 0);
        if (hasAlbum || hasArtist || hasYear)
        {
          desc = title + " (";
          if (hasAlbum)
          {
            desc = desc + album;
            if (hasArtist)
            {
              desc += ", " + artist;
            }
            if (hasYear)
            {
              desc += ", " + year;
            }
          }
          else if (hasArtist)
          {
            desc += artist;
            if (hasYear)
            {
              desc += ", " + year;
            }
          }
          else if (hasYear)
          {
            desc += year;
          }
          desc += ")";
        }
        else
        {
          desc = title;
        }
        if (item.isUrl())
        {
          String uri = item.uri;
          if (desc.length() > 0)
          {
            desc += " ";
          }
          desc += uri;
        }
      }
      else
      {
        final String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          desc = item.uri;
        }
      }
    }
    // Only a non-empty description is wrapped in listening_to. An empty result is returned as it
    // is, so that callers can put in their own fallback.
    return desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;
  }


  /**
   * Stores the first fully visible row so that refreshPlaylistView can scroll back to it. -1, when
   * no row is fully visible, is stored as 0.
   */
  private void savePlaylistPosition()
  {
    if (layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) listIndex = 0;

      SharedPreferences prefs = getPreferences(0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(LIST_INDEX_KEY, listIndex);  // value to store
          if (playlist != null)
          {
            // The player state is stored by enum name and the current track as a plain index.
            editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * A newColor of -1 means the toolbar theme's text color is used. If there is no toolbar theme in
   * that case, activeColor keeps its previous value. inactiveColor starts equal to activeColor and
   * is replaced by the theme's inactive variant when a toolbar theme exists.
   */
  private void applyThemeColors(int newColor)
  {
    int toolbarTheme;
    if (newColor == -1)
    {
      toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        newColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
        activeColor = newColor;
      }
    }
    else
    {
      activeColor = newColor;
    }
    inactiveColor = activeColor;
    toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme),
          activeColor);
    }

    // enforce colors
    ImageView image = (ImageView)findViewById(R.id.play);
    // The transport buttons and time and title labels get activeColor. The shuffle and repeat
    // indicators start at inactiveColor until their update methods tint them again.
    if (image != null)
    {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.pause);
    if (image != null)
    {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text;
    text = (TextView)findViewById(R.id.track_title);
    if (text != null)
    {
      text.setTextColor(activeColor);
    }
    text = (TextView)findViewById(R.id.time_current);
    if (text != null)
    {
      text.setTextColor(activeColor);
    }
    image = (ImageView)findViewById(R.id.prev);
    if (image != null)
    {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.next);
    if (image != null)
    {
      image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_shuffle);
    if (image != null)
    {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView)findViewById(R.id.indicator_repeat);
    if (image != null)
    {
      image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    text = (TextView)findViewById(R.id.time_total);
    if (text != null)
    {
      text.setTextColor(activeColor);
    }
  }



  //
  // helpers

  // check if we have write settings permission
  private boolean canWriteSettings()
  {
    // Below API 23 there is no runtime check for this permission, so true is returned.
    if (Build.VERSION.SDK_INT >= 23)
    {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  // set the track as either ringtone, notification or alarm sound
  private void setAsRingtoneType(int index, int type)
  {
    // type here is a RingtoneManager constant, not the group number 1 to 3. The checks run in
    // order: external storage mounted, valid index, not a live stream, and telephony present for
    // ringtones. Each failure shows its own toast and stops. On success the item, the playlist
    // folder and the type go to the ringtone service.
    boolean externalStorageAvailable = false;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      externalStorageAvailable = true;
    }
    if (!externalStorageAvailable)
    {
      String typeName = getTypeLabel(type);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName),
          Toast.LENGTH_LONG).show();
      return;
    }


    if (playlist != null)
    {
      AudioItem item = null;
      if (playlist.isValidIndex(index))
      {
         item = playlist.getItem(index);
      }
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          String typeName = getTypeLabel(type);
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
              Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
        {
          // can't set ringtone - no phone service available
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        // launch the service which will set it
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelbenia.acd.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      }
      else
      {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * The view is cached after the first lookup. onStop does not drop it, unlike trackTitleView and
   * seekBar.
   */
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  // only allow setting of ringtone on phone
  private boolean hasPhoneService()
  {
    // A missing TelephonyManager counts as phone service, so only PHONE_TYPE_NONE blocks the
    // ringtone entry.
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (manager != null)
    {
      return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return true;
  }

  /**
   * True for any non-null uri that differs from the last failed one, including when nothing has
   * failed yet and lastBadHtml is null.
   */
  private boolean isNewBadHtml(String html)
  {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Expanding the refresh item's action view shows the progress. Without a menu, the request is
   * parked in progressPending for onCreateOptionsMenu.
   */
  private void startRefreshProgress()
  {
    boolean pending;
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    else
    {
      // menu not created yet, start the progress once it is
      pending = true;
    }
    progressPending = pending;
  }

  private void stopRefreshProgress()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressPending = false;
  }

  /**
   * The playlist object is registered with the manager before the service is started, because the
   * intent carries only the file name.
   */
  private void sendSavePlaylist()
  {
    Intent intent = new Intent("com.pelbenia.acd.Audio454071.PlaylistManager.action.SAVE", null, this,
        Audio454071_PlaylistManager.class);
    intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // give the playlist manager a reference to the object to save
    Audio454071_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }


  /**
   * Builds a playlist from the expander settings, with this activity's id, modes and owner class,
   * and registers it with the manager. The intent passes the ids of the resource arrays that
   * describe the tracks. SAVE_AFTER_EXPANDING asks for the result to be written to
   * PLAYLIST_FILENAME.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.pelbenia.acd.Audio454071.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio454071_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // Same id as the one used for the static build in onCreate.
    expander.id = "Audio454071/playlist_879657_739462_454071";
    expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    expander.shuffleMode = loadShuffleMode();
    expander.repeatMode = loadRepeatMode();
    // the fully-qualified class name identifies this playlist provider
    expander.ownerClassName = getClass().getName();
    // give the playlist manager a reference to the new playlist
    Audio454071_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454071_track_files);
    intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454071_track_titles);
    intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio454071_track_descriptions);
    intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454071_track_types);
    intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The animation stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
    startRefreshProgress();
  }

  /**
   * ageInMillisecs is sent as the manager's maximum age. onCreate passes 86400000, which is 24
   * hours, in the normal case and 0 while track info is shown or being restored; onRestart passes
   * 86400000.
   */
  private void schedulePlaylistLoad(long ageInMillisecs)
  {
    Intent intent = new Intent("com.pelbenia.acd.Audio454071.PlaylistManager.action.LOAD", null, this,
        Audio454071_PlaylistManager.class);
    intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillisecs);
    startService(intent);
  }

  // hand a new playlist to the service, keeping the service's current track and player state
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist oldServicePlaylist = audioService.getPlaylist();
      if (oldServicePlaylist != null)
      {
        Playlist.validate();
        // A service list that differs from the UI list gets its current track carried over only if
        // it is a copy of the same playlist as newPlaylist. A different playlist leaves the
        // service untouched.
        if (!oldServicePlaylist.isEqualTo(playlist))
        {
          if (!oldServicePlaylist.isSamePlaylist(newPlaylist))
          {
            // Returning before setPlaylist means a service playing some other playlist keeps it.
            return;
          }
          // try to set new index
          int trackIndex = oldServicePlaylist.getCurrentIndex();
          // The old index is used only if it still points at the service's current item. Otherwise
          // that item is searched for in the new list, first as an item and then by uri.
          if (trackIndex == -1 ||
              !AudioItem.areSame(oldServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
          {
            // can't simply match up the index of both playlists, so find where the track ended up in the new one
            AudioItem oldCurrentItem = audioService.getCurrentItem();
            if (oldCurrentItem != null)
            {
              trackIndex = newPlaylist.indexOf(oldCurrentItem);
              if (trackIndex == -1)
              {
                trackIndex = newPlaylist.indexOfUri(oldCurrentItem.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          // Example: the service's current item now sits at index 5 of the new list, so indexOf
          // returns 5 and the new list's current index becomes 5. If neither search finds it, -1
          // fails isValidIndex and the index stays as the new list had it.
          if (newPlaylist.isValidIndex(trackIndex))
          {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // copy the state from the old player to the new one
        newPlaylist.playerState = audioService.getState();
      }
      // update the service
      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist. It then scrolls
   * to the saved row and handles any waiting auto play request.
   */
  private void refreshPlaylistView()
  {
    if (playlistView == null) return;
    if (playlistView.getAdapter() == null)
    {
      // create the adapter & point it at the playlist
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
          playlist, R.layout.audio_list_row_audio454071);
      playlistView.setAdapter(adapter);
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }

    // update the playlist position to match the position saved in preferences
    SharedPreferences prefs = getPreferences(0);
    if (prefs != null)
    {
      int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // auto play, unless the service is busy with this playlist
    if (playlist != null && audioService != null)
    {
      // Auto play only starts on a stopped service, or on one paused on another playlist. A
      // service that is playing, or paused on this list, keeps going, and the request is dropped
      // either way. With no service yet, the request waits for onServiceConnected.
      if (autoPlayTrack >= 0)
      {
        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlayingThisPlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending)
      {
        boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() ||
            (audioService.isPaused() && !isPlayingThisPlaylist))
        {
          playTrack(0);
        }
        autoPlayPending = false;
      }
    }
  }

  /**
   * Marks the track as current, gives the service this playlist and sends the play action with the
   * index. If the service is not bound yet, it binds with the same intent and the UI is refreshed
   * from onServiceConnected instead.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    // When the adapter gives no item for the position, nothing is sent to the service, although
    // the playlist's current index has already been moved above.
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoPlay(false);

      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", position);
      startService(startIntent);
      // trigger a refresh to update the title, seek bar, time, etc
      trackTitleView = null;
      // With trackTitleView cleared just above, refreshPlaybackUi treats the title as unset and
      // fetches the now-playing text again.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlaybackUi();
      }
    }
  }


  /**
   * The named file that holds the shuffle and repeat modes. Unlike getPreferences(0), it is not
   * tied to this activity's class name.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.exampledev.acd.AudioActivity", 0);
  }

  /**
   * The stored name is parsed with valueOf and defaults to OFF when nothing is stored. The
   * playlist and service fallbacks are only reached when no preferences object comes back, since
   * valueOf never returns null.
   */
  private Playlist.RepeatMode loadRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode mode = null;
    if (prefs != null)
    {
      String modeStr = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeStr);
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same pattern as loadRepeatMode, with SEQUENTIAL as the default when nothing is stored.
   */
  private Playlist.ShuffleMode loadShuffleMode()
  {
    SharedPreferences prefs = getPrefs();
    Playlist.ShuffleMode mode = null;
    if (prefs != null)
    {
      String modeStr = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeStr);
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Returns audio_event.
   */
  private static String eventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Maps RingtoneManager types to labels used in error toasts. Any other value throws
   * IllegalArgumentException, so callers pass only the three types.
   */
  private String getTypeLabel(int type)
  {
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * False whenever either side is missing, so a true result also guarantees that audioService is
   * non-null, which the prev and next handlers rely on.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null && playlist != null &&
      playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Redraws the playback controls from the service. Without a service, or when the service plays
   * another list, it resets to an idle no_track display. Otherwise it sets the bar's maximum and
   * position, fills in the title if it is unset, starts the progress loop while playing, and
   * installs the seek listener.
   */
  private void refreshPlaybackUi()
  {
    // The seek bar is looked up anew here because onStop drops the reference.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar == null) return;
    if (audioService == null || !isPlayingThisPlaylist())
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();
      RecyclerView.Adapter playlistViewAdapter = playlistView.getAdapter();
      if (playlistViewAdapter != null)
      {
        playlistViewAdapter.notifyDataSetChanged();
      }
      return;
    }

    seekBar.setEnabled(true);
    if (audioService.hasTrack())
    {
      // The maximum is the track duration, so positions from the service and broadcasts map
      // straight onto the bar.
      seekBar.setMax(audioService.getDuration());
      // An existing real title is kept. Only a missing view, a missing text or the no_track
      // placeholder is replaced by the service's now-playing text.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
      {
        String title = audioService.getNowPlayingText();
        setTrackTitle(title);
      }
      int position = -1;
      position = audioService.getPosition();
      String timeStr;
      if (position != -1)
      {
        seekBar.setProgress(position);
        timeStr = TimeFormatter.format(position);
      }
      else
      {
        seekBar.setProgress(0);
        timeStr = "0:00";
      }
      setCurrentTime(timeStr);

      int duration = audioService.getDuration();
      String totalString = "0:00";
      // A duration of -1 shows 0:00 as the total time.
      if (duration != -1)
      {
        totalString = TimeFormatter.format(duration);
      }
      setTotalTime(totalString);

      if (audioService.isPlaying())
      {
        // Starts the one-second loop in progressUpdater, which posts itself again while playing.
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else
    {
      seekBar.setProgress(0);
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public final void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public final void onStopTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // Only drags by the user seek. setProgress calls from the updater and from broadcasts
        // arrive with fromUser false, so they do not feed back into the service.
        if (fromUser && audioService != null)
        {
          if (isPlayingThisPlaylist())
          {
            audioService.seekTo(progress);
          }
          // The time label follows the drag even when the service has moved to another playlist
          // and no seek is sent.
          setCurrentTime(TimeFormatter.format(progress));
        }
      }
    });
    updatePlayPauseButtons(audioService.isPlaying());
  }

  /**
   * One of the two buttons is visible at a time: pause while this playlist is playing, play
   * otherwise. playing is ignored when the service is on another list.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean isPlaying = playing && isPlayingThisPlaylist();
    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      if (isPlaying)
      {
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      if (isPlaying)
      {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else
      {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and only tints it active. SEQUENTIAL resets the icon and
   * tints it inactive.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (image != null)
    {
      int color = inactiveColor;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }


  private void startBlink()
  {
    if (blinker != null)
    {
      blinker.start();
    }
  }

  /**
   * The view is forced visible because the blink may have stopped on its hidden phase. The blinker
   * is only stopped here once the time view has been looked up.
   */
  private void stopBlink()
  {
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }



  //
  // callbacks

  @Override
  public final void onItemClick(int index)
  {
    // Negative indexes are ignored; any other index is handed to playTrack.
    if (index < 0) return;
    playTrack(index);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id says which action an entry is and the item id carries the track index, and
   * onContextItemSelected reads both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   * The ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    if (playlist != null && playlist.isValidIndex(index))
    {
      AudioItem entry = playlist.getItem(index);
      if (entry != null)
      {
        menu.setHeaderTitle(entry.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhoneService())
      {
        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
        menu.add(4, index, 0,
            R.string.audio_context_menu_share);
      }
    }
  }


  //
  // abstract implementation

  @Override
  protected String getActivityTitleForAnalytics()
  {
    final int stringId = R.string.Audio454071_activity_title;
    return getString(stringId);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }


  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override protected boolean isParentReachable() {
    return parentReachability.isReachable(this, "material");
  }

  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }


  /**
   * Play and pause buttons send start intents to the service. Prev and next go to the service only
   * when it plays this list; otherwise they just move the UI playlist's current index. The
   * indicators cycle the modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play)
    {
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Plays from the UI list's current index, or from 0 when there is no list.
        playIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        eventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (audioService != null)
      {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        // Only the highlighted row moves; nothing starts playing.
        playlist.previous();
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next)
    {
      if (isPlayingThisPlaylist())
      {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null)
      {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Toggles from the stored mode rather than from the playlist field, so it works before any
      // playlist exists.
      if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat)
    {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      switch (loadRepeatMode())
      {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }


  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }


  //
  // activity lifecycle

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Sets up the views, restores dialog and refresh state, then either asks the playlist manager
    // to load or builds the playlist straight from resource arrays. Binding to the services waits
    // until onStart.
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // set the toolbar title
    setToolbarTitle(R.string.Audio454071_activity_title);

    // inflate the music controls into their view stub
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
      // stub's.
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    // now for the buttons..
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    playlistView = (RecyclerView)findViewById(R.id.recycler);
    // improves performance if changes in content don't change layout size
    playlistView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);

    if (appNameId == -1) appNameId = AppInfo.getAppNameId(this);

    // restore any saved state
    boolean restoringTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showingTrackInfo;
      // These keys must match the ones written in onSaveInstanceState, spelled exactly the same.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A saved pending item means an info fetch was interrupted. restoringTrackInfo then makes
      // the load below use a zero age instead of one day.
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // restore status text
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }
      // restore progress on the refresh menu item
      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // read the auto play request
    Intent intent = getIntent();
    // The auto play extra is read only on a fresh start, so recreation after a rotation does not
    // start the track again.
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // create or restore the playlist
    if (!Audio454071_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Nothing is loading or expanding, so this call either asks the manager to load an
      // expandable playlist or builds a fixed one now.
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio454071_track_types, R.array.Audio454071_track_files);
      if (playlistExpandable)
      {
        // an unexpanded playlist. trigger the load
        needRefresh = true;
        // Example: a normal launch sends 86400000 ms (24 hours) as the maximum age, while a launch
        // with the info dialog shown or being restored sends 0.
        schedulePlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
        // not expandable, so create it from the static arrays
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio454071/playlist_879657_739462_454071";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio454071_track_files,
            R.array.Audio454071_track_titles, R.array.Audio454071_track_descriptions,
            R.array.Audio454071_track_types);
        loaded.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        loaded.shuffleMode = loadShuffleMode();
        loaded.repeatMode = loadRepeatMode();
        // the fully-qualified class name identifies this playlist provider
        loaded.ownerClassName = getClass().getName();
        // refreshPlaylistView runs here before onStart has bound the service, so its auto play
        // step is skipped and the request waits for onServiceConnected.
        playlist = loaded.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // On a restore, the flags saved in the bundle are kept; only a fresh start works them out
      // again.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio454071_track_types, R.array.Audio454071_track_files);
        needRefresh = playlistExpandable;
      }
      // Only an expansion shows the refresh progress; a plain load does not.
      if (Audio454071_PlaylistManager.isExpanding(this))
      {
        // expanding, so show the refresh progress
        startRefreshProgress();
      }
    }


    // volume buttons control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // advertising
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);

    // remember the screen rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }

    // reset colors
    applyThemeColors(-1);
  }


  /**
   * Dialog 2 shows the collected track info and dialog 3 is an indeterminate progress shown while
   * it is fetched. Managed dialogs are created once and reused, which is why the content is filled
   * in onPrepareDialog, and dialog 3 is removed so it is built again next time.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      // track info
      case 2:
      {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.audio_context_menu_track_info)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
              // Clearing the flag tells onPrepareDialog and onSaveInstanceState that the dialog
              // has closed.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener()
          {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
              showingTrackInfo = false;
            }
          })
          .create();
      }
      // get track info - in progress dialog
      case 3:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface arg0)
          {
            // cancel any ongoing task
            if (infoTask != null)
            {
              // Cancels the fetch and clears pendingItem, so that a recreation does not restart it
              // through the restore in onCreate.
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
    }
    return super.onCreateDialog(id);
  }


  /**
   * Item whose info is being fetched. It is set before showDialog(3), saved in the bundle, and
   * cleared when a result is shown or the fetch is cancelled.
   */
  AudioItem pendingItem;
  /**
   * The running info task, kept so that the progress dialog's cancel and onDestroy can stop it.
   */
  TrackInfoTask infoTask;

  /**
   * Posts the dialog work through handler so that it runs on the UI thread whichever thread calls
   * it. It removes the progress dialog and opens the info dialog with the item's title and
   * description plus any stream metadata.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata)
  {
    infoTask = null;
    pendingItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          String curTitle = item.title;
          String message = "";
          // Null or empty metadata adds nothing, leaving only the title and description.
          if (metadata != null && metadata != ShoutcastMetadata.empty())
          {
            // Example: title Radio with song title Tune becomes Radio, two line separators, then
            // Tune.
            String sep = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
            {
              curTitle += sep + sep;
              curTitle += metadata.getSongTitle();
            }
            // A non-zero status is shown as online and zero as offline.
            message += getString(metadata.status != 0 ?
                R.string.metadata_status_online : R.string.metadata_status_offline) + sep;
            message += getString(R.string.metadata_current_listeners, metadata.currentListeners,
                metadata.uniqueListeners) + sep;
            message += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep;
            message += getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep;
            message += getString(R.string.metadata_bitrate, metadata.bitrate);
          }
          trackInfoTitle = curTitle;
          trackInfoShoutcast = message;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }


  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // advertising
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, adLayout);
  }


  @Override
  protected void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    if (blinker != null) blinker.stop();
    super.onDestroy();
  }


  @Override
  protected void onPause()
  {
    super.onPause();
    // Saved on every pause so the scroll position survives leaving the screen.
    savePlaylistPosition();
    retainingInstance = false;
  }


  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Runs before each showing. For dialog 2 it copies the track info fields into the view and
    // hides each section whose text is empty. For dialog 3 it starts the fetch for pendingItem.
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      // track info
      case 2:
      {
        if (showingTrackInfo && trackInfoView != null)
        {
          TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (text != null)
          {
            String title = trackInfoTitle;
            // An empty title falls back to the track_has_no_title string.
            if (title == null || title.length() == 0)
            {
              title = getString(R.string.track_has_no_title);
            }
            text.setText(title);
          }

          // artist
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0)
          {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null)
            {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }

          // album
          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
          {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null)
            {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }

          // year
          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0)
          {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null)
            {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }

          // shoutcast text
          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null)
            {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }
          else
          {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }

          // description
          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0)
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null)
            {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // post the scroll so it runs after the text has been laid out
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null)
              {
                scrollView.post(new Runnable()
                {
                  @Override
                  public final void run()
                  {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }

            }
          }
          else
          {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }
        break;
      }
      case 3:
      {
        final AudioItem item = pendingItem;
        if (item != null)
        {
          // Live streams are asked for stream metadata at their uri. Other items get tag info
          // either from the packaged asset or from their uri.
          if (item.type.isLiveStream())
          {
            // if the last failed url is the same as the current one, just show what we have
            if (!isNewBadHtml(item.uri))
            {
              // Empty metadata skips the status lines, so only the title and description are shown
              // for a stream that failed before.
              showTrackInfo(item, ShoutcastMetadata.empty());
              return;
            }

            pendingItem = item;
            FetchHtmlTask fetchTask = new FetchHtmlTask(new FetchHtmlTask.ResultListener()
            {
              @Override
              public final void onResult(ShoutcastMetadata metadata)
              {
                if (metadata == null)
                {
                  // remember the failed status page so it isn't fetched again
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, metadata);
              }
            });
            infoTask = fetchTask;
            String url = item.uri;
            fetchTask.execute(url);
          }
          else
          {
            pendingItem = item;
            TrackInfoListener listener = new TrackInfoListener()
            {
              @Override
              public final void onTrackInfo(TrackInfo info)
              {
                // Clears the task state and removes the progress dialog directly, without posting
                // through handler, so this listener has to be called on the UI thread.
                infoTask = null;
                pendingItem = null;
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoAlbum = (info != null && info.album != null) ? info.album : "";
                trackInfoArtist = (info != null && info.artist != null) ? info.artist : "";
                trackInfoYear = (info != null && info.year != null) ? info.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            };
            if (item.isAsset())
            {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              infoTask = assetTask;
              try
              {
                String fileName = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                if (folder != null &&
                    !"".equals(folder))
                {
                  // Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                  fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor fd = getAssets().openFd(fileName);
                assetTask.execute(fd);
              }
              catch (IOException e)
              {
                // A missing asset still opens the info dialog, showing only the item's own title
                // and description.
                e.printStackTrace();
                infoTask = null;
                pendingItem = null;
                if (handler != null)
                {
                  handler.post(new Runnable()
                  {
                    @Override
                    public final void run()
                    {
                      removeDialog(3);
                      showTrackInfo(item, null);
                    }
                  });
                }
              }
            }
            else
            {
              FetchTrackInfoTask fetchTrackInfo = new FetchTrackInfoTask(listener);
              infoTask = fetchTrackInfo;
              String url = item.uri;
              fetchTrackInfo.execute(url);
            }
          }
        }
        else
        {
          // With no item there is nothing to fetch. The progress dialog is removed on a later pass
          // of the message loop rather than while it is being prepared.
          if (handler != null)
          {
            handler.post(new Runnable()
            {
              @Override
              public final void run()
              {
                removeDialog(3);
              }
            });
          }
        }
        break;
      }
    }
  }


  @Override
  protected void onResume()
  {
    super.onResume();
  }


  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys that onCreate reads back. The scroll offset is only taken from the dialog view
   * while the dialog is showing, and is otherwise left out, so onCreate reads 0.
   */
  @Override
  public void onSaveInstanceState(Bundle info)
  {
    super.onSaveInstanceState(info);

    if (pendingItem != null)
    {
      info.putParcelable("GettingTrackInfo", pendingItem);
    }
    info.putString("LastBad7Html", lastBadHtml);

    info.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        info.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    info.putString("TrackInfoTitle", trackInfoTitle);
    info.putString("TrackInfoAlbum", trackInfoAlbum);
    info.putString("TrackInfoArtist", trackInfoArtist);
    info.putString("TrackInfoYear", trackInfoYear);
    info.putString("TrackInfoShoutcast", trackInfoShoutcast);
    info.putString("TrackInfoDescription", trackInfoDescription);
    info.putBoolean("StartProgressWhenActionReady", progressPending);
    info.putBoolean("NeedRefreshAction", needRefresh);
    info.putBoolean("PlaylistIsExpandable", playlistExpandable);
    info.putString("StatusText", statusText);
  }


  /**
   * Binds both services once per start and registers the three receivers, then draws the playback
   * UI, which shows the idle state until the bind completes.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // bind to the playback service if not yet bound
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      // BIND_AUTO_CREATE creates the service if needed, and this intent, with its action and
      // extra, is what the service receives when it is bound.
      Intent startIntent = new Intent("com.pelbenia.acd.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
      // The cache service is bound in the same step, so both services are unbound together in
      // onStop.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // register the broadcast receivers
    if (audioServiceReceiver == null)
    {
      IntentFilter intf = new IntentFilter("com.pelbenia.acd.broadcast.STATE_CHANGED");
      intf.addAction("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intf.addAction("com.pelbenia.acd.broadcast.POSITION_CHANGED");
      intf.addAction("com.pelbenia.acd.broadcast.TRACK_CHANGED");
      intf.addAction("com.pelbenia.acd.broadcast.ERROR");
      // CATEGORY_DEFAULT is added to every filter. A broadcast matches only if it carries no
      // category or only this one.
      intf.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intf);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter intf = new IntentFilter("com.pelbenia.acd.SetRingtoneService.RINGTONE_SET");
      intf.addAction("com.pelbenia.acd.SetRingtoneService.ERROR");
      intf.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intf);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter intf = new IntentFilter("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intf.addAction("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intf.addAction("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intf.addAction("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intf.addAction("com.pelbenia.acd.Audio454071.PlaylistManager.broadcast.ERROR");
      intf.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        localBroadcastManager.registerReceiver(playlistReceiver, intf);
      }
    }
    refreshPlaybackUi();
  }


  /**
   * On return from the background it refreshes ads and, for expandable playlists, expands an
   * already expanded list again or reloads a saved one with a one-day age limit. Other statuses
   * leave the list as it is.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio454071_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        schedulePlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle
      savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }


  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache task, unbinds both services, unregisters every receiver, and drops view references so
   * that they are looked up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio454071_PlaylistManager.isSavingOrExpanding(this))
    {
      // when going to background, save the playlist
      sendSavePlaylist();
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // unbind from the playback service when no longer in the foreground
    if (serviceBound || bindRequested)
    {
      // bindRequested also covers a bind whose connection never arrived, so unbindService is still
      // called for it.
      unbindService(playerConnection);
      unbindService(cacheConnection);
      serviceBound = false;
      bindRequested = false;
      cacheBound = false;
    }
    // unregister the audio service receiver
    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    // unregister set ringtone receiver
    if (ringtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    // unregister playlist receiver
    if (playlistReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Dropped so that setTrackTitle and refreshPlaybackUi look the views up afresh on the next
    // start.
    trackTitleView = null;
    seekBar = null;
    stopRefreshProgress();
  }

  /**
   * Pins the share item to the action bar when enabled and removes it otherwise. The refresh item
   * is kept only when needRefresh is set, and a parked progress request is started now that the
   * item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }

    if (needRefresh)
    {
      // save the refresh item so we can animate until expansion is complete
      refreshItem = menu.findItem(R.id.refresh);
      if (progressPending)
      {
        startRefreshProgress();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Hands the inflater and menu to a base overload with a false flag, and its result becomes
    // this method's result.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        // Shows the no_current_track message and reports the item as handled.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }

      case R.id.share:
      {
        String shareText = "";
        // Prefers the service's now-playing text wrapped in listening_to, plus the uri for URL
        // items. Without a track it describes the UI list's current item, and with nothing at all
        // it falls back to the app name.
        if (audioService != null && audioService.hasTrack())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
          {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem info = audioService.getCurrentItem();
          if (info != null && info.isUrl())
          {
            if (shareText.length() > 0)
            {
              shareText += " ";
            }
            shareText += info.uri;
          }
        }
        else
        {
          if (playlist != null && playlist.getCurrentIndex() != -1)
          {
            shareText = describeTrack(playlist.getCurrentItem());
          }
        }
        if (shareText.length() == 0)
        {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }

      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(),
                null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
      {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // Shuffle entries do not set handled, so the base class also receives them and its result
        // decides the return value.
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.repeat_mode_off:
      {
        // Repeat entries count as handled only when a playlist exists. Otherwise they pass to the
        // base class without the mode changing.
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }

      case R.id.refresh:
      {
        // The scroll position is saved first so that refreshPlaylistView can return to it once the
        // expanded playlist arrives.
        savePlaylistPosition();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
    }
    if (!handled)
    {
      if (super.onOptionsItemSelected(item)) return true;
    } else {
      return true;
    }

    return false;
  }

  /**
   * Each time the menu opens, checks the submenu entries that match the stored shuffle and repeat
   * modes.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
        SubMenu submenu = item.getSubMenu();
        if (submenu != null)
        {
          int id = (loadShuffleMode()) == Playlist.ShuffleMode.SEQUENTIAL ?
              R.id.shuffle_mode_off : R.id.shuffle_mode_on;
          MenuItem selectedItem = submenu.findItem(id);
          if (selectedItem != null)
          {
            selectedItem.setChecked(true);
          }
        }
      }
    }

    {
      MenuItem item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
        SubMenu submenu = item.getSubMenu();
        if (submenu != null)
        {
          int id = R.id.repeat_mode_off;
          switch (loadRepeatMode())
          {
            case ALL_TRACKS:
              id = R.id.repeat_mode_all;
              break;
            case ONE_TRACK:
              id = R.id.repeat_mode_single;
              break;
            default:
              break;
          }
          MenuItem selectedItem = submenu.findItem(id);
          if (selectedItem != null)
          {
            selectedItem.setChecked(true);
          }
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }



  /**
   * A swatch of -1 keeps the panel's background. The theme color goes to applyThemeColors, where
   * -1 also means falling back to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int themeColor)
  {
    if (swatchColor != -1)
    {
      toolbarColor = swatchColor;
      LinearLayout buttonPanel = (LinearLayout)findViewById(R.id.music_controls);
      if (buttonPanel != null)
      {
        buttonPanel.setBackgroundColor(toolbarColor);
      }
    }

    // enforce the color scheme
    applyThemeColors(themeColor);
  }


  /**
   * Request codes 1 to 3 come from requestStorageThenSet, which passes the context-menu group as
   * the code. On a grant, the pending track is set as the matching sound type.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[],
                                         int[] grantResults)
  {
    switch(requestCode)
    {
      case 1:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtoneType(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtoneType(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsRingtoneType(pendingTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // reset pending type and track
    pendingType = -1;
    // Together with the line above, this clears the pending request whatever the outcome,
    // including for codes handled by the base class.
    pendingTrack = -1;

  }


  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the code that requestWriteSettingsThenSet starts the settings screen with. The result
    // code is not consulted; canWriteSettings is asked again instead.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // if we were waiting for write settings permission, ask for write external storage now
        if (pendingType != -1 && pendingTrack != -1)
        {
          requestStorageThenSet(pendingType, pendingTrack);
        }
      }
      else
      {
        // write settings was not granted, so drop the pending request
        pendingType = -1;
        pendingTrack = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }



  /**
   * Stores the request, explains the need in a dialog, and on OK opens the system write-settings
   * screen for this package. The flow then resumes in onActivityResult. Negative or cancel drops
   * the request.
   */
  private void requestWriteSettingsThenSet(final int type, int track)
  {
    // WRITE_SETTINGS is granted in the system settings, so ask for it first
    pendingType = type;
    pendingTrack = track;
    DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            writeSettingsIntent.setData(Uri.parse("package:com.pelbenia.acd"));
            startActivityForResult(writeSettingsIntent, 50);
            break;
          }

          default:
          // default comes before BUTTON_NEGATIVE, so any button other than positive also drops the
          // request.
          case DialogInterface.BUTTON_NEGATIVE:
          {
            pendingType = -1;
            pendingTrack = -1;
            break;
          }
        }
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), proceedListener,
        new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialogInterface)
      {
        pendingType = -1;
        pendingTrack = -1;
      }
    });
  }

  /**
   * type is the group number 1 to 3, and it is turned into a RingtoneManager type only when
   * storage permission is already granted. Otherwise it requests WRITE_EXTERNAL_STORAGE with type
   * as the request code, after a rationale dialog when the platform asks for one, and the pending
   * fields carry the track on to onRequestPermissionsResult.
   */
  private void requestStorageThenSet(int type, int track)
  {
    pendingType = type;
    pendingTrack = track;
    // making ringtones requires storage permission, so request it before setting
    boolean havePermission = true;
    if (ContextCompat.checkSelfPermission(Audio454071.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      havePermission = false;
    }
    if (!havePermission)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audio454071.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // pendingType is used as the request code, the same value the direct request below
                // passes as type.
                ActivityCompat.requestPermissions(Audio454071.this, new String[]{
                      Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                break;
              }

              default:
              {
                pendingType = -1;
                pendingTrack = -1;
                break;
              }
            }
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), proceedListener,
            new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialogInterface)
          {
            pendingType = -1;
            pendingTrack = -1;
          }
        });
      }
      else
      {
        // show usual dialog without explanation
        ActivityCompat.requestPermissions(Audio454071.this, new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
      return;
    }
    // permission already granted, so set it now
    switch (type)
    {
      case 1:
      {
        setAsRingtoneType(track, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2:
      {
        setAsRingtoneType(track, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3:
      {
        setAsRingtoneType(track, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
        break;
    }
    // Reached only after the sound was set right here, so nothing is left pending.
    pendingType = -1;
    pendingTrack = -1;
  }


  @Override
  protected void onUserLeaveHint()
  {
  }



  /**
   * The item id is the track index and the group id selects the action. An id of -1 belongs to
   * other menus and goes to the base class. Groups 1 to 3 first make sure of the write-settings
   * permission and then of storage permission before setting the sound.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int index = item.getItemId();
    if (index == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    boolean trackEvent = false;
    switch (groupId)
    {
      case 1:
      {
        if (ringtoneMenuEnabled)
        {
          if (canWriteSettings())
          {
            // The group number 1 is passed on as the type, and later as the permission request
            // code.
            requestStorageThenSet(1, index);
          }
          else
          {
            requestWriteSettingsThenSet(1, index);
          }
        }
        break;
      }
      case 2:
      {
        if (notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            requestStorageThenSet(2, index);
          }
          else
          {
            requestWriteSettingsThenSet(2, index);
          }
        }
        break;
      }
      case 3:
      {
        if (alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            requestStorageThenSet(3, index);
          }
          else
          {
            requestWriteSettingsThenSet(3, index);
          }
        }
        break;
      }
      case 4:
      {
        if (shareMenuEnabled)
        {
          Intent intent = null;
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null)
            {
              String title = describeTrack(trackItem);
              // describeTrack returns an empty string only when the item has neither title nor
              // uri, in which case the app name is shared instead.
              if (title.length() == 0)
              {
                title = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, title);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      }
      case 6:
      {
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null)
          {
            trackItem.type.isLiveStream();
            // pendingItem has to be set before showDialog(3), because onPrepareDialog reads it to
            // decide which fetch to start.
            pendingItem = trackItem;
            showDialog(3);
          }
        }
        break;
      }
      case 11:
      {
        // download the track and play it when done
        if (playlist != null)
        {
          // Only cacheable items that are not live streams are downloaded; other items are ignored
          // without a message.
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
          {
            // The play and load pending intents get different request codes, because PendingIntent
            // hands back an existing one when both the code and an equal intent match.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = trackItem.title;
            Intent playIntent = new Intent("com.pelbenia.acd.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_MANAGER_PREFIX",
                Audio454071_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("com.pelbenia.acd.extra.TITLE", title);
            }
            // The play intent carries a pending intent that reloads this playlist from
            // PLAYLIST_FILENAME, along with the playlist id and manager prefix.
            Intent loadIntent = Audio454071_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent == null)
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // With the cache service bound, the download is requested directly. Otherwise the same
            // request, with autoplay and the play intent, goes to the cache service as a start
            // intent.
            if (audioCacheService != null)
            {
              audioCacheService.download(trackItem.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.example.acd.extra.FROM_URI", trackItem.uri);
              downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            trackEvent = true;
          }
        }
        break;
      }
      case 12:
      {
        // download the track
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream())
          {
            if (audioCacheService != null)
            {
              audioCacheService.download(trackItem.uri);
            }
            else
            {
              Intent downloadIntent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.example.acd.extra.FROM_URI", trackItem.uri);
              downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      }
      case 13:
      {
        if (playlist != null && audioCacheService != null)
        {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null)
          {
            audioCacheService.cancelDownload(trackItem.uri);
          }
        }
        break;
      }
      // Groups 14 and 15 both just play the track.
      case 14:
      case 15:
      {
        playTrack(index);
        trackEvent = true;
        break;
      }
      case 16:
      {
        // Pause, and stop in group 17, act only on the current track of the playlist the service
        // is playing; other rows are ignored.
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 17:
      {
        if (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
        {
          audioService.retryCount = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      }
      case 18:
      {
        // rewind the track to the start
        if (audioService != null && playlist != null)
        {
          boolean changed = false;
          // For the playing track the service seeks to 0 and the cached position is reset. For any
          // other row only the cached position is reset, which needs the bound cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
          {
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null)
            {
              audioCacheService.setPosition(playlist.getUri(index), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null)
          {
            audioCacheService.setPosition(playlist.getUri(index), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19:
      {
        // delete the downloaded file
        if (playlist != null)
        {
          AudioItem trackItem = playlist.getItem(index);
          if (trackItem != null)
          {
            // Deletion goes through the bound cache service when there is one, and otherwise
            // through a start intent to the same service.
            if (audioCacheService != null)
            {
              audioCacheService.delete(trackItem.uri);
            }
            else
            {
              Intent deleteIntent = new Intent("com.example.acd.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.example.acd.extra.FROM_URI", trackItem.uri);
              startService(deleteIntent);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    if (trackEvent)
    {
      eventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }
}
