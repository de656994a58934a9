/*
 * Shows an audio playlist in a RecyclerView above a bar of transport controls, and drives playback
 * through a bound AudioService and downloads through a bound AudioCacheService. onCreate either
 * builds a fixed playlist from resource arrays or asks Audio453107_PlaylistManager to load or
 * expand one. onStart binds both services and registers three local broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them again. The playlist field is shared with
 * the service: it is handed over on play, and it is replaced by the service's copy when both are
 * the same playlist. Repeat and shuffle modes live in SharedPreferences, and setting a track as a
 * ringtone, notification or alarm sound runs as a chain of permission steps carried by pendingType
 * and pendingIndex.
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
 * Play, pause, previous, next, shuffle and repeat clicks all arrive in onClick, while
 * PlaylistAdapter reports row taps to onItemClick and builds its per-row context menu through
 * onCreateTrackContextMenu.
 */
public class Audio453107
    extends AndromoActivity
    implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.TrackContextMenuListener
{
    // ===========================================================================================
    // Private fields
    // ===========================================================================================
    private static boolean defaultFlag = true;

    // Static parent activity resolver
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    /**
     * Resource id of the app name, used only to build the fallback share text when a track gives
     * nothing to share.
     */
    int appNameId = -1;

    /**
     * Request code of a pending "set as sound" action: 1 is ringtone, 2 is notification sound and
     * 3 is alarm sound. It is kept while the system settings screen, a permission dialog or a
     * permission request is open, and it is reset to -1 once that step ends.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting to be set as a sound, or -1. It always changes together
     * with pendingType.
     */
    private int pendingIndex = -1;

