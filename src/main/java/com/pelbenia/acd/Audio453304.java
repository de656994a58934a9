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
 * Audio playback activity.
 */
public class Audio453304 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.TrackContextMenuListener {

    /** Saved instance state key. */
    private final static String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /** Saved instance state key. */
    private final static String SAVED_LAST_BAD_7HTML = "LastBad7Html";
    /** Saved instance state key. */
    private final static String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    /** Saved instance state key. */
    private final static String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    /** Saved instance state key. */
    private final static String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    /** Saved instance state key. */
    private final static String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    /** Saved instance state key. */
    private final static String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    /** Saved instance state key. */
    private final static String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    /** Saved instance state key. */
    private final static String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /** Saved instance state key. */
    private final static String SAVED_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    /** Saved instance state key. */
    private final static String SAVED_START_PROGRESS = "StartProgressWhenActionReady";
    /** Saved instance state key. */
    private final static String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    /** Saved instance state key. */
    private final static String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /** Saved instance state key. */
    private final static String SAVED_STATUS_TEXT = "StatusText";

    /** Track info dialog ID. */
    private final static int DIALOG_TRACK_INFO = 2;
    /** Track info progress dialog ID. */
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /** Request code for the system "modify system settings" screen. */
    private final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /** Display rotation value indicating that we have not initialized it. */
    private final static int ROTATION_UNINITIALIZED = -1;

    /** Global default flag. */
    private static boolean sDefaultFlag = true;

    /** Global activity helper instance. */
    private static AndromoActivity.ParentChecker sAndromoHelper = new AndromoActivity.ParentChecker();

    /** Toolbar background color for Material Design activities. */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under SAVED_STATUS_TEXT, restored in onCreate, and compared against R.string.no_track so
     * that stop and now-playing updates can tell whether the no-track message is showing before
     * they overwrite it.
     */
    private String statusText; // In case we get repeated updates

    /** The service. {@code null} if this activity is not connected
     * to the service. */
    private AudioService audioService;
    /**
     * Receiver for the audio service's state, position, now-playing, track and error broadcasts.
     * onStart creates and registers it only while it is null and onStop unregisters and nulls it,
     * so each start registers exactly one instance.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /** True if the audio cache service is bound to this activity. */
    private boolean cacheBound;
    /** Audio Cache Service. */
    private AudioCacheService audioCacheService;
    /**
     * Receiver for the ringtone service's result broadcasts; it follows the same
     * create-in-onStart, unregister-and-null-in-onStop cycle as the other two receivers.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Receiver for the playlist manager's loaded, not-loaded, saved, expanded and error
     * broadcasts, which is how the results of loadPlaylistAsync, expandPlaylist and savePlaylist
     * come back. It is registered in onStart and dropped in onStop, so results arriving while the
     * activity is stopped are not seen by this instance.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Local broadcast manager. */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cache reconciliation task; onStop cancels it and clears the field so a stopped activity
     * leaves no pass running in the background.
     */
    private CacheSyncTask syncTask;

    /** View containing track info. */
    private View trackInfoView;

    // Current track information cached to handle configuration changes.
    /** The scroll position in the track info view. */
    int trackInfoScrollY;
    /** Current track's title. */
    String trackInfoTitle;
    /** Current track's album. */
    String trackInfoAlbum;
    /** Current track's artist. */
    String trackInfoArtist;
    /** Current track's year. */
    String trackInfoYear;
    /** Current track's SHOUTcast info. */
    String trackInfoShoutcast;
    /** Current track's description. */
    String trackInfoDescription;
    /** The track whose info is being retrieved. */
    AudioItem pendingTrackInfoItem;
    /** Task used to obtain track info. */
    TrackInfoTask trackInfoTask;
    /** URI of the last stream whose metadata page could not be used. */
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a playlist that Playlist.isExpandable accepts. It
     * selects the load-or-expand path in onCreate instead of building the list directly, makes
     * onStop save the playlist and lets onRestart reload or re-expand it. It is saved in the
     * instance state so a restored instance keeps the decision made while a load was in progress.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready.
     * onServiceConnected and refreshPlaylistView each consume it, whichever finds both present
     * first, and clear it afterwards.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /** RecyclerView used to implement this activity's player view. */
    protected RecyclerView recyclerView;
    /** Layout manager for the RecyclerView. */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item whose action view is expanded as a progress indicator while the playlist
     * is being expanded. It is null until onCreateOptionsMenu runs and stays null when
     * needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should be shown when showRefreshAction ran before the
     * menu existed. onCreateOptionsMenu replays it once refreshMenuItem is found, and it is saved
     * across configuration changes so a rotation during an expansion keeps the indicator.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the refresh item stays in the options menu. It is set only for expandable playlists
     * and is restored from saved state, so a recreated activity does not need to recompute it.
     */
    private boolean needRefreshAction;
    /** If {@code true}, track info is showing. */
    boolean showingTrackInfo;

    /**
     * Playlist that has been loaded by this instance or restored
     * from the activity state. The associated {@link #recyclerView RecyclerView}
     * displays the tracks in this playlist.
     */
    private Playlist playlist;

    /** Task binding the audio cache service. */
    private CacheBinding serviceConnectionTask;

    /** Current playback position slider. */
    private SeekBar seekBar;

    /** Playback position. */
    private TextView timeCurrentView;

