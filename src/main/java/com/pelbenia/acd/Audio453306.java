/*
 * Shows a track list and controls playback through a bound AudioService, with a bound
 * AudioCacheService for cached copies. The playlist is built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio453306_PlaylistManager, whose broadcasts
 * PlaylistManagerReceiver turns into a new playlist, a service sync and a list refresh. onStart
 * binds both services and registers the receivers; onStop saves, unbinds and unregisters them.
 * Player broadcasts drive the seek bar, labels and buttons, and shuffle and repeat modes are
 * persisted and pushed to both playlists. A per-track context menu handles ringtones, sharing,
 * track info and cache actions.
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
 * Serves as the View.OnClickListener for the transport and mode buttons wired in onCreate, and
 * implements the adapter's row-click and track context menu callbacks; refreshAdapter passes this
 * instance three times when it constructs the PlaylistAdapter.
 */
public class Audio453306 extends AndromoActivity implements View.OnClickListener,PlaylistAdapter.OnItemClickListener,PlaylistAdapter.TrackContextMenuListener {

    /**
     * The list view and its layout manager. savePlaybackState reads the first fully visible row
     * from layoutManager and refreshAdapter scrolls back to it, so the scroll position survives a
     * pause.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
/**
 * Static helper built once in the static initializer below and used by isParentReachable with the
 * key "material".
 */
private static AndromoActivity.ParentChecker sharedHelper;

