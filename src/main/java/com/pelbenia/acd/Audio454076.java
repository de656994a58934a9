/*
 * Shows one fixed playlist of audio tracks with on-screen playback controls, and drives playback
 * through a bound AudioService and track caching through a bound AudioCacheService. The playlist
 * is built directly from resource arrays, or, when it can be expanded, loaded or expanded by the
 * Audio454076_PlaylistManager service and handed back through a PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED local broadcast. onStart binds both services and registers three local
 * receivers; onStop saves the playlist, unbinds and unregisters, so each start is paired with one
 * stop. The service connection and the playlist receiver both reconcile the activity's playlist
 * with the one the service holds, and controls react only while the service is playing this
 * playlist. A per-track context menu starts ringtone setting behind write-settings and storage
 * permission checks, opens a sharing chooser, or fetches track details into a managed dialog.
 */
package com.pelbenia.acd;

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
import android.graphics.PorterDuff;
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
 * Acts as the click listener for every control button and as both callbacks of the playlist
 * adapter, so row taps and row context menus all come back into this class.
 */
public class Audio454076 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.TrackContextMenuListener {
    /**
     * The three codes serve as runtime-permission request codes and as context-menu group ids;
     * setRingtoneWithPermission and onRequestPermissionsResult turn 1, 2 and 3 into the sound
     * types 1, 2 and 4 that setAsSound and getSoundTypeName accept.
     */
    private static final int AUDIO_SET_RINGTONE = 1;
    private static final int AUDIO_SET_NOTIFICATION = 2;
    private static final int AUDIO_SET_ALARM = 3;
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Created when the activity object is constructed, so posted runnables run on that thread's
     * looper; dialog show and remove calls from task callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means not yet resolved; onCreate fills it once through AppInfo.getAppNameId, and the
     * share actions use it for the fallback text when a track gives no text.
     */
    int appNameId = -1;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it, onPrepareDialog
     * reapplies it after layout, and showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * -1 means no pending ringtone request.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position waiting for a permission answer; kept in step with pendingRequestCode, and
     * both go back to -1 together.
     */
    private int pendingItemIndex = -1;
    /**
     * The activity's view of the playlist. When the service already holds a playlist that
     * isSamePlaylist matches, this field is pointed at the service's object, so index and player
     * state are then shared between the two.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the showing toast instead of
     * queuing another one.
     */
    private Toast toast = null;
    /**
     * Starting value that applyThemeColors replaces; play, pause, skip buttons and time labels
     * take accentColor, while shuffle and repeat use iconColor.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * Looked up again on each updatePlayerControls call and cleared in onStop, so code that uses
     * it must allow null.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True only between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop; it stops onStart from binding
     * twice and tells onStop whether unbindService is needed.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Runs the blink runnable built in the constructor while playback is paused; onDestroy stops
     * it.
     */
    private BlinkTimer blinker;
    /**
     * Tells the next blink tick which visibility to apply; it flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Built in the constructor; it reschedules itself every second while the service reports
     * playing.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    // track information
    AudioItem pendingInfoItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The running detail fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Position from the launch intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
     * onServiceConnected and refreshAdapter first sees both a playlist and a service plays it and
     * resets it to -1, so it fires once.
     */
    private int autoPlayTrack = -1;
    // cache service
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding pendingTask;
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Declared volatile, so a write on any thread is seen by the UI thread reading it in
     * isNewHtml; saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    private int toolbarColor;
    // playlist
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it tracks whether the playlist is
     * expandable and survives recreation through the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in the last created menu, or null; the spinner methods expand and
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
     * once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    private boolean shareActionEnabled = true;
    /**
     * Requests playing track 0 once the service and playlist are both ready; it yields to
     * autoPlayTrack when both are set.
     */
    private boolean pendingAutoPlayStart;
    /**
     * These four flags decide which entries the track context menu offers and whether the matching
     * selections act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Last text given to setTrackTitle. Kept even when the title view is missing, saved across
     * recreation, and compared with the no_track string to decide whether the title may be
     * replaced.
     */
    private String statusText;

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Connection for AudioService. On connect it stores the service, refreshes controls,
     * reconciles playlists and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The service arrives through serviceRef on the returned ServiceBinder; the result is
            // null-checked below before use.
            Audio454076.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio454076.this.serviceBound = true;
            Audio454076.this.updatePlayerControls();
            // A paused session on this playlist resumes the blinking time label, as the Paused
            // broadcast would have done while unbound.
            if (Audio454076.this.audioService != null && Audio454076.this.isOwnPlaylistActive() && Audio454076.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio454076.this.blinker != null) {
                    Audio454076.this.blinker.start();
                }
            }
            // Reconciliation: if the service's non-empty playlist is the same playlist, the
            // activity adopts the service's object and the adapter shows it; if the service has
            // none or an empty one, it gets this playlist. A non-empty different playlist is left
            // playing untouched.
            if (Audio454076.this.playlist != null && Audio454076.this.audioService != null) {
                final Playlist servicePlaylist = Audio454076.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio454076.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio454076.this.playlist = servicePlaylist;
                        // Retry count and auto-play are reset whenever the activity hands over or
                        // adopts a playlist, here and in the other hand-over paths.
                        Audio454076.this.audioService.retryCount = 0;
                        Audio454076.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio454076.this.recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio454076.this.audioService.setPlaylist(Audio454076.this.playlist);
                    Audio454076.this.audioService.retryCount = 0;
                    Audio454076.this.audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over pendingAutoPlayStart; either way both are cleared so the
                // start happens once. Example: launch extra AutoPlayTrack = 2 plays row 2, then
                // the field goes back to -1.
                if (Audio454076.this.autoPlayTrack >= 0) {
                    Audio454076.this.playTrack(Audio454076.this.autoPlayTrack);
                    Audio454076.this.autoPlayTrack = -1;
                    Audio454076.this.pendingAutoPlayStart = false;
                } else if (Audio454076.this.pendingAutoPlayStart) {
                    Audio454076.this.playTrack(0);
                    Audio454076.this.pendingAutoPlayStart = false;
                }
            }
            // Icons follow the stored modes, not the service's, so the indicators match what the
            // menus and toggles read.
            Audio454076.this.updateShuffleIcon(Audio454076.this.getShuffleMode());
            Audio454076.this.updateRepeatIcon(Audio454076.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio454076.this.serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; cacheService stays null until it connects, and cache
     * actions fall back to start intents meanwhile.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            Audio454076.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio454076.this.cacheBound = true;
            // Merges the shared "audio_cache.dat" into the service first, then makes this
            // activity's own file current, so later cache updates go to Audio454076_cache.dat.
            Audio454076.this.cacheService.mergeFile("audio_cache.dat");
            Audio454076.this.cacheService.setCurrentFile("Audio454076_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            Audio454076.this.cacheBound = false;
            Audio454076.this.pendingTask = null;
        }
    };

    public Audio454076() {
        this.trackInfoScrollY = 0;
        this.showingTrackInfo = false;
        this.retainingConfig = false;
        this.needRefreshAction = false;
        this.startProgressWhenReady = false;
        this.playlistExpandable = false;
        this.pendingAutoPlayStart = false;
        // toggles the current time display while playback is paused
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio454076.this.currentTimeView != null) {
                    TextView currentTimeView;
                    int visibility;
                    if (Audio454076.this.blinkVisible) {
                        currentTimeView = Audio454076.this.currentTimeView;
                        visibility = 0;
                    } else {
                        currentTimeView = Audio454076.this.currentTimeView;
                        visibility = 4;
                    }
                    currentTimeView.setVisibility(visibility);
                    Audio454076.this.blinkVisible = !Audio454076.this.blinkVisible;
                }
            }
        });
        // Reads the service position once per second. It reposts only while isPlaying is true, so
        // after a pause it runs one last time and stops.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio454076.this.audioService != null && Audio454076.this.seekBar != null) {
                    final int position = Audio454076.this.audioService.getPosition();
                    // A position of -1 means the service has none; the label then shows "0:00".
                    if (position != -1) {
                        Audio454076.this.seekBar.setProgress(position);
                        Audio454076.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio454076.this.seekBar.setProgress(position);
                        Audio454076.this.setCurrentTime("0:00");
                    }
                    if (Audio454076.this.audioService.isPlaying()) {
                        // Posted on the seek bar view, so it runs on the UI thread like the other
                        // view updates.
                        Audio454076.this.seekBar.postDelayed(Audio454076.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    private static String getAnalyticsEventName() {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio454076_activity_title);
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", album empty, year "1999" gives
     * "Song (A, 1999)". For a URL item, a space and the URI are appended. With no title, only the
     * URI is used. A non-empty result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String text = title;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; the fields join with ", " in that fixed order.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        String details = text + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                        text = details;
                    } else if (hasAlbum) {
                        final String details = text + album;
                        text = details;
                        if (hasYear) {
                            text = details + ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                result = text;
                if (audioItem.isUrl()) {
                    result = text;
                    if (text.length() > 0) {
                        result = text + " ";
                    }
                    result += audioItem.uri;
                }
            } else {
                // With no title, the raw URI is the whole text; a null or empty URI leaves the
                // result empty.
                if (audioItem.uri != null) {
                    if (audioItem.uri.length() > 0) {
                        result = audioItem.uri;
                    }
                }
            }
        }
        // An empty result is returned unwrapped, so callers can detect it and fall back to the app
        // name.
        return result.length() > 0 ? this.getString(R.string.listening_to, result) : result;
    }

    /**
     * requestCode doubles as the runtime-permission request code, so onRequestPermissionsResult
     * maps 1, 2 and 3 back to the sound type. Both pending fields use -1 for "nothing pending" and
     * are reset on every exit path.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        // A non-zero result means not granted (PERMISSION_GRANTED is 0). The pending fields are
        // set first because the permission answer arrives later in onRequestPermissionsResult,
        // which reads pendingItemIndex.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, a choice dialog explains the
            // request before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showChoiceDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; every other
                            // outcome clears the pending request, and only the positive one keeps
                            // it alive for the permission answer.
                            case -2: {
                                Audio454076.this.pendingRequestCode = -1;
                                Audio454076.this.pendingItemIndex = -1;
                                return;
                            }
                            default: {
                                Audio454076.this.pendingRequestCode = -1;
                                Audio454076.this.pendingItemIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio454076.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio454076.this.pendingRequestCode);
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio454076.this.pendingRequestCode = -1;
                        Audio454076.this.pendingItemIndex = -1;
                    }
                });
            } else {
                // No rationale needed: ask at once with the same request code, so the answer maps
                // back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
            return;
        }
        // Permission already held: codes 1, 2 and 3 become sound types 1, 2 and 4, and the pending
        // fields are cleared on the way out.
        switch (requestCode) {
            case AUDIO_SET_RINGTONE: {
                this.setAsSound(itemIndex, 1);
                break;
            }
            case AUDIO_SET_NOTIFICATION: {
                this.setAsSound(itemIndex, 2);
                break;
            }
            case AUDIO_SET_ALARM: {
                this.setAsSound(itemIndex, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist unless it is older than
     * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     * Callers pass 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylistIfStale(final long maxAgeMillis) {
        final Intent intent = new Intent("com.pelbenia.acd.Audio454076.PlaylistManager.action.LOAD", null, this, Audio454076_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio454076_playlist.json");
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called once a detail fetch finishes. Clearing infoTask and pendingInfoItem first stops a
     * recreated activity from restarting the fetch, and the dialog work is posted so it runs on
     * the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio454076.this.removeDialog(3);
                    String shoutcastInfo;
                    // The empty metadata instance is compared by reference, and both it and null
                    // take the plain path. With metadata, the song title is appended after a blank
                    // line, for example "Radio X", blank line, "Now Song".
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        final String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio454076.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            Audio454076.this.trackInfoTitle = item.title;
                        }
                        // Builds the stream block: online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfo = Audio454076.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator + Audio454076.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + Audio454076.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator + Audio454076.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator + Audio454076.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        Audio454076.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Audio454076.this.trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for this item.
                    Audio454076.this.trackInfoArtist = "";
                    Audio454076.this.trackInfoAlbum = "";
                    Audio454076.this.trackInfoYear = "";
                    Audio454076.this.trackInfoDescription = item.description;
                    Audio454076.this.trackInfoScrollY = 0;
                    Audio454076.this.showingTrackInfo = true;
                    // Removing dialog 3 then showing dialog 2 swaps the progress dialog for the
                    // details dialog; onPrepareDialog case 2 reads the fields set above.
                    Audio454076.this.showDialog(2);
                    Audio454076.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
     * other value reset the shuffle drawable and tint it with the inactive icon colour.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = this.iconColor;
                    break;
                }
                case SHUFFLE: {
                    tint = this.accentColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's. When the service holds a
     * playlist that isEqualTo reports equal to this one, it is not shuffled a second time, so the
     * order the activity just produced is kept.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = false;
                if (this.playlist != null) {
                    sameOrder = servicePlaylist.isEqualTo(this.playlist);
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Saved under PLAYLIST_MODE with commit, which writes synchronously, so getShuffleMode
        // sees the new value at once.
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Options-menu callers pass null and get no toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable; both end
     * with the accent tint applied at the end, while OFF gets the inactive icon colour.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = this.iconColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told before the local playlist, and the mode is saved under REPEAT_MODE,
     * which getRepeatMode reads first.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument (-1 positive, -2
     * negative); the cancel listener covers back presses and outside touches.
     */
    private void showChoiceDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when playback runs and the service is on this playlist;
     * otherwise play shows. GONE (8) frees the slot, so exactly one of the two occupies it.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isOwnPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private boolean isNewHtml(final String uri) {
        // True only for a non-null URI that differs from lastBadHtml; onPrepareDialog uses it to
        // decide between an HTML fetch and showing the item's own details directly.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Code 50 is the one requestWriteSettingsPermission starts the system settings screen
        // with. If the permission now holds and a request is pending, the flow resumes with the
        // storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The pending fields are stored before the dialog so onActivityResult can resume the same item
     * after the user returns from the system screen.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showChoiceDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Audio454076.this.pendingRequestCode = -1;
                        Audio454076.this.pendingItemIndex = -1;
                        return;
                    }
                    default: {
                        Audio454076.this.pendingRequestCode = -1;
                        Audio454076.this.pendingItemIndex = -1;
                        return;
                    }
                    case -1: {
                        // Opens the system write-settings screen for this package; the result
                        // comes back to onActivityResult with code 50.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.pelbenia.acd"));
                        Audio454076.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio454076.this.pendingRequestCode = -1;
                Audio454076.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist; the hand-over at the end only runs
        // after these checks.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service already holds a playlist equal to the activity's, the index is
                // not touched. Otherwise a service playlist with a different identity keeps
                // playing, and the method returns without handing anything over.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is playing. Otherwise the item is found in the new list, by item and then by
                    // URI. Example: a playing track now sitting at row 5 of the reloaded list
                    // makes 5 the current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new playlist rejects (for example -1 when the track is gone)
                    // leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so rows in the new list draw the right
                // state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    private boolean cachedFileExists(final String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the path
        // comes from the cache service and is checked on disk.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getPath(fileName)).exists();
    }

    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                // Created once with empty text and LENGTH_SHORT (0); later calls only swap the
                // text and show it again.
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The view is found lazily and kept; onStop does not clear it.
     */
    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // A background of -1 means no colour; otherwise the controls bar gets the toolbar colour,
        // and the foreground goes on to applyThemeColors, where -1 means derive from the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(foregroundColor);
    }

    /**
     * Sets accentColor from the given colour, or from the text colour of the toolbar_theme
     * attribute when -1 is passed. Example: -1 with no toolbar_theme attribute leaves accentColor
     * at its previous value.
     */
    private void applyThemeColors(int color) {
        boolean explicitColor = true;
        if (color != -1) {
            this.accentColor = color;
        } else {
            explicitColor = false;
            color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (color != 0) {
                final int themeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, color));
                this.accentColor = themeColor;
                color = themeColor;
            }
        }
        // iconColor starts equal to the colour just chosen, then becomes the theme's inactive
        // variant of the accent whenever the toolbar_theme attribute resolves.
        if (!explicitColor) {
            color = this.accentColor;
        }
        this.iconColor = color;
        color = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (color != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, color), this.accentColor);
        }
        // Play, pause, skip buttons, title and time labels get the accent colour; shuffle and
        // repeat get the icon colour. Every view is null-checked because the controls stub may not
        // have inflated.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.accentColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.accentColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.accentColor);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no separate write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        return Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A null telephony manager counts as having telephony; phone type 0 (PHONE_TYPE_NONE)
        // counts as none, which hides and blocks the ringtone choice.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Checks run in order: external storage must be "mounted", the position must hold an item,
     * live streams are refused, and ringtone (type 1) needs telephony. Only then does
     * SetRingtoneService get the item, playlist folder and sound type. Toast duration 1 is
     * LENGTH_LONG.
     */
    private void setAsSound(final int itemIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), 1).show();
                    } else if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.pelbenia.acd.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), 1).show();
        }
    }

    private void setCurrentTime(final String time) {
        // The view is found lazily, as in setTotalTime.
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * The index is set on the playlist before the adapter is read. The service gets the playlist
     * and a PLAY intent, and is bound on first use.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            // The index is set first so the adapter and the service both see the new current
            // track.
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
        final AudioItem item = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null;
        // Nothing is sent until a service object exists; a tap before the first connection is
        // dropped.
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            // The PLAY intent targets the service's own class and action, and the track index
            // travels as an extra.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView makes the next updatePlayerControls treat the title as missing
            // and refresh it from the service.
            this.titleView = null;
            // After onStop the service object can remain while the binding is gone; binding again
            // here lets onServiceConnected refresh the controls, and otherwise they are refreshed
            // at once.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlayerControls();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class work runs first, then the banner loads into contentAdLayout.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    private String getSoundTypeName(final int soundType) {
        int nameRes;
        // Only 1, 2 and 4 are accepted; any other value throws IllegalArgumentException, so
        // callers must map their codes first.
        switch (soundType) {
            case 1: {
                nameRes = R.string.ringtone;
                break;
            }
            case 2: {
                nameRes = R.string.notification_sound;
                break;
            }
            case 4: {
                nameRes = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(nameRes);
    }

    private void setTrackTitle(final String statusText) {
        // statusText is stored even when the view is missing, so onSaveInstanceState and the
        // no_track comparisons still see it.
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * The playlist to expand is passed through the manager's static setCurrentPlaylist: an empty
     * descriptor with this id, the stored modes and this class name. The intent carries only the
     * resource array ids and the file name.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.pelbenia.acd.Audio454076.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio454076_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio454076/playlist_879657_739462_454076";
        playlistExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Audio454076_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio454076_track_files);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio454076_track_titles);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio454076_track_descriptions);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio454076_track_types);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio454076_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED
        // handler, unlike PLAYLIST_LOADED, does not call savePlaylist.
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until the EXPANDED or ERROR_EXPANDING broadcast, or until onStop.
        this.startRefreshSpinner();
    }

    /**
     * Sets the adapter on first use and swaps its playlist afterwards, then scrolls to the row
     * saved under "listIndex" (default 0) and runs any pending auto-play.
     */
    private void refreshAdapter() {
        if (this.recycler == null) {
            return;
        }
        if (this.recycler.getAdapter() == null) {
            this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio454076));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on a different playlist, so
        // a running session is never interrupted; autoPlayTrack is still cleared even when nothing
        // starts.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // With nothing pending the method returns here and pendingAutoPlayStart stays
                // false.
                if (!this.pendingAutoPlayStart) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlayStart = false;
        }
    }

    /**
     * The file name is fixed and not tied to this class, so any code opening the same file shares
     * these modes.
     */
    private SharedPreferences getPrefs() {
        // Shared with getRepeatMode, getShuffleMode and both mode setters.
        return this.getSharedPreferences("com.pelbenia.acd.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // A missing key gives OFF. valueOf throws for a stored name that is not a RepeatMode
            // constant, and the fallback chain below runs only when prefs is null.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // Same pattern for shuffle: a missing key gives SEQUENTIAL, and the playlist and
            // service are consulted only without prefs.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the local playlist to the service and sends PLAY with its current index
            // (0 without a playlist) and player type 0; pause and stop just send the service's own
            // actions.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if (id == R.id.prev) {
                    // Skipping goes through the service while it plays this playlist. Otherwise
                    // only the local selection moves and the list redraws, so nothing starts
                    // playing.
                    if (this.isOwnPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                }
                if (id == R.id.next) {
                    if (this.isOwnPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                }
                if (id == R.id.indicator_shuffle) {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE, using the mode
                    // read back from prefs.
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                } else if (id == R.id.indicator_repeat) {
                    final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                    switch (repeatMode) {
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
            }
        }
    }

    private void savePlaybackState() {
        // Stores the first fully visible row in the activity-private preferences; -1, meaning no
        // row is fully visible, is saved as 0. Nothing is written when there is no layout manager.
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    // Player state and current index are saved only when a playlist exists;
                    // refreshAdapter reads back only "listIndex".
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isOwnPlaylistActive() {
        // True only when both exist and the service's playlist is the same playlist. Controls,
        // receivers and menu actions use it to act only on this activity's session.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        boolean restoringTrackInfo = false;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio454076_activity_title);
        // The controls layout sits in a ViewStub and is inflated here; if inflation yields nothing
        // the stub is hidden.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Every control gets this activity as its listener; missing views are skipped.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameId(this);
        }
        // Restores the dialog and toolbar state written by onSaveInstanceState, using the same
        // keys. A saved pending item marks a detail fetch that was interrupted.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The launch extra is read only on a fresh start, so recreation does not replay the
        // auto-play track.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlayStart = false;
        // If the manager is idle, an expandable playlist is loaded from the saved JSON and the
        // refresh action is enabled; otherwise the playlist is built straight from the resource
        // arrays and shown at once.
        if (!Audio454076_PlaylistManager.isLoadingOrExpanding(this)) {
            final boolean expandable = Playlist.isExpandable(this, R.array.Audio454076_track_types, R.array.Audio454076_track_files);
            this.playlistExpandable = expandable;
            if (expandable) {
                this.needRefreshAction = true;
                long maxAge = 0L;
                // While the details dialog is showing or being restored, maxAge is 0; otherwise a
                // saved playlist up to 24 hours old is accepted.
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                }
                this.loadPlaylistIfStale(maxAge);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio454076/playlist_879657_739462_454076";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio454076_track_files, R.array.Audio454076_track_titles, R.array.Audio454076_track_descriptions, R.array.Audio454076_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = this.getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshAdapter();
            }
        } else {
            // When the manager is already busy, its result arrives by broadcast once onStart
            // registers the receiver; a fresh start only recomputes the flags.
            if (bundle == null) {
                final boolean expandable = Playlist.isExpandable(this, R.array.Audio454076_track_types, R.array.Audio454076_track_files);
                this.needRefreshAction = expandable;
                this.playlistExpandable = expandable;
            }
            if (Audio454076_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // Stream 3 is STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Colours come from the theme until onToolbarSwatchReady supplies explicit ones.
        this.applyThemeColors(-1);
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as an adapter's -1 for no position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        // Each entry uses its action as the group id and the row position as the item id, which
        // onContextItemSelected reads back. The ringtone entry also needs telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Item id -1 means no row position, so the selection goes to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Group 12 caches a track without playing it; uncacheable items and live streams are
            // skipped. It uses the bound service, or a DOWNLOAD intent when unbound.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                        } else {
                            final Intent intent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.acd.extra.FROM_URI", item.uri);
                            intent.putExtra("com.example.acd.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; when unbound the selection is consumed
                // and nothing happens.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                    break;
                }
                break;
            }
            // Group 11 downloads then plays. The PLAY intent carries the track index, playlist id,
            // manager prefix, title and a pending LOAD intent, so the service can reload this
            // playlist; the cache fires it after downloading.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next(),
                        // so one does not replace another for the same service.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.pelbenia.acd.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_MANAGER_PREFIX", Audio454076_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelbenia.acd.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio454076_PlaylistManager.createLoadIntent(this, "Audio454076_playlist.json");
                        playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.acd.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            break;
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply play the chosen row.
            case 15:
            case 14: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause and stop act only when the row is the current track of this playlist in
                // the service; otherwise the selection is consumed silently.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoPlay(false);
                    final Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            case 18: {
                // Rewind seeks the playing track to 0 and resets its stored cache position. A
                // non-playing row only has its cache position reset, which needs the bound cache
                // service, and the list redraws when anything changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 19: {
                // Deletes the cached copy through the bound service, or a DELETE intent when
                // unbound.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.delete(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.example.acd.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.acd.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Each sound choice runs only if its entry is enabled. The write-settings grant is
            // checked first, and that path later continues into the storage permission step.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(Audio454076.AUDIO_SET_RINGTONE, itemId);
                    } else {
                        this.requestWriteSettingsPermission(Audio454076.AUDIO_SET_RINGTONE, itemId);
                    }
                    break;
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(Audio454076.AUDIO_SET_NOTIFICATION, itemId);
                    } else {
                        this.requestWriteSettingsPermission(Audio454076.AUDIO_SET_NOTIFICATION, itemId);
                    }
                    break;
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(Audio454076.AUDIO_SET_ALARM, itemId);
                    } else {
                        this.requestWriteSettingsPermission(Audio454076.AUDIO_SET_ALARM, itemId);
                    }
                    break;
                }
                break;
            }
            // Group 6 records the item and shows progress dialog 3; the fetch itself starts in
            // onPrepareDialog.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingInfoItem = item;
                        this.showDialog(3);
                        break;
                    }
                    break;
                }
                break;
            }
            // Shares the row's text through ACTION_SEND as plain text; an empty text falls back to
            // "listening to" plus the app name.
            case 4: {
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String text = this.buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        break;
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with the share icon, or removed
        // from the menu.
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for an expandable playlist; a spinner requested before the menu
        // existed starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final MenuItem selectedItem = shuffleMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                // Checks the repeat entry for the stored mode; any value other than ALL_TRACKS or
                // ONE_TRACK checks the off entry.
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem selectedItem = repeatMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled = true;
        final int itemId = menuItem.getItemId();
        // Going to the current track only shows a toast here.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, 1).show();
        } else if (itemId == R.id.refresh) {
            // Saves the scroll position before expanding, so refreshAdapter can scroll back when
            // the expanded list arrives.
            this.savePlaybackState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        } else if (itemId == R.id.share) {
            // Prefers the service's now-playing text (ignored when it equals no_track) plus a URL
            // item's URI, then the local current item, and finally "listening to" plus the app
            // name.
            String nowPlayingText = "";
            if (this.audioService != null && this.audioService.hasTrack()) {
                final String text = this.audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(this.getString(R.string.no_track))) {
                    nowPlayingText = this.getString(R.string.listening_to, text);
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            this.startActivity(intent);
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items leave handled false, so after applying the mode the base class
            // also gets the selection.
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat items act only with a playlist; without one they pass to the base class.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else {
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists; otherwise the request is
        // remembered for onCreateOptionsMenu.
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }

    private void stopRefreshSpinner() {
        // Collapses the refresh item's action view if present, and always drops a remembered
        // spinner request.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void updatePlayerControls() {
        // Two outcomes: with the service on this playlist the controls become live; otherwise they
        // reset to a disabled, empty state.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isOwnPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced from the service only when it is missing or shows
                    // no_track, so a stream title already set by broadcast survives.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String currentTime;
                    // -1 from the service means no position or duration, and the labels show
                    // "0:00"; otherwise TimeFormatter formats the value.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    final int duration = this.audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    this.setTotalTime(totalTime);
                    // The progress loop starts only while playing; it then keeps itself going.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // User drags seek the service only while it plays this playlist; the time
                        // label follows the thumb either way.
                        if (fromUser && Audio454076.this.audioService != null) {
                            if (Audio454076.this.isOwnPlaylistActive()) {
                                Audio454076.this.audioService.seekTo(progress);
                            }
                            Audio454076.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // No session for this playlist: disable seeking, zero the labels, show no_track, stop
            // blinking and redraw rows.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlinking();
            final RecyclerView.Adapter adapter = this.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.pelbenia.acd.Audio454076.PlaylistManager.action.SAVE", null, this, Audio454076_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio454076_playlist.json");
        // The playlist goes to the manager through its static slot; the intent carries only the
        // file name.
        Audio454076_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopBlinking() {
        // Restores VISIBLE so a stop between ticks never leaves the time label hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the fetch and
            // removes the dialog, so the next showDialog(3) builds a fresh one.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio454076.this.infoTask != null) {
                            Audio454076.this.infoTask.cancel(true);
                            Audio454076.this.infoTask = null;
                            Audio454076.this.pendingInfoItem = null;
                            Audio454076.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState; OK or cancel clears showingTrackInfo, so the dialog is not
                // restored again.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio454076.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio454076.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Sections are filled only while showingTrackInfo is set and the view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    break;
                }
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = this.trackInfoTitle;
                    // A null or empty title shows track_has_no_title.
                    if (text == null || text.length() <= 0) {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line, text) is shown when its value is non-empty
                // and GONE (8) otherwise; the same rule repeats for album, year, stream info and
                // description.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The saved scroll offset is applied in a posted runnable, after the text
                        // has been laid out, so it is not clamped to an empty view.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio454076.this.trackInfoScrollY);
                                }
                            });
                            break;
                        }
                    }
                    break;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(8);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(8);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(8);
                }
                break;
            }
            case 3: {
                // Starts the fetch for pendingInfoItem. A non-live asset is read through
                // AssetInfoTask, other non-live items go to FetchTrackInfoTask by URI, and live
                // streams take the HTML path.
                final AudioItem pendingInfoItem = this.pendingInfoItem;
                if (pendingInfoItem != null) {
                    if (!pendingInfoItem.type.isLiveStream()) {
                        this.pendingInfoItem = pendingInfoItem;
                        final TrackInfoListener callback = new Audio454076TrackInfoLoadedListener(this, pendingInfoItem);
                        if (pendingInfoItem.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.infoTask = assetTask;
                            try {
                                // The asset path is prefixed with the playlist folder when one is
                                // set, for example folder "audio" and URI "a.mp3" open
                                // "audio/a.mp3".
                                String path = pendingInfoItem.uri;
                                final String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(this.getAssets().openFd(path));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                this.infoTask = null;
                                this.pendingInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio454076.this.removeDialog(3);
                                            Audio454076.this.trackInfoArtist = "";
                                            Audio454076.this.trackInfoAlbum = "";
                                            Audio454076.this.trackInfoYear = "";
                                            Audio454076.this.trackInfoShoutcast = "";
                                            Audio454076.this.trackInfoDescription = pendingInfoItem.description;
                                            Audio454076.this.trackInfoTitle = pendingInfoItem.title;
                                            Audio454076.this.showingTrackInfo = true;
                                            Audio454076.this.showDialog(2);
                                        }
                                    });
                                }
                            }
                            break;
                        }
                        final FetchTrackInfoTask fetchTask = new FetchTrackInfoTask(callback);
                        this.infoTask = fetchTask;
                        fetchTask.execute(pendingInfoItem.uri);
                        break;
                    }
                    // A live stream whose URI differs from lastBadHtml gets an HTML fetch;
                    // otherwise details are shown at once with empty metadata.
                    if (this.isNewHtml(pendingInfoItem.uri)) {
                        this.pendingInfoItem = pendingInfoItem;
                        final FetchHtmlTask.ResultListener htmlCallback = new TrackHtmlListener(this, pendingInfoItem);
                        final FetchHtmlTask htmlTask = new FetchHtmlTask(htmlCallback);
                        this.infoTask = htmlTask;
                        htmlTask.execute(pendingInfoItem.uri);
                        break;
                    }
                    this.showTrackInfo(pendingInfoItem, ShoutcastMetadata.empty());
                    break;
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio454076.this.removeDialog(3);
                        }
                    });
                    break;
                } else {
                    break;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case Audio454076.AUDIO_SET_RINGTONE: {
                // Granted means grantResults[0] is 0 (PERMISSION_GRANTED); an empty array counts
                // as a refusal. Codes 1, 2 and 3 become sound types 1, 2 and 4.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 1);
                    break;
                }
                break;
            }
            case Audio454076.AUDIO_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 2);
                    break;
                }
                break;
            }
            case Audio454076.AUDIO_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Pending fields are cleared after every answer, including codes passed to the base class.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Scroll and playback state are saved each time the activity leaves the foreground.
        super.onPause();
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist coming back from stopped: refresh the ad, then re-expand if
        // the manager's last status was EXPANDED, or reload the saved file if older than 24 hours
        // when it was SAVED.
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio454076_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Keys mirror those onCreate reads, including "LastBad7Html", so the two must change
        // together.
        if (this.pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the details dialog is showing; otherwise the
        // last stored offset is kept.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both services are bound once per start; the player is bound with a START intent and
        // player type 0, and the cache service with a plain intent.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.pelbenia.acd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if absent, and onStop unregisters and nulls
        // it, so a start/stop pair never registers twice.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelbenia.acd.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelbenia.acd.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelbenia.acd.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelbenia.acd.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelbenia.acd.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelbenia.acd.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Runs before the service connects, so the controls first show the disabled state until
        // onServiceConnected refreshes them.
        this.updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (this.playlistExpandable && !Audio454076_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinding happens only after a bind was requested; audioService keeps its reference
        // until onDestroy, while serviceBound turns false.
        if (this.bindRequested) {
            this.unbindService(this.playerConnection);
            this.unbindService(this.cacheConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // View references are dropped and the spinner collapsed, since the menu and views may be
        // rebuilt before the next start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any detail fetch and stops the blinker, which would otherwise keep posting, then
        // drops the service reference.
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        if (this.blinker != null) this.blinker.stop();
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return Audio454076.parentChecker.isReachable(this, "material");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Background task that brings cache entries for this playlist in line with files on disk and
     * with playback state, returning whether anything changed; onPostExecute then redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio454076 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Cache and download permission come from CachePolicy and are read once per run.
                final boolean storageAvailable = CachePolicy.isCacheAllowed();
                final boolean autoDownload = CachePolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean ownPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of a real current item; isCurrent only matters where ownPlaylist is
                    // also true.
                    if (ownPlaylist) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    // The loop checks isCancelled on every step, so a cancel from onStop ends it
                    // between items.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameTrack(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A downloaded entry loses its flag when caching is not allowed or
                                // its file is gone. An entry in DOWNLOADED state without the flag
                                // gets the flag if the file exists, and otherwise goes back to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is allowed
                                // and the item is cacheable and not live. Entries marked playing
                                // or streaming that are not the current track of this playlist
                                // become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ownPlaylist || !isCurrent)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry takes STREAMING, PLAYING or PAUSED from
                            // the service, and counts as a change so the rows redraw.
                            if (ownPlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; entries that need no change skip
                    // the change flag with continue.
                    final int size = this.activity.playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.cacheService.contains(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The background result is a Boolean; a cancelled task or a missing recycler skips the
            // redraw.
            final boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.activity.recycler != null) {
                final RecyclerView.Adapter adapter = this.activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the manager's broadcasts: a loaded or expanded playlist replaces the activity's, a
     * missing saved file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService = true;
                // Decided before the playlist is replaced: hand over only when a service exists
                // and holds no playlist or one matching the old local playlist.
                if (Audio454076.this.audioService == null || Audio454076.this.audioService.getPlaylist() != null && !Audio454076.this.audioService.getPlaylist().isSamePlaylist(Audio454076.this.playlist)) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio454076.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio454076.this.getShuffleMode();
                final Playlist currentPlaylist = Audio454076_PlaylistManager.getCurrentPlaylist();
                // The manager's playlist is adopted with the stored modes, synced to the service,
                // shown, and saved again in this activity's file.
                if (currentPlaylist != null) {
                    (Audio454076.this.playlist = currentPlaylist).repeatMode = repeatMode;
                    Audio454076.this.playlist.shuffleMode = shuffleMode;
                    Audio454076.this.syncServicePlaylist(Audio454076.this.playlist);
                    Audio454076.this.refreshAdapter();
                    Audio454076.this.updateShuffleIcon(Audio454076.this.getShuffleMode());
                    Audio454076.this.updateRepeatIcon(Audio454076.this.getRepeatMode());
                    Audio454076.this.savePlaylist();
                    if (handToService) {
                        Audio454076.this.audioService.setPlaylist(Audio454076.this.playlist);
                        Audio454076.this.audioService.retryCount = 0;
                    }
                    Audio454076.this.updatePlayerControls();
                    // A paused session on this playlist resumes blinking, as onServiceConnected
                    // does.
                    if (Audio454076.this.audioService != null && Audio454076.this.isOwnPlaylistActive() && Audio454076.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Audio454076.this.blinker != null) {
                            Audio454076.this.blinker.start();
                        }
                    }
                }
            } else if ("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resource playlist is expanded instead.
                Audio454076.this.expandPlaylist();
            } else if ("com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if (Audio454076.this.audioService == null || Audio454076.this.audioService.getPlaylist() != null && !Audio454076.this.audioService.getPlaylist().isSamePlaylist(Audio454076.this.playlist)) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio454076.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio454076.this.getShuffleMode();
                final Playlist currentPlaylist = Audio454076_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    (Audio454076.this.playlist = currentPlaylist).repeatMode = repeatMode;
                    Audio454076.this.playlist.shuffleMode = shuffleMode;
                    Audio454076.this.syncServicePlaylist(Audio454076.this.playlist);
                    Audio454076.this.refreshAdapter();
                    Audio454076.this.updateShuffleIcon(Audio454076.this.getShuffleMode());
                    Audio454076.this.updateRepeatIcon(Audio454076.this.getRepeatMode());
                    if (handToService) {
                        Audio454076.this.audioService.setPlaylist(Audio454076.this.playlist);
                        Audio454076.this.audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist arrived.
                Audio454076.this.stopRefreshSpinner();
            } else if (!"com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.pelbenia.acd.Audio454076.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio454076.this.stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pelbenia.acd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelbenia.acd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist, so another playlist's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio454076.this.isOwnPlaylistActive()) {
                return;
            }
            // The state extra must be a PlaybackState name, because valueOf throws otherwise.
            // Playing refreshes everything, Paused shows play and blinks, Preparing shows the new
            // title with progress at zero, and Stopped resets the controls.
            if ("com.pelbenia.acd.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.pelbenia.acd.extra.STATE");
                intent.getIntExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing: {
                        Audio454076.this.updatePlayerControls();
                        Audio454076.this.updatePlayPauseButtons(true);
                        Audio454076.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio454076.this.updatePlayPauseButtons(false);
                        if (Audio454076.this.blinker != null) {
                            Audio454076.this.blinker.start();
                        }
                        break;
                    }
                    case Preparing: {
                        if (Audio454076.this.audioService != null) {
                            Audio454076.this.setTrackTitle(Audio454076.this.audioService.getNowPlayingText());
                        }
                        Audio454076.this.updatePlayPauseButtons(true);
                        Audio454076.this.stopBlinking();
                        if (Audio454076.this.seekBar != null) {
                            Audio454076.this.seekBar.setProgress(0);
                        }
                        Audio454076.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio454076.this.seekBar == null) {
                            Audio454076.this.seekBar = (SeekBar) Audio454076.this.findViewById(R.id.seekbar);
                        }
                        if (Audio454076.this.seekBar != null) {
                            Audio454076.this.seekBar.setProgress(0);
                        }
                        Audio454076.this.setCurrentTime("0:00");
                        Audio454076.this.updatePlayPauseButtons(false);
                        Audio454076.this.stopBlinking();
                        // On stop a real title is blanked, while no_track is left as it is.
                        if (Audio454076.this.statusText != null && !Audio454076.this.statusText.equals(Audio454076.this.getString(R.string.no_track))) {
                            Audio454076.this.setTrackTitle("");
                            break;
                        }
                        break;
                    }
                }
                // Rows redraw after every state change so their play indicators follow.
                final RecyclerView.Adapter adapter = Audio454076.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelbenia.acd.broadcast.POSITION_CHANGED".equals(action)) {
                // Seeks reported by the service move the bar and label only when the seek bar
                // exists.
                if (Audio454076.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.pelbenia.acd.extra.SEEK_POSITION", 0);
                    Audio454076.this.seekBar.setProgress(seekPosition);
                    Audio454076.this.setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. Non-empty text arriving while stopped blanks the
                // title, unless it already shows no_track.
                String text = intent.getStringExtra("com.pelbenia.acd.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio454076.this.getString(R.string.no_track);
                } else if (Audio454076.this.audioService != null && Audio454076.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio454076.this.statusText != null && !Audio454076.this.statusText.equals(Audio454076.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio454076.this.setTrackTitle(text);
            } else if ("com.pelbenia.acd.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.pelbenia.acd.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a null message leaves it unchanged.
                final String errorMessage = intent.getStringExtra("com.pelbenia.acd.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio454076.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
}