    /** Total playback duration. */
    private TextView timeTotalView;

    /** Track title label. */
    private TextView trackTitleView;

    /** Button used to start playback. */
    private ImageButton playButton;
    /** Button used to pause playback. */
    private ImageButton pauseButton;

    /**
     * String resource id of the app name, looked up once in onCreate while still -1. The share
     * actions use it to build a fallback listening-to text when a track yields no title.
     */
    int appNameId = -1;
    /** Ringtone type requested while waiting for a permission. */
    private int permissionRequestType = -1;
    /** Playlist position requested while waiting for a permission. */
    private int permissionRequestTrack = -1;

    /** Player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast message for transitory messages. */
    private Toast toast = null;

    /** Toolbar foreground color for Material Design activities. */
    private int activeIconColor = -536870913;
    /** Toolbar secondary foreground color for Material Design activities. */
    private int inactiveIconColor = -536870913;

    /** Service ready. */
    private boolean serviceBound = false;
    /** Service binding requested. */
    private boolean serviceBindRequested = false;

    /**
     * These flags gate both the context menu entries offered in onCreateTrackContextMenu and the
     * handlers in onContextItemSelected, so an entry turned off here is neither shown nor acted
     * upon.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action: onCreateOptionsMenu pins it with an icon when true and
     * removes it from the menu when false.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Visibility applied by the next blink tick; the blink runnable applies it and then flips it,
     * so successive ticks alternate the current time label between visible and invisible.
     */
    private boolean labelVisible = false;

    /** UI Handler. */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate from the default display; it holds ROTATION_UNINITIALIZED
     * until then, or when no display is returned.
     */
    private int displayRotation = ROTATION_UNINITIALIZED;
    /** Index in the current playlist to autoplay, or -1 if none. */
    private int pendingAutoPlayTrack = -1;

    /** Service connection. */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {

        // Stores the service unwrapped from ServiceBinder, refreshes the controls, then reconciles
        // playlists: a service playlist that isSamePlaylist reports as ours replaces the
        // activity's copy so both share one object, while a missing or empty service playlist is
        // replaced by ours. Pending autoplay requests run only after that reconciliation, so
        // playTrackAt hands the service the settled playlist.
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // Called when the connection with the service is established.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Marking the binding complete before any playTrackAt call below keeps that method
            // from issuing a second bindService request.
            serviceBound = true;

            // Update the UI to reflect the state of the service.
            updateServiceState();
            // A service that connects while paused on this activity's playlist gets the blinking
            // time label, the same cue a Paused broadcast gives.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Share this activity's playlist with the service, or adopt the
            // service's one if it is the same playlist, then handle a pending
            // autoplay request.
            if (playlist != null && audioService != null) {
                // The service's playlist decides the outcome: the same playlist means adoption,
                // none or empty means handing ours over, and a different non-empty one is left
                // untouched so playback started elsewhere is not replaced.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        // Playlists match, so use this one for the activity.
                        playlist = p;
                        // Retries are reset and service autoplay turned off so that only the
                        // explicit play requests below start playback after adoption.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the AutoPlayTrack extra wins over the generic request;
                // for example an extra of 2 plays index 2, then both requests are cleared so a
                // later reconnection does not replay them.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Update the shuffle and repeat indicators to reflect the
            // new service's settings.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService is not nulled here, so code that checks it for
        // null still sees the last service object.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service disconnects unexpectedly.
            serviceBound = false;
        }
    };