    /**
     * Assigned in playerConnection.onServiceConnected and cleared in onDestroy, so nearly every
     * control checks it for null before sending an intent.
     */
    private AudioService audioService;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Playlist shown by the adapter. It is replaced when the manager delivers a loaded or expanded
     * list, and when the bound service already holds the same playlist.
     */
    private Playlist playlist;
    /**
     * Assigned when cacheConnection connects. The context menu download actions fall back to
     * starting AudioCacheService with an intent while this is null.
     */
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True only while a connection to AudioService is live. Together with serviceBinding it stops
     * onStart from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, before the connection callback runs, so onStop also
     * unbinds a bind that has not finished yet.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These four flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar with its icon. When false,
     * onCreateOptionsMenu removes the item.
     */
    private boolean shareAction = true;
    /**
     * Current phase of the blinking time display: true while the time view is hidden.
     */
    private boolean timeHidden = false;
    /**
     * Created with the activity, so the runnables posted to it by the track-info callbacks and
     * error paths run on the activity's thread.
     */
    private final Handler handler = new Handler();
    private CacheBinding cacheBinding;
    private CacheSyncTask cacheTask;
    private int toolbarColor;
    /**
     * Starting tint for the active controls. applyToolbarColors replaces it once a toolbar theme
     * colour is known, and secondaryColor is then derived from it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text given to setTrackTitle. It is saved in the instance state and compared with the
     * no_track placeholder to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Whether the track arrays can be expanded through the playlist manager. It decides between
     * manager-driven loading and a playlist built directly from resources, and whether onStop and
     * onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are ready, in
     * onServiceConnected or refreshList, and the flag is then cleared.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is played once the service
     * and the playlist are available, then set back to -1 so it only runs once.
     */
    private int autoPlayIndex = -1;
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Handle to the refresh action, used to expand or collapse its action view. It stays null
     * until the options menu exists, or when refreshing is not offered.
     */
    private MenuItem refreshItem;
    /**
     * Means "spin the refresh action as soon as it exists". startRefreshAnimation clears it once
     * the action view has actually been expanded.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is saved across recreation because the
     * playlist check that sets it is skipped while the manager is busy.
     */
    private boolean refreshAvailable;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. It is saved so that a
     * restored activity does not force a fresh playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState and
     * reapplied in onPrepareDialog once the description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose information is being fetched while the progress dialog (id 3) is up. It is
     * parcelled into the saved state so the fetch can start again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * The running metadata task. It is kept so the spinner's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null. isNewHtml compares against
     * it so that the same stream is not fetched again.
     */
    volatile String lastHtml;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single Toast reused by showToast, so quick mode changes replace the text on screen instead
     * of queueing one toast per change.
     */
    private Toast toast = null;

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each run flips the time view between visible and invisible and records the new phase
            // in timeHidden.
            if (currentTimeView != null) {
                if (timeHidden) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeHidden = !timeHidden;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getPosition returns -1 when there is no position, and the text then falls
                    // back to 0:00.
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // The ticker reposts itself only while the service reports playing, so the
                    // loop ends on pause or stop. updateMediaControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // ===========================================================================================
    // Lifecycle and control events
    // ===========================================================================================
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup order matters here. Views and listeners come first, then saved state is restored, and
     * only then is the playlist set up, because the load age and the expandable flag depend on the
     * restored values.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the reference to the device's LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title in the toolbar
        final int titleRId = R.string.Audio453107_activity_title;
        setToolbarTitle(titleRId);

        // If we have a music controls stub, use it
        final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // View.NO_ID leaves the inflated root with the id from its own layout, instead of
            // giving it the stub's id.
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            final View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons shows exactly one of them at
        // a time. The other controls only need the shared click listener.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton controlButton;
        controlButton = (ImageButton) findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }
        controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setOnClickListener(this);
        }

        // Create the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row updates never change the RecyclerView's own size, so the view skips relayout when
        // the adapter reports changes.
        recyclerView.setHasFixedSize(true);

        // Specify a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Look up the app name
        if (appNameId == -1) {
            // -1 marks an app name not yet looked up.
            appNameId = AppInfo.getAppNameId(this);
        }
        // Restore any saved instance state
        boolean hasPendingItem = false;
        // The keys read here mirror the ones written in onSaveInstanceState, so renaming one side
        // breaks restoration.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info request that was interrupted by recreation forces a zero maximum age
            // below instead of 24 hours.
            hasPendingItem = (pendingTrack != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle both shows the restored status and stores it back into statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh action needs special handling
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Only the flags are restored here, because the menu does not exist yet.
            // onCreateOptionsMenu uses refreshAvailable to keep or remove the item, and
            // refreshSpinning to start the spinner.
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");

            // See whether we're required to/capable of expanding the playlist
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Look up which track to play
        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so rotating the screen does not replay
        // the requested track.
        if (intent != null && savedInstanceState == null) {
            final int autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            autoPlayIndex = autoPlayTrack;
            final boolean autoPlayNow = intent.getBooleanExtra("fromNotification", false);
        }

        // Nothing in onCreate asks for the first track to be played. Only the explicit
        // autoPlayIndex can trigger autoplay from a fresh intent.
        autoPlayPending = false;

        // Set up the playlist
        if (!Audio453107_PlaylistManager.isLoadingOrExpanding(this)) {

            // Initialize the playlist load status and whether we can expand it
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio453107_track_types,
                R.array.Audio453107_track_files);
            // An expandable playlist is loaded asynchronously through the manager. The playlist
            // field stays null until the PLAYLIST_LOADED broadcast, or NOT_LOADED followed by an
            // expansion, delivers it.
            if (playlistExpandable) {
                refreshAvailable = true;
                long maxAge;
                // A saved playlist up to 86400000 ms (24 hours) old is accepted normally. With
                // track info on screen or pending, an age of 0 is passed instead.
                if (!showingTrackInfo && !hasPendingItem) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the stored shuffle and repeat modes, so the list can be shown at once with
                // refreshList.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio453107/playlist_879657_739462_453107";
                final Playlist.PlaylistExpander expander = builder.fromResources(this,
                    R.array.Audio453107_track_files,
                    R.array.Audio453107_track_titles,
                    R.array.Audio453107_track_descriptions,
                    R.array.Audio453107_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {

            // Expandable?
            if (savedInstanceState == null) {
                // On recreation these flags came from the bundle. On a fresh start while the
                // manager is already working they have to be recomputed, and the playlist itself
                // arrives later through the manager's broadcast.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio453107_track_types,
                    R.array.Audio453107_track_files);
                refreshAvailable = playlistExpandable;
            }

            // Expanding?
            if (Audio453107_PlaylistManager.isExpanding(this)) {
                // An expansion already running in the manager keeps the refresh spinner going
                // across recreation.
                startRefreshAnimation();
            }
        }

        // Allow volume controls to adjust music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and display the ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // Save the initial configuration
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when the default display is available.
            lastRotation = display.getRotation();
        }

        // Apply the initial toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Loads the banner again into the same content layout when the superclass reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load and display the ad
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Everything bound or registered here is released in onStop. The service connection finishes
     * asynchronously, so the UI is refreshed again in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Update the player mode
        playerMode = PodcastPreferences.getPlayerType(this);

        // Set up and bind the audio service
        if (!serviceBound && !serviceBinding) {

            // Bind the player service
            serviceBinding = true;
            // The START action with PLAYER_TYPE 0 goes to AudioService, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            final Intent serviceIntent = new Intent("com.pelbenia.acd.audio.action.START",
                null, this, AudioService.class);
            serviceIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same guarded block, so onStop can unbind both
            // connections together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the broadcast receiver
        if (audioReceiver == null) {
            // These five actions are the ones AudioServiceReceiver handles. Each receiver is
            // created only when its field is null, and onStop nulls the field, so every
            // registration is matched by one unregistration.
            final IntentFilter audioFilter = new IntentFilter("com.pelbenia.acd.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.pelbenia.acd.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.pelbenia.acd.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.pelbenia.acd.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // The ringtone service reports success or error on these two actions.
            final IntentFilter ringtoneFilter = new IntentFilter(
                "com.pelbenia.acd.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.pelbenia.acd.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Create the receiver
        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error results from the playlist manager all
            // arrive on this receiver.
            final IntentFilter playlistFilter = new IntentFilter(
                "com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // audioService is usually still null at this point, so the controls start disabled and are
        // refreshed once the connection completes.
        updateMediaControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here lets the list position and player state survive even if the process is killed
     * after the activity leaves the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Record the new position
        savePosition();

        // Clear the retaining instance flag now that we're paused
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return from the stopped state, the manager's recorded status decides the next step.
     * EXPANDED expands again, SAVED reloads with a 24-hour age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If this activity can expand the playlist...
        if (playlistExpandable) {

            // Refresh the ads
            AdManager.refresh();

            // Check if we need to load ...
            final PlaylistStatus status = Audio453107_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                // ... or expand the playlist...
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                // ... or load the playlist from storage
                loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Records that a configuration change is under way. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key written here is read back in onCreate under the same name.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // If we were in the middle of getting track info...
        if (pendingTrack != null) {

            // Store it
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        // Store the last stream that had no metadata
        outState.putString("LastBad7Html", lastHtml);

        // Remember if we were showing track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Remember where we are in the track info scrollview
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live dialog view, so reopening after recreation
            // returns to the same place in the text.
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info values
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Note whether we're in the middle of refreshing the playlist
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        // Remember whether we can refresh...
        outState.putBoolean("NeedRefreshAction", refreshAvailable);

        // ... and expand the playlist
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status
        outState.putString("StatusText", statusText);
    }

    /**
     * The empty body means the superclass's handling of the user leaving the activity does not
     * run.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Order matters. The playlist is saved while it is still available, the background task is
     * cancelled before its services go away, and the view references are dropped so they are
     * looked up again after the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the track list
        if (playlistExpandable) {
            // An expandable list is saved on stop unless the manager is saving or expanding it.
            if (!Audio453107_PlaylistManager.isSavingOrExpanding(this)) {
                // An expandable playlist is saved on every stop, unless the manager is busy saving
                // or expanding it.
                savePlaylist();
            }
        }

        // Stop the cache task
        if (cacheTask != null) {
            // Cancelling with interruption lets the loop in CacheSyncTask stop early through
            // isCancelled.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind the player service
        if (serviceBound || serviceBinding) {
            // Both connections were bound together in onStart, so both are unbound here, and both
            // flags are cleared so the next onStart binds again.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister the broadcast receivers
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

        // updateMediaControls and setTrackTitle look these views up again lazily.
        trackTitleView = null;
        seekBar = null;

        // This also clears refreshSpinning.
        stopRefreshAnimation();
    }

    /**
     * The metadata task is cancelled and pendingTrack dropped before the superclass runs, so no
     * callback tries to show a dialog for a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        if (blinkHelper != null) blinkHelper.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * A primary colour of -1 means no swatch is available, and the controls background is then
     * left alone. The secondary value goes to applyToolbarColors, where -1 again means "use the
     * toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int primary, final int secondary) {
        // Update the music controls background color
        if (primary != -1) {
            toolbarColor = primary;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondary);
    }

    /**
     * Request code 50 is the one requestWriteSettings uses when it opens the system write-settings
     * screen. The result code is not used; canWriteSettings is checked again instead.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Returning from the write settings system activity
        if (requestCode == 50) {
            // If permission was granted, the chain continues with the storage permission step for
            // the same pending type and index.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStorageThenSet(pendingType, pendingIndex);
                }
            } else {
                // When permission was refused, the pending request is dropped so a later
                // permission result cannot act on it.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ===========================================================================================
    // UI event handlers
    // ===========================================================================================

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // There is only one menu to show
        final MenuInflater inflater = getMenuInflater();
        // The menu is inflated fresh each time it is created, and the share and refresh items are
        // then kept or removed according to shareAction and refreshAvailable.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the icon if we have one
        if (shareAction) {
            final MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show/hide the refresh action
        if (refreshAvailable) {
            // refreshItem must be captured before the pending spin is replayed, because
            // startRefreshAnimation needs the item in order to expand its action view.
            refreshItem = menu.findItem(R.id.refresh);

            // Restore saved animation state
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked radio items always match the modes
     * stored in preferences. For example, a stored REPEAT_MODE of ONE_TRACK checks
     * repeat_mode_single.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        // Check the correct shuffle action
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            final SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem modeMenuItem = shuffleSubMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        // Check the correct repeat action
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                MenuItem modeMenuItem = repeatSubMenu.findItem(itemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * eventHandled decides whether the superclass also gets the item. The two shuffle cases leave
     * it false on purpose, and so do the repeat cases when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Set a flag if we handle this action
        boolean eventHandled = false;

        // Check the current item
        int itemId = item.getItemId();
        switch (itemId) {
            // This item always shows the "no current track" toast.
            case R.id.goto_current_track: {

                // Notify the user that there is no current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                // Set the flag to show we processed the action
                eventHandled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat changes from the menu need a playlist. A null text means applyRepeatMode
                // shows no toast.
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);

                    // Set a flag if we handle this action
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);

                    // Set a flag if we handle this action
                    eventHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);

                    // Set a flag if we handle this action
                    eventHandled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);

                // The superclass also gets to handle this action
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);

                // The superclass also gets to handle this action
                break;
            }
            // The list position is saved before the expansion replaces the playlist, so
            // refreshList can scroll back to it.
            case R.id.refresh: {

                // Record the current position
                savePosition();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                // Set a flag if we handle this action
                eventHandled = true;
                break;
            }
            // The share text is built in this order. While the service has a track, it is
            // listening_to formatted with the now-playing text, unless that text is the no_track
            // placeholder, followed by a space and the item's uri if the item is a URL. Otherwise
            // describeTrack of the playlist's current item is used. Otherwise the app name is
            // used.
            case R.id.share: {

                // Initialize the share text
                String shareText = "";

                // Check the audio service
                if ((audioService != null) && (audioService.hasTrack())) {

                    // Do we have a stream title?
                    final String streamTitle = audioService.getNowPlayingText();
                    // The placeholder is excluded so that "no track" is never shared as if it were
                    // a title.
                    if ((streamTitle != null) && (streamTitle.length() > 0)
                        && (!streamTitle.equals(getString(R.string.no_track)))) {

                        // Append it
                        shareText = getString(R.string.listening_to, streamTitle);
                    }

                    // Do we have an item whose address should be shared?
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isUrl())) {

                        // Append a space if required
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        // Append the current item URL
                        shareText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {

                    // Get the current Audio item
                    final AudioItem currentItem = playlist.getCurrentItem();
                    // describeTrack returns an empty string for a null item or for one with
                    // neither title nor uri, and that case then falls through to the app-name text
                    // below.
                    shareText = describeTrack(currentItem);
                }

                // Make sure we have some text
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // Launch a share intent
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                // Set a flag if we handle this action
                eventHandled = true;
                break;
            }
            // Stop goes through startService with the service's own stop action, the same way as
            // the stop button in onClick.
            case R.id.stop: {

                // Send a stop intent to the service
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, Audio453107.this, audioService.getClass());
                    startService(intent);
                }

                eventHandled = true;
                break;
            }
        }

        // Call the superclass if we didn't handle the event
        if (!eventHandled) {
            // Items that are not handled here, or that are deliberately left unhandled, go to the
            // superclass.
            eventHandled = super.onOptionsItemSelected(item);
        }

        return eventHandled;
    }

    @Override
    public void onClick(final View v) {

        // Check if we have a view
        if (v == null) {
            // A null view is ignored. Every other click is dispatched on the view's id.
            return;
        }

        // Get the ID of the view clicked
        final int id = v.getId();

        // Start playing when clicked
        if (id == R.id.play) {

            // The playlist is handed over before the play intent, so the TRACK_INDEX extra refers
            // to this activity's list. It carries the playlist's current index, or 0 when there is
            // no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // retryCount is reset on every explicit play, here and in playTrack, mergeService
                // and the context menu actions.
                audioService.retryCount = 0;
                final Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX",
                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                    null, Audio453107.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, Audio453107.this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // Check if the audio service is playing this playlist now
            Intent intent;

            // When the service holds this playlist, the previous action is sent to it. Otherwise
            // only the local cursor moves and the list redraws, and no playback starts.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(),
                    null, Audio453107.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            // Check if the audio service is playing this playlist now
            Intent intent;
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(),
                    null, Audio453107.this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {

                // Like previous, this only moves the local cursor when the service is not on this
                // playlist. The MANUAL reason is passed to Playlist.next.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Alternate shuffle mode
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and a toast names the new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                final String newShuffleText = getString(R.string.audio_shuffle_is_on);
                applyShuffleMode(newShuffleMode, newShuffleText);
            } else {
                final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                final String newShuffleText = getString(R.string.audio_shuffle_is_off);
                applyShuffleMode(newShuffleMode, newShuffleText);
            }
        } else if (id == R.id.indicator_repeat) {

            // Alternate repeat mode
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.RepeatMode newRepeatMode;
            String newRepeatText;

            // Repeat cycles OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (repeatMode) {

                case ALL_TRACKS: {

                    // Repeat off
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    newRepeatText = getString(R.string.repeat_is_off);
                    applyRepeatMode(newRepeatMode, newRepeatText);
                    break;
                }
                case ONE_TRACK: {

                    // Repeat all tracks
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    newRepeatText = getString(R.string.repeating_all_songs);
                    applyRepeatMode(newRepeatMode, newRepeatText);
                    break;
                }
                case OFF: {
                    // Repeat specific track

                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    newRepeatText = getString(R.string.repeating_current_song);
                    applyRepeatMode(newRepeatMode, newRepeatText);
                    break;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {

                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog
                // can fill it and onSaveInstanceState can read its scroll offset.
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Clearing the flag on OK or cancel stops the dialog from counting as
                            // shown in the saved state.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            // Dialog 3 is the spinner. The actual fetch starts in onPrepareDialog, which runs on
            // each showDialog(3).
            case 3: {

                // Progress spinner while getting the track info
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the fetch. removeDialog(3) discards the managed
                // dialog so the next request builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Managed dialogs are prepared on every showDialog. For id 2 this copies the trackInfo fields
     * into the view. For id 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // Title
                final TextView titleTextView = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
                if (titleTextView != null) {
                    // A missing or empty title shows track_has_no_title instead of blank space.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Each optional field has a heading, a divider line and a text view. All three are
                // shown when the value is non-empty and hidden with GONE otherwise, so no empty
                // section takes space. Album, year, stream details and description below follow
                // the same pattern.
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(
                    R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Album
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(
                    R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                // Year
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(
                    R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
                    R.id.shoutcast_text);
                // trackInfoShoutcast holds the multi-line stream description built by
                // fillTrackInfo. It is empty for files, which hides this section.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                // Description
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(
                    R.id.description_text);
                // The saved scroll offset is reapplied only here, so a track without a description
                // always opens at the top.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scroll to the desired position
                        final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                        // The scroll is posted so that it runs after the new text has been laid
                        // out. ScrollView clamps scrollTo to the current content height, which
                        // would cut an offset applied earlier.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // pendingTrack was set by the context menu's track-info action or restored from the
            // saved state. If it is null, the spinner is simply removed.
            final AudioItem currentTrack = pendingTrack;

            if (currentTrack != null) {
                // Live streams are queried for stream metadata, while files and other streams are
                // queried for their tags.
                if (currentTrack.type.isLiveStream()) {

                    // It's a live stream so we have to fetch its Shoutcast metadata
                    final String streamUri = currentTrack.uri;
                    // isNewHtml is false when the uri is null or equals lastHtml, and the stream
                    // is then shown with empty metadata without a network call.
                    final boolean skipFetch = !this.isNewHtml(streamUri);
                    if (skipFetch) {
                        showTrackInfo(currentTrack, ShoutcastMetadata.empty());
                    } else {
                        // pendingTrack stays set while the task runs, so a recreation in the
                        // meantime can restart the request.
                        pendingTrack = currentTrack;

                        final FetchHtmlTask.ResultListener fetchListener = new FetchHtmlTask.ResultListener() {

                            @Override
                            public void onResult(final ShoutcastMetadata metadata) {

                                // Remember a stream that gave no metadata
                                if (metadata == null) {
                                    // A null result records the uri, so the next request for the
                                    // same stream goes straight to the empty display.
                                    lastHtml = currentTrack.uri;
                                }

                                // Show the info dialog
                                showTrackInfo(currentTrack, metadata);
                            }
                        };

                        final FetchHtmlTask fetchHtmlTask = new FetchHtmlTask(fetchListener);
                        trackInfoTask = fetchHtmlTask;
                        fetchHtmlTask.execute(streamUri);
                    }
                } else {

                    // Fetch the tags of the file or stream
                    pendingTrack = currentTrack;

                    // Shared by the asset and the remote task. A null result shows the basic
                    // information through showTrackInfo, and tags fill the fields directly.
                    final TrackInfoListener metadataListener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            if (info == null) {

                                // Show what we know without the tags
                                showTrackInfo(currentTrack, ShoutcastMetadata.empty());
                                return;
                            }

                            // Track title, artist, album and year
                            trackInfoTitle = currentTrack.title;
                            // The stream-details section does not apply to tagged files, so it is
                            // cleared and onPrepareDialog hides it.
                            trackInfoShoutcast = "";
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;

                            // Description
                            trackInfoDescription = currentTrack.description;

                            // Reset the scroll position
                            trackInfoScrollY = 0;

                            // Reset the request state
                            trackInfoTask = null;
                            pendingTrack = null;

                            // Replace the spinner with the dialog
                            removeDialog(3);
                            // The spinner is removed first, so that only the info dialog remains
                            // on screen.
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are read through a file descriptor from the AssetManager, and
                    // anything else is fetched by uri.
                    if (currentTrack.isAsset()) {

                        // Get the metadata from the asset
                        final AssetInfoTask metadataTask
                            = new AssetInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        try {
                            // The playlist folder, when set and non-empty, is prefixed to the
                            // asset path. For example, folder "tracks" and uri "a.mp3" open
                            // "tracks/a.mp3".
                            String assetPath = currentTrack.uri;
                            String playlistFolder = playlist != null ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                assetPath = playlistFolder + "/" + assetPath;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing.
                            metadataTask.execute(getAssets().openFd(assetPath));
                        } catch (final IOException e) {

                            // Display error from asset retrieval
                            e.printStackTrace();

                            // The request state is cleared so that a later request can start
                            // cleanly, and the error runnable is posted rather than run inline.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Audio453107TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {

                        // Get the metadata from the stream URL
                        final FetchTrackInfoTask metadataTask
                            = new FetchTrackInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(currentTrack.uri);
                    }
                }
            } else {

                // Dismiss the spinner
                if (handler != null) {
                    // Posted so that the dialog is removed after the current prepare callback has
                    // returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 match pendingType and select the ringtone, notification or alarm
     * type. The track is taken from pendingIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        boolean granted;
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which Android delivers when the request is
                // interrupted, counts as denied.
                granted = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                granted = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                granted = (grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (granted) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome, including codes passed on to the
        // superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the manager service to load the saved file, provided it is no older than maxAge
     * milliseconds. The answer arrives on PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second one starts expandPlaylist.
     */
    private void loadPlaylist(final long maxAge) {

        // Load the saved playlist if it isn't older than the given age
        final Intent loadIntent = new Intent("com.pelbenia.acd.Audio453107.PlaylistManager.action.LOAD",
            null, this, Audio453107_PlaylistManager.class);
        loadIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio453107_playlist.json");
        loadIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void expandPlaylist() {

        // Refresh the list
        final Intent expandIntent = new Intent("com.pelbenia.acd.Audio453107.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio453107_PlaylistManager.class);
        // The playlist built here carries only the id, modes and owner. It is handed to the
        // manager through its static setter rather than in the intent, and the manager takes the
        // track data from the resource arrays passed as extras below.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio453107/playlist_879657_739462_453107";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio453107_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453107_track_files);
        expandIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453107_track_titles);
        expandIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453107_track_descriptions);
        expandIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453107_track_types);
        expandIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio453107_playlist.json");
        // SAVE_AFTER_EXPANDING tells the manager to write the expanded list to the same file that
        // loadPlaylist reads. The result comes back as PLAYLIST_EXPANDED and is handled by
        // resetAudioService.
        expandIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner starts at once, or is deferred through refreshSpinning if the menu is not
        // built yet.
        startRefreshAnimation();
    }

    /**
     * Writes the list position and player state to this activity's private preferences.
     * refreshList reads listIndex back when the adapter is set up.
     */
    private void savePosition() {

        // Check if we have a layout manager
        if (layoutManager != null) {

            // Yes, get the current scroll position
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and position 0 is stored instead.
            if (currentPosition == -1) {
                currentPosition = 0;
            }

            // Save the new position
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        // The player state and current track are written only when a playlist
                        // exists. listIndex is written regardless.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on stopping.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs only after both permissions are settled. Each failure shows a toast and returns,
     * checking in turn that external storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that voice service is available for the
     * ringtone type.
     */
    private void startSetRingtone(final int index, final int type) {

        // Check the external storage state
        final String storageState = Environment.getExternalStorageState();
        // Any storage state other than MEDIA_MOUNTED, such as read-only or removed, ends with the
        // "no external storage" message.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

            // Check if we have a playlist
            if (playlist != null) {

                // Check if we have a valid index
                AudioItem audioItem = null;
                // An out-of-range index leaves audioItem null, which leads to the "could not get
                // selected item" toast.
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                // Check if we have an item
                if (audioItem != null) {

                    // A live stream can't be set as the alert/sound
                    if (audioItem.type.isLiveStream()) {
                        // getTypeLabel throws for any type other than the three RingtoneManager
                        // types, but only those three reach this method.
                        final String typeLabel = getTypeLabel(type);
                        final String cannotSetMessage = getString(R.string.unable_to_set_live_stream,
                            typeLabel);
                        Toast.makeText(Audio453107.this, cannotSetMessage, Toast.LENGTH_LONG)
                            .show();
                        return;
                    }

                    // Check if we can set ringtone on this device
                    if (!hasVoiceService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // A device whose phone type is PHONE_TYPE_NONE, such as a Wi-Fi-only
                        // tablet, can still set notification and alarm sounds, but not a ringtone.
                        Toast.makeText(Audio453107.this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Launch the intent service to set the alert/sound
                    final Intent setIntent = new Intent(Audio453107.this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the type, and reports
                    // back through the RINGTONE_SET or ERROR broadcast.
                    setIntent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setIntent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.pelbenia.acd.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                } else {
                    Toast.makeText(Audio453107.this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio453107.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            }
        } else {

            // Tell the user we can't do it because external storage isn't mounted
            final String typeLabel = getTypeLabel(type);
            final String cannotSetMessage = getString(R.string.unable_to_set_no_external_storage,
                typeLabel);
            Toast.makeText(Audio453107.this, cannotSetMessage, Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Hands the current playlist to the manager through its static setter, then starts the SAVE
     * action for the same file name used by load and expand.
     */
    private void savePlaylist() {

        // Save the playlist
        final Intent intent = new Intent("com.pelbenia.acd.Audio453107.PlaylistManager.action.SAVE",
            null, Audio453107.this, Audio453107_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME",
            "Audio453107_playlist.json");
        Audio453107_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the menu item exists, its action view is expanded and the flag is cleared. If not, the
     * flag stays set so onCreateOptionsMenu can start the spinner once the item exists.
     */
    private void startRefreshAnimation() {

        // Set the flag to start the animation when we can
        final boolean needToSetAnimation;

        // Check if we have a refresh action
        if (refreshItem != null) {

            // Yes we do, start the animation
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            needToSetAnimation = false;
        } else {

            // No we don't, set the flag to start later
            needToSetAnimation = true;
        }
        refreshSpinning = needToSetAnimation;
    }

    /**
     * Collapses the action view if the item exists, and always clears the deferred-start flag.
     */
    private void stopRefreshAnimation() {

        // Check if we have a refresh action
        if (refreshItem != null) {

            // Yes we do, stop the animation
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * The main refresh of the control bar. It enables and fills the seek bar, times and title only
     * when the bound service holds this playlist, and otherwise resets everything to the idle
     * state.
     */
    private void updateMediaControls() {

        // Show and link the position seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is bound and holds this playlist. When
            // it plays another playlist, this screen shows the idle state.
            if ((audioService != null) && (isPlayingThisPlaylist())) {

                // Track player position
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    final int trackDuration = audioService.getDuration();
                    // The seek bar's range is the track duration, so progress values and seekTo
                    // positions use the same units as getPosition.
                    seekBar.setMax(trackDuration);

                    // Show the track title
                    if (trackTitleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // The title is replaced only when the title view has not been found yet,
                        // when there is no status, or when it shows the no_track placeholder.
                        // Otherwise a title or error set by a broadcast would be overwritten.
                        final String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    // A position of -1 means unknown, and the bar and text are then reset to zero.
                    int currentPosition = audioService.getPosition();
                    String currentText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);

                    // Show the track duration
                    currentText = "0:00";
                    if (trackDuration != -1) {
                        currentText = TimeFormatter.format(trackDuration);
                    }
                    // A duration of -1 leaves the total time at 0:00.
                    setTotalTime(currentText);

                    // Check if we're currently playing
                    if (audioService.isPlaying()) {

                        // Start playing progress
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {

                    // Reset the seek bar position
                    seekBar.setProgress(0);
                }

                // Track user controlling the seek bar
                final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(final SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar sBar) {
                    }

                    @Override
                    public void onProgressChanged(final SeekBar sBar, final int progress,
                                                  final boolean fromUser) {
                        // setProgress calls from the ticker and from broadcasts also land in this
                        // listener. Without this check they would seek the player back to the
                        // position it just reported.
                        if (!fromUser) {
                            // We're not interested in programmatically generated changes to
                            // the progress bar's position.
                            return;
                        }

                        if (audioService != null) {

                            // Update player progress
                            if (isPlayingThisPlaylist()) {
                                // The seek goes to the player only if the service still holds this
                                // playlist, while the time text follows the user's finger either
                                // way.
                                audioService.seekTo(progress);
                            }

                            // Update the current time display
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTime(timeText);
                        }
                    }
                };
                // A new listener is installed on every refresh, and it replaces the previous one.
                seekBar.setOnSeekBarChangeListener(seekBarListener);

                // Enable the play/pause buttons
                updatePlayButtons(audioService.isPlaying());

            } else {

                // Disable the seek bar
                seekBar.setEnabled(false);
                // With the bar disabled and at zero, the time fields and title below are reset to
                // match.
                seekBar.setProgress(0);

                // Disable the play/pause buttons
                updatePlayButtons(false);

                // Reset the player position
                setCurrentTime("0:00");
                setTotalTime("0:00");

                // Show default text
                setTrackTitle(getString(R.string.no_track));

                // Disable blinker
                stopBlinking();

                // Update the list
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // The list is redrawn so that rows stop showing any playing state.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connection the controls are refreshed and the two playlists reconciled. Any pending
     * autoplay then runs, and the mode icons are updated last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder wraps a reference to the service instance, and the service is read from
            // it through serviceRef.get().
            ServiceBinder serviceBinder
                = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Paused playback of this playlist resumes the blinking time, because no STATE_CHANGED
            // broadcast arrives for a state that already existed.
            updateMediaControls();
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                final AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Check for an updated track list
            if (playlist != null && audioService != null) {

                // Do we have a newer track list in the AudioService?
                final Playlist playlist = audioService.getPlaylist();
                // If the service has no tracks, it takes this activity's playlist with autoplay
                // off. The local variable here shadows the field, which is reached through
                // Audio453107.this.
                if (playlist == null || playlist.size() == 0) {

                    // We have a playlist, but the service doesn't, bind it
                    audioService.setPlaylist(Audio453107.this.playlist);
                    // The same reset (retry count zero, autoplay off) is applied in both branches
                    // before anything can start playback.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {

                    // Do the two playlists match?
                    if (Audio453107.this.playlist.isSamePlaylist(playlist)) {

                        // They match, replace this with the service's copy
                        Audio453107.this.playlist = playlist;
                        // When both lists are the same playlist, the activity adopts the service's
                        // copy, which keeps its current index and state. The adapter is repointed
                        // so that the rows reflect it.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Play a track if requested
                if (autoPlayIndex >= 0) {

                    // Play the requested track
                    playTrack(autoPlayIndex);
                    // An explicit index takes priority over a pending start at track 0, and both
                    // are consumed once they have been played.
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    // We should play the first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons are updated even when no playlist exists yet, using the modes read from
            // preferences.
            updateModeIcons();
        }

        // Android calls this only when the connection is lost unexpectedly, not on unbindService.
        // Only the flag is cleared here.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * The cache connection has no bind-in-progress flag of its own. It is bound and unbound
     * together with the player connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder
                = (ServiceBinder) binder;
            // The service is taken from the binder's reference before its cache files are
            // configured.
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Set up the cache files
            cacheService.mergeFile("audio_cache.dat");
            // The shared cache file is merged first, and then this activity's own cache file is
            // selected as current.
            cacheService.setCurrentFile("Audio453107_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself is left assigned here. Only the bound flag and the binding
            // object are reset.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Mode preferences are stored in this named file, which is separate from getPreferences, where
     * savePosition keeps the list position.
     */
    private SharedPreferences getPrefs() {
        final SharedPreferences prefs
            = getSharedPreferences("com.example.acd.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist, service and OFF fallbacks are used only
     * if no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {

        // Try to get the repeat mode from the preferences
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatModeName
                = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // If we don't have one, get it from the current playlist or service
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            // ... and use the default mode if necessary
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode. PLAYLIST_MODE defaults to SEQUENTIAL, and an unknown stored
     * name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        // Try to get the shuffle mode from the preferences
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        // If we don't have one, get it from the current playlist or service
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            // ... and use the default mode if necessary
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and the service
     * holds this playlist, and play shows in every other case.
     */
    private void updatePlayButtons(boolean isPlaying) {
        // Checking the playlist as well means a service playing another playlist still shows the
        // play button here.
        boolean availableTrack = isPlaying && isPlayingThisPlaylist();

        // Show the play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (availableTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show the pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (availableTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is looked up lazily, because these setters can run before onCreate has looked
     * it up or after it was cleared.
     */
    private void setCurrentTime(final String newTime) {

        // Show the current time
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTime(final String newTime) {

        // Show the total time
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the saved state and the placeholder
     * comparisons still see the latest title.
     */
    private void setTrackTitle(final String newTitle) {

        // Save the title
        statusText = newTitle;

        // Show the title
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Unlike updateMediaControls, this leaves the total time and the enabled state alone.
     */
    private void resetProgress() {

        // Reset the seek bar and the current time
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Started when playback of this playlist is paused, either from a broadcast or after binding
     * or loading.
     */
    private void startBlinking() {

        // Start blinker
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * The time view is forced visible after stopping, so blinking never ends with the time hidden.
     * Nothing is done until the view has been looked up.
     */
    private void stopBlinking() {

        // Remove blinker
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences and redraws the two indicators.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * With -1 the primary colour comes from the text colour of the toolbar theme, and if no theme
     * attribute resolves the previous primaryColor is kept. The secondary colour is an inactive
     * variant of it, used for the shuffle and repeat indicators when their mode is off.
     */
    private void applyToolbarColors(int color) {
        // Take the icon color from the toolbar theme if none was given
        if (color == -1) {
            final int defAttrs = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (defAttrs != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, defAttrs));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor, so it has a value even if the theme lookup
        // below fails.
        secondaryColor = primaryColor;
        final int defAttrs = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (defAttrs != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, defAttrs), primaryColor);
        }
        final ImageView playToolbarIcon = (ImageView) findViewById(R.id.play);
        if (playToolbarIcon != null) {
            playToolbarIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseToolbarIcon = (ImageView) findViewById(R.id.pause);
        if (pauseToolbarIcon != null) {
            pauseToolbarIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        final ImageView prevToolbarIcon = (ImageView) findViewById(R.id.prev);
        if (prevToolbarIcon != null) {
            prevToolbarIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextToolbarIcon = (ImageView) findViewById(R.id.next);
        if (nextToolbarIcon != null) {
            nextToolbarIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleToolbarIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the secondary tint here, and updateShuffleIcon and
        // updateRepeatIcon later switch the active mode to the primary tint.
        if (shuffleToolbarIcon != null) {
            shuffleToolbarIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatToolbarIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatToolbarIcon != null) {
            repeatToolbarIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Null or empty messages show nothing. Otherwise the shared toast's text is replaced and it is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ===========================================================================================
    // Track info helpers
    // ===========================================================================================

    private boolean isNewHtml(final String location) {
        // Returns false for a null location, and for the stream already recorded as giving no
        // metadata.
        return location != null && !location.equals(lastHtml);
    }

    /**
     * Fills the fields that onPrepareDialog shows for a live stream. Artist, album and year are
     * always cleared, because stream metadata has no tags.
     */
    private void fillTrackInfo(final AudioItem track, final ShoutcastMetadata metadata) {
        String shoutcastText;
        // ShoutcastMetadata.empty() is compared by identity. Both it and null lead to the
        // title-only display.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");

            // Add the song title from the stream to the track title
            trackInfoTitle = metadata.getSongTitle().length() > 0
                ? track.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                : track.title;

            // Describe the stream
            shoutcastText = new StringBuilder()
                .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners)).append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                .toString();
        } else {
            // With no metadata, the title is the track title alone and the stream-details section
            // is empty, so it gets hidden.
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, whatever the metadata says.
        trackInfoDescription = track.description;
    }

    /**
     * The request state is cleared at once, so a second request can start, while the dialog swap
     * is posted to the handler and runs after the calling callback has returned.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Replace the spinner with the track info dialog
                    removeDialog(3);
                    fillTrackInfo(track, metadata);
                    // A new info dialog always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service's playback position. If the
     * service holds a different playlist that is not the same one as newPlaylist, nothing is
     * handed over.
     */
    private void mergeService(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // When the service's list equals the current local list, the position-mapping step
                // is skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service busy with an unrelated playlist is left untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first by item and then by uri.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Uri matching catches an item that was rebuilt by expansion. For
                                // example, if the current track now sits at index 5, that index is
                                // found and set below.
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so savePosition and the rows
                // report it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    // ===========================================================================================
    // Generic helper methods
    // ===========================================================================================

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453107_activity_title);
    }

    /**
     * The possible parent activities are listed in the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio453107.parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // ===========================================================================================
    // Helper methods for Manifest permissions
    // ===========================================================================================

    private boolean canWriteSettings() {
        // From Android 6.0 (API 23, M) the user must grant WRITE_SETTINGS through the system
        // screen. Earlier versions grant it at install, so true is returned.
        final boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(Audio453107.this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Returns true when no TelephonyManager is available, and false only when the reported phone
     * type is PHONE_TYPE_NONE.
     */
    private boolean hasVoiceService() {
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        final boolean hasVoice;
        if (telephonyManager != null) {
            final int phoneType = telephonyManager.getPhoneType();
            hasVoice = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasVoice = true;
        }
        return hasVoice;
    }

    /**
     * Maps the three RingtoneManager types to user-facing labels for the error toasts.
     */
    private String getTypeLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringId = R.string.alarm_sound;
                break;
            }
            default: {
                // Any other type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        final String typeLabel = getString(stringId);
        return typeLabel;
    }

    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {

        // The same click listener receives OK and Cancel and tells them apart by its which
        // argument. The cancel listener covers the back key and touches outside the dialog.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request before the explanation dialog, because the answer comes back
     * later in onActivityResult with request code 50.
     */
    private void requestWriteSettings(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;

        final String messageString = getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {

                // Check which button was pressed
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        // Launch the write settings system activity
                        final Intent writeSettingsIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens
                        // directly on its own toggle.
                        writeSettingsIntent.setData(Uri.parse("package:com.pelbenia.acd"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    }
                    // Any answer other than OK drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                    default: {
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        };
        // Dismissing the dialog without a button also drops the pending request.
        final DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                }
            };

        showConfirmDialog(messageString, clickListener, cancelListener);
    }

    /**
     * Stores the pending request. Without WRITE_EXTERNAL_STORAGE it explains if the system asks
     * for that, then requests the permission with the same code, and onRequestPermissionsResult
     * finishes the chain. With the permission it sets the sound at once and clears the pending
     * request.
     */
    private void requestStorageThenSet(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;

        // checkSelfPermission is used on every API level. Before runtime permissions the manifest
        // grant counts as granted.
        boolean needRequest = (ContextCompat.checkSelfPermission(Audio453107.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
        if (needRequest) {

            // Check if we should explain the request
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // shouldShowRequestPermissionRationale is true after an earlier refusal without "don't
            // ask again", and only then is the explanation shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio453107.this, permission)) {

                // Yes it is. Explain and ask for permission
                final String message = getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingType was set from requestCode above, so the permission
                                // result arrives under the same 1, 2 or 3 code.
                                ActivityCompat.requestPermissions(Audio453107.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                            default: {
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                // If the dialog is cancelled, the chain stops there with the pending request
                // cleared.
                showConfirmDialog(message, clickListener, cancelListener);
            } else {

                // No it isn't, just ask for permission
                ActivityCompat.requestPermissions(Audio453107.this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // We have permission to access the external storage, so do it
            switch (requestCode) {
                // Codes 1, 2 and 3 map to the ringtone, notification and alarm types, the same
                // mapping as in onRequestPermissionsResult.
                case 1: {
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            // The pending request is cleared only on this immediate path. The other paths clear it
            // in their callbacks.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Applies the mode to the service, then the playlist, then the icon and preferences, and shows
     * the text when given. The service and the playlist are updated independently, so either may
     * be absent.
     */
    private void applyRepeatMode(final Playlist.RepeatMode newRepeatMode, final String newRepeatText) {

        // Pass the new repeat mode to the service and the playlist
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        // Change to the new repeat mode
        updateRepeatIcon(newRepeatMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored by enum name, which getRepeatMode reads back with valueOf.
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        // Show the new status
        if (newRepeatText != null && newRepeatText.length() > 0) {
            showToast(newRepeatText);
        }
    }

    /**
     * The local playlist is reshuffled each time SHUFFLE is chosen. The service's playlist takes
     * the mode too, but is reshuffled only when it is not equal to the local list by isEqualTo, or
     * when no local list exists, because in that case the shuffle above already covered it.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode newShuffleMode, final String newShuffleText) {

        // Pass the new shuffle mode to this playlist
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            // Going back to SEQUENTIAL only changes the mode. No reordering is done here.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // ... and to the service's playlist
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // Change to the new shuffle mode
        updateShuffleIcon(newShuffleMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        // Show the new status
        if (newShuffleText != null && newShuffleText.length() > 0) {
            showToast(newShuffleText);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the dim secondary tint. SHUFFLE keeps the current
     * drawable and uses the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode statusIndex) {
        ImageButton shuffleToolbarIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleToolbarIcon != null) {
            final int iconColor;
            switch (statusIndex) {
                case SEQUENTIAL:
                    shuffleToolbarIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case SHUFFLE:
                    iconColor = primaryColor;
                    break;
                default:
                    shuffleToolbarIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleToolbarIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleToolbarIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode statusIndex) {
        ImageView repeatToolbarIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatToolbarIcon != null) {
            final int iconColor;
            // OFF shows the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon in the
            // primary tint, and ALL_TRACKS shows the plain icon in the primary tint, which the
            // final setColorFilter applies.
            switch (statusIndex) {
                case OFF:
                    repeatToolbarIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatToolbarIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatToolbarIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToolbarIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iconColor = primaryColor;
                    break;
                default:
                    repeatToolbarIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatToolbarIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatToolbarIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the bound service holds the same playlist as this activity, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {

        final boolean playing;

        // Check whether we have a player
        if (audioService != null) {

            // We do -- is this playlist in the player?
            if (playlist != null) {

                // The player and this playlist both exist -- do they match?
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                // isSamePlaylist receives the service's playlist, which may be null.
                playing = (playlist.isSamePlaylist(audioServicePlaylist));
            } else {

                // There is no playlist here
                playing = false;
            }
        } else {

            // There is no player
            playing = false;
        }

        return playing;
    }

    /**
     * The local cursor moves even when nothing can be played. Playback starts only if the adapter
     * returns an item for the index and the service is bound.
     */
    private void playTrack(final int newIndex) {
        // Initialize the Audio item
        AudioItem station = null;

        // Move to the appropriate track
        if (playlist != null) {
            // Setting the index before handing over the playlist keeps the list and the service's
            // current track aligned.
            playlist.setCurrentIndex(newIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            station = adapter.getItem(newIndex);
        }

        // If we found a track...
        if (station != null && audioService != null) {

            // Update the service with the new playlist
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            // Play the selected track
            audioService.setAutoPlay(false);
            // The TRACK_INDEX extra selects the track inside the playlist set just above.
            final Intent intent = new Intent(audioService.getPlayAction(),
                null, Audio453107.this, audioService.getClass());
            intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", newIndex);
            startService(intent);
            // The view is dropped so that setTrackTitle looks it up again on the next update.
            trackTitleView = null;

            // If the service is not yet bound, the play intent is also used to bind, and the
            // controls refresh in onServiceConnected. Otherwise they refresh now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateMediaControls();
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * restores the saved scroll position and runs any pending autoplay.
     */
    private void refreshList() {
        // Create/update the list view
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio453107.this, this, Audio453107.this, playlist, R.layout.audio_list_row_audio453107);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the position of the list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from savePosition and defaults to the top of the list.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play a requested track when the service is idle
        if ((playlist != null) && (audioService != null)) {
            // Autoplay needs both the playlist and the service. Until both exist the request is
            // kept for the next call or for onServiceConnected.
            if (autoPlayIndex >= 0) {
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track starts only if the service is stopped, or paused on another
                // playlist. For example, a service paused on this very playlist keeps its paused
                // track and the request is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(autoPlayIndex);
                }
                // The explicit index is consumed whether or not it was played.
                autoPlayIndex = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                // Same rule for a pending start at track 0.
                boolean playlistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * First step of the "set as sound" chain: the write-settings permission comes before the
     * storage permission.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {

        // Check if we have permission to change settings
        if (canWriteSettings()) {

            // Yes, check for external storage permission and set
            requestStorageThenSet(requestCode, index);
        } else {

            // No we don't, get permission first
            requestWriteSettings(requestCode, index);
        }
    }

    // ===========================================================================================
    // Interface implementations for PlaylistAdapter.OnItemClickListener
    // ===========================================================================================

    @Override
    public void onItemClick(final int itemIndex) {

        // Do nothing for invalid indices
        if (itemIndex < 0) {
            // Negative indices, which come from rows no longer bound to a position, are ignored.
            return;
        }

        // Tell the service to play the selected track
        playTrack(itemIndex);

        // Returns the event name, and the line below returns the activity title.
        getEventName();
        getActivityTitleForAnalytics();
    }

    // ===========================================================================================
    // Interface implementations for PlaylistAdapter.TrackContextMenuListener
    // ===========================================================================================

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int itemIndex) {

        // Check for invalid indices
        if (playlist == null) {
            // The menu is built only for a valid row of an existing playlist.
            return;
        }
        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }

        // Add the menu items
        final AudioItem audioItem = playlist.getItem(itemIndex);
        // Each entry's group id names the action and its item id is the row index, which
        // onContextItemSelected reads back. Group 6 is track info, 1 ringtone, 2 notification
        // sound, 3 alarm sound and 4 share.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            // Add item to show track info
            menu.add(6, itemIndex, 0,
                R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone
        if (ringtoneEnabled && hasVoiceService()) {
            // The ringtone entry is offered only on devices with voice service, matching the check
            // in startSetRingtone.
            menu.add(1, itemIndex, 0,
                R.string.audio_context_menu_ringtone);
        }

        // Notification sound
        if (notificationEnabled) {
            menu.add(2, itemIndex, 0,
                R.string.audio_context_menu_notification_sound);
        }

        // Alarm sound
        if (alarmEnabled) {
            menu.add(3, itemIndex, 0,
                R.string.audio_context_menu_alarm_sound);
        }

        // Share
        if (shareEnabled) {
            menu.add(4, itemIndex, 0,
                R.string.audio_context_menu_share);
        }
    }

    /**
     * The row index travels as the item id and the action as the group id. An item id of -1 goes
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // Set a flag to show whether we handle the items
        boolean isHandled = false;

        // Get the item's group and index
        final int menuItemIndex = item.getItemId();
        if (menuItemIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {

                    // Set the ringtone
                    if (ringtoneEnabled) {
                        // The group number doubles as the request code of the permission chain,
                        // since 1, 2 and 3 are the codes it maps to sound types.
                        requestWriteSettingsThenSet(1, menuItemIndex);
                    }

                    isHandled = true;
                    break;
                }
                case 2: {

                    // Set the notification sound
                    if (notificationEnabled) {
                        requestWriteSettingsThenSet(2, menuItemIndex);
                    }

                    isHandled = true;
                    break;
                }
                case 3: {

                    // Set the alarm sound
                    if (alarmEnabled) {
                        requestWriteSettingsThenSet(3, menuItemIndex);
                    }

                    isHandled = true;
                    break;
                }
                case 4: {
                    // The share text comes from describeTrack, with the app-name text as fallback
                    // when it is empty.
                    if (shareEnabled) {

                        // Create and launch the share intent
                        Intent shareIntent = null;

                        // Check if we have a playlist
                        if (playlist != null) {

                            // Yes we do -- get the item to share
                            final AudioItem selectedItem
                                = playlist.getItem(menuItemIndex);
                            if (selectedItem != null) {
                                String shareText = describeTrack(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(Audio453107.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio453107.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        // Start the share intent
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    isHandled = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {

                        // Get the item to show the track info for
                        final AudioItem selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            final boolean isLiveStream = selectedItem.type.isLiveStream();
                            // The track is stored and the spinner shown. onPrepareDialog(3) then
                            // starts the fetch for it.
                            pendingTrack = selectedItem;
                            showDialog(3);
                        }
                    }

                    isHandled = true;
                    break;
                }
                // Download and then play. Only cacheable items that are not live streams qualify,
                // and the play request is packed into a PendingIntent that runs when the download
                // is done.
                case 11: {

                    // Download the item and play it when done
                    isHandled = true;
                    if (playlist != null) {
                        final AudioItem targetItem = playlist.getItem(menuItemIndex);
                        if (targetItem != null && targetItem.isCacheable() && !targetItem.type.isLiveStream()) {
                            // A fresh request code from RequestCodes.next keeps each PendingIntent
                            // distinct. Otherwise Android would reuse an existing PendingIntent
                            // with an equal intent and the same code, and earlier extras would
                            // win.
                            int downloadId = RequestCodes.next();

                            // Construct the play intent
                            final Playlist currentPlaylist = playlist;
                            final String streamTitle = targetItem.title;
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix and the title, so the service can
                            // rebuild its context later.
                            final Intent playlistIntent = new Intent("com.pelbenia.acd.audio.action.PLAY",
                                null, Audio453107.this, AudioService.class);
                            playlistIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", menuItemIndex);
                            playlistIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playlistIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                            }
                            playlistIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio453107_PlaylistManager.getActionPrefix());
                            if (streamTitle != null && !streamTitle.isEmpty()) {
                                playlistIntent.putExtra("com.pelbenia.acd.extra.TITLE", streamTitle);
                            }

                            // Build the playlist load intent
                            final Intent loadIntent = Audio453107_PlaylistManager
                                .createLoadIntent(this, "Audio453107_playlist.json");
                            // The nested PendingIntent lets the service ask the manager to reload
                            // this activity's saved playlist file.
                            playlistIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio453107.this, RequestCodes.next(),
                                    loadIntent, 0));
                            final PendingIntent pendingPlaylistIntent
                                = PendingIntent.getService(Audio453107.this,
                                downloadId, playlistIntent, 0);

                            if (pendingPlaylistIntent != null) {
                                // The download is queued directly on the bound cache service when
                                // possible. Otherwise AudioCacheService is started with a DOWNLOAD
                                // intent carrying the same uri and PendingIntent.
                                if (cacheService != null) {

                                    // Use the cache service to queue the download
                                    cacheService.download(targetItem.uri, false, true,
                                        pendingPlaylistIntent);
                                } else {

                                    // Queue the file directly from the intent service
                                    final Intent downloadIntent
                                        = new Intent("com.example.acd.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.acd.extra.FROM_URI",
                                        targetItem.uri);
                                    downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY_INTENT",
                                        pendingPlaylistIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio453107.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download without autoplay, with the same eligibility rule and the same
                // fallback to an intent when the cache service is not bound.
                case 12: {

                    // Download the item
                    if (playlist != null) {
                        final AudioItem targetItem = playlist.getItem(menuItemIndex);
                        if (targetItem != null && targetItem.isCacheable() && !targetItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(targetItem.uri);
                            } else {
                                final Intent downloadIntent
                                    = new Intent("com.example.acd.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                downloadIntent.putExtra("com.example.acd.extra.FROM_URI",
                                    targetItem.uri);
                                downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }

                    isHandled = true;
                    break;
                }
                case 13: {

                    // Cancel the item's download
                    if (playlist != null && cacheService != null) {
                        // Cancelling needs the bound cache service. No intent fallback exists for
                        // this action.
                        final AudioItem targetItem = playlist.getItem(menuItemIndex);
                        if (targetItem != null) {
                            cacheService.cancelDownload(targetItem.uri);
                        }
                    }

                    isHandled = true;
                    break;
                }
                // Both groups play the chosen row through playTrack.
                case 14:
                case 15: {

                    // Select the item
                    playTrack(menuItemIndex);

                    getEventName();
                    getActivityTitleForAnalytics();

                    isHandled = true;
                    break;
                }
                // Pause acts only when the service holds this playlist and the row is its current
                // track.
                case 16: {

                    // Pause the item if it's the current one
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                        // The retry and autoplay state is reset before the service is told to
                        // pause.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, Audio453107.this, audioService.getClass());
                        startService(pauseIntent);
                    }

                    isHandled = true;
                    break;
                }
                // Stop uses the same "current track of this playlist" check as pause.
                case 17: {

                    // Stop the item if it's the current one
                    if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio453107.this, audioService.getClass());
                        startService(stopIntent);
                    }

                    isHandled = true;
                    break;
                }
                // Rewind. For the service's current track the player seeks to 0 and the cached
                // position is reset. For any other row only the cached position is reset, which
                // needs the cache service.
                case 18: {

                    // Rewind the item to the start
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For example, rewinding row 4 while the service plays row 4 of this
                        // playlist seeks to 0. Rewinding row 2 instead only resets row 2's cached
                        // position.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(menuItemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(menuItemIndex), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(menuItemIndex), 0);
                            changed = true;
                        }
                        // The list is redrawn only when something was actually reset.
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    isHandled = true;
                    break;
                }
                // Delete the download, either through the bound cache service or through a DELETE
                // intent to AudioCacheService.
                case 19: {

                    // Delete the item's download
                    if (playlist != null) {
                        final AudioItem targetItem = playlist.getItem(menuItemIndex);
                        if (targetItem != null) {
                            if (cacheService != null) {
                                cacheService.delete(targetItem.uri);
                            } else {
                                final Intent deleteIntent
                                    = new Intent("com.example.acd.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                                deleteIntent.putExtra("com.example.acd.extra.FROM_URI",
                                    targetItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }

                    isHandled = true;
                    break;
                }
            }
        }
        // Group ids not handled above fall through to the superclass.
        if (!isHandled) {

            // Call the base class to handle unclaimed selections
            isHandled = super.onContextItemSelected(item);
        }

        return isHandled;
    }

    /**
     * For example, title "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)",
     * followed by a space and the uri if the item is a URL. Without a title, the uri alone is
     * used.
     */
    private String describeTrack(final AudioItem audioItem) {
        String shareText = "";

        if (audioItem != null) {

            // Describe the selected item
            String itemTitle = audioItem.title;
            // A title is required for the detailed form. Without one, the uri alone is used.
            if ((itemTitle != null) && (itemTitle.length()) > 0) {
                final String album = audioItem.album;
                final String artist = audioItem.artist;
                final String year = audioItem.year;
                final boolean albumPresent = ((album != null) && (album.length() > 0));
                final boolean artistPresent = ((artist != null) && (artist.length() > 0));
                final boolean yearPresent = ((year != null) && (year.length() > 0));
                boolean hasDescription = (albumPresent || artistPresent || yearPresent);
                if (hasDescription) {
                    itemTitle = itemTitle + " (";
                    if (albumPresent) {
                        itemTitle += album;
                    }
                    if (artistPresent) {
                        // The comma goes before the artist only when an album precedes it, and
                        // before the year when either one precedes it, so no comma ever leads
                        // inside the parentheses.
                        if (albumPresent) {
                            itemTitle += ", ";
                        }
                        itemTitle += artist;
                    }
                    if (yearPresent) {
                        if (albumPresent || artistPresent) {
                            itemTitle += ", ";
                        }
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                // URL items always append their uri after the title, so the shared text links to
                // the stream.
                if (audioItem.isUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += audioItem.uri;
                }
                shareText = itemTitle;
            } else {
                itemTitle = audioItem.uri;
                if ((itemTitle != null) && (itemTitle.length() > 0)) {
                    shareText = audioItem.uri;
                }
            }
        }
        // A found title or uri is wrapped in the listening_to string. Otherwise the result is
        // empty.
        return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : shareText;

    }

    // ===========================================================================================
    // Broadcast receivers
    // ===========================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Reacts to the manager's results: a loaded playlist is adopted, a missing one triggers an
         * expansion, an expanded one goes to resetAudioService, and an expansion error stops the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Whether the service was up to date is decided before the playlist field is replaced
            // below, so it compares the service against the previous playlist.
            String action = intent.getAction();

            // Check whatever just happened and do these appropriate tasks
            if ("com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Player service up-to-date with the loaded playlist?
                boolean audioServiceUpToDate = (audioService != null) && ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the current repeat and shuffle modes for the loaded playlist
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the user's current modes rather than the ones it was saved with.
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio453107_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Once the list is adopted, it is merged into the service, the adapter is
                    // refreshed, the icons redrawn, and the list saved back with its new modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    mergeService(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    // The loaded list is also pushed to the service when the service had no
                    // playlist or held the previous version of this one.
                    if (audioServiceUpToDate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The controls are refreshed after the service holds the new list, so
                    // isPlayingThisPlaylist sees the match.
                    updateMediaControls();

                    // Update Play/Pause Button
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        final AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist is usable, the playlist is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Update UI
                resetAudioService();
            } else if ("com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelbenia.acd.Audio453107.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name, and valueOf throws if it matches no
                // constant.
                String statusText = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS");
                PlaylistStatus status = null;
                if (statusText != null) {
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        // Only an expansion error stops the spinner. Load and save errors are
                        // ignored here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // Do nothing
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }
            }
        }
    }

    /**
     * Adopts the expanded playlist the same way PLAYLIST_LOADED does, but without saving it again
     * (the manager was asked to save after expanding) and without refreshing the controls.
     */
    private void resetAudioService() {
        // Player service up-to-date with the expanded playlist?
        boolean audioServiceUpToDate = (audioService != null) && ((audioService.getPlaylist() == null) ||
            (audioService.getPlaylist().isSamePlaylist(playlist)));

        // Keep the current repeat and shuffle modes for the expanded playlist
        Playlist.RepeatMode expandedRepeatMode = getRepeatMode();
        // The user's current modes override those of the expanded list.
        Playlist.ShuffleMode expandedShuffleMode = getShuffleMode();

        // The manager publishes its result through the same static slot used for loaded playlists.
        Playlist expandedPlaylist = Audio453107_PlaylistManager.getLoadedPlaylist();
        if (expandedPlaylist != null) {
            playlist = expandedPlaylist;
            playlist.repeatMode = expandedRepeatMode;
            playlist.shuffleMode = expandedShuffleMode;
            // The merge keeps the service on its current track if it was playing the old version
            // of this playlist.
            mergeService(playlist);
            refreshList();
            updateModeIcons();
            if (audioServiceUpToDate) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }
        // The spinner stops even when no expanded playlist was published.
        stopRefreshAnimation();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Nothing is updated for either broadcast
            final String action = intent.getAction();
            if (!"com.pelbenia.acd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelbenia.acd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so a service playing
     * another screen's playlist never changes this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Update the UI based on the type of broadcast intent received
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra holds a PlaybackState name. valueOf throws if it is missing or
            // unknown.
            if ("com.pelbenia.acd.broadcast.STATE_CHANGED".equals(action)) {

                // Update the play/pause button, stop the progress blinker
                final String newStateName = intent.getStringExtra(
                    "com.pelbenia.acd.extra.STATE");
                final int playerTypeIndex = intent.getIntExtra("com.pelbenia.acd.extra.PLAYER_TYPE",
                    0);
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateName);
                switch (newState) {
                    // While preparing, the pause button is already shown, the blinking stops, the
                    // progress goes back to zero, and the title follows the service's now-playing
                    // text.
                    case Preparing: {

                        // Update the current title
                        if (audioService != null) {
                            final String currentText = audioService.getNowPlayingText();
                            setTrackTitle(currentText);
                        }

                        // Showing pause during preparation lets the user cancel before the first
                        // audio plays.
                        updatePlayButtons(true);

                        // Disable blinker
                        stopBlinking();

                        // Reset the playback indicator
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // Stopped resets progress and shows the play button. Any real title is
                    // cleared, while the no_track placeholder is left as it is.
                    case Stopped: {
                        // Reset the seek bar
                        resetProgress();

                        // Disable the play/pause buttons
                        updatePlayButtons(false);

                        // Disable blinker
                        stopBlinking();

                        // Clear the status text
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing does a full refresh, which sets the duration, starts the ticker and
                    // reinstalls the seek listener.
                    case Playing: {
                        // Show and link the position seek bar, enable the play/pause buttons
                        updateMediaControls();
                        updatePlayButtons(true);

                        // Disable blinker
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the frozen time.
                    case Paused: {
                        // Disable the play/pause buttons
                        updatePlayButtons(false);

                        // Start blinker
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so the rows can show the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelbenia.acd.broadcast.POSITION_CHANGED".equals(action)) {

                // Show the new seek position
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    final int seekPosition = intent.getIntExtra("com.pelbenia.acd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(timeString);
                }
            } else if ("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update the current title
                final String currentText = intent.getStringExtra("com.pelbenia.acd.extra.NOW_PLAYING_TEXT");
                String replacementText;
                // Empty text shows the placeholder. Non-empty text that arrives while the service
                // is stopped and a real title is shown blanks the title instead, for example when
                // a stream title arrives after stop.
                if (currentText == null || currentText.length() == 0) {
                    replacementText = getString(R.string.no_track);
                } else {
                    replacementText = currentText;
                    if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        replacementText = "";
                    }
                }
                setTrackTitle(replacementText);
            } else if ("com.pelbenia.acd.broadcast.ERROR".equals(action)) {

                // Show the error
                final String message = intent.getStringExtra("com.pelbenia.acd.extra.ERROR_MESSAGE");
                // Error messages are shown in the title slot and stay there until the next title
                // update.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Nothing to update
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk and with the
     * player's state, off the main thread. The owner field must be assigned before execute, since
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * The Audio453107 to which this CacheSyncTask belongs.
         */
        Audio453107 owner;

        @Override
        protected Boolean doInBackground(Void... parameters) {
            // Initialize the return value
            boolean foundCached = false;

            // Check that we have a playlist and cache
            if (owner.playlist != null && owner.cacheService != null) {

                // Cache and download permissions are read once per run, not once per item.
                final boolean storageAvailable = CachePolicy.isCacheAllowed();
                final boolean downloadAllowed = CachePolicy.isDownloadAllowed();

                // Check if we have a player
                if (owner.audioService != null) {

                    // Yes, do we have a playlist match?
                    final boolean match
                        = (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist()));

                    // Get the current track
                    final AudioItem currentTrack = match
                        ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Sync the service's playing track with the cache items
                    final int count = owner.playlist.size();
                    // The loop stops early once the task is cancelled, for example by onStop.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {

                            // Check for the item in the cache service if it exists
                            final String itemUrl = audioItem.uri;
                            // isCurrent matters only together with match. Without a match,
                            // AudioItem.empty() is compared and both later uses also require
                            // match.
                            final boolean isCurrent = audioItem.isSameTrack(currentTrack);
                            if (owner.cacheService.contains(itemUrl)) {
                                final CacheItem cacheItem = owner.cacheService.getItem(itemUrl);
                                // A record marked downloaded whose file is gone, or for which
                                // caching is no longer allowed, loses the mark.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(itemUrl, false);
                                        foundCached = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state without the downloaded flag
                                    // gets the flag if its file exists, and is reset to NONE
                                    // otherwise.
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        owner.cacheService.setState(itemUrl,
                                            CacheItem.CacheState.NONE);
                                    }
                                    foundCached = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are restarted only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!match || !isCurrent)) {
                                    // A record still marked as playing or streaming for a track
                                    // that is not the player's current one is set back to STOPPED.
                                    owner.cacheService.setState(itemUrl, CacheItem.CacheState.STOPPED);
                                    foundCached = true;
                                }
                            }

                            // Mark the current track with the player's state
                            if (match && isCurrent) {
                                // The current track's record follows the player: STREAMING or
                                // PLAYING depending on isStreaming, PAUSED when paused, and
                                // unchanged otherwise.
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setState(itemUrl,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setState(itemUrl,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    foundCached = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setState(itemUrl,
                                        CacheItem.CacheState.PAUSED);
                                    foundCached = true;
                                }
                            }
                        }
                    }
                } else {

                    // No, just do cleanup
                    final int count = owner.playlist.size();
                    // Without a bound player, only the downloaded flags and states are reconciled
                    // with the files on disk.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {

                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {

                            // Check for the item in the cache service if it exists
                            String url = audioItem.uri;
                            if (owner.cacheService.contains(url)) {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded record whose file is present is left untouched,
                                    // and the loop moves on.
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    // Reset this item's cache state
                                    owner.cacheService.setDownloaded(url, false);
                                } else {
                                    // Records that are neither flagged nor in the DOWNLOADED state
                                    // need no change.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.cacheService.setDownloaded(url, true);
                                    } else {
                                        owner.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only when a record was actually changed.
                                foundCached = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService idleService = owner.cacheService;
            }

            // The return value tells onPostExecute whether anything changed.
            return foundCached;
        }

        @Override
        protected void onPostExecute(final Boolean changed) {

            // Trigger recalculation
            if (!isCancelled() && changed && owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * The empty body means a cancelled run leaves the list as it is.
         */
        @Override
        protected void onCancelled() {
        }
    }
}
