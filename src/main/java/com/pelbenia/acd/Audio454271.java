/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives playback through a bound
 * AudioService and keeps per-track download state through a bound AudioCacheService. The playlist
 * is either built here from resource arrays, or loaded or expanded by Audio454271_PlaylistManager,
 * whose broadcasts are handled by PlaylistManagerReceiver. That receiver hands the new playlist to
 * the playback service through syncServicePlaylist. Shuffle and repeat choices live in shared
 * preferences and are copied onto both the activity's and the service's playlist. Services are
 * bound and local receivers registered in onStart and released in onStop, so service callbacks
 * only arrive between those two calls.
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

public class Audio454271 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * serviceBinding is set in onStart before bindService and serviceBound once the connection
     * arrives. Together they stop onStart from binding twice, and they let onStop unbind while a
     * bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * Set only in onServiceConnected and cleared in onDestroy, so it is null until the first
     * connection; most methods check it before use.
     */
    private AudioService audioService;
    /**
     * Obtained from the cache service binder; null until cacheConnection connects, in which case
     * cache actions fall back to explicit service intents.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo strings feed the track-info dialog in onPrepareDialog.
     * They are filled by showTrackInfo or restored in onCreate, and saved in onSaveInstanceState.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it, onPrepareDialog of the wait
     * dialog reads it, and it is saved as a parcelable so a recreated activity can resume the
     * fetch.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the wait dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by hasNewHtml, where a uri equal to it skips the HTML fetch for a live stream; it
     * is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * -1 marks the app name id as not yet looked up; onCreate fills it for the share fallback
     * text.
     */
    int appNameId = -1;
    private int toolbarColor;
    /**
     * True when the resource arrays describe an expandable playlist; it decides whether onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private static boolean initialized = true;
    /**
     * When set, track 0 starts once both the service and the playlist are ready; autoPlayTrack
     * takes precedence over it.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * progressPending remembers a refresh animation asked for before the options menu existed;
     * refreshNeeded decides whether the refresh item stays in the menu. Both survive recreation
     * through the saved state.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * True while the track-info dialog is meant to be up; onPrepareDialog fills the dialog only
     * while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding infoLoader;
    /**
     * Both -1 when no sound request is open. Otherwise they carry the menu action (1 ringtone, 2
     * notification, 3 alarm) and the track index across the permission dialogs and their results.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Created once and reused, so rapid mode toggles replace the shown text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * Replaced in applyThemeColors once the theme or toolbar colors are known; used for indicator
     * and control tint.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * These flags gate both the context-menu entries added in onCreateTrackContextMenu and the
     * matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean blinkState = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Last text passed to setTrackTitle. Receivers compare it with the no_track string to decide
     * whether to blank the title, and it is saved and restored with the instance state.
     */
    private String statusText;
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch; -1
     * means none. Whichever runs first, the service connection or refreshPlaylistView, consumes it
     * once.
     */
    private int autoPlayTrack = -1;

    /**
     * Playback connection: it stores the service, refreshes the controls, reconciles the two
     * playlists and then starts any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef read; the result is checked
            // for null before it is used below.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the controls first reflect whatever the
            // service is already doing.
            updatePlaybackUi();
            if (audioService != null)
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this activity's playlist;
                    // the retry count is reset and the service's auto-play is turned off.
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds the same playlist, its object is adopted,
                        // so the activity, service and adapter share one current index and player
                        // state.
                        if (playlist.isSamePlaylist(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter)playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    }
                    // An explicit track from the launching intent wins over pendingAutoPlay. Both
                    // are cleared so a later reconnect does not restart playback.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Indicators are set from preferences because the adopted service playlist may carry
            // other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection: it stores the cache service on connect and drops the cache references on
     * disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Runs on every connect: the shared cache file is merged first, and only then does
            // this activity's own cache file become current.
            cacheService.mergeFile("audio_cache.dat");
            cacheService.setCurrentFile("Audio454271_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped on disconnect so nothing keeps using a loader tied to the old cache service.
            infoLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView is looked up lazily by setCurrentTimeText, so a tick before the
            // first time update does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Position poller started from updatePlaybackUi. It reposts itself every 1000 ms only while
     * the service reports playing, so it ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar == null) return;
            int pos = audioService.getPosition();
            // getPosition returns -1 when there is no position; the time text then shows "0:00"
            // instead of a formatted value.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(getPlaybackDisplayPosition(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" and leaves out empty parts. For example, title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)"; with only album "B" the result is "Song
     * (B)". With no title the location is used. With neither, the result is empty.
     */
    private String formatListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist != null && artist.length() > 0) hasArtist = true;
                if (album != null && album.length() > 0) hasAlbum = true;
                if (year != null && year.length() > 0) hasYear = true;
                // Only the parts present are joined with ", ". For example, artist "A" with album
                // "B" and no year gives "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For example, title "Song" with uri "u" and no metadata gives "Song u", because
                // the parenthesis is only added when some metadata exists.
                if (item.isUrl()) {
                    // URL tracks also share the stream location.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                listeningTo = title;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        // An empty result is returned unwrapped, so callers can test for length 0 and fall back to
        // the app name, as the share paths do.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : listeningTo;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the argument as
     * the maximum age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long loadTimeInMilliSecs) {
        Intent intent = new Intent(
                "com.pelbenia.acd.Audio454271.PlaylistManager.action.LOAD", null,
                this, Audio454271_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio454271_playlist.json");
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", loadTimeInMilliSecs);
        startService(intent);
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode under "PLAYLIST_MODE" for getShuffleMode and shows msg when it is
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Each switch to SHUFFLE reorders the playlist again, even if it was already
                // shuffled.
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !audioPlaylist.isEqualTo(playlist)) {
                        // Reshuffle the service's playlist unless it has the same tracks as ours.
                        audioPlaylist.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after, for example
                // the next tap on the indicator, sees the new value.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Maps a repeat mode to icon and tint: OFF gives the repeat icon in the inactive color,
     * ONE_TRACK the repeat-one icon in the active color, and ALL_TRACKS the repeat icon in the
     * active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = 0;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same flow as setShuffleMode for repeat: service, playlist, indicator, then preferences under
     * "REPEAT_MODE", which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Ignores null or empty messages; otherwise reuses the single Toast instance.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Both buttons are looked up once and cached in
     * their fields.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button while this playlist is the one being played.
        boolean isDesiredPlaylistPlaying = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isDesiredPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isDesiredPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or for one equal to lastBadHtml; onPrepareDialog uses this to decide
     * whether to fetch HTML for a live stream.
     */
    private boolean hasNewHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) return false;
        return true;
    }

    /**
     * Resolves a cached file name through the cache service's path; false when the service is
     * unbound or the name is empty, so missing state counts as "no file".
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Shared formatting for seek-bar positions from the poller, from broadcasts and from user
     * drags.
     */
    private static String getPlaybackDisplayPosition(int curPos) {
        return TimeFormatter.format(curPos);
    }

    /**
     * Fills the track-info fields for the dialog. The metadata is compared by reference with the
     * empty instance, and only a real one adds the song title after a blank line plus a block of
     * status, listener, peak, maximum and bitrate lines. Artist, album and year are cleared, so
     * onPrepareDialog hides those sections.
     */
    private void showTrackInfo(AudioItem item, ShoutcastMetadata info) {
        String shoutcastInfo;
        String displayTitle;

        if (info != null && info != ShoutcastMetadata.empty()) {
            String delim = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Show the song title below the title, separated by a blank line.
                displayTitle = item.title + delim + delim + info.getSongTitle();
            } else {
                displayTitle = item.title;
            }
            shoutcastInfo = "";
            // A non-zero status selects the online text, zero the offline text.
            if (info.status != 0) {
                shoutcastInfo += getString(R.string.metadata_status_online);
            } else {
                shoutcastInfo += getString(R.string.metadata_status_offline);
            }
            shoutcastInfo += delim + getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners);
            shoutcastInfo += delim + getString(R.string.metadata_peak_listeners,
                    info.peakListeners);
            shoutcastInfo += delim + getString(R.string.metadata_max_listeners,
                    info.maxListeners);
            shoutcastInfo += delim + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            displayTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoTitle = displayTitle;
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for the info loaders. It clears the task and the pending item, then posts
     * the dialog work through the handler created with the activity, so the dialog calls run on
     * its thread.
     */
    void showTrackInfoAndRefresh(final AudioItem item, final ShoutcastMetadata info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters here: the wait dialog goes first, the fields are filled and
                    // the scroll reset, and showingTrackInfo is set before showDialog because
                    // onPrepareDialog fills the views only while that flag is true.
                    removeDialog(DIALOG_WAIT_FOR_INFO);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Hands a newly loaded or expanded playlist to the service. If the service is playing some
     * other playlist, which is neither equal to the current one nor the same as the new one, it
     * returns without touching the service. Otherwise the service's current track is located in
     * the new list, its player state is copied, and the service receives the new playlist with
     * retries reset.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.validate();
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist, first by
                    // index, then by item, then by location.
                    int serviceIndex = serviceList.getCurrentIndex();
                    // For example, if the service's index is -1 and its current item sits at
                    // position 5 of the new playlist, 5 is chosen. If neither the item nor its uri
                    // is found, -1 fails isValidIndex and the new playlist keeps its own index.
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // Copies the player state so later reads of the new playlist, such as
                // savePlaylistPosition, match the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Background pass that reconciles each playlist entry's cache record with the files on disk
     * and with what the player is doing. onPostExecute refreshes the list when anything changed.
     * The activity field must be assigned before execute, because doInBackground dereferences it
     * without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio454271 activity;
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanged = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // wifiOnly must be true for a downloaded record to keep or gain its downloaded
                // flag; syncCached gates starting queued downloads.
                boolean wifiOnly = CachePolicy.isCacheAllowed();
                boolean syncCached = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    // isPlaying means the service holds this playlist. Only then is the service's
                    // current item compared; otherwise AudioItem.empty() is compared.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistLen = activity.playlist.size();
                    hasChanged = false;

                    // The loop checks isCancelled on each entry, so the cancel in onStop stops it
                    // between items.
                    for (int i = 0; i < playlistLen && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(current);

                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // For example, a record marked downloaded whose file was deleted
                                // loses the flag and marks the pass as changed.
                                if (cacheItem.downloaded) {
                                    // Drop the cached flag if the cached file is gone.
                                    if (!(wifiOnly && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(key, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOnly && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries start downloading only when syncCached allows it
                                // and the item is cacheable and not a live stream.
                                if (syncCached && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    // Only the current track can be playing or streaming.
                                    activity.cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }
                            if (isPlaying && isCurrent) {
                                // Keep the current track's state in line with the player.
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        // Skips the state update when the player is neither
                                        // playing nor paused, for example while preparing or
                                        // stopped.
                                        continue;
                                    }
                                }
                                activity.cacheService.setState(key, newState);
                                hasChanged = true;
                            }
                        }
                    }
                } else {
                    // No audio service yet, so the current track is unknown.
                    int playlistLen = activity.playlist.size();
                    hasChanged = false;

                    for (int i = 0; i < playlistLen && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.contains(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                // Same file checks as in the branch above, without playback state.
                                // Any record that reaches the bottom of this block counts as
                                // changed.
                                if (cacheItem.downloaded) {
                                    if (wifiOnly && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiOnly && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return hasChanged;
        }

        @Override
        protected final void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected final void onPostExecute(Boolean hasChanged) {
            // A cancelled pass does not touch the adapter, even if it finished its loop.
            if (!isCancelled() && hasChanged && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Local broadcast receiver for playback events. Every broadcast is ignored unless the service
     * holds this playlist, so another screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.pelbenia.acd.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.pelbenia.acd.extra.STATE");
                intent.getIntExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown state name, so the service must
                // send a valid PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(strState);
                switch (newState) {
                    // A new track is starting: its title comes from the service, the pause button
                    // is shown and progress restarts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Only Paused starts the blinker; the other states call stopBlinking, which
                    // also makes the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Notify playlist view that track states have changed.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelbenia.acd.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelbenia.acd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(getPlaybackDisplayPosition(position));
                }
            } else if ("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The local statusText shadows the field, so the field is read through
                // Audio454271.this. Empty text becomes no_track; while stopped, a title other than
                // no_track is replaced by "".
                String statusText = intent.getStringExtra("com.pelbenia.acd.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0) {
                    statusText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio454271.this.statusText != null && !Audio454271.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitle(statusText);
            } else if (!"com.pelbenia.acd.broadcast.TRACK_CHANGED".equals(action)
                    && "com.pelbenia.acd.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String errorMsg = intent.getStringExtra("com.pelbenia.acd.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.pelbenia.acd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelbenia.acd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results: it adopts loaded or expanded playlists, falls back
     * to expanding when loading fails, and stops the refresh animation on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist was loaded from storage.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Stored modes are read first and applied to the new playlist, so the user's
                // choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio454271_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync, view refresh and indicators come before the save, then the service
                    // gets the playlist again when it was playing the old one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the playlist is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Playlist was expanded by the playlist manager.
                boolean isPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio454271_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Runs even when no playlist came back, so the refresh animation always stops on
                // an expansion result.
                stopRefreshAnimation();
            } else if (!"com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // Only an expansion error stops the animation; save and load errors are
                    // ignored here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(strStatus);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the request, then needs WRITE_EXTERNAL_STORAGE. With a rationale it shows a dialog
     * first; without it, it asks directly and the result comes to onRequestPermissionsResult under
     * the same code. Already granted, it sets the sound at once and clears the pending request.
     */
    private void setSoundWithPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission using pendingRequestCode; Cancel or dismissing the
                // dialog clears both pending values.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(
                                                        Audio454271.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                            default:
                                                pendingRequestCode = -1;
                                                pendingSoundType = -1;
                                                break;
                                        }
                                    }
                                }, new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                    }
                                });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission has already been granted
        switch (requestCode) {
            case 1:
                setRingtone(soundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(soundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(soundType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone for the ringtone type. When all pass, SetRingtoneService is started with
     * the item, the playlist folder and the type. Each failure shows its own long toast, and
     * notification or alarm sounds do not need a phone.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.pelbenia.acd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException, and callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL resets the drawable and
     * tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator!= null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist. Prev and next go through the service only
     * when it holds this playlist; otherwise they just move the local playlist's cursor and redraw
     * the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        playIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio454271.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio454271.this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(previousIntent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Tapping the shuffle indicator flips between the two modes and toasts the new
                    // state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat = getRepeatMode();

                    // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to
                    // OFF.
                    switch (repeat) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Context menu items carry the track index as item id and the action as group id, as added in
     * onCreateTrackContextMenu. Groups 1 to 4 and 11 to 19 are handled below and group 6 opens
     * track info; other ids go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackListIndex = item.getItemId();

        if (trackListIndex != -1) {
            int action = item.getGroupId();

            // Group 6 is handled in the else branch at the end; every handled case that breaks out
            // of this switch returns true.
            if (action != 6) {
                switch (action) {
                    case 1:     // Set ringtone
                        if (ringtoneEnabled) {
                            // System settings write access is checked first; the storage
                            // permission follows inside setSoundWithPermission.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, trackListIndex);
                            } else {
                                requestSettingsPermission(1, trackListIndex);
                            }
                            return true;
                        }
                        break;
                    case 2:     // Set notification sound
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, trackListIndex);
                            } else {
                                requestSettingsPermission(2, trackListIndex);
                            }
                            return true;
                        }
                        break;
                    case 3:     // Set alarm sound
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, trackListIndex);
                            } else {
                                requestSettingsPermission(3, trackListIndex);
                            }
                            return true;
                        }
                        break;
                    case 4:     // Share the track
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackListIndex);
                                if (audioItem != null) {
                                    String listeningTo = formatListeningText(audioItem);

                                    if (listeningTo.length() == 0) {
                                        // Falls back to "listening to" plus the app name when the
                                        // track has neither a title nor a location.
                                        listeningTo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (action) {
                            // Builds an AudioService PLAY intent for this track and a manager load
                            // intent, wraps both in PendingIntents with separate request codes
                            // from RequestCodes.next(), and hands the play intent to the download
                            // so it can start playback afterwards.
                            case 11:    // Download the selected track and play it.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackListIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        int playRequest = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;
                                        Intent intent = new Intent(
                                                "com.pelbenia.acd.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                        intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", trackListIndex);
                                        intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            intent.putExtra("com.pelbenia.acd.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        intent.putExtra("com.pelbenia.acd.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio454271_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.pelbenia.acd.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio454271_PlaylistManager.
                                                createLoadIntent(this, "Audio454271_playlist.json");
                                        intent.putExtra("com.pelbenia.acd.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                        PendingIntent pendingPlay = PendingIntent.getService(this, playRequest, intent, 0);
                                        if (pendingPlay != null) {
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, pendingPlay);
                                                // This break and the one below lead to the analytics
                                                // calls and return true.
                                                break;
                                            }
                                            // Cache service isn't bound; ask it through an intent.
                                            Intent queueIntent = new Intent(
                                                    "com.example.acd.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            queueIntent.putExtra("com.example.acd.extra.FROM_URI", audioItem.uri);
                                            queueIntent.putExtra("com.example.acd.extra.AUTOPLAY", true);
                                            queueIntent.putExtra("com.example.acd.extra.AUTOPLAY_INTENT", pendingPlay);
                                            startService(queueIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            // Queues a download without auto-play, either directly or through an
                            // intent when the cache service is unbound.
                            case 12:    // Queue the selected track for downloading.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackListIndex);
                                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri);
                                            return true;
                                        }
                                        // Cache service isn't bound; ask it through an intent.
                                        Intent queueIntent = new Intent(
                                                "com.example.acd.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        queueIntent.putExtra("com.example.acd.extra.FROM_URI", audioItem.uri);
                                        queueIntent.putExtra("com.example.acd.extra.AUTOPLAY", false);
                                        startService(queueIntent);
                                        return true;
                                    }
                                }
                                return true;
                            // Cancelling needs the bound cache service; without it the tap is
                            // consumed and nothing happens.
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(trackListIndex);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                return true;
                            case 14:    // Play selected track
                            case 15:
                                playTrack(trackListIndex);
                                break;
                            // Pauses only when the tapped row is the current track of the playlist
                            // the service holds; otherwise the tap is still consumed.
                            case 16:    // Pause the track.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackListIndex)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass());
                                    startService(pauseIntent);
                                    return true;
                                }
                                return true;
                            case 17:    // Stop the track.
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackListIndex)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);
                                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                            null,
                                            this, audioService.getClass());
                                    startService(stopIntent);
                                    return true;
                                }
                                return true;
                            // Resetting the playing track also seeks the player to 0; any other
                            // track only has its cached position reset, and only when the cache
                            // service is bound.
                            case 18:    // Reset the track to the beginning.
                                if (audioService != null && playlist != null) {
                                    boolean changed = false;

                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackListIndex)) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setPosition(playlist.getUri(trackListIndex), 0);
                                        }
                                        changed = true;
                                    } else if (cacheService != null) {
                                        cacheService.setPosition(playlist.getUri(trackListIndex), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            case 19:    // Delete cache item
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackListIndex);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.delete(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.example.acd.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.example.acd.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Show track info.
                AudioItem audioItem = playlist.getItem(trackListIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(DIALOG_WAIT_FOR_INFO);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), the player state and the current
     * track in this activity's preferences. refreshPlaylistView scrolls back to "listIndex".
     * Nothing is saved before the layout manager exists.
     */
    private void savePlaylistPosition()	{
        int firstVisibleIndex = 0;
        if (layoutManager != null) {
            firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is forced into the action bar or removed. The refresh item is kept only when
     * refreshNeeded, and its reference is captured so the refresh animation can expand and
     * collapse it; an animation requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch, stops the blinker and drops the service reference; unbinding already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Options menu. Refresh saves the scroll position and expands the playlist again. Share and
     * stop act on the service. The mode items change the stored modes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                handled = true;
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items count as handled only when a playlist exists; otherwise super gets
                // the item.
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                handled = true;
                // Uses the player's now-playing text, adding the stream location for a URL track.
                // Otherwise it uses the playlist's current track, and finally the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        // URL tracks also share the stream location.
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Nothing is loaded in the player; share the playlist's current track.
                    shareText = formatListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off: {
                handled = false;
                // handled stays false here, so after the mode change the item also goes to super,
                // whose result is returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Saves the list position each time the screen leaves the foreground and resets
     * retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Cancelling the wait dialog
     * stops the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_WAIT_FOR_INFO:
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_INFO);
                        }
                    }
                });
                dialog = waitDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog or starts the fetch for the wait dialog. In the info dialog each of
     * five sections (heading, divider line, text) is shown only when its string is non-empty, and
     * the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        String info;

        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (txt != null) {
                    info = trackInfoTitle;
                    if (info == null || info.length() == 0) {
                        info = getString(R.string.track_has_no_title);
                    }
                    txt.setText(info);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                txt = (TextView) trackInfoView.findViewById(R.id.artist_text);
                info = trackInfoArtist;
                if (info != null && info.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(info);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                View album = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                txt = (TextView) trackInfoView.findViewById(R.id.album_text);
                info = trackInfoAlbum;
                if (info != null && info.length() > 0) {
                    if (album != null) {
                        album.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(info);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
                View year = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                txt = (TextView) trackInfoView.findViewById(R.id.year_text);
                info = trackInfoYear;
                if (info != null && info.length() > 0) {
                    if (year != null) {
                        year.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(info);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                View shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                txt = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                info = trackInfoShoutcast;
                if (info != null && info.length() > 0) {
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(info);
                        txt.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }

                View desc = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                txt = (TextView) trackInfoView.findViewById(R.id.description_text);
                info = trackInfoDescription;
                if (info != null && info.length() > 0) {
                    if (desc != null) {
                        desc.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (txt != null) {
                        txt.setText(info);
                        txt.setVisibility(View.VISIBLE);
                        // The scroll position is restored in a post so it applies after the text
                        // has been laid out.
                        final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (desc != null) {
                        desc.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (txt != null) {
                        txt.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_WAIT_FOR_INFO) {
            // Starts the fetch that matches the track. A live stream gets an HTML fetch unless its
            // uri equals lastBadHtml, in which case the info shows at once with empty metadata. An
            // asset track reads from an asset file descriptor, and any other track goes to
            // FetchTrackInfoTask with its uri.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    final String uri = item.uri;

                    if (hasNewHtml(uri)) {
                        pendingItem = item;
                        FetchHtmlTask htmlTask = new FetchHtmlTask(new ItemResultListener(this, item));
                        infoTask = htmlTask;
                        htmlTask.execute(uri);
                        return;
                    }
                    showTrackInfoAndRefresh(item, ShoutcastMetadata.empty());
                    return;
                }
                // Start asynchronous retrieval of track info and show it.
                pendingItem = item;
                TrackInfoListener loader = new TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(loader);
                    infoTask = assetTask;
                    try {
                        String location = item.uri;
                        String sub = playlist != null ? playlist.folder : null;
                        // For example, folder "f" and uri "a.mp3" give "f/a.mp3"; a null or empty
                        // folder leaves the uri as is.
                        String filePath = sub != null && !"".equals(sub) ? sub + "/" + location : location;
                        assetTask.execute(getAssets().openFd(filePath));
                        return;
                    } catch (IOException ie) {
                        // If the asset cannot be opened, the info dialog is still shown with the
                        // fields it holds, together with a toast saying the track is not
                        // installed.
                        ie.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_WAIT_FOR_INFO);
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                    Toast.makeText(Audio454271.this,
                                            getString(R.string.track_not_installed_unable_to_get_info,
                                                    item.title),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(loader);
                infoTask = fetchTask;
                fetchTask.execute(item.uri);
                return;
            }
            // No pending item, for example when restored without one: the wait dialog is removed
            // in a post, which runs after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_WAIT_FOR_INFO);
                    }
                });
            }
        }
    }

    /**
     * Codes 1 to 3 map to the three ringtone types and need the first result granted; other codes
     * go to super. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves everything onCreate restores under the same keys: the pending item, the info fields,
     * the dialog's scroll position read live from its scroll view, the menu flags and the title
     * text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Checked by the playback receiver, the play/pause visibility, prev/next routing and the seek
     * bar.
     */
    private boolean isPlayingThisPlaylist() {
        // True if the audio service holds this activity's playlist.
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Reads the player type, binds both services unless already bound or binding, and registers
     * three local receivers. Each receiver is created only when null, and onStop nulls them, so
     * each start registers exactly once. broadcastManager comes from onCreate, which runs first.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.pelbenia.acd.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelbenia.acd.broadcast.STATE_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelbenia.acd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelbenia.acd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelbenia.acd.Audio454271.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * OK opens the system screen for writing settings with request code 50; onActivityResult then
     * continues the request. Cancel or dismissing the dialog clears the pending values.
     */
    private void requestSettingsPermission(int requestCode, int soundType) {
        pendingRequestCode = requestCode;
        pendingSoundType = soundType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelbenia.acd"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * For example, a ringtone request on track 4 made before access was granted resumes as
     * setSoundWithPermission(1, 4), which may then ask for storage permission. Without access both
     * pending values are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Settings permission granted; continue with the pending request.
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Releases what onStart acquired, after saving an expandable playlist and cancelling the cache
     * pass. The cached title and seek-bar views are dropped so the next update looks them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is saving or expanding, so
        // onRestart can load it.
        if (playlistExpandable && !Audio454271_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound together because onStart binds them together.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's id, stored modes and owner
     * class. It then asks the manager to expand the resource arrays and save the result to the
     * JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.pelbenia.acd.Audio454271.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio454271_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio454271/playlist_879657_739462_454271";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Published through the manager's static holder before the service is started.
        Audio454271_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454271_track_files);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454271_track_titles);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454271_track_descriptions);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454271_track_types);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio454271_playlist.json");
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Passes the playlist through the manager's static holder, then starts the SAVE action for the
     * JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.pelbenia.acd.Audio454271.PlaylistManager.action.SAVE", null,
                this, Audio454271_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio454271_playlist.json");
        Audio454271_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows progress by expanding the refresh item's action view.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // The menu isn't ready yet; start when it is created.
            progressPending = true;
        }
    }

    /**
     * Clears progressPending too, so a menu created later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Creates the adapter on the first call and later swaps its playlist, then scrolls to the
     * saved "listIndex". If both a playlist and the service exist, it consumes a pending
     * auto-play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio454271));
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            int newTrack = autoPlayTrack;
            // Playback starts when the service is stopped, or when it is paused and isSamePlaylist
            // is false. For example, a service paused on this same playlist is left paused.
            boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || ((audioService.isPaused() && !playlistChanged))) {
                playTrack(newTrack);
            }
            autoPlayTrack = -1;
        } else if (!pendingAutoPlay) {
            return;
        } else {
            boolean playlistChanged = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || ((audioService.isPaused() && !playlistChanged))) {
                playTrack(0);
            }
        }
        pendingAutoPlay = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String classNames[] = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }
    private static String getEventName() {
        return "Audio" .toLowerCase() + "_event";
    }
    /**
     * -1 means no toolbar color, so the controls keep their background; the text colors are
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Returns false only when the telephony manager reports PHONE_TYPE_NONE; it hides the ringtone
     * entry and rejects ringtone requests.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;

        // Assume a phone if the telephony service is unavailable.
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }

        return hasPhone;
    }

    /**
     * With textColor -1 the active color comes from the toolbar theme's text color, if the theme
     * attribute resolves. The inactive color is derived from the active one through that theme, or
     * equals it without the theme. Playback controls and time texts get the active tint; the
     * shuffle and repeat indicators get the inactive tint until their own update runs.
     */
    private void applyThemeColors(int textColor) {
        int newColor;

        if (textColor == -1) {
            int inactiveAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (inactiveAttr != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, inactiveAttr));
                activeColor = newColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int inactiveAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (inactiveAttr != 0) {
            newColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, inactiveAttr), this.activeColor);
            inactiveColor = newColor;
        }

        ImageView buttonView = (ImageView)findViewById(R.id.play);

        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusView = (TextView)findViewById(R.id.track_title);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }

        statusView = (TextView)findViewById(R.id.time_current);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }

        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        shuffleButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        statusView = (TextView)findViewById(R.id.time_total);
        if (statusView != null) {
            statusView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio454271_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Only expandable playlists are refreshed. If the manager's last status was EXPANDED the
     * playlist is expanded again, if SAVED the file is loaded with the same maximum age onCreate
     * uses, and any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus lastStatus = Audio454271_PlaylistManager.readStatus(this);
            if (lastStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (lastStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Order: local broadcast manager, control stub and listeners, list setup, restored state, the
     * auto-play extra, then the playlist is built or requested, and last the volume stream,
     * banner, rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454271_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                // Inflating failed; hide the stub so it takes up no space.
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create the main list.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // The layout must contain the recycler: playlistView is used without null checks here and
        // in several methods.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the keys written by onSaveInstanceState; a restored pending item also counts as
        // restoring track info.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = getIntent();

        // The auto-play extra is read only on a fresh launch, so recreating the screen does not
        // restart playback.
        if (incomingIntent != null && savedInstanceState == null) {
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        {
            Playlist.PlaylistExpander expander;
            boolean expandable;

            // Unless the manager is loading or expanding, an expandable one is loaded from file or
            // expanded; otherwise the playlist is built here.
            if (!Audio454271_PlaylistManager.isLoadingOrExpanding(this)) {
                expandable = Playlist.isExpandable(this, R.array.Audio454271_track_types, R.array.Audio454271_track_files);
                playlistExpandable = expandable;
                if (expandable) {
                    refreshNeeded = true;
                    long loadTimeInMilliSecs = 86400000L;
                    // Accept any saved playlist when restoring track info.
                    if (showingTrackInfo || restoringTrackInfo) {
                        loadTimeInMilliSecs = 0;
                    }
                    // The result arrives through PlaylistManagerReceiver, which is registered in
                    // onStart after this method returns.
                    loadPlaylist(loadTimeInMilliSecs);
                } else {
                    // Build the playlist from the bundled resources.
                    expander = new Playlist.PlaylistExpander(this);
                    expander.id = "Audio454271/playlist_879657_739462_454271";
                    expander = expander.fromResources(
                            this,
                            R.array.Audio454271_track_files,
                            R.array.Audio454271_track_titles,
                            R.array.Audio454271_track_descriptions,
                            R.array.Audio454271_track_types);
                    expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                    expander.shuffleMode = getShuffleMode();
                    expander.repeatMode = getRepeatMode();
                    expander.ownerClassName = getClass().getName();
                    playlist = expander.build();
                    // audioService is still null at this point because binding happens in onStart,
                    // so any auto-play waits for onServiceConnected.
                    refreshPlaylistView();
                }
            } else {
                // The manager is busy. On a fresh launch the expandable flags are computed here;
                // after recreation they come from the saved state. An expansion in progress shows
                // the refresh animation.
                if (savedInstanceState == null) {
                    expandable = Playlist.isExpandable(this, R.array.Audio454271_track_types, R.array.Audio454271_track_files);
                    playlistExpandable = expandable;
                    refreshNeeded = expandable;
                }
                if (Audio454271_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the controls take their colors from the theme until onToolbarSwatchReady
        // supplies real ones.
        applyThemeColors(-1);
    }

    /**
     * Named preferences shared by the audio screens for the modes; the list position goes to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelbenia.acd.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name, with default SEQUENTIAL, is parsed with valueOf, which throws for an
     * unknown name. The fallbacks below are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, with default OFF and the key "REPEAT_MODE".
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; a repeat mode
     * that is not ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        SubMenu modeSubmenu;

        if (modeItem != null) {
            modeSubmenu = modeItem.getSubMenu();
            if (modeSubmenu != null) {
                modeItem = modeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            modeSubmenu = modeItem.getSubMenu();
            if (modeSubmenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                modeItem = modeSubmenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The total-time view is found once and cached; a missing view is skipped.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The blinker may have left the time invisible, so stopping it also makes the time visible
     * again; nothing happens before the view is known.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used on Stopped; the seek bar is looked up when onStop has cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Sets the index, takes the item from the adapter, and only with both an item and a service
     * does it hand over the playlist and start the play action. Clearing trackTitleView makes
     * updatePlaybackUi take the player's title. When the service is not bound, the play intent is
     * also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter plAdapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (plAdapter != null) {
            item = plAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the controls from the service. If the service does not hold this playlist, the seek
     * bar is disabled and the times and title are reset. Otherwise the seek bar gets the duration
     * as maximum and the current position, the title and times are set, and the poller starts
     * while playing.
     */
    private void updatePlaybackUi() {
        if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
            if (audioService == null || (!isPlayingThisPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            int pos;
            String position;

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Show the player's title unless another title is already shown.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                pos = audioService.getPosition();

                if (pos != -1) {
                    seekBar.setProgress(pos);
                    position = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    position = "0:00";
                }
                setCurrentTimeText(position);

                pos = audioService.getDuration();
                position = "0:00";
                // getDuration returns -1 when it is unknown, and the total then shows "0:00".
                if (pos != -1) {
                    position = TimeFormatter.format(pos);
                }
                setTotalTimeText(position);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else  {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser excludes the poller's own setProgress calls; a drag seeks only
                    // while the service plays this playlist, but the time text follows the drag
                    // regardless.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(getPlaybackDisplayPosition(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {}
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the
     * receivers still see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached; a missing view is skipped.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Play the selected track.
        if (position < 0) {
            // Negative positions such as RecyclerView.NO_POSITION are ignored.
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the action as group id and the track index as item id, the layout
     * onContextItemSelected decodes. The track-info entry needs a non-null item, and the ringtone
     * entry also needs phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int positionInList) {
        if (playlist != null && playlist.isValidIndex(positionInList)) {
            AudioItem menuItem = playlist.getItem(positionInList);
            if (menuItem != null) {
                menu.setHeaderTitle(menuItem.title);
                menu.add(6, positionInList, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, positionInList, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, positionInList, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, positionInList, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, positionInList, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void showPermissionDialog(String prompt,
                          DialogInterface.OnClickListener clickListener,
                          DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the button id.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ids for managed dialogs used with showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_INFO = 3;
}