    /**
     * Ringtone request parked while a permission dialog or the system write-settings screen is
     * open: the request code (1 ringtone, 2 notification, 3 alarm) and the track index. Both are
     * -1 when nothing is pending, and the grant, denial, cancel and negative-button paths all put
     * them back to -1.
     */
    private int pendingRequestCode=-1;
    private int pendingTrackIndex=-1;
/**
 * Bound playback service, assigned in playbackConnection.onServiceConnected and cleared in
 * onDestroy. It is null until the bind completes, so the methods that touch it check for null
 * first.
 */
private AudioService audioService;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType=PlayerType.STREAM;
    private TextView trackTitleView;
    /**
     * When true, refreshAdapter and onServiceConnected start track 0 once both playlist and
     * service exist, unless autoPlayTrack asks for a specific track; both paths clear it
     * afterwards.
     */
    private boolean autoPlayPending;
    /**
     * True when the resource arrays must go through the playlist manager; then onStop saves the
     * playlist, onRestart reloads or re-expands it, and the refresh menu action is kept.
     */
    private boolean playlistExpandable;
    /**
     * URL compared by isDifferentFromLastBad so no HTML fetch is started for a live stream whose
     * URL equals it; persisted under the key "LastBad7Html". Being volatile, a write from any
     * thread is seen by the next read on another.
     */
    volatile String lastBadHtml;
    /**
     * Background fetch for the track info dialog, started in onPrepareDialog for dialog 3. It is
     * cancelled when the progress dialog is cancelled or the activity is destroyed, and nulled by
     * showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose info is being fetched. It is saved as "GettingTrackInfo" and, when restored in
     * onCreate, makes the playlist load use a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 is shown; cleared by its OK button or cancel, and saved so a recreated
     * activity knows the dialog contents and scroll position belong to an open dialog.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the track info dialog, written by fillTrackInfo, read by onPrepareDialog and
     * carried across recreation by the instance-state bundle. An empty or null field hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and
     * re-applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
/**
 * Background color from onToolbarSwatchReady, applied to the music controls bar.
 */
private int toolbarColor;
/**
 * Play and pause buttons, found lazily; updatePlayPauseButtons keeps exactly one of them visible
 * when both exist.
 */
private ImageButton playButton;
    private ImageButton pauseButton;
    static {sharedHelper=new AndromoActivity.ParentChecker();}
    /**
     * Resource id of the app name, looked up in onCreate and used for the fallback share text when
     * no track can be described.
     */
    int appNameId=-1;
    private Playlist playlist;
private static boolean enabled=true;
    private TextView timeCurrentView;
    /**
     * Feature switches: the first four gate both the context menu entries added in
     * onCreateTrackContextMenu and their handlers in onContextItemSelected, and shareShown decides
     * whether the options menu keeps its share item.
     */
    private boolean ringtoneEnabled=true;
    private boolean notificationEnabled=true;
    private boolean alarmEnabled=true;
    private boolean shareEnabled=true;
    private boolean shareShown=true;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; onStart binds only while
     * it is false, and playTrack binds again when it finds it false.
     */
    private boolean serviceConnected;
    /**
     * One reusable Toast, so a new mode message replaces the current one instead of queueing
     * behind it.
     */
    private Toast toast;
    /**
     * Blink phase for the current-time label: the blink runnable shows the view when true, hides
     * it when false, then flips the flag.
     */
    private boolean titleVisible;
    /**
     * Tint colors for active and inactive controls, replaced by applyTheme once the toolbar theme
     * or swatch is known; the mode indicators use colorInactive for modes that are off.
     */
    private int colorActive=-536870913;
    private int colorInactive=-536870913;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog changes after the current callback
     * has returned.
     */
    private final Handler handler;
    /**
     * Drives the blinking elapsed time while playback is paused: pauseTitleBlink starts it,
     * stopTitleBlink stops it and makes the label visible again.
     */
    private BlinkTimer blinkTimer=new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label is looked up lazily by setTimeCurrent, so it may still be null when the
            // timer ticks.
            if(timeCurrentView!=null)
            {
                timeCurrentView.setVisibility(titleVisible?View.VISIBLE:View.INVISIBLE);

                titleVisible=(!titleVisible);

            }
        }
    });
    /**
     * Seek bar, found again by each updateControls call and cleared in onStop; progressUpdater and
     * the position broadcast skip their updates while it is null.
     */
    private SeekBar seekBar;


    private TextView timeTotalView;
    private CacheBinding cacheController;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Receivers are registered in onStart only while their field is null and unregistered and
     * nulled in onStop, so a non-null field means the receiver is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver managerReceiver;
    /**
     * Cache consistency task; onStop cancels it, and CacheSyncTask checks isCancelled between
     * playlist entries.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    /**
     * Set and cleared by cacheConnection; separate from audioCacheService, which keeps its last
     * value after a disconnect.
     */
    private boolean cacheServiceBound;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Records that refresh progress was requested while no refresh menu item existed yet;
     * onCreateOptionsMenu shows the progress once the item is created. Saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressWanted;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved as
     * "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS=50;
    /**
     * Ringtone types sent to SetRingtoneService as RINGTONE_TYPE and mapped to labels by
     * getTypeLabel. The alarm value is 4 while its context-menu group and permission request code
     * are 3, so checkPermissionThenSet and onRequestPermissionsResult translate 3 to
     * ALARM_NOTIFICATION.
     */
    private static final int NOTIFY_RINGTONE=1;
    private static final int NOTIFY_NOTIFICATION=2;
    private static final int ALARM_NOTIFICATION=4;
    /**
     * Display rotation read in onCreate; stays -1 when no default display is returned.
     */
    private int rotation;
    /**
     * True from the bindService calls in onStart or playTrack until onStop unbinds; onStop calls
     * unbindService only when it is set.
     */
    private boolean bindRequested;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed once by refreshAdapter or onServiceConnected, whichever finds
     * both playlist and service first.
     */
    private int autoPlayTrack;
    private LocalBroadcastManager broadcastManager;

    /**
     * Sets the starting values the field declarations leave out; the Handler is built here, so it
     * binds to the constructing thread's Looper.
     */
    public Audio453306() {
        retainingInstance=false;
        titleVisible=false;
        handler=new Handler();
        rotation=-1;
        autoPlayTrack=-1;
        cacheServiceBound=false;
        }



    /**
     * Maps a ringtone type to the label used in error toasts. Only NOTIFY_RINGTONE (1),
     * NOTIFY_NOTIFICATION (2) and ALARM_NOTIFICATION (4) are accepted; any other value, including
     * the alarm request code 3, throws IllegalArgumentException, so setRingtone must receive the
     * mapped type.
     */
    private String getTypeLabel(int type)
        {
            switch (type)
            {
                case NOTIFY_RINGTONE: return getString(R.string.ringtone);
                case NOTIFY_NOTIFICATION: return getString(R.string.notification_sound);
                case ALARM_NOTIFICATION: return getString(R.string.alarm_sound);
                default: throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The local broadcast manager is obtained here because onStart registers the receivers
        // with it.
        super.onCreate(savedInstanceState);
        broadcastManager=LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio453306_activity_title);


        // The controls bar is a ViewStub swapped for the music_controls layout. setInflatedId(-1),
        // the value of View.NO_ID, lets the inflated root keep its own id, and if inflation
        // returns null the stub is hidden.
        ViewStub controls=(ViewStub)findViewById(R.id.music_controls);

        if(controls!=null)
        {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            if(controls.inflate()==null)
            {
                controls.setVisibility(View.GONE);
            }
        }

        // Each control is optional: a listener is set only on buttons the layout contains, and
        // every click is routed to onClick, which dispatches by view id.
        if(playButton==null)
        {
            playButton=((ImageButton)findViewById(R.id.play));

        }
        if(playButton!=null)
        {
            playButton.setOnClickListener(this);

        }
        if(pauseButton==null)
        {
            pauseButton=((ImageButton)findViewById(R.id.pause));

        }
        if(pauseButton!=null)
        {
            pauseButton.setOnClickListener(this);

        }

        ImageButton prev=(ImageButton)findViewById(R.id.prev);
        if(prev!=null)
        {
            prev.setOnClickListener(this);


        }

        ImageButton next=(ImageButton)findViewById(R.id.next);
        if(next!=null)
        {
            next.setOnClickListener(this);

        }

        ImageButton shuffleIndicator=(ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator!=null)
        {
            shuffleIndicator.setOnClickListener(this);


        }


        ImageButton repeatIndicator=(ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator!=null)
        {
            repeatIndicator.setOnClickListener(this);

        }


        // Unlike the controls, the recycler is not null-checked, so the layout must contain
        // R.id.recycler; fixed size tells the RecyclerView that item changes do not alter its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means no app name is looked up yet.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Becomes true when the saved state carries a track whose info was being fetched; it then
        // joins showingTrackInfo in choosing a max age of 0 for the playlist load.
        boolean gettingTrackInfo = false;

        // Restores what onSaveInstanceState wrote; the key strings must stay identical in both
        // methods, including "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting the restored status back through setTrackTitle fills the title view before
            // the service connects.
            if (statusText != null) setTrackTitle(statusText);


            // The progress and refresh flags restored here are consumed by onCreateOptionsMenu
            // when the menu is built.
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");


            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // The autoplay request is read only on a fresh start, so a recreation after rotation does
        // not start the requested track again.
        if (startIntent != null && savedInstanceState == null) {

            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the playlist manager is idle, the playlist is either loaded from its saved JSON
        // file (expandable case) or built here from resources; when the manager is still busy, the
        // result arrives later through PlaylistManagerReceiver.
        if (!Audio453306_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio453306_track_types, R.array.Audio453306_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Worked example: a recreated activity with an open or loading track info dialog
                // passes 0, a normal start passes 86,400,000 ms, that is 24 hours, as
                // MAX_AGE_MILLISECS. If the manager answers PLAYLIST_NOT_LOADED, the receiver
                // calls expandPlaylist.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : 86400000L);
            }
            else
            {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the fixed id, the persisted shuffle and repeat modes and this class as
                // owner, and shown at once; the service is not bound yet, so refreshAdapter only
                // sets up the list here.
                Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
                expander.id="Audio453306/playlist_879657_739462_453306";

                Playlist.PlaylistExpander resourceExpander=expander.fromResources(this, R.array.Audio453306_track_files,R.array.Audio453306_track_titles,R.array.Audio453306_track_descriptions,R.array.Audio453306_track_types);
                resourceExpander.loadMode=Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode=loadShuffleMode();
                resourceExpander.repeatMode=loadRepeatMode();
                resourceExpander.ownerClassName=getClass().getName();
                this.playlist=resourceExpander.build();
                refreshAdapter();
            }
        } else {

            // The manager is busy: on a fresh start the flags are derived from the resources,
            // otherwise they were restored above. A running expansion shows the refresh progress;
            // the menu item does not exist yet, so showRefreshProgress only sets progressWanted.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio453306_track_types, R.array.Audio453306_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio453306_PlaylistManager.isExpanding(this)) {

                showRefreshProgress();
            }
        }
        setVolumeControlStream(3);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyTheme to derive the colors from the toolbar theme attribute;
        // onToolbarSwatchReady calls it again with the swatch text color.
        applyTheme(-1);
    }




    /**
     * Finds the current-time label on first use and caches it; the call does nothing when the
     * layout has no such view.
     */
    private void setTimeCurrent(String s)
    {
        if(timeCurrentView==null)
        {
            timeCurrentView=(TextView)findViewById(R.id.time_current);

        }
        if(timeCurrentView!=null)
        {
            timeCurrentView.setText(s);

        }
    }


    /**
     * Same lazy lookup as setTimeCurrent, for the total duration label.
     */
    private void setTimeTotal(String total)
    {
        if(timeTotalView==null)
        {
            timeTotalView=(TextView)findViewById(R.id.time_total);


        }
        if(timeTotalView!=null)
        {
            timeTotalView.setText(total);


        }

    }
    /**
     * Builds the analytics event name: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }
    /**
     * statusText is updated before the view lookup, so the text is remembered and saved even when
     * the title view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText=title;

        if(trackTitleView==null)
        {
            trackTitleView=(TextView)findViewById(R.id.track_title);

        }
        if(trackTitleView!=null)
        {
            trackTitleView.setText(title);


        }
    }
    /**
     * Builds the "listening to" text for sharing. Title "Song" with artist "Band" gives "Song
     * (Band)". Adding album "Live" gives "Song (Live, Band)". When isUrl() is true, the
     * URL follows after a space. With no title, only the URL is used.
     */
    private String describeTrack(AudioItem track)
    {
        String description = "";
        if ((track != null) &&
                (track.title != null) && (track.title.length() > 0)) {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // Parts go into the parentheses in the order album, artist, year, separated by ", ".
            // Example: title "Song", artist "Band", year "Y" gives "Song (Band, Y)"; only a year
            // gives "Song (Y)"; none of the three gives just "Song".
            if ((hasAlbum) || (hasArtist) || (hasYear)) {
                description = track.title + " (";
                if (hasAlbum) {
                    description = description + album;
                    if (hasArtist)
                        description = description + ", " + artist;
                    if (hasYear)
                        description = description + ", " + year;
                }
                else if (hasArtist) {
                    description = description + artist;
                    if (hasYear)
                        description = description + ", " + year;
                }
                else {
                    if (hasYear)
                        description = description + year;
                }
                description = description + ")";
            }
            else {
                description = track.title;
            }
            // The URL is appended only when isUrl() is true; other items share just their text.
            if (track.isUrl()) {
                if (description.length() > 0) description = description + " ";
                description = description + track.uri;
            }
        }
        else if (track != null) {
            // A track without a title falls back to its uri alone; a null track or an empty uri
            // leaves the description empty, which both callers replace with the app-name text.
            if ((track.uri != null) && (track.uri.length() > 0))
                description = track.uri;
        }
        // An empty description is returned as it is.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }
    @Override
    protected void onDestroy()
    {
        // Cancels any running track info fetch and drops the pending item before the activity goes
        // away, stops the blink timer and releases the service reference; unbinding itself is done
        // in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        if (blinkTimer != null) blinkTimer.stop();
        audioService=null;
        super.onDestroy();
    }

    /**
     * color -1 means the text color is read from the toolbar_theme attribute; if that attribute
     * resolves to 0, colorActive keeps its previous value. The inactive color is derived from the
     * active one through the same theme, or equals it when there is no theme.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeRes));
                colorActive = color;
            }
        } else {
            colorActive = color;
        }

        colorInactive = colorActive;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            colorInactive = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeRes), colorActive);
        }

        // Playback controls, title and time labels get the active color; the shuffle and repeat
        // indicators start out inactive and are recolored by updateShuffleIndicator and
        // updateRepeatIndicator according to the mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(colorActive);

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(colorActive);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(colorActive);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * Loads the banner into the same container once the base class reports that delayed ads may
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * False whenever the service is unbound or no playlist is loaded. Otherwise it compares lists
     * with isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if ((audioService!=null) && (playlist!=null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSamePlaylist(servicePlaylist);
        }
        return result;
    }



    @Override
    protected void onStart()
    {
        // Player type is read again from preferences on each start.
        super.onStart();
        playerType= PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first has not yet connected.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if ((!serviceConnected) && (!bindRequested)) {
            // Both services are bound under one flag and onStop unbinds both under the same flag,
            // so binds and unbinds stay paired. PLAYER_TYPE 0 matches the value sent with the play
            // intents elsewhere in this class.
            bindRequested = true;

            Intent startIntent = new Intent("com.pelbenia.acd.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver listens on the local broadcast manager only; the action strings must match
        // exactly what the senders broadcast, and the DEFAULT category is added to each filter.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelbenia.acd.broadcast.STATE_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelbenia.acd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelbenia.acd.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (managerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.acd.Audio453306.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            managerReceiver = new PlaylistManagerReceiver();
            if (managerReceiver != null) broadcastManager.registerReceiver(managerReceiver, filter);
        }

        // Brings controls in line with the current state; before the service connects this takes
        // the disabled branch, showing 0:00 and the no_track title.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding, so the current playlist object is handed to the manager for
        // Audio453306_playlist.json.
        if (playlistExpandable && !Audio453306_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both connection flags, so the next onStart binds again. The view
        // references are dropped so the next updateControls and setTrackTitle look them up again.
        if (bindRequested) {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves scroll row, player state and current track every time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Example: if row 5 is the first fully visible one, listIndex becomes 5; when no row is fully
     * visible the layout manager returns -1 and 0 is stored. Values go to the activity's own
     * preferences, separate from the mode preferences in getPrefs, and commit writes them
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int currentListIndex=layoutManager.findFirstCompletelyVisibleItemPosition();

            if(currentListIndex==-1)
            currentListIndex=0;
            int index=currentListIndex;
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, read by loadRepeatMode and
     * loadShuffleMode and written by setRepeatMode and setShuffleMode.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.example.acd.AudioActivity", 0);
    }
    /**
     * The stored name is converted with valueOf, so a name that is not a RepeatMode constant
     * throws IllegalArgumentException. With no stored value the default is OFF; the fallback to
     * the playlist, then the service, then OFF runs only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatMode = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }
    /**
     * Same scheme as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String shuffleMode = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }
    /**
     * Starts an expansion by the playlist manager: a bare playlist carrying only id, load mode,
     * persisted modes and owner class goes into the manager's static slot, and the intent names
     * the four resource arrays and the JSON file, with SAVE_AFTER_EXPANDING set. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which ends the progress
     * shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.example.acd.Audio453306.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio453306_PlaylistManager.class);
        Playlist.PlaylistExpander expander=new Playlist.PlaylistExpander(this);
        expander.id="Audio453306/playlist_879657_739462_453306";
        expander.loadMode=Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode=loadShuffleMode();
        expander.repeatMode=loadRepeatMode();
        expander.ownerClassName=getClass().getName();
        Audio453306_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.example.acd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453306_track_files);
        intent.putExtra("com.example.acd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453306_track_titles);
        intent.putExtra("com.example.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio453306_track_descriptions);
        intent.putExtra("com.example.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio453306_track_types);
        intent.putExtra("com.example.acd.PlaylistManager.extra.FILENAME", "Audio453306_playlist.json");
        intent.putExtra("com.example.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The manager takes the playlist from its static slot, so setCurrentPlaylist must run before
     * startService; the save answers with PLAYLIST_SAVED, which the receiver ignores, or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent=new Intent("com.example.acd.Audio453306.PlaylistManager.action.SAVE",null,this,Audio453306_PlaylistManager.class);
        intent.putExtra("com.example.acd.PlaylistManager.extra.FILENAME","Audio453306_playlist.json");
        Audio453306_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then scrolls to
     * the saved listIndex. Afterwards it may start playback, which needs both a playlist and a
     * connected service; when either is missing it returns and onServiceConnected does the
     * autoplay instead.
     */
    private void refreshAdapter()
    {
        if(recyclerView==null) return;
        if(recyclerView.getAdapter()==null)
        {
            int layout=R.layout.audio_list_row_audio453306;


            recyclerView.setAdapter(new PlaylistAdapter(this,this,this,playlist,layout));
        }
        else
        {
            PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
            if(adapter!=null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences=getPreferences(0);
        if(preferences!=null)
        {
            int savedListIndex=preferences.getInt("listIndex",0);
            if(layoutManager!=null)
            {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        if((playlist==null)||(audioService==null)) return;
        // Example: launched with AutoPlayTrack 2 while the service is paused on another playlist,
        // track 2 starts; paused on this playlist, nothing starts. In both cases autoPlayTrack is
        // reset to -1, so the request is used at most once.
        if(autoPlayTrack>=0)
        {
            Playlist servicePlaylist=audioService.getPlaylist();
            boolean samePlaylist=playlist.isSamePlaylist(servicePlaylist);
            // Plays when the service is stopped, or when it is paused on a different list. A
            // service paused on this same list is left alone.
            if((audioService.isStopped())||(audioService.isPaused()&&!samePlaylist))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack=-1;
        }else
        {
            // Without an explicit track, track 0 plays only when autoPlayPending is set, under the
            // same stopped-or-paused-elsewhere rule.
            if(!autoPlayPending) return;
            Playlist servicePlaylist=audioService.getPlaylist();
            boolean samePlaylist=playlist.isSamePlaylist(servicePlaylist);
            if((audioService.isStopped())||(audioService.isPaused()&&!samePlaylist))
            {
                playTrack(0);
            }
        }
        autoPlayPending=false;
    }
    /**
     * Pause is shown only when playback is reported and the service is playing this playlist; in
     * every other case play is shown. Example: the service plays a different playlist, so this
     * screen shows play even though isPlaying is true.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playingCurrentPlaylist=((isPlaying)&&(isPlayingCurrentPlaylist()));
        if(playButton==null)
        {
            playButton=((ImageButton)findViewById(R.id.play));

        }
        if(playButton!=null)
        {
            if(playingCurrentPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton==null)
        {
            pauseButton=((ImageButton)findViewById(R.id.pause));

        }
        if(pauseButton!=null)
        {
            if(playingCurrentPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);

            }
        }

    }
    private void updateControls()
    {
        // The seek bar is looked up again on each call because onStop clears the field.
        seekBar =(SeekBar)findViewById(R.id.seekbar);

        if(seekBar!=null)
        {
            // Controls are live only while the service plays this playlist; otherwise the else
            // branch resets them.
            if((audioService!=null)&&isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

int pos;
                // Max is the track duration and progress the position, with -1 meaning unknown and
                // shown as progress 0 and "0:00"; TimeFormatter turns the same values into the
                // labels.
                if(audioService.hasTrack())
                {
                    pos=audioService.getDuration();
                    String durText="0:00";
                    seekBar.setMax(pos);
                    // The service's now-playing text replaces the title only when there is no
                    // title view yet, no status, or the no_track placeholder, so a status or error
                    // text set by a broadcast is not overwritten.
                    if((trackTitleView==null)||(statusText==null)||(statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    pos=audioService.getPosition();
                    String timeText="0:00";
                    if(pos!=-1)
                    {
                        seekBar.setProgress(pos);
                        timeText= TimeFormatter.format(pos);
                    }else{
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent(timeText);
                    pos=audioService.getDuration();
                    if(pos!=-1)
                    {
                        durText= TimeFormatter.format(pos);
                    }
                    setTimeTotal(durText);
                    // While playing, progressUpdater is scheduled one second ahead and reschedules
                    // itself for as long as playback continues.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater,1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A fresh listener is attached on each call. Only user drags seek, and only while
                // this playlist is the one playing; the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if((fromUser)&&(audioService!=null))
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            String timeText=TimeFormatter.format(progress);
                            setTimeCurrent(timeText);

                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Disabled state: zeroed bar and labels, no_track title, blink stopped and the
                // list redrawn from the current playlist state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();

                }
            }
        }
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, together with the ad banner: a
        // manager status of EXPANDED triggers a new expansion, SAVED reloads the file with a
        // 24-hour max age, and any other status leaves the playlist as it is.
        if(playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status=Audio453306_PlaylistManager.readStatus(this);
            if(status==PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if(status==PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing by back or outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message,DialogInterface.OnClickListener onClick,DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,onClick).setNegativeButton(android.R.string.cancel,onClick).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Second step of setting a ringtone: WRITE_EXTERNAL_STORAGE must be granted (0 is
     * PackageManager.PERMISSION_GRANTED). If it is missing, the request is parked in the pending
     * fields and the answer comes back in onRequestPermissionsResult under request code
     * notifyType; if present, the ringtone is set at once and the pending fields cleared.
     */
    private void checkPermissionThenSet(int notifyType,int trackIndex)
    {
        pendingRequestCode=notifyType;
        pendingTrackIndex=trackIndex;
        if(ContextCompat.checkSelfPermission(this,"android.permission.WRITE_EXTERNAL_STORAGE")!=0)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this,"android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // The rationale dialog requests the permission on OK using the parked
                // pendingRequestCode read at click time; cancel or the negative button drops the
                // parked request.
                showPermissionDialog(getString(R.string.file_save_permission_request),new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:ActivityCompat.requestPermissions(Audio453306.this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},pendingRequestCode);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode=-1;
                            pendingTrackIndex=-1;

                        }
                        return;
                    }
                },new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode=-1;
                                pendingTrackIndex=-1;

                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},notifyType);
            }
            return;

        }
        // Request codes map to ringtone types: 1 to NOTIFY_RINGTONE, 2 to NOTIFY_NOTIFICATION, and
        // 3 to ALARM_NOTIFICATION, whose value is 4.
        switch(notifyType){
            case 1:
                setRingtone(trackIndex,NOTIFY_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex,NOTIFY_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex,ALARM_NOTIFICATION);
                break;

        }
        pendingRequestCode=-1;

        pendingTrackIndex=-1;
    }

    /**
     * A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a
     * null manager also counts as having it. The ringtone menu entry and setRingtone both depend
     * on this.
     */
    private boolean hasTelephony()
    {
        boolean result=true;
        TelephonyManager telephonyManager=(TelephonyManager)getSystemService("phone");

        if(telephonyManager!=null&&telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE)
        {
            result=false;

        }
        return result;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Share and refresh items are removed from the inflated menu when disabled. The refresh
        // item is cached in refreshItem so showRefreshProgress and hideRefreshProgress can expand
        // and collapse its action view, and progress requested earlier through progressWanted is
        // shown now.
        MenuInflater inflater=getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu,menu);

        if(shareShown)
        {
            MenuItem shareItem=menu.findItem(R.id.share);


            if(shareItem!=null)
            {
                shareItem.setShowAsAction(2);
                if(shareItem!=null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);

        }
        if(refreshNeeded)
        {
            refreshItem=menu.findItem(R.id.refresh);
            if(progressWanted)
            {
                showRefreshProgress();
            }
        }
        else{
            refreshItem=null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();
                handled=true;
                break;
            // Refresh saves the scroll position and current track before asking the manager to
            // rebuild the playlist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled=true;
                break;
            // Repeat choices count as handled only when a playlist exists; otherwise the item goes
            // on to the base class.
            case R.id.repeat_mode_all:
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            case R.id.repeat_mode_off:
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,null);
                    handled=true;
                    break;
                }
                handled=false;
                break;
            // Share text prefers the service's now-playing text plus the stream URL for URL items.
            // Without a service track it describes the local current item, and when both give
            // empty text it falls back to listening_to with the app name. Example: no service
            // track and no current index gives the app-name text.
            case R.id.share:
            {
                String shareText="";
                if(audioService!=null&&audioService.hasTrack())
                {
                    String trackTitle=audioService.getNowPlayingText();
                    if(trackTitle!=null&&trackTitle.length()>0&&!trackTitle.equals(getString(R.string.no_track)))
                    {
                        shareText=getString(R.string.listening_to,trackTitle);
                    }
                    AudioItem currentItem=audioService.getCurrentItem();
                    if(currentItem!=null&&currentItem.isUrl())
                    {
                        if(shareText.length()>0)
                        {
                            shareText=shareText+" ";
                        }
                        shareText=shareText+currentItem.uri;
                    }
                }
                else if(playlist!=null&&playlist.getCurrentIndex()!=-1)
                {
                    shareText=describeTrack(playlist.getCurrentItem());
                }
                String text=shareText.length()==0?getString(R.string.listening_to,AppInfo.getAppName(this,appNameId)):shareText;
                Intent sendIntent=new Intent("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT",text);
                startActivity(sendIntent);
                handled=true;
                break;
            }
            // Shuffle choices apply the mode but leave handled false, so the item is also passed
            // to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,null);
                handled=false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
                handled=false;
                break;
            // Stop sends the service's own stop action to its class; without a service the item is
            // still consumed.
            case R.id.stop:
                if(audioService!=null)
                {
                    startService(new Intent(audioService.getStopAction(),null,this,audioService.getClass()));
                }
                handled=true;
                break;
            default:
                handled=false;
                break;
        }
        if(!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Request codes are those passed by checkPermissionThenSet (1, 2 or 3). A grant means a
     * non-empty result whose first entry is 0; the ringtone is then set for the parked track
     * index, a denial does nothing, and every path, including unknown codes handed to super,
     * clears the parked request.
     */
    @Override
    public void onRequestPermissionsResult(int permRequestCode, String[] perms, int[] grantResults)
    {
        switch(permRequestCode)
        {
            case 1:
                if((grantResults.length<=0)||(grantResults[0]!=0)){}
                else
                {
                    setRingtone(pendingTrackIndex,NOTIFY_RINGTONE);
                }
                break;

            case 2:
                if((grantResults.length<=0)||(grantResults[0]!=0))
                {

                }
                else
                {
                    setRingtone(pendingTrackIndex,NOTIFY_NOTIFICATION);
                }
                break;

            case 3:
                if((grantResults.length<=0)||(grantResults[0]!=0))
                {

                }
                else
                {
                    setRingtone(pendingTrackIndex,ALARM_NOTIFICATION);
                }
                break;

            default:
                super.onRequestPermissionsResult(permRequestCode,perms,grantResults);
                break;
        }
        pendingRequestCode=-1;

        pendingTrackIndex=-1;
    }

    /**
     * Collapses the refresh item's action view when the menu exists and forgets any pending
     * progress request.
     */
    private void hideRefreshProgress()
    {
        if(refreshItem!=null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWanted=false;
    }

    /**
     * Checks the submenu entries from the persisted modes rather than from the playlist, so the
     * menu matches the indicators set by updateModeIndicators. Any repeat mode other than
     * ALL_TRACKS or ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem shuffleItem=menu.findItem(R.id.shuffle_mode);
        if(shuffleItem!=null)
        {
            SubMenu menuShuffle=shuffleItem.getSubMenu();
            if(menuShuffle!=null)
            {
                shuffleMode=loadShuffleMode();
                int itemId=shuffleMode==Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on;
                shuffleItem=menuShuffle.findItem(itemId);
                if(shuffleItem!=null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem=menu.findItem(R.id.repeat_mode);
        if(repeatItem!=null)
        {
            SubMenu menuRepeat=repeatItem.getSubMenu();
            if(menuRepeat!=null)
            {
                repeatMode=loadRepeatMode();
                int itemId=R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ALL_TRACKS:itemId=R.id.repeat_mode_all;
                    break;
                    case ONE_TRACK:itemId=R.id.repeat_mode_single;
                    break;
                    default:
                    break;
                }
                repeatItem=menuRepeat.findItem(itemId);
                if(repeatItem!=null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, reshuffling each when
     * SHUFFLE is chosen; the service copy is not shuffled again when isEqualTo reports it equal to
     * the local one. SEQUENTIAL only changes the mode field here. The mode is then shown,
     * persisted as PLAYLIST_MODE and announced when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,String message)
    {
        if(playlist!=null)
        {
            playlist.shuffleMode=shuffleMode;
            if(shuffleMode==Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist pl=audioService!=null?audioService.getPlaylist():null;
        if(pl!=null)
        {
            pl.shuffleMode=shuffleMode;
            if(shuffleMode==Playlist.ShuffleMode.SHUFFLE)
            {
                if(playlist!=null)
                {

                    if(!pl.isEqualTo(playlist))
                    {
                        pl.shuffle();
                    }
                }
                else
                {
                    pl.shuffle();

                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences=getPrefs();
        if(preferences!=null)
        {
            SharedPreferences.Editor editor=preferences.edit();
            {
                if(editor!=null)
                {
                    editor.putString("PLAYLIST_MODE",shuffleMode.name());
                    editor.commit();
                }
            }
        }
        if((message!=null)&&(message.length()>0))
        {
            showToast(message);
        }
    }
    /**
     * SHUFFLE keeps the current drawable and uses the active tint; SEQUENTIAL and any other mode
     * reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageView=(ImageButton)findViewById(R.id.indicator_shuffle);


        if(imageView!=null)
        {
            switch(mode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(colorInactive,PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:imageView.setColorFilter(colorActive,PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(colorInactive,PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon. The
     * final setColorFilter replaces the colorPrimary filter set for ALL_TRACKS, so the result is
     * the active tint for ALL_TRACKS and ONE_TRACK and the inactive tint for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView=(ImageView)findViewById(R.id.indicator_repeat);


        if(imageView!=null)
        {
            int color;
            switch(mode){
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    color=colorActive;
                    break;
                case ONE_TRACK:

                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color=colorActive;
                    break;
                case OFF:
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color=colorInactive;
            }
            imageView.setColorFilter(color,PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Repeat goes through the service's setter first, then the local playlist field, then the
     * indicator, the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,String message)
    {
        if(audioService!=null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist!=null)
        {
            playlist.repeatMode=repeatMode;

        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences=getPrefs();
        if(preferences!=null)
        {
            SharedPreferences.Editor editor=preferences.edit();
            if(editor!=null)
            {
                editor.putString("REPEAT_MODE",repeatMode.name());
                editor.commit();
            }
        }
        if((message!=null)&&(message.length()>0))
        {
            showToast(message);
        }
    }

    /**
     * Shows the persisted modes, so the indicators match preferences after a playlist swap or a
     * service connection.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the write-settings screen returns, a parked request continues into the
        // storage-permission step only if writing is now allowed; otherwise it is dropped. The
        // superclass is called for every request code.
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        checkPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Below API 23 the setting is granted at install time, so only newer versions are checked with
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT < 23) || (Settings.System.canWrite(this));

    }
    /**
     * First step of setting a ringtone where writing settings is not yet allowed: parks the
     * request, then on OK opens the system screen for this package with
     * REQUEST_CODE_MANAGE_WRITE_SETTINGS so onActivityResult can resume it. The negative button or
     * cancel drops the request.
     */
    private void requestWriteSettingsPermission(int notifyType,int trackIndex)
    {
        pendingRequestCode=notifyType;
        pendingTrackIndex=trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.pelbenia.acd"));

                                startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;

                                pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode=-1;

                        pendingTrackIndex=-1;
                    }
                });
    }
    /**
     * Null or empty text is ignored; the single Toast is reused with the new text.
     */
    private void showToast(String s)
    {
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }
    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and for ringtones a device with telephony. The first failing check shows its own
     * toast; when all pass, SetRingtoneService receives the item, the playlist folder and the
     * ringtone type (1, 2 or 4).
     */
    private void setRingtone(int trackIndex,int notifyType)
    {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist!=null) {
                AudioItem item;
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if(item!=null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,getString(R.string.unable_to_set_live_stream,getTypeLabel(notifyType)),Toast.LENGTH_LONG).show();
                    } else if((!hasTelephony())&&(notifyType==NOTIFY_RINGTONE))
                    {
                        Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent=new Intent(this,SetRingtoneService.class);
                        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                        intent.putExtra("com.pelbenia.acd.SetRingtoneService.RINGTONE_TYPE",notifyType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,getTypeLabel(notifyType)),Toast.LENGTH_LONG).show();
        }
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise progressWanted is
     * left true so onCreateOptionsMenu shows the progress once the item is created.
     */
    private void showRefreshProgress()
    {
        boolean progressNeeded=true;
        if(refreshItem!=null)
        {


            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressNeeded = false;

        }
        progressWanted= progressNeeded;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The context menu item id carries the track index and the group id the action, as set up
        // by onCreateTrackContextMenu. An id of -1 goes straight to the superclass.
        int trackIndex=item.getItemId();
        if(trackIndex!=-1)
        {
            switch (item.getGroupId())
            {
                // Ringtone, notification and alarm groups (1, 2, 3) are two-step: write-settings
                // access first through requestWriteSettingsPermission, then the storage permission
                // in checkPermissionThenSet.
                case 1:
                    if(!ringtoneEnabled)
                    {
                        break;
                    }
                    if(canWriteSettings())
                    {
                        checkPermissionThenSet(1,trackIndex);

                    }
                    else
                    {
                        requestWriteSettingsPermission(1,trackIndex);
                    }
                    break;
                // Track info: the item is parked in pendingItem and dialog 3 is shown; its
                // onPrepareDialog starts the fetch for that item.
                case 6:
                {
                    if(playlist==null)
                    {
                        break;
                    }
                    AudioItem audioItem=playlist.getItem(trackIndex);
                    if((audioItem!=null))
                    {
                        audioItem.type.isLiveStream();
                        pendingItem=audioItem;
                        showDialog(3);
                    }

                    break;
                }

                case 2:
                    if(!notificationEnabled)
                    {
                        break;
                    }
                    if(canWriteSettings())
                    {
                        checkPermissionThenSet(2,trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2,trackIndex);
                    }
                    break;

                case 3:
                    if(!alarmEnabled)
                    {
                        break;
                    }
                    if(canWriteSettings())
                    {
                        checkPermissionThenSet(3,trackIndex);

                    }
                    else
                    {
                        requestWriteSettingsPermission(3,trackIndex);
                    }

                    break;
                // Share for one row: the text comes from describeTrack, falling back to the app
                // name when it is empty; a missing playlist or item shows an error toast instead.
                case 4:
                {
                    Intent sendIntent=null;
                    String shareText="";
                    if(!shareEnabled)
                    {
                        break;
                    }
                    if(playlist!=null)
                    {
                        AudioItem audioItem=playlist.getItem(trackIndex);
                        if(audioItem!=null)
                        {
                            shareText=describeTrack(audioItem);
                            if(shareText.length()==0)
                            {
                                shareText=getString(R.string.listening_to,AppInfo.getAppName(this,appNameId));

                            }
                            sendIntent=new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT",shareText);
                        }
                        else
                        {
                            Toast.makeText(this,R.string.error_could_not_get_selected_item,Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }

                    if(sendIntent!=null)
                    {
                        startActivity(sendIntent);
                    }
                    break;
                }



                // Pause and stop (16, 17) act only on the track the service is currently playing
                // from this playlist; otherwise they break out and the item still counts as
                // handled.
                case 16:
                    if((audioService==null)||(playlist==null)||(!playlist.isSamePlaylist(audioService.getPlaylist()))||(!playlist.isCurrentIndex(trackIndex)))
                    {
                        break;
                    }
                    audioService.retryCount=0;
                    audioService.setAutoPlay(false);


                    Intent pauseIntent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                    startService(pauseIntent);
                    return true;
                case 17:
                    if((audioService==null)||(playlist==null)||(!playlist.isSamePlaylist(audioService.getPlaylist()))||(!playlist.isCurrentIndex(trackIndex)))
                    {
                        break;
                    }
                    audioService.retryCount=0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(stopIntent);
                    return true;
                // Rewind to start: for the current track of the playing playlist the service seeks
                // to 0; for any other track only the cache position is reset, which needs a bound
                // cache service. The list is redrawn when something changed.
                case 18:
                {
                    boolean processed=false;
                    if(audioService!=null&&playlist!=null)
                    {

                        if(playlist.isSamePlaylist(audioService.getPlaylist())&&playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.retryCount=0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService!=null)
                            {
                                // Resets the cached entry's position to 0 alongside the rewind.
                                audioCacheService.setPosition(playlist.getUri(trackIndex),0);
                            }
                            processed=true;
                        }
                        else if(audioCacheService!=null)
                        {
                            audioCacheService.setPosition(playlist.getUri(trackIndex),0);
                            processed=true;
                        }
                        if(processed)
                        {
                            RecyclerView.Adapter adapter=recyclerView.getAdapter();

                            if(adapter!=null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }


                        }
                    }
                    break;
                }
                // Delete a cached copy, directly through the bound cache service or through a
                // DELETE intent when it is not bound.
                case 19:
                {
                    if(playlist==null)
                    {
                        break;
                    }
                    AudioItem audioItem=playlist.getItem(trackIndex);
                    if(audioItem!=null)
                    {
                        if(audioCacheService!=null)
                        {
                            audioCacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent=new Intent("com.example.acd.AudioCache.action.DELETE",null,getApplicationContext(),AudioCacheService.class);


                            deleteIntent.putExtra("com.example.acd.extra.FROM_URI",audioItem.uri);

                            startService(deleteIntent);
                        }
                        return true;
                    }
                    break;
                }
                // Cancelling a download works only while the cache service is bound.
                case 13:
                {
                    if((playlist==null)||(audioCacheService==null))
                    {
                        break;
                    }
                    AudioItem audioItem=playlist.getItem(trackIndex);
                    if(audioItem!=null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                    break;
                }
                // Both play entries start the chosen track through playTrack.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Download without playback: only cacheable, non-live items; it uses the bound
                // service, or a DOWNLOAD intent with AUTOPLAY false when unbound.
                case 12:
                {
                    if(playlist==null)
                    {
                        break;
                    }
                    AudioItem audioItem=playlist.getItem(trackIndex);
                    if((audioItem==null)||(!audioItem.isCacheable())||(audioItem.type.isLiveStream()))
                    {
                        break;
                    }
                    if(audioCacheService!=null)
                    {
                        audioCacheService.download(audioItem.uri);

                    }
                    else
                    {
                        Intent downloadIntent=new Intent("com.example.acd.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                        downloadIntent.putExtra("com.example.acd.extra.FROM_URI",audioItem.uri);
                        downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY",false);
                        startService(downloadIntent);
                    }
                    return true;
                }
                // Download then play: a PLAY intent for AudioService is prepared with the track
                // index, player type, playlist id, the manager's action prefix and the title, plus
                // a PendingIntent that loads Audio453306_playlist.json. The wrapped PLAY intent is
                // handed to the download together with autoplay true.
                case 11:
                {
                    if((playlist==null))
                    {

                        break;
                    }
                    AudioItem audioItem=playlist.getItem(trackIndex);

                    if((audioItem==null)||(!audioItem.isCacheable())||(audioItem.type.isLiveStream()))
                    {
                        break;
                    }



                    // Each PendingIntent gets its own request code from RequestCodes.next();
                    // PendingIntents whose intents differ only in extras would otherwise match one
                    // another and share the first one's extras.
                    int requestCode=RequestCodes.next();
                    Playlist pl=playlist;
                    String playTitle=audioItem.title;
                    Intent buildIntent=new Intent("com.pelbenia.acd.audio.action.PLAY",null,this,AudioService.class);

                    buildIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX",trackIndex);
                    buildIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE",0);
                    if(pl!=null)
                    {
                        buildIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_ID",pl.id);
                    }
                    buildIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_MANAGER_PREFIX",Audio453306_PlaylistManager.getActionPrefix());
                    if((playTitle!=null)&&(!playTitle.isEmpty())){
                        buildIntent.putExtra("com.pelbenia.acd.extra.TITLE",playTitle);
                    }
                    Intent intent=Audio453306_PlaylistManager.createLoadIntent(this,"Audio453306_playlist.json");
                    buildIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_LOAD_INTENT",PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                    PendingIntent autoplayIntent=PendingIntent.getService(this,requestCode,buildIntent,0);
                    if(autoplayIntent!=null)
                    {
                        if(audioCacheService!=null)
                        {
                            audioCacheService.download(audioItem.uri,false,true, autoplayIntent);

                        }
                        else
                        {
                            Intent downloadIntent=new Intent("com.example.acd.AudioCache.action.DOWNLOAD",null,getApplicationContext(),AudioCacheService.class);
                            downloadIntent.putExtra("com.example.acd.extra.FROM_URI",audioItem.uri);
                            downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY",true);
                            downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();

                    }else
                    {
                        Toast.makeText(this,R.string.error_unable_to_start_audio_service,Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reaches here or returns true itself; only the default case
            // defers to the superclass.
            return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453306_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position<0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * Moves the local current index first, then looks the item up through the adapter, so the
     * adapter must already be set. With a service, the playlist is handed over, retries reset and
     * autoplay disabled before the PLAY action with the track index is sent.
     */
    private void playTrack(int trackIndex)
    {

        if(playlist!=null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem=adapter!=null?adapter.getItem(trackIndex):null;
        if(audioItem!=null&&audioService!=null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount=0;
            audioService.setAutoPlay(false);
            Intent playIntent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
            playIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX",trackIndex);
            startService(playIntent);

            // Clearing the title view forces setTrackTitle to look it up again. When the service
            // is not connected, the play intent is also used to bind, and the controls update
            // later in onServiceConnected.
            trackTitleView=null;
            if(!serviceConnected)
            {
                bindRequested=true;
                bindService(playIntent,playbackConnection,BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }
private ServiceConnection playbackConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // Takes the service from the binder's reference, then marks the connection and
            // refreshes the controls; a service paused on this playlist starts the blinking time
            // label.
            audioService =(AudioService)((ServiceBinder)service).serviceRef.get();
            serviceConnected=true;
            updateControls();
            if((audioService !=null)&&(isPlayingCurrentPlaylist())&&(audioService.getState()==AudioService.PlaybackState.Paused))
            {
                pauseTitleBlink();
            }
            // Playlist hand-over: a service with no or an empty playlist receives this one; a
            // service already holding the same playlist wins, and its object replaces the local
            // one in both the field and the adapter so both sides share one instance.
            if((playlist!=null)&& audioService !=null)
            {
                Playlist servicePlaylist=audioService.getPlaylist();
                if((servicePlaylist==null)||(servicePlaylist.size()==0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount=0;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist=servicePlaylist;
                    audioService.retryCount=0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter=(PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs here when refreshAdapter ran before the service existed;
                // autoPlayTrack takes priority over autoPlayPending, and both are cleared.
                if(autoPlayTrack>=0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack=-1;
                    autoPlayPending=false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending=false;
                }

            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceConnected=false;
        }
    };
    /**
     * Asks the manager to load Audio453306_playlist.json, passing maxAgeMillis as
     * MAX_AGE_MILLISECS; success arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED,
     * which starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent=new Intent("com.example.acd.Audio453306.PlaylistManager.action.LOAD",null,this,Audio453306_PlaylistManager.class);
        intent.putExtra("com.example.acd.PlaylistManager.extra.FILENAME","Audio453306_playlist.json");
        intent.putExtra("com.example.acd.PlaylistManager.extra.MAX_AGE_MILLISECS",maxAgeMillis);
        startService(intent);
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise the service
     * resolves the name to a path and the file's presence on disk decides.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService!=null&&fileName!=null&&fileName.length()>0&&new File(audioCacheService.getPath(fileName)).exists();
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Owning activity; it must be set before execute, because every step reads its playlist
         * and services, and the work reads those fields from the background thread.
         */
        Audio453306 activity;
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The result turns true when any cache entry was changed, which tells onPostExecute to
            // redraw the list.
            Playlist currentPlaylist=activity.playlist;
            boolean result=false;
            if(currentPlaylist!=null&&activity.audioCacheService!=null)
            {
                // CachePolicy decides whether cached files count and whether queued downloads may
                // start.
                boolean cacheAllowed=CachePolicy.isCacheAllowed();
                boolean downloadAllowed=CachePolicy.isDownloadAllowed();
                if(activity.audioService!=null)
                {
                    boolean active=activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, mainItem is AudioItem.empty();
                    // isCurrent is only used together with active, so no entry is treated as
                    // current.
                    AudioItem mainItem=active?activity.audioService.getCurrentItem(): AudioItem.empty();
                    int size=activity.playlist.size();
                    result=false;
                    for(int idx=0;idx<size&&!isCancelled();idx++)
                    {
                        AudioItem ai=activity.playlist.getItem(idx);

                        if(ai!=null)
                        {
                            String uri=ai.uri;
                            boolean isCurrent = (ai.isSameTrack(mainItem));
                            if(activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem=activity.audioCacheService.getItem(uri);
                                // Downloaded flag and file must agree: a flagged entry without a
                                // usable file loses the flag; an entry in state DOWNLOADED without
                                // the flag gains it if the file exists or drops to NONE if not.
                                if(cacheItem.downloaded)
                                {
                                    if(!(cacheAllowed&&activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri,false);
                                        result=true;
                                    }
                                } else if(cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    if(cacheAllowed&&activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri,true);
                                    } else {
                                        activity.audioCacheService.setState(uri,CacheItem.CacheState.NONE);
                                    }
                                    result=true;
                                }
                                // Queued entries start downloading when allowed and the item is
                                // cacheable and not live; PLAYING or STREAMING entries that are
                                // not the service's current track become STOPPED.
                                CacheItem.CacheState state=cacheItem.state;
                                if((downloadAllowed)&&(state==CacheItem.CacheState.QUEUED)) {
                                    if(ai.isCacheable()&&!ai.type.isLiveStream()) {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                } else if(((state==CacheItem.CacheState.PLAYING)||(state==CacheItem.CacheState.STREAMING))&&(!active||!isCurrent)) {
                                    activity.audioCacheService.setState(uri,CacheItem.CacheState.STOPPED);
                                    result=true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other player state the
                            // entry is left as it is.
                            if(active&&isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        newState=CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState=CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState=CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri,newState);
                                result=true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the downloaded-flag check runs; entries already
                    // consistent are skipped with continue, so result turns true only on a change.
                    int size=activity.playlist.size();
                    result=false;
                    for(int idx=0;idx<size&&!isCancelled();idx++)
                    {
                        AudioItem ai=activity.playlist.getItem(idx);
                        if(ai!=null)
                        {
                            String uri=ai.uri;
                            if(activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem=activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(cacheAllowed&&activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri,false);
                                } else {
                                    if(cacheItem.state!=CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(cacheAllowed&&activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri,true);
                                    } else {
                                        activity.audioCacheService.setState(uri,CacheItem.CacheState.NONE);
                                    }
                                }
                                result=true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist!=null)
            {
                AudioCacheService service=activity.audioCacheService;
            }
            return result;
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged=(Boolean)result;
            // The list is redrawn only when the task was not cancelled, something changed and the
            // recycler still exists.
            if((!isCancelled())&&(isChanged)&&(activity.recyclerView!=null))
            {   RecyclerView.Adapter adapter=activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu,int index)
    {


        // Entries are added only for a valid index; each uses the action's group id and the track
        // index as item id, which onContextItemSelected reads back. The ringtone entry also
        // requires telephony, and track info requires a non-null item.
        if(playlist!=null)
        {
            if(playlist.isValidIndex(index))
            {
                AudioItem audioItem=playlist.getItem(index);
                if(audioItem!=null)
                {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6,index,0,R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if(ringtoneEnabled&&hasTelephony())
                {
                    menu.add(1,index,0,R.string.audio_context_menu_ringtone);
                }
                if(notificationEnabled)

                {
                    menu.add(2,index,0,R.string.audio_context_menu_notification_sound);

                }
                if(alarmEnabled)
                {
                    menu.add(3,index,0,R.string.audio_context_menu_alarm_sound);
                }

                if(shareEnabled)
                {
                    menu.add(4,index,0,R.string.audio_context_menu_share);
                }
            }
        }


    }

    private ServiceConnection cacheConnection=new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // On each connection the cache service merges "audio_cache.dat" and then selects
            // "Audio453306_cache.dat" as its current file, in that order.
            audioCacheService =(AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound=true;
            audioCacheService.mergeFile("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio453306_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound=false;
            cacheController=null;
        }
    };


    /**
     * With real metadata, meaning any instance other than ShoutcastMetadata.empty() compared by
     * reference, the title gets the song title after two line separators. Example: item "Radio"
     * with song "Tune" gives "Radio", a blank line, then "Tune"; an empty song title keeps just
     * "Radio". Artist, album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item,ShoutcastMetadata meta)
    {
        String shoutcast;
        if((meta!=null)&&(meta!=ShoutcastMetadata.empty())) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle=(meta.getSongTitle().length() > 0?item.title + sep + sep + meta.getSongTitle():item.title);
            // The stream block lists status, current and unique listeners, peak, maximum and
            // bitrate, one per line; status reads online for any non-zero value and offline for 0.
            shoutcast=new StringBuilder()
                    .append(getString(meta.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(sep)
                    .append(getString(R.string.metadata_current_listeners,meta.currentListeners,meta.uniqueListeners)).append(sep)
                    .append(getString(R.string.metadata_peak_listeners,meta.peakListeners)).append(sep)
                    .append(getString(R.string.metadata_max_listeners,meta.maxListeners)).append(sep)
                    .append(getString(R.string.metadata_bitrate,meta.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast="";
        }
        trackInfoShoutcast=shoutcast;
        trackInfoArtist="";
        trackInfoAlbum="";
        trackInfoYear="";
        trackInfoDescription=item.description;
    }

    /**
     * Clears the fetch state at once, then posts the UI part to the handler: progress dialog 3 is
     * removed, the fields filled, scroll reset and dialog 2 shown once the caller's code has
     * returned.
     */
    void showTrackInfo(final AudioItem item,final ShoutcastMetadata meta)
    {
        trackInfoTask=null;
        pendingItem=null;
        if(handler!=null)
        {
            handler.post(new Runnable(){
                @Override
    public void run(){
                Audio453306.this.removeDialog(3);
                Audio453306.this.fillTrackInfo(item,meta);
                Audio453306.this.trackInfoScrollY=0;
                Audio453306.this.showingTrackInfo=true;
                Audio453306.this.showDialog(2);
                Audio453306.this.isDifferentFromLastBad(item.uri);
            }
            });
        }
    }
    /**
     * False for a null URL; otherwise true unless it equals lastBadHtml. Example: with lastBadHtml
     * null, any non-null URL gives true.
     */
    private boolean isDifferentFromLastBad(String htmlUrl)
    {
        return (htmlUrl!=null)&&(!htmlUrl.equals(lastBadHtml));
    }

        /**
         * Stops the timer only when the time label exists and forces it visible, so a label caught
         * in its hidden phase does not stay hidden.
         */
        private void stopTitleBlink()
        {
            if(blinkTimer!=null)
            {
                if(timeCurrentView!=null)
                {

                    blinkTimer.stop();
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
            }
        }
        /**
         * Starts blinking the elapsed time; called when the service is paused on this playlist.
         */
        private void pauseTitleBlink()
        {
            if(blinkTimer!=null)
            {
                blinkTimer.start();
            }
        }
        /**
         * Puts the seek bar and elapsed label back to zero, looking the bar up again if onStop
         * cleared it.
         */
        private void resetProgress()
        {
            if(seekBar==null)
            {
                seekBar=(SeekBar)findViewById(R.id.seekbar);
            }
            if(seekBar!=null)
            {
                seekBar.setProgress(0);
            }
            setTimeCurrent("0:00");
        }
        /**
         * Hands newPlaylist to the service while keeping the service's current track. When the
         * service holds a different list (not isSamePlaylist), nothing is handed over. When it
         * holds the same list but not an equal one, the current index is taken from the service if
         * its item there matches the current item; otherwise the current item is searched in
         * newPlaylist by item, then by uri. The player state is copied before setPlaylist.
         */
        private void syncServicePlaylist(Playlist newPlaylist)
        {
            if(audioService!=null&&newPlaylist!=null)
            {
                Playlist servicePlaylist=audioService.getPlaylist();
                if(servicePlaylist!=null)
                {
                    Playlist.validate();
                    // Callers assign newPlaylist to the playlist field before calling, so this
                    // compares the service's list with the new one.
                    if(!servicePlaylist.isEqualTo(playlist))
                    {
                        if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        {
                            return;
                        }
                        int index=servicePlaylist.getCurrentIndex();
                        // Example: service index 3 holding the current item keeps 3; index -1 or a
                        // mismatching item makes the new list be searched, and when the result
                        // fails isValidIndex, newPlaylist keeps its own current index.
                        if(index==-1||!AudioItem.areSame(servicePlaylist.getItem(index),audioService.getCurrentItem()))
                        {
                            AudioItem currentItem=audioService.getCurrentItem();
                            if(currentItem!=null)
                            {
                                index=newPlaylist.indexOf(currentItem);
                                if(index==-1)
                                {
                                    index=newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                            else
                            {
                                index=-1;
                            }
                        }
                        if(newPlaylist.isValidIndex(index))
                        {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    newPlaylist.playerState=audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.retryCount=0;
            }
        }
        /**
         * Polls the service position once a second; it reschedules itself only while the service
         * is playing, so pausing or stopping ends the loop.
         */
        private Runnable progressUpdater=new Runnable()
        {

            @Override
            public void run()
            {
                if(audioService !=null)
                {
                    if(seekBar !=null)
                    {
                        int position=audioService.getPosition();

                        if(position!=-1)
                        {
                            seekBar.setProgress(position);
                            String timeText=TimeFormatter.format(position);
                            setTimeCurrent(timeText);
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setTimeCurrent("0:00");
                        }
                        if(audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater,1000L);
                        }

                    }
                }
            }
        };
 /**
  * Records that the instance is being retained across a configuration change; onPause clears the
  * flag again.
  */
 @Override
public Object onRetainCustomNonConfigurationInstance(){retainingInstance=true;
 return super.onRetainCustomNonConfigurationInstance();}



    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    public void onClick(View view)
    {
        // Clicks are dispatched by view id; a null view is ignored.
        if(view==null)
        {
            return;
        }
        switch(view.getId())
        {
            // Play hands the local playlist to the service and plays its current index, or index 0
            // when there is no playlist.
            case R.id.play:
                if(audioService !=null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount=0;
                    Intent playIntent=new Intent(audioService.getPlayAction(),null,this,audioService.getClass());
                    playIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX",playlist!= null? playlist.getCurrentIndex():0);
                    playIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE",0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();

                }
                break;
            case R.id.pause:
                if(audioService !=null)
                {
                    Intent pauseIntent=new Intent(audioService.getPauseAction(),null,this,audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if(audioService !=null)
                {
                    Intent stopIntent=new Intent(audioService.getStopAction(),null,this,audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Previous and next go through the service when it plays this playlist; otherwise they
            // only move the local current index and redraw the list, without starting playback.
            case R.id.prev:
                if(isPlayingCurrentPlaylist())
                {
                    Intent prevIntent=new Intent(audioService.getPreviousAction(),null,this,audioService.getClass());
                    startService(prevIntent);
                }
                else if(playlist!=null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else{
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if(isPlayingCurrentPlaylist())
                {
                    Intent nextIntent=new Intent(audioService.getNextAction(),null,this,audioService.getClass());
                    startService(nextIntent);
                }
                else if(playlist!=null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter=recyclerView.getAdapter();
                    if(adapter!=null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else{
                    Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                }
                break;
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the persisted
            // mode and announces the new state.
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode shuffleMode=loadShuffleMode();
                String message;
                Playlist.ShuffleMode toggledShuffleMode;
                if(shuffleMode==Playlist.ShuffleMode.SEQUENTIAL)
                {
                    toggledShuffleMode=Playlist.ShuffleMode.SHUFFLE;
                    message=getString(R.string.audio_shuffle_is_on);

                }
                else
                {
                    toggledShuffleMode=Playlist.ShuffleMode.SEQUENTIAL;
                    message=getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(toggledShuffleMode,message);
                break;
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
            // new mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode=loadRepeatMode();
                switch(repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 is the track info box, whose OK button and cancel both clear showingTrackInfo;
        // dialog 3 is the indeterminate progress shown during a fetch, whose cancel stops the task
        // and removes the dialog so the next showDialog(3) creates and prepares it anew.
        switch(id)
        {
            case 2:
                trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info,null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo=false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo=false;
                    }
                }).create();
            case 3:
            {
                ProgressDialog progressDialog=new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask!=null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            pendingItem=null;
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);
        // For dialog 2 each section (heading, line, text) is shown only when its field is
        // non-empty; the description branch also restores trackInfoScrollY by posting to the
        // ScrollView.
        if(id==2)
        {
            if(showingTrackInfo&&trackInfoView!=null)
            {
                // A null or empty title shows track_has_no_title instead.
                TextView titleText=(TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText!=null)
                {
                    titleText.setText(trackInfoTitle!=null&&trackInfoTitle.length()>0?trackInfoTitle:getString(R.string.track_has_no_title));
                }
                View artistHeading=trackInfoView.findViewById(R.id.artist_heading);
                View artistLine=trackInfoView.findViewById(R.id.artist_line);
                TextView artistText=(TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist!=null&&trackInfoArtist.length()>0)
                {
                    if(artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine!=null) artistLine.setVisibility(View.VISIBLE);
                    if(artistText!=null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading!=null) artistHeading.setVisibility(View.GONE);
                    if(artistLine!=null) artistLine.setVisibility(View.GONE);
                    if(artistText!=null) artistText.setVisibility(View.GONE);
                }
                View albumHeading=trackInfoView.findViewById(R.id.album_heading);
                View albumLine=trackInfoView.findViewById(R.id.album_line);
                TextView albumText=(TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0)
                {
                    if(albumHeading!=null) albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine!=null) albumLine.setVisibility(View.VISIBLE);
                    if(albumText!=null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading!=null) albumHeading.setVisibility(View.GONE);
                    if(albumLine!=null) albumLine.setVisibility(View.GONE);
                    if(albumText!=null) albumText.setVisibility(View.GONE);
                }
                View yearHeading=trackInfoView.findViewById(R.id.year_heading);
                View yearLine=trackInfoView.findViewById(R.id.year_line);
                TextView yearText=(TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear!=null&&trackInfoYear.length()>0)
                {
                    if(yearHeading!=null) yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine!=null) yearLine.setVisibility(View.VISIBLE);
                    if(yearText!=null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading!=null) yearHeading.setVisibility(View.GONE);
                    if(yearLine!=null) yearLine.setVisibility(View.GONE);
                    if(yearText!=null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading=trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine=trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText=(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0)
                {
                    if(shoutcastHeading!=null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine!=null) shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText!=null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading!=null) shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine!=null) shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText!=null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading=trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine=trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText=(TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription!=null&&trackInfoDescription.length()>0)
                {
                    if(descriptionHeading!=null) descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine!=null) descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText!=null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView=(ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView!=null)
                        {
                            // The post runs after the view has been laid out with the new text, so
                            // the saved offset can be reached.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0,trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if(descriptionHeading!=null) descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine!=null) descriptionLine.setVisibility(View.GONE);
                    if(descriptionText!=null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        }
        else if(id==3)
        {
            // Dialog 3 starts the fetch for pendingItem each time it is prepared: live streams get
            // an HTML fetch unless the URL equals lastBadHtml, in which case the info shows at
            // once with empty metadata; assets are read from the asset file; any other item is
            // fetched by its URI.
            final AudioItem item=pendingItem;
            if(item!=null)
            {
                if(item.type.isLiveStream())
                {
                    if(isDifferentFromLastBad(item.uri))
                    {
                        pendingItem=item;
                        FetchHtmlTask shoutcastTask=new FetchHtmlTask(new Audio453306TrackHtmlListener(this,item));
                        trackInfoTask=shoutcastTask;
                        shoutcastTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item,ShoutcastMetadata.empty());
                    return;
                }
                pendingItem=item;
                TrackInfoListener listener=new Audio453306TrackInfoLoadedListener(this,item);
                if(item.isAsset())
                {
                    AssetInfoTask assetTask=new AssetInfoTask(listener);
                    trackInfoTask=assetTask;
                    try
                    {
                        String url=item.uri;
                        String folder=playlist!=null?playlist.folder:null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3" directly.
                        String path=folder!=null&&!"".equals(folder)?folder+"/"+url:url;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch(IOException e)
                    {
                        // If the asset cannot be opened the dialog still appears, with the item's
                        // own fields and no stream metadata.
                        e.printStackTrace();
                        trackInfoTask=null;
                        pendingItem=null;
                        if(handler!=null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item,ShoutcastMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FetchTrackInfoTask remoteTask=new FetchTrackInfoTask(listener);
                trackInfoTask=remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // With no pending item the progress dialog is removed after the current callback
            // returns.
            if(handler!=null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Keys mirror the reads in onCreate. The dialog scroll offset is captured and written only
        // while dialog 2 is showing and its view exists.
        super.onSaveInstanceState(bundle);
        if(pendingItem!=null)
        {
            bundle.putParcelable("GettingTrackInfo",pendingItem);
        }
        bundle.putString("LastBad7Html",lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo",showingTrackInfo);
        if(showingTrackInfo&&trackInfoView!=null)
        {
            View scrollView=trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null)
            {
                trackInfoScrollY=scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY",trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle",trackInfoTitle);
        bundle.putString("TrackInfoAlbum",trackInfoAlbum);
        bundle.putString("TrackInfoArtist",trackInfoArtist);
        bundle.putString("TrackInfoYear",trackInfoYear);
        bundle.putString("TrackInfoShoutcast",trackInfoShoutcast);
        bundle.putString("TrackInfoDescription",trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady",progressWanted);
        bundle.putBoolean("NeedRefreshAction",refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable",playlistExpandable);
        bundle.putString("StatusText",statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // A swatch color of -1 leaves the controls background untouched; the text color always
        // goes to applyTheme, where -1 again means the theme color.
        if(color!=-1)
        {
            toolbarColor=color;
            LinearLayout controls=(LinearLayout)findViewById(R.id.music_controls);
            if(controls!=null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(textColor);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if(!"com.pelbenia.acd.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.pelbenia.acd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // shouldSync is decided against the old playlist, before the field is replaced: it
                // stays true when the service has no playlist or holds the same list.
                boolean shouldSync = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (!servicePlaylist.isSamePlaylist(playlist))) {
                        shouldSync = false;
                    }
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // The loaded playlist replaces the local one, gets the persisted modes, is synced
                // into the service, shown, saved back through the manager and reflected in the
                // controls; a service paused on it starts the blinking time label.
                Playlist pl = Audio453306_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        pauseTitleBlink();
                    }
                }
            } else if ("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // PLAYLIST_NOT_LOADED falls back to expanding the playlist from the resource
                // arrays.
                expandPlaylist();
            }  else if ("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion results follow the load path, without saving or updating controls
                // here, and end the refresh progress even when the manager has no playlist.
                boolean shouldSync = audioService != null;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null)
                            && (!servicePlaylist.isSamePlaylist(playlist))) {
                        shouldSync = false;
                    }
                }
                Playlist.RepeatMode repeatMode=loadRepeatMode();
                Playlist.ShuffleMode shuffleMode=loadShuffleMode();
                Playlist pl=Audio453306_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (shouldSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.example.acd.Audio453306.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.example.acd.Audio453306.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status name is parsed with valueOf; only ERROR_EXPANDING needs action,
                // ending the refresh progress.
                String statusString = intent.getStringExtra("com.example.acd.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;

                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }




    @Override
    protected boolean isParentReachable() { return sharedHelper.isReachable(this,"material"); }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * audio_main must provide the ids looked up in this class; R.id.recycler is used without a
     * null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent receivedIntent)
        {
            String action = receivedIntent.getAction();
            // Player broadcasts are ignored unless the service is playing this playlist, so events
            // about another list do not change this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pelbenia.acd.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = receivedIntent.getStringExtra("com.pelbenia.acd.extra.STATE");

                receivedIntent.getIntExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title, pause and a zeroed position; Stopped resets
                // progress and shows play; Playing refreshes all controls; Paused shows play and
                // blinks the time. The list is redrawn afterwards for every state.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player blanks the title unless it already shows no_track.
                        if((statusText!=null)&&(!statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        pauseTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter=recyclerView.getAdapter();
                if(adapter!=null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.pelbenia.acd.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the bar and label only while the seek bar exists.
                if(seekBar!=null)
                {
                    int pos=receivedIntent.getIntExtra("com.pelbenia.acd.extra.SEEK_POSITION",0);
                    seekBar.setProgress(pos);
                    String strPos=TimeFormatter.format(pos);
                    setTimeCurrent(strPos);
                }
            }
            else if("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText=receivedIntent.getStringExtra("com.pelbenia.acd.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes no_track; non-empty text is blanked while the
                // service is stopped and the title is not already no_track.
                if((nowPlayingText!=null)&&(nowPlayingText.length()!=0))
                {
                    if((audioService!=null)&&(audioService.getState()==AudioService.PlaybackState.Stopped)
                            &&(statusText!=null)&&(!statusText.equals(getString(R.string.no_track))))
                    {
                        nowPlayingText="";
                    }
                }
                else
                {
                    nowPlayingText=getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.pelbenia.acd.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.pelbenia.acd.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; without a message the title is left as it
                // is.
                String errorString=receivedIntent.getStringExtra("com.pelbenia.acd.extra.ERROR_MESSAGE");
                if(errorString!=null)
                {
                    setTrackTitle(errorString);
                }
            }
        }
    }


}