    /** Service connection for the audio cache service. */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Stores the cache service, then calls mergeFile with the shared cache file name before
        // setCurrentFile with this activity's own cache file name, in that order.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // Called when the connection with the service is established.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.mergeFile("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio453304_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Called when the connection with the service disconnects unexpectedly.
            cacheBound = false;
            // Drops the binding task reference together with the flag when the cache service goes
            // away unexpectedly.
            serviceConnectionTask = null;
        }
    };

    /** Blinks the {@link #timeCurrentView timeCurrentView} label while paused. */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {

        // Each tick applies labelVisible to the current time label and flips it; nothing happens
        // while the label has not been looked up yet.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int v;
                if (labelVisible) {
                    v = View.VISIBLE;
                } else {
                    v = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(v);
                labelVisible = !labelVisible;
            }
        }
    });

    /** Updates the current time on the slider. */
    private Runnable progressUpdater = new Runnable() {

        // Refreshes the seek bar and current time from the service position and reposts itself
        // after 1000 ms while the service reports playing. The loop ends by itself once playback
        // stops or pauses, or when onStop has nulled seekBar. A position of -1 is passed straight
        // to the seek bar and shown as 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // If it's playing, update the timer.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeCurrent("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for the given track.
     */
    private String buildTrackTitle(AudioItem track) {
        // Examples with title Song: artist A, album B and year 1999 give Song (A, B, 1999); album
        // B and year 1999 give Song (B, 1999); year only gives Song (1999); no details give Song.
        // A public URI is appended after one space. A non-empty result is wrapped in
        // R.string.listening_to.
        String text = "";
        // A null track gives an empty string, and an empty result is returned without the
        // listening_to wrapper so callers can test its length and substitute their own fallback
        // text.
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Details are added only when at least one of artist, album or year is non-empty;
                // a title with none of them stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For URL tracks the URI follows the title after one space; the title was checked
                // non-empty above and only grows, so in this branch the space is always added.
                text = track.isUrl()
                        ? (title.length() > 0 ? title + " " : title) + track.uri : title;
            } else {
                // With no title the URI itself becomes the text; with neither title nor URI, the
                // text stays empty.
                if (track.uri != null && track.uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        // getString formats R.string.listening_to with the text, so for example Song (A, B, 1999)
        // is placed into that resource's pattern.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Records the requested type (1 ringtone, 2 notification, 3 alarm) and row so permission
     * callbacks can resume the action. Without the storage permission it asks for it, using the
     * type itself as the request code, and returns; onRequestPermissionsResult then maps that code
     * back to a ringtone type. With the permission it calls setAsRingtone straight away and clears
     * the pending request.
     */
    private void startRingtoneAction(final int typeToSet, final int position) {
        permissionRequestType = typeToSet;
        permissionRequestTrack = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When a rationale is due, the request is made only after the user confirms;
                // cancel, dismissal or any other button clears the pending type and row.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the same request code as the direct path below,
                                        // because permissionRequestType still holds typeToSet
                                        // here.
                                        ActivityCompat.requestPermissions(Audio453304.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, permissionRequestType);
                                        return;
                                    default:
                                        permissionRequestType = -1;
                                        permissionRequestTrack = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    typeToSet);
            return;
        }
        // Types outside 1 to 3 set nothing but still clear the pending request below.
        switch (typeToSet) {
            case 1:
                setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * the maximum accepted age in milliseconds; callers pass 86400000, which is 24 hours, except
     * onCreate passes 0 while track info is showing. The answer arrives later as a PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED broadcast, and the latter makes the receiver expand the playlist from
     * resources.
     */
    private void loadPlaylistAsync(long maxAge) {
        Intent intent = new Intent("com.pelbenia.acd.Audio453304.PlaylistManager.action.LOAD", null,
                this, Audio453304_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio453304_playlist.json");
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores the track info shown in the track info dialog.
     */
    private void setTrackInfo(AudioItem track, ShoutcastMetadata shoutcastMetadata) {
        // Only non-empty metadata adds the SHOUTcast section; ShoutcastMetadata.empty() is
        // compared by identity, so that shared instance and null both lead to the plain branch.
        String shoutcastInfo;
        if (shoutcastMetadata != null && shoutcastMetadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // With a song title the dialog title becomes the track title, a blank line, then the
            // song, for example Radio X, two line separators, News; without one it is just the
            // track title.
            trackInfoTitle = shoutcastMetadata.getSongTitle().length() > 0 ?
                    track.title + separator + separator + shoutcastMetadata.getSongTitle() : track.title;
            // Builds five lines joined by the platform line separator: online or offline depending
            // on whether status is non-zero, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, each through its own string resource.
            shoutcastInfo = new StringBuilder()
                    .append(getString(shoutcastMetadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            shoutcastMetadata.currentListeners,
                            shoutcastMetadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            shoutcastMetadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            shoutcastMetadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            shoutcastMetadata.bitrate))
                    .toString();
        } else {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Stream metadata has no artist, album or year, so these are blanked to hide values left
        // over from a file track shown earlier.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Displays track info for the given track.
     *
     * @param track     the track
     * @param shoutcastMetadata the SHOUTcast metadata for the current track, or {@code null} if none
     */
    void showTrackInfo(final AudioItem track, final ShoutcastMetadata shoutcastMetadata) {
        // Clears the task and pending item at once on the calling thread, so the progress dialog's
        // cancel handler and onSaveInstanceState no longer see a fetch in progress. The dialog
        // work is posted to the UI handler so dialogs are removed and shown on the main thread
        // whatever thread calls this; the progress dialog is removed before the info dialog is
        // shown.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(track, shoutcastMetadata);
                    // A new track starts at the top of the description; a saved scroll position
                    // applies only when the same dialog is restored.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and dims it, SHUFFLE keeps the current drawable and uses
     * the active color, and any other value resets and dims without reaching the shared color call
     * below.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist, then to the service's playlist, then updates
     * the indicator, stores the mode name under PLAYLIST_MODE for getShuffleMode and toasts the
     * message if there is one. Switching to SHUFFLE reshuffles the activity playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when isEqualTo says it differs from the
            // activity's playlist, so a playlist shared by both is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isEqualTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the active color,
     * ALL_TRACKS the plain icon in the active color; other values reset, dim and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist, updates the indicator, persists
     * the mode name under REPEAT_MODE for getRepeatMode, and toasts the message when one is given.
     * Either target may be absent; the indicator and preference are updated regardless.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an OK/Cancel dialog whose two buttons share one click listener that tells them apart
     * by the button constant; dismissing with back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows the pause button while playing this activity's playlist and
     * the play button otherwise.
     *
     * @param isPlaying the isPlaying status
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service is on this activity's playlist; for example
        // playback of another playlist leaves the play button visible and the pause button gone.
        // Exactly one of the two buttons is visible after each call, and each view is looked up
        // once and then cached.
        boolean isMatched = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isMatched) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isMatched) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the cache
     * service resolves for that name exists on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, the last stream whose metadata fetch
     * failed; onPrepareDialog uses it to skip fetching from a stream known to fail.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the pending type and row, then on OK opens the system screen for modifying system
     * settings, scoped to this package, with PERMISSION_REQUEST_WRITE_SETTINGS. onActivityResult
     * then checks canWriteSettings and resumes startRingtoneAction with the stored values; Cancel
     * or dismissal clears them.
     */
    private void startWriteSettingsRequest(final int typeToSet, final int position) {
        permissionRequestType = typeToSet;
        permissionRequestTrack = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.pelbenia.acd"));
                                startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                                return;
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the service, keeping the current track
     * of the service's playlist if it is the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field first, so the isEqualTo test below
        // compares the service's playlist against that new one. A service without a playlist
        // simply receives it.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.validate();
                // When isEqualTo reports a difference, the new list is accepted only if
                // isSamePlaylist matches it; otherwise the method returns and the service keeps
                // its own list.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if the item there matches the
                    // service's current item; otherwise that item is searched in the new list by
                    // item, then by URI. Example: the service plays the track at index 3 but the
                    // reloaded list moved it to 5, so indexOf finds 5. An index not valid in the
                    // new list leaves its current index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist records the service's current playback state, which
                // savePlaybackState later persists.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Reuses one Toast so a quick series of messages replaces the text shown instead of queuing
     * separate toasts; empty or null messages are ignored.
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

    /**
     * A color of -1 means derive the active color from the toolbar theme's text color; without a
     * toolbar theme, activeIconColor keeps its previous value. The inactive color starts equal to
     * the active one and is replaced by the theme's inactive variant when a theme exists.
     * Transport controls, title and times get the active color, and the shuffle and repeat
     * indicators the inactive one until updateShuffleIndicator or updateRepeatIndicator recolor
     * them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // Derive the icon color from the toolbar theme.
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;

        // Set secondary icon color.
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.wrapTheme(this, themeId), activeIconColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Set colors on the custom player layout.
        TextView nowPlaying = (TextView) findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(activeIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeIconColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * item is not a live stream, and that a ringtone is set only on a device with telephony; each
     * failure shows a long toast and stops. On success it starts SetRingtoneService with the item,
     * the playlist folder and the RingtoneManager type, and the outcome returns as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int pos, int type) {
        // Check if external storage is available.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(pos)) {
            item = playlist.getItem(pos);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are still allowed on devices without telephony; only
        // TYPE_RINGTONE is refused.
        if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.pelbenia.acd.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Looks up the total time view on first use and caches it; later calls reuse the cached view.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index first so the service receives the list already pointing
     * at the chosen row. Nothing is sent unless the adapter has an item at that position and a
     * service reference exists. The play intent carries TRACK_INDEX, and the cached title view is
     * dropped so the next setTrackTitle looks it up again. If binding is not complete, the same
     * intent binds the service and onServiceConnected refreshes the UI; otherwise
     * updateServiceState does it now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateServiceState();
        }
    }

    /**
     * Looks up the current time view on first use and caches it; unlike trackTitleView and
     * seekBar, onStop does not clear this cache.
     */
    private void setTimeCurrent(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Returns the lowercase event name audio_event.
     */
    private static String getPlaybackActionTitle() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Stores the text in statusText before touching the view so the value is saved even when the
     * view cannot be found yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Publishes a seed playlist carrying this screen's id, load mode, current shuffle and repeat
     * modes and owner class through setLoadedPlaylist, then asks the playlist manager to expand
     * the four track resource arrays and save the result. The refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast reaches hideRefreshAction.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelbenia.acd.Audio453304.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio453304_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio453304/playlist_879657_739462_453304";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio453304_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio453304_track_files);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio453304_track_titles);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio453304_track_descriptions);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio453304_track_types);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio453304_playlist.json");
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Binds the playlist to the RecyclerView, creating the adapter on first use and otherwise
     * swapping its playlist, then scrolls to the row saved by savePlaybackState. It then runs any
     * pending autoplay, but only when the service is idle: stopped, or paused on a different
     * playlist. For example, a service paused on this same playlist stays paused and the request
     * is dropped.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio453304));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's private file, separate from the getPrefs file that
        // stores the modes; listIndex defaults to 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    // Our service is idle and we have a pending play request.
                    playTrackAt(pendingAutoPlayTrack);
                }
                // The specific track request is consumed whether or not it was played.
                pendingAutoPlayTrack = -1;
            } else {
                // Without any autoplay request the method ends here; with one, pendingAutoPlay is
                // cleared after the attempt.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, distinct from the per-activity
     * file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.pelbenia.acd.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name, defaulting to OFF, so a stored ONE_TRACK gives ONE_TRACK;
     * valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode constant.
     * The playlist, service and OFF fallbacks below run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode r;
        if (prefs != null) {
            r = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            r = null;
        }
        if (r == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            r = Playlist.RepeatMode.OFF;
        }
        return r;
    }

    /**
     * Same as getRepeatMode for the shuffle mode: the stored name under PLAYLIST_MODE, default
     * SEQUENTIAL, with the playlist and service fallbacks used only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode s;
        if (prefs != null) {
            s = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            s = null;
        }
        if (s == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            s = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return s;
    }

    /**
     * Stores the first fully visible row as listIndex for refreshPlaylistView; when no row is
     * fully visible, the -1 result is stored as 0. The player state and current index are added
     * when a playlist exists. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int lindex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lindex == -1) {
                lindex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lindex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Returns {@code true} if the service is playing this activity's playlist. */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so this
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as phone capable; otherwise PHONE_TYPE_NONE marks a
     * device without a phone radio.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress indicator when the menu exists;
     * otherwise records the request in refreshProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshProgressPending = pending;
    }

    /**
     * Resets the seek bar and the current time indicator.
     */
    private void resetSeekBarAndTime() {
        // The seek bar is looked up here when onStop has cleared it or it was never found.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Collapses the refresh action view if present and clears any pending request, so a later menu
     * creation does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Re-finds the seek bar on every call because onStop clears it. When the service is on this
     * activity's playlist, the bar is enabled with the duration as maximum, the title and both
     * times are filled in, the progress loop starts if playing, and a seek listener is installed.
     * Otherwise every control is reset to the no-track state and the rows are redrawn.
     */
    private void updateServiceState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // Update the title, current time, and total track time.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    String time;
                    // A position of -1 from the service is shown as 0:00 with the bar at 0; the
                    // same rule applies to a total duration of -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setTimeCurrent(time);
                    int total = audioService.getDuration();
                    setTimeTotal(total != -1 ? TimeFormatter.format(total) : "0:00");

                    // Only a playing service starts the one-second progress loop; a paused one
                    // keeps the position just drawn.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is still on this playlist; the
                // time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not on this playlist: disable the bar, show the play button and zero times, show the
            // no-track message, stop blinking and redraw the rows.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            showTrackTitleLabel();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the current playlist through setLoadedPlaylist before starting the manager's SAVE
     * action with the same JSON file name loadPlaylistAsync reads; the result returns as a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelbenia.acd.Audio453304.PlaylistManager.action.SAVE", null,
                this, Audio453304_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio453304_playlist.json");
        Audio453304_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blink timer that toggles the current time label; showTrackTitleLabel stops it.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /** Stops blinking and shows the current time label. */
    private void showTrackTitleLabel() {
        // Stopping waits until the time label has been looked up, since the blink runnable also
        // does nothing without it; the label is then made visible so stopping never leaves it
        // hidden mid-blink.
        if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes both indicators from the modes returned by getShuffleMode and getRepeatMode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row starts playback through playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getPlaybackActionTitle();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id the row, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Track info needs a non-null track, and the ringtone entry also needs
     * telephony. An invalid row gets no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Title and type strings label this screen for the base class's analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453304_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the material style.
     */
    @Override
    protected boolean isParentReachable() {
        return sAndromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings request is handled here; the grant is judged by canWriteSettings
     * rather than by the result code. With the grant, a queued row and type resume through
     * startRingtoneAction, which may still ask for the storage permission; without it the queue is
     * cleared. Every request then reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Process a queued selection if we were waiting for permissions.
                    if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                        startRingtoneAction(permissionRequestType, permissionRequestTrack);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionRequestTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons by view id. Play hands the service this playlist
     * with its current index (0 without a playlist); pause and stop send the service's own
     * actions. Previous and next go through the service when it is on this playlist, otherwise
     * they only move the playlist's current index and redraw the rows. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getPlaybackActionTitle();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    /**
     * The item id carries the row and the group id the action, as set up in
     * onCreateTrackContextMenu. Every handled group returns true; unknown groups and a row id of
     * -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int rowPos = item.getItemId();
        if (rowPos != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Each of the three sound types checks write-settings access first: granted
                    // goes straight to startRingtoneAction, which then handles the storage
                    // permission, otherwise startWriteSettingsRequest asks and resumes later
                    // through onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(1, rowPos);
                        } else {
                            startWriteSettingsRequest(1, rowPos);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(2, rowPos);
                        } else {
                            startWriteSettingsRequest(2, rowPos);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            startRingtoneAction(3, rowPos);
                        } else {
                            startWriteSettingsRequest(3, rowPos);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        int msg;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(rowPos);
                            if (track != null) {
                                // An empty title text falls back to listening to the app name; a
                                // missing track or playlist shows an error toast and shares
                                // nothing.
                                String text = buildTrackTitle(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                msg = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            msg = R.string.error_no_playlist;
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(rowPos);
                        if (track != null) {
                            track.type.isLiveStream();
                            // Keeping the item lets the progress dialog's onPrepareDialog start
                            // the right fetch and lets onSaveInstanceState preserve it across a
                            // rotation.
                            pendingTrackInfoItem = track;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(rowPos);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Two fresh request codes keep the play and load PendingIntents
                            // distinct, since PendingIntents that differ only in extras and share
                            // a request code are treated as the same one.
                            int intentCode = RequestCodes.next();
                            Playlist p = playlist;
                            String title = track.title;
                            // The play intent carries the row, player type 0, the playlist id and
                            // manager prefix, the title when present, and a PendingIntent that
                            // reloads the saved playlist, so the intent fired after the download
                            // identifies this track and can reload its list.
                            Intent playIntent = new Intent("com.pelbenia.acd.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", rowPos);
                            playIntent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio453304_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.pelbenia.acd.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio453304_PlaylistManager.createLoadIntent(this,
                                    "Audio453304_playlist.json");
                            playIntent.putExtra("com.pelbenia.acd.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // A null PendingIntent shows an error toast and still reports the item
                            // as handled.
                            PendingIntent pending = PendingIntent.getService(this, intentCode, playIntent, 0);
                            if (pending == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // With the cache service bound, the download is requested directly
                            // with the pending play intent; otherwise a DOWNLOAD intent with
                            // AUTOPLAY true and that intent starts the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.example.acd.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.example.acd.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.example.acd.extra.AUTOPLAY_INTENT", pending);
                                startService(cacheIntent);
                            }
                            getPlaybackActionTitle();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Download only: the same eligibility as the download-and-play case, cacheable and
                // not a live stream, with autoplay off.
                case 12:
                    // Download.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(rowPos);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);
                            } else {
                                Intent intent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.acd.extra.FROM_URI", track.uri);
                                intent.putExtra("com.example.acd.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent path for it.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(rowPos);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(rowPos);
                    getPlaybackActionTitle();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing; retries and service autoplay are reset first.
                case 16: // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowPos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowPos)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewind resets the stored cache position of the row to 0; when the row is the
                // service's current track of this playlist, the service also seeks to 0. Rows are
                // redrawn only when something changed, for example not at all for another row
                // while the cache service is unbound.
                case 18: // Rewind to start
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(rowPos)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(rowPos), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(rowPos), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when it is not bound.
                case 19: // Delete download
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(rowPos);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(track.uri);
                            } else {
                                Intent intent = new Intent("com.example.acd.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.acd.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the toolbar title, inflates the media controls and wires their clicks, prepares the
     * RecyclerView, restores saved dialog and status state, reads a one-time autoplay track from
     * the launch intent, then obtains the playlist before setting the volume stream, loading the
     * banner, reading the rotation and applying theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio453304_activity_title);

        // Inflate the media controls from their view stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden.
            if (stub.inflate() == null) {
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

        ImageButton imgBtn = (ImageButton) findViewById(R.id.prev);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton) findViewById(R.id.next);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }
        imgBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imgBtn != null) {
            imgBtn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its content, which lets it skip relayout
        // of itself when items change.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean trackInfoShowing;
        // The local trackInfoShowing also turns true when a track info fetch was interrupted, so a
        // restore in either case loads the saved playlist without the age limit.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7HTML);

            // Track info cached parcel if we're downloading.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                trackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLLY, 0);

            // Restoring statusText through setTrackTitle shows the saved title at once, before the
            // service connects.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean(SAVED_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoShowing = false;
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is not already loading, expandable resources go through the
        // asynchronous load and plain resources are built into a playlist on the spot and shown.
        // When it is loading, no second request is made and the pending broadcast supplies the
        // playlist; the expandable flags are recomputed only on a fresh start and otherwise come
        // from saved state.
        if (!Audio453304_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio453304_track_types, R.array.Audio453304_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved playlist if it is less than a day old,
                // or whatever is saved while track info is being shown.
                loadPlaylistAsync(!showingTrackInfo && !trackInfoShowing ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built from the four resource arrays with the stored
                // shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio453304/playlist_879657_739462_453304";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio453304_track_files,
                        R.array.Audio453304_track_titles, R.array.Audio453304_track_descriptions,
                        R.array.Audio453304_track_types);
                tracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio453304_track_types, R.array.Audio453304_track_files);
            }
            // An expansion already running shows its progress indicator in this new instance.
            if (Audio453304_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Use media button stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display banner ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display's rotation is read once here into displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set our colors.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs; the info dialog's content is filled in onPrepareDialog,
     * which runs before each showing. OK and cancel both clear showingTrackInfo, so
     * onSaveInstanceState stops recording it as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task, clears the pending item
                // so it is not restored, and removes the managed dialog so the next showDialog
                // builds and prepares it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Pins the share action with an icon or removes it, and keeps the refresh item only when
     * needRefreshAction is set, replaying a progress request that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the banner into the content ad layout after the base class's delayed ad step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Besides the task, drops the pending track and the service reference held by this instance.
     */
    @Override
    protected void onDestroy() {
        // We can't re-use AsyncTasks, so we cancel it when the activity dies.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Items handled here return true directly; unhandled ones, including the shuffle items after
     * their mode is applied, are passed to the superclass and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save state and expand the list.
                savePlaybackState();
                expandPlaylist();
                getPlaybackActionTitle();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items need a playlist; without one they go to the superclass. They change the
            // mode without a toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text when it has a track, with the
            // URI appended after a space for URL tracks; otherwise from buildTrackTitle on the
            // playlist's current item; when both are empty, a listening-to text with the app name
            // is used.
            case R.id.share:
                String statusMsg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as if it were a title.
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        statusMsg = getString(R.string.listening_to, trackName);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isUrl()) {
                        if (statusMsg.length() > 0) {
                            statusMsg += " ";
                        }
                        statusMsg += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    statusMsg = buildTrackTitle(playlist.getCurrentItem());
                }

                if (statusMsg.length() == 0) {
                    statusMsg = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, statusMsg);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground, and
     * clears retainingInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title, or a no-title message, and shows each of the artist,
     * album, year, SHOUTcast and description sections with its heading and divider only when its
     * text is non-empty. For the progress dialog, starts the fetch for pendingTrackInfoItem, which
     * onCreate may also restore from saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Live streams fetch stream metadata unless their URI failed before, in which case the
            // dialog opens at once without metadata. Assets read their info from an asset file
            // descriptor, and other items fetch info from their URI. Each started task is stored
            // in trackInfoTask so cancelling the dialog or onDestroy can stop it.
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Only fetch stream metadata if it did not fail before.
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item; // Save for restore on config change.
                        FetchHtmlTask.ResultListener listener = new Audio453304TrackHtmlListener(this, item);
                        FetchHtmlTask task = new FetchHtmlTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoListener listener = new Audio453304TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and file name, for example
                        // folder music and file a.mp3 give music/a.mp3; a null or empty folder
                        // uses the file name alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws for a missing asset and for one stored compressed. Either
                        // way the progress dialog is closed and a toast says so.
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio453304TrackInfoErrorRunnable(this));
                        }
                        return;
                    }
                }
                FetchTrackInfoTask task = new FetchTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (handler != null) {
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown, so choices made with the indicator buttons are reflected there.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                item = shuffleMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] results) {
        // requestCode is the ringtone type passed by startRingtoneAction, and the row comes from
        // permissionRequestTrack. An empty results array means the request was interrupted, so
        // nothing is set.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // The pending request is cleared for every code, granted or not.
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Only expandable playlists react: an EXPANDED status re-expands from resources, and a SAVED
     * status reloads the file if it is younger than 24 hours; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio453304_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistAsync(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being carried over a configuration change; onPause clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, the last failing stream URI, the track info fields and showing
     * flag, the refresh and expandable flags, and the status text. The scroll position is read
     * from the live dialog only while it is showing; otherwise the key is absent and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keep what we're downloading.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(SAVED_LAST_BAD_7HTML, lastBadHtml);

        // Keep track info.
        savedInstanceState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(SAVED_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(SAVED_START_PROGRESS, refreshProgressPending);
        savedInstanceState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type preference, binds the player and cache services once per start,
     * registers the three local receivers, then refreshes the controls from whatever service
     * reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindRequested) {
            // serviceBindRequested stops a second bind while the first connection is still
            // pending; onStop resets both flags.
            serviceBindRequested = true;
            Intent intent = new Intent("com.pelbenia.acd.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pelbenia.acd.broadcast.STATE_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                      new IntentFilter("com.pelbenia.acd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelbenia.acd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateServiceState();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache sync, stops blinking, unbinds both services, unregisters the receivers, drops cached
     * views and hides the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio453304_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Terminate any cache sync.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Blinking restarts from onServiceConnected or a Paused broadcast after the next start.
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        showTrackTitleLabel();

        // Both connections are unbound together because onStart binds them together under the same
        // flags.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these cached views makes the next setTrackTitle and updateServiceState look
        // them up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the title text color goes to
     * applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Set our colors.
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives RINGTONE_SET and ERROR broadcasts from SetRingtoneService while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelbenia.acd.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.pelbenia.acd.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles intents received from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED replace the activity's playlist with the manager's loaded one
            // while keeping the user's stored modes; NOT_LOADED falls back to expanding from
            // resources; ERROR maps its status extra to a PlaylistStatus.
            String action = intent.getAction();
            if ("com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Keep the service on the new playlist if it was playing the old one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve user adjustable mode flags.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                // The playing flag above is computed before the swap and is true when the service
                // has no playlist or isSamePlaylist matches the old one; the modes read here come
                // from preferences, so the loaded file cannot override them.
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist p = Audio453304_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    // After adopting the list: sync the service's index, rebind the view, refresh
                    // the indicators, save the list, point a service that was on the old list at
                    // the new one, refresh the controls and resume the paused blink.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateServiceState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as LOADED, without saving here since the expand request already
                // asks the manager to save; the refresh progress is hidden even when no playlist
                // came back.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Preserve user adjustable mode flags.
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist p = Audio453304_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelbenia.acd.Audio453304.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING needs UI work, hiding the refresh progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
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
     * Handles intents received from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service is on this activity's playlist, so
            // playback of another playlist never changes these controls.
            String action = intent.getAction();

            // Ignore broadcasts while not playing the activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.pelbenia.acd.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.pelbenia.acd.extra.STATE");
                intent.getIntExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException for other names and NullPointerException for a missing
                // one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position;
                    // Stopped resets the position and blanks the title unless the no-track message
                    // shows; Playing runs a full updateServiceState; Paused shows the play button
                    // and starts blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTrackTitleLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetSeekBarAndTime();
                        updatePlayPauseButtons(false);
                        showTrackTitleLabel();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle(""); // Don't blank out the "no track" message
                        }
                        break;
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        showTrackTitleLabel();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.pelbenia.acd.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates are skipped while the seek bar is not cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.pelbenia.acd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }

            } else if ("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text shows the no-track message; non-empty text is replaced by a blank
                // while the service is stopped and a real title is showing, matching the Stopped
                // handling.
                String text = intent.getStringExtra("com.pelbenia.acd.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.pelbenia.acd.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.pelbenia.acd.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and stays, since updateServiceState keeps
                // any title other than the no-track placeholder, until a Preparing state or new
                // now-playing text replaces it.
                String msg = intent.getStringExtra("com.pelbenia.acd.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /** Asynchronous task to sync the cache with the playlist. */
    final class CacheSyncTask extends AsyncTask {

        Audio453304 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // activity must be assigned before execute, since it is dereferenced at once. The pass
            // compares each cached playlist entry with the files on disk and with the service's
            // playback and returns whether any entry changed, so onPostExecute can redraw the
            // rows. The loops check isCancelled so the cancel in onStop ends them between items.
            Playlist playlist = activity.playlist;
            boolean needUpdate = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheOnPlayback = CachePolicy.isCacheAllowed();
                boolean dumpOnLowPower = CachePolicy.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean matchingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Tracks are matched against the service's current item only when it plays
                    // this playlist; otherwise AudioItem.empty() is the comparison item.
                    AudioItem item = matchingPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem pItem = activity.playlist.getItem(i);
                        if (pItem == null) {
                            continue;
                        }
                        String uri = pItem.uri;
                        boolean matchingTrack = pItem.isSameTrack(item);

                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cItem = activity.audioCacheService.getItem(uri);
                            // A downloaded flag survives only when cacheOnPlayback is set and the
                            // file exists. An entry in the DOWNLOADED state without the flag gets
                            // the flag when the file exists, or is reset to NONE.
                            if (cItem.downloaded) {
                                // Clear the flag if the cached file is gone.
                                if (!(cacheOnPlayback && activity.cacheFileExists(cItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }
                            } else if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheOnPlayback && activity.cacheFileExists(cItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                            CacheItem.CacheState state = cItem.state;
                            // QUEUED entries are downloaded when dumpOnLowPower is set and the
                            // track is cacheable and not live; otherwise a PLAYING or STREAMING
                            // entry that is not the service's current track of this playlist is
                            // set to STOPPED.
                            if (dumpOnLowPower && state == CacheItem.CacheState.QUEUED) {
                                if (pItem.isCacheable() && !pItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(pItem.uri);
                                }
                            }
                            // Clear the playing state of tracks that are not playing anymore.
                            else if ((state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) &&
                                            (!matchingPlaylist || !matchingTrack)) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                        // The service's current track is marked STREAMING or PLAYING while
                        // playing, chosen by isStreaming, or PAUSED while paused; a stopped
                        // service leaves its state as is.
                        if (matchingPlaylist && matchingTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                needUpdate = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flag and file checks run; playback
                    // states are left alone.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem pItem = activity.playlist.getItem(i);
                        if (pItem == null) {
                            continue;
                        }
                        String uri = pItem.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cItem = activity.audioCacheService.getItem(uri);
                            if (cItem.downloaded) {
                                if (cacheOnPlayback && activity.cacheFileExists(cItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheOnPlayback && activity.cacheFileExists(cItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            needUpdate = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return needUpdate;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // needUpdate arrives boxed as a Boolean from doInBackground; rows are redrawn only for
            // a true result from a task that was not cancelled.
            Boolean res = (Boolean) result;
            if (!isCancelled() && res && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Result listener for the stream metadata request of a live stream.
     */
    private static class HtmlResultListener {
        private final Audio453304 activity;
        private final AudioItem item;

        /**
         * Holds the activity and the stream item whose metadata was requested.
         */
        HtmlResultListener(Audio453304 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onMetadataRetrieved(ShoutcastMetadata shoutcastMetadata) {
            activity.showTrackInfo(item, shoutcastMetadata);
        }

        /**
         * Recording the URI makes isNewHtml false for it, so the next info request for this stream
         * opens the dialog without fetching; lastBadHtml is also saved in the instance state.
         */
        public void onMetadataFailure() {
            // Remember the stream so we don't ask it again.
            activity.lastBadHtml = item.uri;
            activity.showTrackInfo(item, ShoutcastMetadata.empty());
        }
    }

    /**
     * Result listener for the track info of files and assets.
     */
    private static class TrackInfoResultListener {
        private final Audio453304 activity;
        private final AudioItem item;

        TrackInfoResultListener(Audio453304 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Clears the task state right away, then on the UI handler replaces the progress dialog
         * with the info dialog filled from the read tags; a null or empty title falls back to the
         * item's title, and the description comes from the item.
         */
        public void onTrackInfoRetrieved(final String title, final String artist,
                                         final String album, final String year) {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            if (activity.handler != null) {
                activity.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        activity.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        activity.trackInfoArtist = artist;
                        activity.trackInfoAlbum = album;
                        activity.trackInfoYear = year;
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = item.description;
                        activity.trackInfoScrollY = 0;
                        activity.showingTrackInfo = true;
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }

        /**
         * Clears the task state and posts AssetFailureRunnable to close the progress dialog on the
         * UI handler.
         */
        public void onTrackInfoFailure() {
            activity.trackInfoTask = null;
            activity.pendingTrackInfoItem = null;
            if (activity.handler != null) {
                activity.handler.post(new AssetFailureRunnable(activity, item));
            }
        }
    }

    /**
     * Closes the progress dialog when the track info of an item could not be read.
     */
    private static class AssetFailureRunnable implements Runnable {
        private final Audio453304 activity;
        private final AudioItem item;

        AssetFailureRunnable(Audio453304 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Closes the progress dialog when both references are present.
         */
        @Override
        public void run() {
            if (activity != null && item != null) {
                activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
        }
    }

    /**
     * Closes the progress dialog when there is no track to get info for.
     */
    private static class NoTrackRunnable implements Runnable {
        private final Audio453304 activity;

        NoTrackRunnable(Audio453304 activity) {
            this.activity = activity;
        }

        /**
         * Removes the managed progress dialog so the next request creates it anew.
         */
        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
            }
        }
    }
}
