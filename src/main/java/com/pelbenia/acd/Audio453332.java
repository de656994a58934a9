/*
 * Android activity that shows an audio playlist in a RecyclerView and controls playback through a
 * bound AudioService, with an AudioCacheService tracking downloaded copies. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * the services and unregisters the receivers, so the receivers exist only between those two calls.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded or expanded by Audio453332_PlaylistManager. That manager answers with broadcasts
 * whose handler swaps in the new playlist, syncs it into the service and refreshes the adapter.
 * Track info is fetched by background tasks that feed two managed dialogs. Context-menu sound
 * actions pass through a WRITE_SETTINGS check and a storage-permission check before
 * SetRingtoneService is started.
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

/**
 * Audio player activity that shows the playlist in a RecyclerView.
 */
public class Audio453332 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /** Dialog showing the track info. */
    private static final int DIALOG_TRACK_INFO = 2;
    /** Progress dialog shown while the track info is retrieved. */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /** Context menu groups. */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    /**
     * onContextItemSelected tests this group before its switch, so its value must stay distinct
     * from every group id that switch handles, including the literal cases 11 to 19.
     */
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;

    /** Permission request codes. */
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * These codes serve both as runtime permission request codes and as the value kept in
     * pendingRequestCode; requestPermissionAndSetAs and onRequestPermissionsResult each map them
     * to a RingtoneManager type.
     */
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /** Request code for the WRITE_SETTINGS settings page. */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean featureEnabled = true;

    /**
     * Static and shared by every instance of the activity; isParentReachable asks it whether a
     * parent activity can be reached, passing the fixed key "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    // <editor-fold desc="Private members">

    /** SetRingtoneService broadcast receiver. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for broadcasts from the audio service. */
    private AudioServiceReceiver audioReceiver;
    /** Receiver for broadcasts from the playlist manager services. */
    private PlaylistManagerReceiver playlistReceiver;
    /** Local broadcast manager used to register the receivers. */
    private LocalBroadcastManager broadcastManager;

    /** The main playlist. */
    private Playlist playlist;

    /** Time view. */
    private TextView currentTimeView;
    /** Total time view. */
    private TextView totalTimeView;
    /** Title view. */
    private TextView titleView;

    /** If this is true, playlist is configurable (the playlist manager expands it). */
    private boolean playlistExpandable;
    /** If the user is viewing track info, this is set to true. Rotation must keep track info view. */
    boolean showingTrackInfo;
    /** If this is true, start playing the first track when the playlist is ready. */
    private boolean playFromStart;
    /** Title text. */
    private String statusText;

    /** The button for playing. */
    private ImageButton playButton;
    /** The button for pausing. */
    private ImageButton pauseButton;
    /** Progress update and seek bar. */
    private SeekBar seekBar;

    /** Set while the activity is retained across a configuration change. */
    private boolean retainingState;

    /** The track list. */
    protected RecyclerView recyclerView;
    /** The layout manager. */
    protected LinearLayoutManager layoutManager;
    /** Refresh item. */
    private MenuItem refreshItem;
    /** If this is true, refresh progress is shown once the refresh item is ready. */
    private boolean refreshInProgress;

    /** If this is true, the refresh action is shown. */
    private boolean needRefresh;
    /** The last status page that could not be read. */
    volatile String lastBadHtml;

    /** The current view in the track info dialog. */
    private View trackInfoView;
    /** Stores a track info title in case of rotation. */
    String trackInfoTitle;
    /** Stores a track info album in case of rotation. */
    String trackInfoAlbum;
    /** Stores a track info artist in case of rotation. */
    String trackInfoArtist;
    /** Stores a track info year in case of rotation. */
    String trackInfoYear;
    /** Stores a track info shoutcast metadata string in case of rotation. */
    String trackInfoShoutcast;
    /** Stores a track info description in case of rotation. */
    String trackInfoDescription;
    /** Scroll position for the description. */
    int trackInfoScrollY;

    /** This holds the current item during track info retrieval (rotation is allowed). */
    AudioItem infoItem;
    /** Track info loader. */
    TrackInfoTask infoLoader;
    /** The request handler. */
    private final Handler handler = new Handler();

    /** Toolbar background color. */
    private int toolbarColor;
    /** Primary tint. */
    private int primaryTint = 0xDFFFFFFF;
    /** Secondary tint. */
    private int secondaryTint = 0xDFFFFFFF;
    /** The app name's string id. */
    int appNameId = -1;

    /** Whether the service is bound. */
    private boolean serviceBound = false;
    /** Whether we are in the process of binding to the service. */
    private boolean serviceBinding = false;
    /** The service. */
    private AudioService audioService;
    /** Cache service. */
    private AudioCacheService cacheService;
    /** Whether the cache service is bound. */
    private boolean cacheServiceBound;
    /** Return from service. */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        // Runs once binding to AudioService completes. It takes the service from the binder and
        // refreshes the controls, then reconciles playlists: a service with no tracks receives
        // this activity's list, while a service already holding the same playlist hands its own
        // instance over, so both sides share one object. A pending autoPlayTrack takes priority
        // over playFromStart, and both are cleared once a track has been started.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // Explain to the user why the time is blinking
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service that holds this playlist makes the current time blink through
                // BlinkTimer until stopBlinking is called by a later state change.
                startBlinking();
            }

            // Sync the playlist with any in the service
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A null service playlist and one with size 0 are treated alike: the service
                // counts as free, and this activity's list is handed to it.
                if (serviceList == null || serviceList.size() == 0) {
                    // Transfer our playlist to the service
                    audioService.setPlaylist(playlist);
                    // Every hand-over to the service in this class zeroes retryCount alongside
                    // setPlaylist.
                    audioService.retryCount = 0;
                    // Autoplay is turned off so that handing over the list does not start playback
                    // by itself; playback starts only through the explicit playTrackAt calls
                    // below.
                    audioService.setAutoPlay(false);
                } else {
                    // If the service is playing our playlist, use its instance
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Adopting the service's instance means index changes made here are seen
                        // by the service as well, and the adapter is pointed at that same object
                        // so the rows show the service's state.
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Check if either the intent or the playlist manager wants us to start playing
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the launching intent's AutoPlayTrack extra, with -1
                    // meaning no request. Resetting both flags here stops refreshAdapter from
                    // starting the same track a second time.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFromStart = false;
                } else if (playFromStart) {
                    playTrackAt(0);
                    playFromStart = false;
                }
            }

            // Update from the service
            updateShuffleIcon(getShuffleMode());
            // The icons read the modes through getShuffleMode and getRepeatMode, which take the
            // stored preferences first, so they reflect the user's last choice rather than the
            // service's fields.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; the audioService reference itself stays set
            // until onDestroy nulls it.
            serviceBound = false;
        }

    };

    /** Connection for the cache service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The shared audio_cache.dat entries are merged first, and then this activity's own
            // cache file is selected; both file names are fixed strings.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.mergeFile("audio_cache.dat");
            cacheService.setCurrentFile("Audio453332_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheTask drops the binding object on disconnect; the cacheService field
            // itself keeps its reference.
            cacheServiceBound = false;
            cacheTask = null;
        }

    };

    /** The cache binding. */
    private CacheBinding cacheTask;
    /** The cache sync task. */
    private CacheSyncTask cacheSyncTask;
    /** Pending permission request code. */
    private int pendingRequestCode = -1;
    /** The pending index. */
    private int pendingItemIndex = -1;

    /** The player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Reusable toast. */
    private Toast toast = null;

    /** If false, don't show the ringtone context menu. */
    private boolean ringtoneMenuEnabled = true;
    /** If false, don't show the notification context menu. */
    private boolean notificationMenuEnabled = true;
    /** If false, don't show the alarm context menu. */
    private boolean alarmMenuEnabled = true;
    /** If false, don't show the share context menu. */
    private boolean shareMenuEnabled = true;
    /** If false, don't show the share action bar item. */
    private boolean shareEnabled = true;
    /** Display rotation when the activity was created. */
    private int lastRotation = -1;
    /** If this is >= 0, start playing this track index when the service and playlist are ready. */
    private int autoPlayTrack = -1;
    /** Current blink state of the time view. */
    private boolean blinkState = false;
    /** Blinks the current time while paused. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible. blinkState starts false, so
        // the first tick after construction hides the time and the second shows it again.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /** Progress update. */
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms while the service reports that it is playing. Once
        // playback stops the chain ends, and only updateControls (also run on a Playing broadcast)
        // starts it again. A reported position of -1 is still passed to the seek bar, but the
        // label shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // If the player tells us -1 for the position, show zero time
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Update only if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // </editor-fold>

    // <editor-fold desc="Protected members">

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The analytics type is the fixed string "Audio"; the title below is this activity's title
        // resource.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453332_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main. onCreate uses its R.id.recycler without a null check, so that id
        // must be present in the layout; the other views it looks up are null-checked.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // A primary color of -1 is skipped, and the controls bar keeps its background. The tint
        // pass below still runs with the dark color.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // applyToolbarTheme treats -1 as a request to read the text color from the toolbar theme
        // instead of using the given color.
        applyToolbarTheme(primaryDarkColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner goes into contentAdLayout, the same container onCreate fills when the
        // activity is created.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // </editor-fold>

    // <editor-fold desc="Overrides">

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager must exist before onStart, because onStart registers all three receivers
        // through it and onStop unregisters them with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio453332_activity_title);

        // Create the includable layout for control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is found only before it is inflated. With NO_ID as the inflated id, the
        // inflated root keeps the id given in the music_controls layout, which
        // onToolbarSwatchReady later looks up by R.id.music_controls.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields so updatePlayPauseButtons can switch their visibility;
        // the null check keeps a reference that is already cached.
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

        // Standard button listeners
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // Indicator button listeners
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // No adapter is attached here. refreshAdapter creates it once a playlist exists, either
        // later in onCreate or when the playlist manager broadcasts a result.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A value of -1 marks the app name as not yet looked up.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restore instance state
        boolean trackInfoNotFound = false;
        if (savedInstanceState != null) {
            // Restoring these fields lets onPrepareDialog refill the track info dialog after a
            // rotation without fetching anything again.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // This key must match the one written in onSaveInstanceState character for character,
            // or the last failed status page is forgotten.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                // A saved infoItem means a lookup was still running when the activity was torn
                // down; it is then handled like an open dialog, so maxAge is set to 0 below.
                trackInfoNotFound = true;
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
                // setTitleText also writes the text back into statusText, so the restored title is
                // saved again on the next configuration change.
                this.setTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check the intent to see if the user wants us to start with a specific track index
        Intent intent = getIntent();
        // Extras are read only on a fresh start. After recreation the same intent is still
        // attached, and reading AutoPlayTrack again would make refreshAdapter or
        // onServiceConnected play the track once more.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Some menu options reset the playlist and start from the first track
        playFromStart = false;

        // Create the playlist.
        // If the playlist manager is already loading or expanding, don't bother trying
        if (!Audio453332_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track types and files arrays. A true result routes the
            // playlist through the manager service instead of building it here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453332_track_types,
                    R.array.Audio453332_track_files);
            if (playlistExpandable) {
                // The playlist is configurable. Use saved playlists, and check for changes.
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a saved playlist file up to one day old
                // is accepted.
                long maxAge = 24 * 60 * 60 * 1000; // ms
                if (showingTrackInfo || trackInfoNotFound) {
                    // If the track info dialog is to be recreated, keep the loaded
                    //   playlist so the dialog data stays valid
                    maxAge = 0;
                }
                // The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
                // PLAYLIST_NOT_LOADED, which then triggers expandPlaylist.
                loadPlaylist(maxAge);
            } else {
                // For fixed playlists, use the embedded URIs, titles, etc.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same id string is set in expandPlaylist, so the fixed and the expanded paths
                // both build a playlist under one id.
                expander.id = "Audio453332/playlist_879657_739462_453332";
                expander = expander.fromResources(this, R.array.Audio453332_track_files,
                        R.array.Audio453332_track_titles, R.array.Audio453332_track_descriptions,
                        R.array.Audio453332_track_types);
                // Specify that this can be overwritten by a user load or expand
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                // Restore the shuffle and repeat settings from the user preferences or service
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // The playlist is built before any service connection; onServiceConnected later
                // hands it to the service if the service has no tracks.
                playlist = expander.build();

                // Populate and perform the initial sync
                refreshAdapter();
            }
        } else {
            // The playlist manager is being used. It will notify us.
            if (savedInstanceState == null) {
                // This is the first time we are being run.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio453332_track_types,
                        R.array.Audio453332_track_files);
                // needRefresh decides whether onCreateOptionsMenu keeps the refresh item or
                // removes it.
                needRefresh = playlistExpandable;
            }
            // An expand already in progress gets its progress shown now. While the menu does not
            // exist yet, showRefreshProgress only sets refreshInProgress, and onCreateOptionsMenu
            // applies it later.
            if (Audio453332_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Use music stream for volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create contextual ad layout
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation as this was first created
        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a real color.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // serviceBinding blocks a second bindService while a bind is still pending; onStop
            // clears both flags after unbinding.
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.pelbenia.acd.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
            // The cache service is bound in the same step, and onStop unbinds both connections
            // together.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Register the receivers
        // Audio service
        if (audioReceiver == null) {
            // Each receiver is created only while its field is null, and onStop nulls it after
            // unregistering, so each start registers exactly one instance of each receiver.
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
        // Ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelbenia.acd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelbenia.acd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist manager service
        if (playlistReceiver == null) {
            // All five playlist manager actions share the Audio453332 prefix, so this receiver
            // hears only the manager for this activity.
            IntentFilter filter = new IntentFilter(
                    "com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If we use the playlist manager
        if (playlistExpandable) {
            // Runs only for manager-driven playlists, which onStop saved when the activity was
            // stopped.
            AdManager.refresh();

            // Re-expand if appropriate, or at least re-load
            PlaylistStatus status = Audio453332_PlaylistManager.getStatus(this);
            // EXPANDED status expands again and SAVED reloads the file with the one-day limit; any
            // other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // This will post a LOAD broadcast when done
                long maxAge = 24 * 60 * 60 * 1000; // ms
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /** Stop updates. */
    @Override
    protected void onPause() {
        super.onPause();

        // Every pause stores the first fully visible row, the player state and the current index
        // in this activity's private preferences.
        savePlaybackState();

        // retainingState is set by onRetainCustomNonConfigurationInstance and cleared at every
        // pause.
        retainingState = false;
    }

    /** Application is stopping. */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio453332_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so a result still being
            // written is not overwritten.
            savePlaylist();
        }

        // Abort any cache sync that may be in progress
        if (cacheSyncTask != null) {
            // cancel(true) makes isCancelled() true, so the loop in doInBackground stops at its
            // next check and onPostExecute skips the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Release the service
        if (serviceBound || serviceBinding) {
            // Both connections are unbound when either flag is set, to match the paired
            // bindService calls in onStart.
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Skip further broadcasts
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

        // Dropping the cached views makes setTitleText and updateControls look them up again after
        // a restart.
        titleView = null;
        seekBar = null;

        // refreshInProgress is cleared as well, so a later menu creation does not show progress
        // from an earlier refresh.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info task and forgets the pending item before the activity is
        // destroyed.
        if (infoLoader != null) {
            infoLoader.cancel(true);
            infoLoader = null;
        }
        infoItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (infoItem != null) {
            // infoItem is parcelled only while a lookup is pending; onCreate takes its presence to
            // mean the lookup did not finish.
            savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view, so onPrepareDialog can restore
            // it after the activity is recreated.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // refreshInProgress is saved under StartProgressWhenActionReady because the progress is
        // applied once onCreateOptionsMenu finds the refresh item.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Save the scroll index and player state for use next time the app is opened. */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, for example with an empty list, and
            // 0 is stored instead.
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        // The player state is stored by its enum name, so reading it back depends
                        // on the same enum constants.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can be killed after pausing.
                    ed.commit();
                }
            }
        }
    }

    /** Remember that we are in a configuration change (e.g., rotation). */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /** Fill in the track info dialog, or start retrieving the track info. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, every field is filled from the trackInfo fields, which the loaders
        // or the state restored in onCreate set before showDialog; nothing is fetched here.
        if (id == DIALOG_TRACK_INFO) {
            // Repopulate the dialog box (e.g. after rotation)
            if (showingTrackInfo && trackInfoView != null) {
                // A null or empty title falls back to the track_has_no_title string.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional field switches its heading, divider line and text together. An
                // empty string hides all three, the same as null, so no empty section is shown.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setText(trackInfoShoutcast);
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the description
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting waits until the dialog has been laid out, when the
                            // description's height is known, and then restores the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
            return;
        }

        // Preparing the progress dialog is what starts the lookup, so each
        // showDialog(DIALOG_TRACK_INFO_PROGRESS) with infoItem set launches one task.
        if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Start the loader for the track being queried
            final AudioItem item = infoItem;
            if (item != null) {
                // Live streams are queried with FetchHtmlTask for station metadata; other items
                // use AssetInfoTask for assets or FetchTrackInfoTask for URIs.
                if (item.type.isLiveStream()) {
                    // A URL equal to lastBadHtml (the last page that failed) is not fetched again;
                    // the dialog is shown with empty metadata instead.
                    if (isNewBadHtml(item.uri)) {
                        infoItem = item;
                        FetchHtmlTask.ResultListener listener =
                                new FetchHtmlTask.ResultListener() {
                            @Override
                            public final void onResult(ShoutcastMetadata metadata) {
                                // showTrackInfo does all its UI work in a Runnable posted to
                                // handler.
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public final void onError(String url, int status) {
                                // Remember the status page that failed so it is not fetched again
                                lastBadHtml = url;
                            }
                        };
                        // The task is kept in infoLoader so that the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        FetchHtmlTask task = new FetchHtmlTask(listener);
                        infoLoader = task;
                        task.execute(item.uri);
                        return;
                    }
                    // The status page is known to be bad, so just show the dialog
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }

                // Fetch online or local data in the background
                infoItem = item;
                // The callback clears infoLoader and infoItem first, then on the handler swaps the
                // progress dialog for the info dialog. A null info leaves album, artist and year
                // empty and keeps the item's own title.
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo info) {
                        infoLoader = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    // A title from the loaded info is used only when it is
                                    // non-empty; otherwise the playlist item's title is used.
                                    trackInfoTitle = info != null && info.title != null
                                            && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Assets are opened as file descriptors from the APK. When the playlist has a
                // folder, the path is prefixed with that folder.
                if (item.isAsset()) {
                    // Local asset
                    AssetInfoTask task = new AssetInfoTask(listener);
                    infoLoader = task;
                    try {
                        String assetPath = item.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder leaves "a.mp3" unchanged.
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            assetPath = playlistFolder + "/" + assetPath;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed,
                        // which lands in the catch below.
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoLoader = null;
                        infoItem = null;
                        // On failure the progress dialog is removed and a toast is shown, and no
                        // task is left running.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                        return;
                    }
                }
                // Any item that is neither a live stream nor an asset is looked up by its URI.
                FetchTrackInfoTask task = new FetchTrackInfoTask(listener);
                infoLoader = task;
                task.execute(item.uri);
                return;
            }
            // No item to query, so get rid of the progress dialog
            if (handler != null) {
                // With no infoItem to query, the progress dialog is simply removed.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    /** Create the track info dialog and its progress dialog. */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later rotation
                                // does not recreate a dialog the user has closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_TRACK_INFO_PROGRESS:
                // Allow cancelling the retrieval
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling drops the task and the pending item; removeDialog discards
                        // the dialog so the next lookup creates a fresh one.
                        if (infoLoader != null) {
                            infoLoader.cancel(true);
                            infoLoader = null;
                            infoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;

        }
        return super.onCreateDialog(id);
    }

    /** Respond to button clicks. */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Sync the playlist just to be sure
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                // The play action and the target class both come from the running service
                // instance. The track index is the playlist's current index, or 0 when there is no
                // playlist.
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                serviceIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Tell the service to pause via intent
                Intent serviceIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Tell the service to stop via intent
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // Let the service play the previous track if appropriate
            if (isPlayingThisPlaylist()) {
                // When the service holds this playlist, the service moves to the previous track;
                // otherwise only the local selection moves and the list is redrawn.
                Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                // We won't be playing either way
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // Let the service play the next track if appropriate
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                // We won't be playing either way
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Get the old mode and switch it
            Playlist.ShuffleMode mode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as shuffled, so the button switches between
            // exactly two modes.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                String msg = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
            } else {
                String msg = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
            }
        } else if (id == R.id.indicator_repeat) {
            String msg;
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and
            // each step shows a toast naming the new mode.
            switch (repeatMode) {
                case OFF:
                    // Single track
                    msg = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                    break;
                case ONE_TRACK:
                    // All tracks
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                    break;
                case ALL_TRACKS:
                    // Repeat off
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, msg);
                    break;
                default:
                    break;
            }
        }
    }

    /** Play the track that was tapped in the list. */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        // playTrackAt selects the index locally and contacts the service only if the adapter
        // returns an item at that index.
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /** Build the context menu for a track. */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each item id carries the track position, which onContextItemSelected reads back as the
        // playlist index.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone service; the notification, alarm and share
            // entries need only their own flags.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /** Handle the track context menu. The item id is the track index. */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item id -1 goes to the superclass; any other id is treated as a track index.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // The info group stores the item and shows the progress dialog, whose onPrepareDialog
        // starts the lookup.
        if (groupId == TRACK_INFO_CONTEXT_MENU_GROUP) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    infoItem = trackItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        switch (groupId) {
            case GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // On API 23 and above, writing system settings needs approval on a settings
                    // page. With approval, the storage permission is checked next; without it, the
                    // user is asked first and the request resumes in onActivityResult.
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(REQUEST_SET_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_RINGTONE, itemId);
                    }
                }
                return true;
            case GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                return true;
            case GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSetAs(REQUEST_SET_ALARM_SOUND, itemId);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_SET_ALARM_SOUND, itemId);
                    }
                }
                return true;
            case GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // buildNowPlayingText returns an empty string for a null item or one
                            // with neither title nor uri, and the listening_to text with the app
                            // name is used instead.
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;
            // Only cacheable items that are not live streams are downloaded. The play request is
            // wrapped in a PendingIntent and handed to the cache service together with the
            // download.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent here gets its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.pelbenia.acd.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio453332_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.pelbenia.acd.extra.TITLE", title);
                        }
                        // An intent to load the saved playlist file travels inside the play intent
                        // as a PendingIntent of its own.
                        Intent loadIntent = Audio453332_PlaylistManager.createLoadIntent(this,
                                "Audio453332_playlist.json");
                        playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carrying the same URI and play intent starts the service.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.acd.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    // Same eligibility rule as above, but without a play intent and with autoplay
                    // set to false.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.acd.extra.FROM_URI", trackItem.uri);
                        downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs a bound cache service; without one the selection does
                    // nothing but is still reported as handled.
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            // Both cases play the track at the selected index, exactly as a tap on the row does.
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause the track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    // Pause and stop act only when the chosen row is the service's current track
                    // in this playlist; any other row is ignored, yet still reported as handled.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                // Stop the track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // Rewind the track
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    // Rewind seeks the live player only for the service's current track; any other
                    // track just has its stored cache position reset to 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // with the track URI is sent.
                            cacheService.delete(trackItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.example.acd.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.example.acd.extra.FROM_URI", trackItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /** Create options menu for actions. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled, the share item is forced onto the action bar with its icon;
        // when disabled, it is removed from the menu.
        if (shareEnabled) {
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

        // The refresh item is kept only when needRefresh is set, and its reference lets
        // showRefreshProgress expand it later.
        if (needRefresh) {
            // Get the refresh button, and show progress if requested earlier
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh that started before the menu existed shows its progress now.
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Check the current shuffle and repeat modes in the menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu entry for the current mode is checked; any mode other than SEQUENTIAL checks
        // shuffle_mode_on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any other mode not listed below leave repeat_mode_off selected.
                int selectedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** Options menu items. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts as true. Branches that clear it pass the item on to the superclass,
        // including the shuffle items after they have already changed the mode.
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // Without a playlist the repeat items change nothing and are passed on to the
            // superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }

        } else if (id == R.id.refresh) {
            // The playback state is saved first, so the scroll position survives when the list is
            // replaced after expansion.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

        } else if (id == R.id.share) {
            String url = "";
            // While the service holds a track, the share text is built from its now-playing text
            // plus the item's URI when it is a URL; the no_track placeholder is never shared as a
            // title.
            if (audioService != null && audioService.hasTrack()) {
                // Get what is currently playing or paused
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    url = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    // Example: now-playing text T and a URL item U give the listening_to text for
                    // T, a space, then U.
                    if (url.length() > 0) {
                        url += " ";
                    }
                    url += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Get what is currently selected
                url = buildNowPlayingText(playlist.getCurrentItem());
            }
            // Fall back to the app name
            if (url.length() == 0) {
                // Reached when neither the service nor the playlist gave any text.
                url = getString(R.string.listening_to, AppInfo.getAppName(this,
                        appNameId));
            }
            // Start Intent to send the text to a share target
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(sendIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Tell the service to stop via intent
                Intent serviceIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;

        } else {
            handled = false;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /** Process a request permission result and set the pending sound if granted. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                int[] grantResults) {
        // If cancelled, both arrays will be empty
        switch (requestCode) {
            // Each request asks for a single permission, so only the first result is read. An
            // empty array, as when the prompt is dismissed, counts as denied.
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every code, whether granted or not, so a later result
        // cannot reuse it.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /** Callback for returning from the WRITE_SETTINGS settings page. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Returning from the settings page resumes the stored request only if the permission is
        // now granted and both pending values are set.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The permission was granted, so continue with the pending request
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestPermissionAndSetAs(pendingRequestCode, pendingItemIndex);
                }
            } else {
                // The permission was denied
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // </editor-fold>

    // <editor-fold desc="Private methods">

    /**
     * Set the shuffle mode of the playlist and the service, and store it.
     * Optionally show a toast if a non-empty message is specified.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Turning shuffle on reshuffles at once; switching back to sequential only changes the
        // mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // If the user wants a new shuffle, generally they want it now
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the service's playlist
        Playlist playListState = null;
        if (audioService != null) {
            playListState = audioService.getPlaylist();
        }
        // The service's list is reshuffled on its own only when there is no local playlist or
        // isEqualTo reports a difference, so a shared instance is not shuffled twice.
        if (playListState != null) {
            playListState.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !playListState.isEqualTo(playlist))) {
                playListState.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Store for later when initializing service, visual players, etc.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which getShuffleMode reads back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /** Update shuffle indicator icon. */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            // Shuffle on uses the primary tint, off the secondary tint
            int newColor;
            // SEQUENTIAL gets the secondary tint and SHUFFLE the primary. The SHUFFLE branch keeps
            // whatever drawable is already set.
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = secondaryTint;
                    break;
                case SHUFFLE:
                    newColor = primaryTint;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the repeat mode of the playlist and the service, and store it.
     * Optionally show a toast if a non-empty message is specified.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service is told through its setter, while the local playlist field is set directly;
        // the mode is also saved under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Store for later when initializing service, visual players, etc.
        SharedPreferences prefs = getPlayerPrefs();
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

    /** Update repeat indicator icon. */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int newColor;
            // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS both use the plain
            // repeat icon and differ only by tint.
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = secondaryTint;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = primaryTint;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    newColor = primaryTint;
                    break;
                default:
                    repeat.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Get the repeat mode. This first checks the prefs, and then uses the playlist or service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // getSharedPreferences does not return null, and a missing key yields OFF, so the playlist
        // and service fallbacks run only when prefs is null. valueOf throws
        // IllegalArgumentException if the stored name is not a constant.
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode mode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Get the shuffle mode. This first checks the prefs, and then uses the playlist or service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode; a missing key gives SEQUENTIAL.
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode mode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /** Get the player preferences. */
    private SharedPreferences getPlayerPrefs() {
        // The preferences file name is fixed and does not depend on this activity's class, so both
        // mode getters and setters share it.
        return getSharedPreferences("com.pelbenia.acd.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Start the playlist manager to expand the playlist and save it
     * into a JSON file so it can be loaded when the activity restarts.
     */
    private void expandPlaylist() {
        // The manager gets a playlist shell through setCurrentPlaylist, plus the resource ids of
        // the four track arrays and the JSON file name. PlaylistManagerReceiver takes the result
        // from getCurrentPlaylist when PLAYLIST_EXPANDED arrives.
        Intent serviceIntent = new Intent(
                "com.pelbenia.acd.Audio453332.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio453332_PlaylistManager.class);

        // Create the playlist
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Audio453332/playlist_879657_739462_453332";

        // Specify that this can be overwritten by a user load or expand
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

        // Restore the shuffle and repeat settings from the user preferences
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // setCurrentPlaylist runs before startService, so the shell is already in place when the
        // service handles the intent.
        Audio453332_PlaylistManager.setCurrentPlaylist(expander.build());

        // Send the arrays that will be used to populate the playlist
        serviceIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio453332_track_files);
        serviceIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio453332_track_titles);
        serviceIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio453332_track_descriptions);
        serviceIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio453332_track_types);

        serviceIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio453332_playlist.json");

        // When done, save the file for quick restarts
        serviceIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service to expand the playlist
        startService(serviceIntent);

        // Set the progress icon
        showRefreshProgress();
    }

    /** Load the saved playlist if it is not older than the given age. */
    private void loadPlaylist(long maxAge) {
        // The maximum age travels in milliseconds; the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent("com.pelbenia.acd.Audio453332.PlaylistManager.action.LOAD",
                null, this, Audio453332_PlaylistManager.class);
        serviceIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio453332_playlist.json");
        serviceIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /** Save the playlist through the playlist manager. */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.pelbenia.acd.Audio453332.PlaylistManager.action.SAVE",
                null, this, Audio453332_PlaylistManager.class);
        serviceIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio453332_playlist.json");
        // The playlist itself is handed over through the manager's static slot; only the file name
        // travels in the intent.
        Audio453332_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /** Create the tracks adapter and load it into the display. */
    private void refreshAdapter() {
        if (recyclerView == null) return;  // too early

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls put the new playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            // Create the new adapter with the appropriate row layouts
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio453332);
            recyclerView.setAdapter(adapter);

        } else {
            // Update
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Reset scroll position to prior state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The first visible row saved by savePlaybackState is restored; with nothing stored,
            // the list scrolls to row 0.
            int idx = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }

        // If the user wants to auto-play a specific index, do so now
        if (playlist != null && audioService != null) {
            // A requested track is played only if the service is stopped, or paused on another
            // playlist, so active playback and a pause on this list are left alone. The request is
            // used up either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && !sameList) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFromStart) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList) {
                    playTrackAt(0);
                }
            } else {
                // Without a pending request, the method returns here and playFromStart is not
                // touched.
                return;
            }
            playFromStart = false;
        }
    }

    /** Show a toast message if the message length is > 0. */
    private void showToast(String msg) {
        // One Toast is reused, so a new message replaces the text of a toast still on screen
        // instead of queueing behind it.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio453332.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /** Show a confirmation dialog. */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener okCallback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        // Both buttons go to okCallback, which tells them apart by the which value,
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, okCallback)
                .setNegativeButton(android.R.string.cancel, okCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /** Show or hide the play/pause buttons appropriately. */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing is true and the service holds this playlist; otherwise
        // play is shown and pause hidden.
        boolean update = false;
        if (playing && isPlayingThisPlaylist()) {
            update = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (update) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (update) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Whether the service is playing this activity's playlist. */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /** Select the track and tell the service to play it. */
    private void playTrackAt(int trackIndex) {
        // The index is set on the playlist before the adapter is read. A null item from the
        // adapter ends the call without contacting the service.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (trackItem != null && audioService != null) {
            // Sync the playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // The play intent carries only the track index, because setPlaylist above has already
            // given the service the list.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing titleView makes updateControls replace the title with the service's
            // now-playing text.
            titleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                // Bind to the service
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            // The service is already bound, so just update the controls
            updateControls();
        }
    }

    /** Set the status text shown as the track title. */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /** Set the current time text, finding the time view if necessary. */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /** Reset the seek bar and the current time. */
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
     * Update the elapsed time, track name, button icons, and maximum progress when the track
     * changes or visibility changes.
     */
    private void updateControls() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum comes from getDuration. A position of -1 is shown as 0:00 with
                    // the bar at 0.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text overwrites the title only when no title view is cached,
                    // no status text exists, or the status is the no_track placeholder.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTitleText(title);
                    }

                    // Show the current progress
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeStr = TimeFormatter.format(progress);
                        setCurrentTimeText(timeStr);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Update the total time
                    int total = audioService.getDuration();
                    // Example: a total of -1 shows 0:00; any other value is formatted by
                    // TimeFormatter.
                    String duration = total != -1 ? TimeFormatter.format(total) : "0:00";
                    setTotalTimeText(duration);

                    // Update only if still playing
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progressUpdater chain, which continues while
                        // the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Allow the user to drag the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A new listener is set on each call. A drag seeks the service only while
                        // it holds this playlist, but the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            // If we are playing this playlist, tell the service to seek
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset to the "no track selected" state
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                // Clears any blinking left from a paused state, so the time is visible in the
                // reset state.
                stopBlinking();

                // Update the adapter so no tracks are shown as playing or paused
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Start blinking the current time. */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /** Stop blinking the current time and show it. */
    private void stopBlinking() {
        // Does nothing until the time view has been looked up; after stopping, the time is left
        // visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Show progress on the refresh item, or remember to do so once it is ready. */
    private void showRefreshProgress() {
        // With the menu item available, its action view is expanded and the pending flag cleared;
        // without it, the flag is set so onCreateOptionsMenu can apply it later.
        boolean sync;
        if (refreshItem != null) {
            sync = true;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            sync = false;
        }
        refreshInProgress = !sync;
    }

    /** Hide the progress on the refresh item. */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /** Returns the analytics event name. */
    private static String getEventName() {
        // Lower-casing "Audio" and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /** Get the label for a RingtoneManager type. */
    private String getRingtoneTypeLabel(int type) {
        int index;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                index = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                index = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                index = R.string.alarm_sound;
                break;
            default:
                // Any type other than the three RingtoneManager constants throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(index);
    }

    /** Set the item in the selected position as the given sound type. */
    private void setAsRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist present, valid item, not a live
        // stream, and phone service for ringtones. The first failing check shows a toast, and
        // nothing is set.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String label = getRingtoneTypeLabel(ringtoneType);
            String warning = getString(R.string.unable_to_set_no_external_storage, label);
            Toast.makeText(Audio453332.this, warning, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();

        } else if (item.type.isLiveStream()) {
            // The user is trying to set a live stream
            String label = getRingtoneTypeLabel(ringtoneType);
            String warning = getString(R.string.unable_to_set_live_stream, label);
            Toast.makeText(this, warning, Toast.LENGTH_LONG).show();

        } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

        } else {
            // Use the service so this works if the activity quits
            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
            // The item, the playlist folder and the sound type go to SetRingtoneService, whose
            // RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
            serviceIntent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_ITEM", item);
            serviceIntent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            serviceIntent.putExtra("com.pelbenia.acd.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(serviceIntent);
        }
    }

    /**
     * Generate the text to be used for a share intent:
     * title (album, artist, year), followed by the URI if it can be shared.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Title T with album A, artist R and year Y gives "T (A, R, Y)". Without an album it gives
        // "T (R, Y)". A shareable URI is appended after a space. Without a title only the URI is
        // used, with no parentheses. A non-empty result is passed through the listening_to
        // string.
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text += item.title;

                // Get album, artist, and year
                String album = item.album;
                String artist = item.artist;
                String releaseYear = item.year;

                // Null and empty strings count as missing, so an empty album does not leave a
                // stray comma.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = releaseYear != null && releaseYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + releaseYear;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + releaseYear;
                        }
                    } else if (hasYear) {
                        text += releaseYear;
                    }
                    text += ")";
                }
                // Add the URI
                if (item.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        // An empty result is returned unwrapped, which lets callers detect it and fall back to the
        // app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /** Return whether we may write the system settings. */
    private boolean canWriteSettings() {
        // Below API 23 (M) writing settings needs no runtime approval, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /** Return whether the device has phone service. */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as
        // having phone service.
        return tm == null || tm.getPhoneType() != 0;
    }

    /** Ask the user to grant the WRITE_SETTINGS permission in the settings. */
    private void requestWriteSettingsAndSet(int requestCode, int itemIndex) {
        // The request is stored before the dialog is shown, because the answer comes back later in
        // onActivityResult.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okayMethod = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int result) {
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    // Open the settings page
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI makes the settings page open directly on this app's entry.
                    intent.setData(Uri.parse("package:com.pelbenia.acd"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                } else {
                    // Clear out the pending requests
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelMethod = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(msg, okayMethod, cancelMethod);
    }

    /** Request WRITE_EXTERNAL_STORAGE if needed, then set the sound. */
    private void requestPermissionAndSetAs(int requestCode, int itemIndex) {
        // If the permission is already granted, the sound is set at once and the pending state
        // cleared. If not, and a rationale is due, an explanation dialog comes first. Otherwise
        // the system prompt is shown, and onRequestPermissionsResult finishes the work.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed first
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int result) {
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            // pendingRequestCode is read at click time; it was stored at the top
                            // of this method.
                            ActivityCompat.requestPermissions(Audio453332.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                        } else {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The result comes back through onRequestPermissionsResult()
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // The app has the permission, so set the sound
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM_SOUND:
                setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /** Return whether the URL is not the last status page that could not be read. */
    private boolean isNewBadHtml(String url) {
        // A null URL counts as not new, so the caller does not fetch it.
        return url != null && !url.equals(lastBadHtml);
    }

    /** Return whether the cached file exists. */
    private boolean isCachedFileValid(String fileName) {
        // A file counts only if a cache service is bound, the name is non-empty and the file
        // exists at the service's path; CacheSyncTask calls this from its background work.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /** Show the track info dialog for the item and its shoutcast metadata. */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // The loader fields are cleared at once; then, on the handler, the progress dialog is
        // replaced by the info dialog.
        infoLoader = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Get rid of the progress dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Build the text for the popup
                    String title, shoutcast;
                    String lineSep = System.getProperty("line.separator");
                    // The comparison with ShoutcastMetadata.empty() is by reference, so only that
                    // exact instance counts as empty.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // Example: item title "Radio" and song "Tune" give "Radio", two line
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        title = metadata.getSongTitle().length() > 0 ?
                                item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
                        // A status of 0 reads as offline and any other value as online; listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        shoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                        lineSep + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                        lineSep + getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) +
                                        lineSep + getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) +
                                        lineSep + getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }
                    trackInfoTitle = title;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /** Make the service use the loaded playlist, keeping the service's current track. */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands the newly loaded playlist to the service while keeping its current track. If the
        // service's list equals ours, nothing is remapped; if it is a different playlist
        // altogether, the method returns without touching the service. Otherwise the service's
        // current item is located in the new list, first as an item and then by URI.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int newPos = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if the item at that index is the one it is
                    // playing; otherwise the item is searched for in the new list.
                    if (newPos == -1 || !AudioItem.areSame(servicePlaylist.getItem(newPos),
                            audioService.getCurrentItem())) {
                        // Find the service's track in the loaded playlist
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            newPos = loadedPlaylist.indexOf(track);
                            if (newPos == -1) {
                                newPos = loadedPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            newPos = -1;
                        }
                    }
                    // A track that is not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(newPos)) {
                        loadedPlaylist.setCurrentIndex(newPos);
                    }
                }
                // The new list takes over the service's playback state, so savePlaybackState
                // stores that state rather than a default.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /** Apply the toolbar theme colors to the controls. */
    private void applyToolbarTheme(int themeColor) {
        // -1 means the text color of the toolbar theme is used. If that theme attribute is
        // missing, primaryTint keeps its earlier value.
        if (themeColor == -1) {
            // Take the text color from the toolbar theme
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, resId));
                primaryTint = themeColor;
            }
        } else {
            primaryTint = themeColor;
        }
        // secondaryTint starts equal to the primary tint and is dimmed through getInactiveColor
        // when a toolbar theme exists; the shuffle and repeat indicators use it, and the other
        // controls use the primary tint.
        secondaryTint = primaryTint;

        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryTint = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, resId), primaryTint);
        }

        // Update the play/pause buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryTint);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryTint);
        }
        // Update the button colors
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        // Indicators
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(primaryTint);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Nested classes">

    // <editor-fold desc="Broadcast receivers">

    /** Receiver for broadcasts from the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is dropped unless the service holds this activity's playlist, so events
         * about another playlist never touch these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // If the message doesn't come from our active playlist, ignore it
                return;
            }
            if ("com.pelbenia.acd.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelbenia.acd.extra.STATE");
                intent.getIntExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the title if we're not already showing "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Stopped clears the title unless it already shows the no_track text.
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing runs updateControls, which also restarts the once-a-second
                        // progress updater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking time, which the Preparing, Stopped and
                        // Playing branches stop again.
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the adapter, if any
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each state change redraws the list, so the row indicators follow the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelbenia.acd.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0 ms.
                    int msecs = intent.getIntExtra("com.pelbenia.acd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msecs);
                    setCurrentTimeText(TimeFormatter.format(msecs));
                }

            } else if ("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelbenia.acd.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, a real title is blanked unless the
                // no_track text is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);

            } else if ("com.pelbenia.acd.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.pelbenia.acd.broadcast.ERROR".equals(action)) {
                // Unable to start the player
                String msg = intent.getStringExtra("com.pelbenia.acd.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    /** Receiver for broadcasts from the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receiver used to get notifications about setting ringtones. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.pelbenia.acd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelbenia.acd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receiver for Audio453332_PlaylistManager updates. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED both take the manager's static current playlist, apply the
            // stored modes, sync it into the service and refresh the list; LOADED also saves the
            // playlist again and updates the controls.
            if ("com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service plays this playlist on entry
                boolean activePlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Get the saved shuffle and repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // activePlay was computed before the playlist field is replaced, so it compares
                // the service with the old list; when it held, the new list is also pushed to the
                // service below.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist restoredPlaylist = Audio453332_PlaylistManager.getCurrentPlaylist();
                if (restoredPlaylist != null) {
                    playlist = restoredPlaylist;
                    // Always prefer the current setting for repeat and shuffle
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before refreshAdapter, so the adapter and the service
                    // see the same object.
                    syncServicePlaylist(playlist);

                    // Update the adapter
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save the new playlist
                    savePlaylist();

                    // audioService is non-null whenever activePlay is true, so this call is
                    // guarded.
                    if (activePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();

                    // Blink the time while paused
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }

            } else if ("com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so expand it
                expandPlaylist();

            } else if ("com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service plays this playlist on entry
                boolean activePlay = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio453332_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    // Always prefer the current setting for repeat and shuffle
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (activePlay) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Finished with the list refresh button
                hideRefreshProgress();

            } else if ("com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.pelbenia.acd.Audio453332.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, ending the refresh progress. valueOf throws
                // if the status name is not a constant.
                String strStatus = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // </editor-fold>

    /**
     * Task that syncs the cache state of the playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {

        /** The main activity. */
        Audio453332 activity;

        /**
         * Walks the playlist in the background and compares each item with the cache service's
         * record. It returns true if any state changed, so that onPostExecute redraws the list.
         */
        @Override
        protected Object doInBackground(Object[] arg0) {
            Playlist pl = activity.playlist;
            boolean dirty = false;
            if (pl != null && activity.cacheService != null) {
                // Cache and download permissions are read once per run.
                boolean enabled = CachePolicy.isCacheAllowed();
                boolean aggressive = CachePolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Get the playing state
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // playing means the service holds this playlist; nowPlaying is then the
                    // service's current item, otherwise AudioItem.empty().
                    AudioItem nowPlaying = playing ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String assetKey = item.uri;
                            boolean playingTrack = item.isSameTrack(nowPlaying);

                            if (activity.cacheService.contains(assetKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(assetKey);
                                // A downloaded flag is dropped when caching is disabled or the
                                // file is missing. An item in DOWNLOADED state without the flag
                                // gets the flag back if its file exists, and returns to NONE
                                // otherwise.
                                if (cacheItem.downloaded) {
                                    // Drop the flag if the cached file is gone or caching is off
                                    if (!(enabled && activity.isCachedFileValid(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(assetKey, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (enabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(assetKey, true);
                                    } else {
                                        activity.cacheService.setState(assetKey, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (aggressive && state == CacheItem.CacheState.QUEUED) {
                                    // Start caching queued items
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !playingTrack)) {
                                    // This item is no longer playing
                                    activity.cacheService.setState(assetKey, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }

                            // Show the state of the item being played
                            if (playing && playingTrack) {
                                // The current track gets STREAMING or PLAYING while the service
                                // plays, and PAUSED while it is paused; any other service state
                                // leaves it unchanged through continue.
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(assetKey, newState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    // Without a service no track counts as playing, so only the downloaded flag
                    // and the DOWNLOADED state are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String assetKey = item.uri;
                            if (activity.cacheService.contains(assetKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(assetKey);
                                if (cacheItem.downloaded) {
                                    if (enabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(assetKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (enabled && activity.isCachedFileValid(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(assetKey, true);
                                    } else {
                                        activity.cacheService.setState(assetKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The boolean is boxed to a Boolean here, and onPostExecute unboxes it.
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Refresh the list if any cache state changed
            Boolean dirty = (Boolean) result;
            // A cancelled task skips the redraw even if it changed some states before stopping.
            if (!isCancelled() && dirty.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // </editor-fold>

}
