/*
 * Runs a music player screen: a RecyclerView of tracks plus play, pause, stop, previous, next,
 * shuffle and repeat controls that drive a bound AudioService, and a bound AudioCacheService for
 * downloads. The playlist is either built from array resources or, when expandable, loaded or
 * expanded by Audio453110_PlaylistManager. The manager's local broadcasts reach
 * PlaylistManagerReceiver, which merges the result into the service's list. AudioServiceReceiver
 * keeps the seek bar, title, buttons and blinking time in step with playback broadcasts for this
 * screen's list. onStart binds and registers, onStop saves, unbinds and unregisters, and shuffle
 * and repeat modes persist in shared preferences.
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
 * Listens for its own transport buttons (onClick), row taps (onItemClick) and row long-press menus
 * (onCreateTrackContextMenu); the adapter built in refreshList receives this activity for all
 * three roles.
 */
public class Audio453110 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
               PlaylistAdapter.TrackContextMenuListener
{
    private static boolean sEnabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * File the playlist manager reads and writes; the same name goes into the load, expand and
     * save intents and into createLoadIntent, so all of them work on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio453110_playlist.json";
    /**
     * Given to every playlist built here, both in onCreate and in expandPlaylist, so a list built
     * from resources and one expanded by the manager carry the same id.
     */
    private static final String PLAYLIST_ID = "Audio453110/playlist_879657_739462_453110";
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; passed as the MAX_AGE_MILLISECS extra when a
     * load is requested on a normal start or after a SAVED restart.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, and it
     * stays clear of the permission codes 1 to 3 used for the storage request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
            R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Second step of setting a sound, after WRITE_SETTINGS is allowed. requestCode 1, 2 or 3 picks
     * ringtone, notification or alarm, and type carries the track position, which reaches
     * setAsSound as its position argument. Without storage permission it asks and returns, and
     * onRequestPermissionsResult finishes the job.
     */
    private void saveWithPermission(int requestCode, int type) {
        // Stored before any dialog or request, because the dialog listeners and
        // onRequestPermissionsResult run later and need these values to resume or to clear.
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        // Writing the sound file needs external storage access. In Android 6.0
        // (API 23) and higher, this permission is granted while the app is in use.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // We don't already have permission. If we should show an
            // explanation, ask with a dialog first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog comes first; showConfirmDialog gives both buttons the same
                // listener, so the switch on which tells them apart.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            // On OK the request uses pendingRequestCode, which still holds
                            // requestCode here, so the result callback sees the same 1 to 3 code.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio453110.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                                break;
                            // Cancel, or any other button, drops the pending request so no later
                            // callback acts on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Forget the pending request.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        // Back or a tap outside closes the dialog without a button, so the pending
                        // values are cleared here as well.
                        @Override public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

            // Nothing more happens now; the permission result comes in asynchronously through
            // onRequestPermissionsResult.
            return;
        }

        // The WRITE_EXTERNAL_STORAGE permission was already granted, so we can
        // set the sound immediately.
        switch(requestCode) {
        // Codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; for example,
        // requestCode 2 with type 5 sets track 5 as the notification sound.
        case 1: setAsSound(type, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setAsSound(type, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setAsSound(type, RingtoneManager.TYPE_ALARM); break;
        // Other codes set nothing, but the pending state below is still cleared.
        default:
        }

        // Cleared after the immediate case so a later onActivityResult cannot replay the same
        // request.
        pendingRequestCode = -1;
        pendingRequestType = -1;

        return;
    }

    /**
     * Asks the playlist manager service to load the stored playlist, with maxAge passed as
     * MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second one makes PlaylistManagerReceiver start an expansion.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.pelbenia.acd.Audio453110.PlaylistManager.action.LOAD", null,
            this, Audio453110_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the share text. Example: title "Song", artist "A", year "1999" gives "Song (A,
     * 1999)". With no title the URL is used on its own, whether or not isUrl() is set. A null
     * item, or one with neither title nor URL, gives an empty string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if(item != null) {
            String title = item.title;
            // The bracket part is built only when there is a title; empty strings count the same
            // as null for every field.
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Whatever fields exist are joined by ", " in artist, album, year order; for
                // example, album "B" and year "2001" with no artist give "Song (B, 2001)".
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                description = title;

                // A URL item gets its URI after a single space, following the title and any
                // bracket part.
                if(item.isUrl()) {
                    if(description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title, a non-empty URI becomes the whole description; otherwise it
                // stays empty.
                if(item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        // A non-empty description is formatted into the listening_to string, so callers get the
        // full sentence; an empty one comes back unchanged, and callers test its length to fall
        // back to the app name.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * -1 until onCreate looks it up through AppInfo.getAppNameId; used to name the app in the
     * share text when no track can be described.
     */
    int shareAppId = -1;
    /**
     * 1, 2 or 3 (ringtone, notification, alarm) while a sound request waits on a permission dialog
     * or the settings screen; -1 when none is waiting.
     */
    private int pendingRequestCode = -1;
    /**
     * The track position that the waiting request will set; -1 together with pendingRequestCode
     * when nothing is waiting.
     */
    private int pendingRequestType = -1;

    /**
     * Re-read from PodcastPreferences each time onStart runs.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last swatch colour from onToolbarSwatchReady, also painted on the music controls bar.
     */
    private int toolbarColor;
    /**
     * Created once by showToast and reused, so a new message replaces the text of a toast already
     * on screen.
     */
    private Toast toast = null;

    /**
     * Tint for active controls. It keeps this starting value only until applyToolbarTheme replaces
     * it, which onCreate calls.
     */
    private int activeTint = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; derived from activeTint
     * in applyToolbarTheme.
     */
    private int inactiveTint = -536870913;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set in playbackConnection.onServiceConnected and cleared in onDestroy; most actions check it
     * for null and do nothing without it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; the context menu uses it directly when bound and falls back to
     * start-service intents when it is null.
     */
    private AudioCacheService audioCacheService;

    private CacheBinding cacheBinding;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop; when false, playTrack
     * binds before it updates the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop unbinds even when no connection has come in yet.
     */
    private boolean bindRequested = false;

    /**
     * The four context-menu switches below are checked both when the menu is built and again when
     * an item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept or removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Created with the activity, so posted runnables run on the thread that created it;
     * showTrackInfo and the asset error path use it to touch dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time text between visible and invisible; startBlink runs it
     * while playback is paused and stopBlink leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * From Playlist.isExpandable over the track type and file arrays. It decides whether onCreate
     * asks the manager to load or builds the list itself, and whether onStop and onRestart deal
     * with the manager.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the recycler; it can be swapped for the service's own instance on connect,
     * or for the manager's list on LOADED or EXPANDED.
     */
    private Playlist playlist;
    /**
     * Keeps the refresh menu item; set for expandable lists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu does not exist yet or
     * refresh was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that progress was asked for before refreshMenuItem existed; onCreateOptionsMenu
     * shows it once the item is found.
     */
    private boolean refreshProgressActive;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * When true, refreshList or the service connection plays track 0; onCreate sets it false.
     */
    private boolean pendingAutoPlay;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start, -1 when none; reset to -1 once
     * refreshList or the connection has used it.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text written to the title view, kept even when the view is missing so it can be saved
     * and compared with the no_track placeholder.
     */
    private String statusText;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; saved while the dialog shows and applied again after
     * the text is set.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK or cancel; saved so a recreated activity knows
     * the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Track info text set by applyTrackInfo, saved and restored with the instance state, and
     * written into the dialog by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch; a new fetch replaces it, showTrackInfo clears it, and onDestroy or a
     * cancelled progress dialog cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared by isNewHtml against a stream URL: an equal URL skips the HTML fetch and shows the
     * info with empty metadata. Declared volatile so writes are seen across threads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info the progress dialog is fetching; onPrepareDialog reads it, and it is
     * saved as a Parcelable with the instance state.
     */
    AudioItem pendingTrackItem;

    /**
     * Ids for the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * Gives a label for the RingtoneManager type in setAsSound's messages; any type except
     * ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
          case RingtoneManager.TYPE_RINGTONE:
              resId = R.string.ringtone; break;
          case RingtoneManager.TYPE_NOTIFICATION:
              resId = R.string.notification_sound; break;
          case RingtoneManager.TYPE_ALARM:
              resId = R.string.alarm_sound; break;
          default:
              throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(resId);
    }

    /**
     * Records the text first so statusText stays current even when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        // The view is looked up lazily and cached; playTrack and onStop set the cache back to null
        // so the next call finds it again.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private TextView trackTitleView;

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid position, not a live
     * stream, and for ringtones a phone radio. Only then does it start SetRingtoneService with the
     * item, the playlist folder and the type. Each failed check shows a long toast naming the
     * problem.
     */
    private void setAsSound(int position, int type) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // If we don't have a current playlist, we can't do anything.
            if (this.playlist != null) {
                AudioItem item;

                if(this.playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    // A live stream has no fixed file to copy, so it is refused for every sound
                    // type.
                    if (item.type.isLiveStream()) {
                        // Can't set a live stream as a ringtone
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type))
                            , Toast.LENGTH_LONG).show();
                    } else if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // Start our service to set the sound in the background.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.pelbenia.acd.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    // Set while the activity is being recreated for a configuration change.
    private boolean retainingInstance;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Yields "audio_event": "Audio" lowercased plus the "_event" suffix.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The first two keys go to the activity's own preferences in savePlaybackState; PLAYLIST_MODE
     * and REPEAT_MODE go to the shared app preferences file.
     */
    private static final String LAST_PLAYLIST_TRACK = "currentTrack";
    private static final String PLAYLIST_STATE = "playerState";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Each added item carries the track position as its item id and the action as its group id,
     * and onContextItemSelected decodes both. An invalid position yields an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null  &&  playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Track info is offered only when the row has an item; without one the header
                // falls back to a generic title.
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and a phone radio, matching the check in
            // setAsSound.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Counts as having a phone when TelephonyManager is null or reports any type other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Context menu group ids, each one an action; onContextItemSelected switches on them and
     * passes any other group to the superclass.
     */
    static final int MENU_GROUP_RINGTONE = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_PLAY_TRACK = 14;
    static final int MENU_GROUP_RESUME = 15;
    static final int MENU_GROUP_PAUSE_ALL = 16;
    static final int MENU_GROUP_STOP_ALL = 17;
    static final int MENU_GROUP_RESUME_ALL = 18;
    static final int MENU_GROUP_DELETE = 19;
    static final int MENU_GROUP_TRACK_INFO = 6;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateTrackContextMenu; -1 goes straight to
        // the superclass.
        int position = item.getItemId();
        if (position != -1) {
            boolean logEvent = false;

            int groupId = item.getGroupId();
            switch (groupId) {
            // Shows the progress dialog with pendingTrackItem set; onPrepareDialog then starts the
            // actual fetch for that item.
            case MENU_GROUP_TRACK_INFO:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Cancels by URI and does nothing unless the cache service is bound.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null  &&  audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Uses the bound cache service when there is one; otherwise a DELETE intent starts the
            // service to do the same work.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.example.acd.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.acd.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Only cacheable, non-live items are downloaded; the fallback intent sets AUTOPLAY
            // false so the download does not start playback.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.acd.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Downloads first and plays after. The play intent is wrapped in a PendingIntent that
            // the cache service fires once the file is ready, and a load PendingIntent lets the
            // audio service reload this playlist from file.
            case MENU_GROUP_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                        audioItem.isCacheable() &&
                        !audioItem.type.isLiveStream()) {
                        // Fresh request codes stop getService from handing back an earlier
                        // matching PendingIntent whose old extras, flags being 0, would be kept.
                        int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("com.pelbenia.acd.audio.action.PLAY", null,
                            this, AudioService.class);
                        intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", position);
                        intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            intent.putExtra("com.pelbenia.acd.extra.PLAYLIST_ID", currentList.id);
                        }
                        intent.putExtra("com.pelbenia.acd.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio453110_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            intent.putExtra("com.pelbenia.acd.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio453110_PlaylistManager.createLoadIntent(this,
                            PLAYLIST_FILENAME);
                        intent.putExtra("com.pelbenia.acd.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // A PendingIntent the cache service uses to start playback
                        // once the download is ready.
                        PendingIntent pending =
                            PendingIntent.getService(this, requestCode, intent, 0);

                        // A null PendingIntent ends the action with an error toast and returns
                        // early, so no analytics event is counted.
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true,
                                    pending);
                            } else {
                                Intent downloadIntent = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.acd.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.acd.extra.AUTOPLAY_INTENT",
                                    pending);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Playing a chosen track and resuming one both go through playTrack.
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_RESUME:
                playTrack(position);
                logEvent = true;
                break;
            case MENU_GROUP_RESUME_ALL:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    boolean samePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());

                    // The current track on the playlist the service is playing also rewinds the
                    // service to 0 with autostart off. On any other list, only the cache position
                    // changes, and only when the cache service is bound.
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        handled = true;
                    }

                    // Rows are redrawn so the cleared position shows; when no adapter exists, the
                    // case falls through to the common return true.
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Pauses only when the chosen row is the current track of the list the service is
            // playing; other rows are consumed with no effect.
            case MENU_GROUP_PAUSE_ALL:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                break;
            // Same rule as pause: only the current track of the playing list is stopped.
            case MENU_GROUP_STOP_ALL:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist= playlist.isSamePlaylist(audioService.getPlaylist());
                    if (samePlaylist && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // On Android 6.0 and later, setting a sound first needs WRITE_SETTINGS; when that is
            // already allowed it goes straight to the storage step, otherwise the settings screen
            // is offered with the same code and position.
            case MENU_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if(canWriteSettings()) {
                        saveWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        saveWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        saveWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares plain text through ACTION_SEND; when describeTrack yields nothing, the
            // listening_to string with the app's name is used.
            case MENU_GROUP_SHARE:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);

                            if(description.length() ==0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, shareAppId));
                            }
                            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }

            // Only playing actions set logEvent; every handled case returns true.
            if (logEvent) {
                buildEventName();
                getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the local current index even when no service is bound, so the rows highlight the
     * choice. Playback starts only when the adapter has an item at that position and the service
     * exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            // The service takes this list, retries reset, autoplay off, and then a PLAY intent
            // with the index starts the track.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", position);

            startService(intent);
            // Forgets the cached title view so the next setTrackTitle finds it again.
            trackTitleView = null;

            // When the service is not yet bound, the play intent is also used to bind, and the
            // connection callback later refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Before Android 6.0 there is no separate write-settings grant, so it reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Stores the pending request, then offers the system screen where the user allows this app to
     * modify system settings; the result comes back in onActivityResult under
     * WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int requestCode, int requestType) {
        pendingRequestCode = requestCode;
        pendingRequestType = requestType;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The data URI names this app's package, so the screen opens on this
                            // app's own switch.
                            intent.setData(Uri.parse("package:com.pelbenia.acd"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Forget the request.
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code from the settings screen is not used; canWriteSettings is checked again
        // to see whether the user turned the switch on.
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingRequestType != -1) {
                    // Continues to the storage step with the stored code and position; if the user
                    // refused, both values are cleared.
                    saveWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
            super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            // Resumes or starts the current index, or 0 without a playlist; unlike playTrack it
            // leaves the service's autoplay flag as it is.
            case R.id.play:
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                    intent.putExtra("com.pelbenia.acd.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            // While the service plays this list it moves the track; otherwise only the local index
            // moves and the rows redraw, with no playback.
            case R.id.prev:
                if(isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            // Same split as previous: the service advances when it owns this list, otherwise the
            // local list advances with reason MANUAL.
            case R.id.next:
                if(isPlayingCurrentPlaylist()) {
                    Intent intent =
                        new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            case R.id.indicator_shuffle:
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                switch(repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio453110_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Wires the controls, restores saved state, then gets a playlist in one of three ways: a load
     * request to the manager, a list built from resources, or waiting for a manager already
     * loading. Services are bound later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio453110_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its layout rather than
            // taking one from the stub.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control found gets this activity as its click listener; a missing view is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; the calls below run without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareAppId == -1) {
            shareAppId = AppInfo.getAppNameId(this);
        }

        // True if the track info dialog was showing or being fetched.
        boolean trackInfoActive;

        // The restored track-info state decides, further down, whether the playlist load uses a
        // max age of 0 or one day.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // A saved pending item means a fetch was under way, which also counts as active track
            // info.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // The saved title is put back on screen at once.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is already loading, no second load is sent; the else branch just waits
        // for its broadcast.
        if (!Audio453110_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio453110_track_types,
                R.array.Audio453110_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The age sent is 0 while track info was showing or being fetched, and
                // ONE_DAY_MILLISECS otherwise.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoActive) {
                    maxAge = ONE_DAY_MILLISECS;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A list that needs no expanding is built here from the four track arrays, with
                // the saved modes applied, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;

                Playlist.PlaylistExpander resourceExpander = expander
                    .fromResources(this, R.array.Audio453110_track_files,
                        R.array.Audio453110_track_titles,
                        R.array.Audio453110_track_descriptions,
                        R.array.Audio453110_track_types);
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // The expandable flags are worked out again only on a fresh start; after
                // recreation the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio453110_track_types,
                    R.array.Audio453110_track_files);
            }

            // If the manager is expanding, the refresh progress is shown, or queued until the menu
            // exists.
            if (Audio453110_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take its tints from the theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Scroll position and playback state are written on every pause, before the activity may
        // be stopped.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch is waiting, so a restored null means no
        // fetch was running.
        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise the last
        // stored trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshProgressActive);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the list from the track resources. A bare list carrying the id
     * and the current modes is placed in the manager first. The intent carries the four array ids
     * and the file name, with SAVE_AFTER_EXPANDING set. Progress shows until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelbenia.acd.Audio453110.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio453110_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set before the service starts, so the list is already in the manager's slot when the
        // EXPAND intent arrives.
        Audio453110_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID", R.array.Audio453110_track_files);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio453110_track_titles);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio453110_track_descriptions);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio453110_track_types);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshProgress();
    }

    /**
     * Places the current list in the manager's slot, then asks it to save to PLAYLIST_FILENAME;
     * the PLAYLIST_SAVED reply is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelbenia.acd.Audio453110.PlaylistManager.action.SAVE", null,
            this, Audio453110_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio453110_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private static final String LIST_INDEX = "listIndex";
    /**
     * Stores the first fully visible row, which refreshList scrolls back to, together with the
     * playlist's player state and current index. No fully visible row gives -1, which is saved as
     * 0. commit writes the values before the method returns.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, pos);

                    if(playlist != null) {
                        editor.putString(PLAYLIST_STATE, playlist.playerState.name());
                        editor.putInt(LAST_PLAYLIST_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its list is the same playlist as the local one; many
     * controls and AudioServiceReceiver depend on this test.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isPlaying = false;

        if(audioService != null && playlist != null) {
            isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isPlaying;
    }

    /**
     * Both buttons share actionHandler, which tells them apart by the which argument;
     * cancelHandler covers closing the dialog with no button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener actionHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, actionHandler)
            .setNegativeButton(android.R.string.cancel, actionHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * Installs or updates the adapter, scrolls back to the saved row, then may start a requested
     * track. Without a bound service the auto-play part waits, and the connection callback handles
     * it instead.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio453110));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null) {
            int position = preferences.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Start a requested track if the service isn't busy with this playlist.
        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean requestedSame = playlist
                    .isSamePlaylist(audioService.getPlaylist());
                // A requested track starts only when the service is stopped, or is paused on
                // some other playlist. Either way the request is used up, so a later refresh
                // cannot replay it.
                if (audioService.isStopped() || (audioService.isPaused() && !requestedSame)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Nothing was requested, so the method returns here; pendingAutoPlay is already
                // false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean requestedSame = playlist
                    .isSamePlaylist(audioService.getPlaylist());
                // Track 0 starts under the same rule as a requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !requestedSame)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * The stored name wins, defaulting to OFF; Enum.valueOf throws if the stored text names no
     * RepeatMode. Only without a preferences object does it fall back to the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();

        if(preferences != null) {
            mode = Playlist.RepeatMode
                .valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: the stored name, defaulting to SEQUENTIAL, then the playlist,
     * the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            mode = Playlist.ShuffleMode
                .valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * A named private file for the shuffle and repeat modes, apart from the activity-only
     * preferences that savePlaybackState uses.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.pelbenia.acd.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;

        int id = item.getItemId();
        switch (id) {
        // Saves scroll and state, then rebuilds the list through the manager.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.share:
        {
            String description = "";
            // With a track loaded, the service's now-playing text is used unless it is empty or
            // the no_track placeholder, and a URL item's URI follows it after a space.
            if(audioService != null  &&  audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0
                    && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if(description.length() > 0) {
                        description += " ";
                    }
                    description += currentItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeTrack(playlist.getCurrentItem());
            }

            if(description.length() == 0) {
                description = getString(R.string.listening_to, AppInfo.getAppName(this, shareAppId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        // The shuffle entries leave handled false, so after the change the item also goes to the
        // superclass.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat entries work only with a playlist; without one, the item goes to the
            // superclass.
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.stop:
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        // Shows a toast for this item whether or not a track is playing.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * The local list is shuffled right away. The service's list is shuffled only when isEqualTo
     * reports that it differs from the local list, which has just been shuffled. The chosen mode
     * is saved to preferences, so getShuffleMode returns it from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Mode and shuffle are applied to the local list before the service list is compared
        // against it.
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

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameItems = false;
                if (playlist != null) {
                    sameItems = servicePlaylist.isEqualTo(playlist);
                }

                if (!sameItems) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator, the stored preference and the toast follow whether or not either list
        // exists.
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                // commit is synchronous, so getShuffleMode already returns the new mode on the
                // next call.
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if(msg != null  &&  msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Pushes the mode to the service and the local list, updates the indicator, stores the mode
     * and shows msg if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getAppPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(msg != null  &&  msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * On connect, it takes the service, refreshes the UI, brings the local and service playlists
     * together, and runs any pending auto-play. Disconnect only clears serviceBound.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // get service
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The UI refreshes before the playlists are reconciled; later steps check audioService
            // for null themselves.
            updatePlaybackUi();

            if(audioService != null) {
                // A service paused on this list makes the time text start blinking at once.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }

            // If we have a current playlist, but our audio service has no
            // playlist, set it.
            if (playlist != null  &&  audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the local list.
                if(audioServicePlaylist == null  ||  audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // The playlists are the same, so use the service's instance.
                    playlist = audioServicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    // After the switch the adapter shows the service's instance, so both share one
                    // set of positions and state.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // A requested track goes first; otherwise a pending auto-play starts track 0. Each
                // flag is used only once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if(pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators follow the stored modes once the service is available.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioService keeps its reference; only the bound flag changes.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect, the cache service merges the records from "audio_cache.dat" and then
            // switches to this screen's own cache file.
            ServiceBinder binder = (ServiceBinder)service;
            // get service
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.mergeFile("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio453110_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheBinding is cleared along with the flag when the cache service goes away.
            cacheBinding = null;
        }
    };

    /**
     * A swatch of -1 means none, so the bar keeps its colour; the title colour is still applied
     * through applyToolbarTheme.
     */
    @Override protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleColor);
    }

    /**
     * titleColor -1 means the text colour of the theme's toolbar_theme; getAttrResourceId
     * returning 0 means no such attribute, and activeTint is then left as it was. inactiveTint is
     * derived from activeTint the same way.
     */
    private void applyToolbarTheme(int titleColor) {
        if(titleColor == -1) {
            titleColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (titleColor != 0) {
                titleColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(
                    this, titleColor));
                activeTint = titleColor;
            }
        } else {
            activeTint = titleColor;
        }

        inactiveTint = activeTint;
        titleColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (titleColor != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(
                ThemeUtils.wrapTheme(this, titleColor), activeTint);
        }

        // Play, pause, previous, next, the title and both times get activeTint; the shuffle and
        // repeat indicators start with inactiveTint until their mode updates them.
        ImageView updateView;
        updateView = (ImageView) findViewById(R.id.play);
        if (updateView != null) {
            updateView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        updateView = (ImageView) findViewById(R.id.pause);
        if (updateView != null) {
            updateView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        updateView = (ImageView) findViewById(R.id.prev);
        if (updateView != null) {
            updateView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        updateView = (ImageView) findViewById(R.id.next);
        if (updateView != null) {
            updateView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        updateView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (updateView != null) {
            updateView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        updateView = (ImageView) findViewById(R.id.indicator_repeat);
        if (updateView != null) {
            updateView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Fills the seek bar, times, title and buttons from the service when it plays this list;
     * otherwise resets everything to 0:00 and no_track and stops the blink.
     */
    private void updatePlaybackUi() {
        // Looked up each call, since onStop sets it back to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(seekBar != null) {
            if(audioService != null  &&  isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if(audioService.hasTrack()) {
                    // The bar runs from 0 to the track duration, so its progress is the playback
                    // position.
                    seekBar.setMax(audioService.getDuration());

                    // The title changes only when no title view is cached, no text is set, or it
                    // shows the placeholder, so text set by broadcasts is not overwritten.
                    if (trackTitleView == null  ||  statusText == null  ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String timeText = "0:00";

                    int seekPosition = audioService.getPosition();
                    // -1 means no position yet, which leaves the bar at 0 and the time at 0:00.
                    if(seekPosition != -1) {
                        seekBar.setProgress(seekPosition);

                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(timeText);

                    timeText = "0:00";
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        timeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(timeText);

                    // The progress updater runs one second later while playing and then posts
                    // itself again each second until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every call; only user drags seek, only on this list,
                // and the time text follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // Rows redraw so no row stays marked as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looked up once and cached, like the current-time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Also finds the seek bar when it was set back to null, then shows position 0 and 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            // SHUFFLE keeps the current icon and takes activeTint; SEQUENTIAL and any other value
            // restore the plain shuffle icon with inactiveTint.
            switch (mode) {
            case SHUFFLE:
                shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            // An unknown value falls into OFF; ALL_TRACKS uses the same icon as OFF but with
            // activeTint, while ONE_TRACK has its own icon.
            switch (mode) {
            default:
            case OFF:
                repeatButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                break;
            }
            
        }
    }

    /**
     * Both indicators are read back from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; null is never new.
     */
    private boolean isNewHtml(String source) {
        return ((source != null)  &&  !source.equals(lastBadHtml));
    }

    /**
     * Needs a bound cache service and a non-empty name, then checks that the file exists at the
     * path the cache service maps it to.
     */
    private boolean isCachedFilePresent(String localPath) {
        return audioCacheService != null && localPath != null && localPath.length() > 0
            && new File(audioCacheService.getPath(localPath)).exists();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Brings the service's current track over into a freshly loaded or expanded list. If the
     * service holds a different list object that isSamePlaylist does not match to newList, it
     * returns early. In that case the service keeps its own list, and neither the playback state
     * nor retryCount is touched. In every other case the service ends up holding newList with
     * retryCount 0.
     */
    private void mergePlaylist(Playlist newList) {
        if(audioService != null && newList != null) {
            // When the service has a list, its current track is carried over and the player state
            // copied; with no list, the service just takes newList.
            Playlist currentServicePlaylist = audioService.getPlaylist();

            if(currentServicePlaylist != null) {
                Playlist.validate();

                // If the service plays a different copy of this list, keep its
                // current track selected in the new list.
                if(!currentServicePlaylist.isEqualTo(playlist)) {
                    if(!currentServicePlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // Are we playing the same track?
                    int index = currentServicePlaylist.getCurrentIndex();
                    // A current index of -1, or a list item that differs from what the service
                    // plays, makes it look up the service's current item in newList, first as an
                    // item and then by its URI.
                    if (index == -1
                        ||
                        !AudioItem.areSame(
                            currentServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Does the new playlist have this item?
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                // See if it has this URL as an item.
                                index = newList.indexOfUri(
                                    currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The found index is applied only when valid; -1 leaves newList's own index as
                    // it is.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // newList takes the service's state, so its rows show the right play or pause
                // mark.
                newList.playerState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Set and cleared by cacheConnection.
     */
    boolean cacheBound;

    /**
     * Display rotation read once in onCreate, or -1 when no display was found.
     */
    private int lastRotation = -1;

    /**
     * Brings cache records in line with the files on disk and with what the service plays, off the
     * main thread; it returns whether anything changed, and onPostExecute then redraws the rows.
     * activity must be assigned before execute, since doInBackground reads it without a null
     * check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio453110 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if(activity.playlist == null  ||  activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
            } else {
                // wifiMode holds CachePolicy.isCacheAllowed() and saveCache holds
                // CachePolicy.isDownloadAllowed(); both are read once per run.
                boolean wifiMode = CachePolicy.isCacheAllowed();
                boolean saveCache = CachePolicy.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(
                        activity.audioService.getPlaylist());

                    // When the service plays another list, each item is compared with
                    // AudioItem.empty() instead of a current track.
                    AudioItem currentItem =
                        (samePlaylist) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int size = activity.playlist.size();
                    // Stops early once the task is cancelled, as happens in onStop.
                    for (int i = 0; (i < size)  &&  !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(audioUrl)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(audioUrl);

                                // A record marked downloaded loses the mark when wifiMode is off
                                // or its file is gone.
                                if (cacheItem.downloaded) {
                                    if(!(wifiMode && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(audioUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiMode && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUrl,
                                            CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // A QUEUED item is downloaded again when downloading is allowed
                                // and the item is cacheable and not live.
                                if (saveCache  &&  (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable()  &&  !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING  ||
                                    state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current track is marked STOPPED.
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setState(
                                            audioUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (samePlaylist && isCurrentItem) {
                                // Sync up the status for this playing track
                                AudioService service = activity.audioService;
                                if(service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setState(audioUrl,
                                            CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(audioUrl,
                                            CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(service.isPaused()) {
                                    activity.audioCacheService.setState(audioUrl,
                                        CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded checks run; there is no playing state
                    // to match.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size  &&  !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String audioUrl = item.uri;

                            if(activity.audioCacheService.contains(audioUrl)) {
                                CacheItem cacheItem =
                                    activity.audioCacheService.getItem(audioUrl);

                                if(cacheItem.downloaded) {
                                    // A downloaded file that is present and allowed needs no
                                    // change, so the loop moves on.
                                    if(wifiMode && activity.isCachedFilePresent(cacheItem.fileName)) continue;
                                    activity.audioCacheService.setDownloaded(audioUrl, false);
                                    changed = true;
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiMode && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioUrl, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUrl,
                                            CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task leaves the rows alone even when something changed.
            if(!isCancelled()) {
                if(changed) {
                    if(activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        
        @Override
        protected void onCancelled() {}
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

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
     * Receives the manager's broadcasts: LOADED and EXPANDED install the new list, NOT_LOADED
     * starts an expansion, and ERROR with ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the service if it has none or
                // plays the same list.
                boolean mergeWithService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read from preferences before the list is replaced and then written
                // onto the new one, so a loaded file cannot override the user's choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio453110_PlaylistManager.getCurrentPlaylist();
                if(newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The steps run in order: merge with the service, show the list, refresh the
                    // indicators, then save the list back to file.
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();

                    // mergeWithService was decided against the old local list, before playlist was
                    // replaced.
                    if(mergeWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // Paused playback of this list makes the time start blinking.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list to load, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the expanded playlist to the service if it has none or
                // plays the same list.
                boolean mergeWithService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio453110_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if(mergeWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress is hidden even when the manager returned no list.
                hideRefreshProgress();
            } else if ("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText =
                    intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum.valueOf throws if the status text names no PlaylistStatus; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts; all of them are ignored unless the
     * service is playing this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.pelbenia.acd.broadcast.STATE_CHANGED".equals(action)) {
                String stateText =
                    intent.getStringExtra("com.pelbenia.acd.extra.STATE");
                intent.getIntExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant, since Enum.valueOf throws on
                // a missing or unknown name.
                switch(AudioService.PlaybackState.valueOf(stateText)) {
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // While preparing, the title takes the service's text and the bar and time reset
                // to 0, before any position is known.
                case Preparing:
                    if(audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                // On stop, a real title is blanked, but the no_track placeholder is left as it is.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }

                // Rows redraw after every state change so the playing mark moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.pelbenia.acd.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Position arrives in milliseconds in the same unit as the bar's
                    // duration-based maximum; a missing extra gives 0.
                    int seekPosition = intent.getIntExtra("com.pelbenia.acd.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText =
                    intent.getStringExtra("com.pelbenia.acd.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the placeholder; while stopped, real text is blanked unless
                // the placeholder is already showing.
                if(titleText == null  ||  titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else if(audioService != null  &&
                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(statusText != null  &&  !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }
                setTrackTitle(titleText);
            } else if ("com.pelbenia.acd.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.pelbenia.acd.broadcast.ERROR".equals(action)) {
                String errorMessage =
                    intent.getStringExtra("com.pelbenia.acd.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Moves the bar and time to the service position once, then posts itself again a second later
     * for as long as the service is playing. A -1 position is passed to the bar, which keeps
     * progress within its range, and the time shows 0:00.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of play and pause, and pause only while this activity's list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show Pause only if a track is playing from this activity's playlist.
        boolean show = isPlaying  &&  isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Starts the blinking of the current-time text that shows a pause.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer only when the time view has been found, and then leaves the time visible.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and the ad container that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again when the delayed ad load arrives.
        AdManager.loadBanner(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services once, registers the three local receivers if they are not yet
     * registered, then refreshes the controls. onStop reverses each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound  &&  !bindRequested) {
            bindRequested = true;

            // Binding uses the START action; the connection callbacks set audioService and
            // audioCacheService.
            Intent intent = new Intent("com.pelbenia.acd.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop sets
        // the field back to null after unregistering.
        if(audioServiceReceiver == null) {
            IntentFilter mPlaystateFilter =
                new IntentFilter("com.pelbenia.acd.broadcast.STATE_CHANGED");
            mPlaystateFilter.addAction("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mPlaystateFilter.addAction("com.pelbenia.acd.broadcast.POSITION_CHANGED");
            mPlaystateFilter.addAction("com.pelbenia.acd.broadcast.TRACK_CHANGED");
            mPlaystateFilter.addAction("com.pelbenia.acd.broadcast.ERROR");
            mPlaystateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, mPlaystateFilter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.pelbenia.acd.SetRingtoneService.RINGTONE_SET");
            mFilter.addAction("com.pelbenia.acd.SetRingtoneService.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, mFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter mFilter = new IntentFilter("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mFilter.addAction("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mFilter.addAction("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mFilter.addAction("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mFilter.addAction("com.pelbenia.acd.Audio453110.PlaylistManager.broadcast.ERROR");
            mFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, mFilter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving. The cache sync task is
     * cancelled, the service is unbound, and the receivers are released. bindRequested is reset
     * whenever a bind was requested, even if it has not completed yet.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving one.
        if(playlistExpandable && !Audio453110_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || bindRequested) {
            // Both connections are unbound together, since they were bound together in onStart.
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next onStart and updatePlaybackUi look them up again.
        trackTitleView = null;

        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Any info fetch is cancelled and the blink stopped, so neither runs after the activity is
        // gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * With the refresh item present, its action view expands and the queued flag clears; otherwise
     * the flag waits for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        } else {
            // Show the progress once the menu item exists.
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the queued flag.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Builds the two managed dialogs. The info dialog keeps its view in trackInfoView for
     * onPrepareDialog, and cancelling the progress dialog aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // OK or cancel clears showingTrackInfo, so a later save no longer records the
                    // dialog as open.
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    // Cancelling acts only while a fetch is still running; removeDialog makes the
                    // next showDialog build the dialog again.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // Since we are using the prepare method, call
                        // removeDialog() instead of dismissDialog().
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Called when a fetch finishes, possibly off the main thread. It clears the fetch state at
     * once and posts the dialog change to the handler, which replaces the progress dialog with the
     * info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Since we are using the prepare method, call
                    // removeDialog() instead of dismissDialog().
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    applyTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Without metadata, or with exactly the empty() instance, the title is the item title and no
     * Shoutcast text is shown. Otherwise the song title follows after two line separators, and
     * five lines list status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are always set empty.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        String shoutcastText;
        if (metadata == null  ||  metadata == ShoutcastMetadata.empty()) {
            trackInfoTitle = item.title;
            shoutcastText = "";
        } else {
            String crlf = System.getProperty("line.separator");

            if(metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + crlf + crlf + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // A nonzero status gives the online string and 0 gives the offline one.
            shoutcastText = new StringBuilder()
                .append(getString((metadata.status != 0) ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline))
                .append(crlf)
                .append(
                    getString(R.string.metadata_current_listeners,
                        metadata.currentListeners,
                        metadata.uniqueListeners))
                .append(crlf)
                .append(
                    getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners))
                .append(crlf)
                .append(getString(R.string.metadata_max_listeners,
                    metadata.maxListeners))
                .append(crlf)
                .append(getString(R.string.metadata_bitrate,
                    metadata.bitrate))
                .toString();
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fills the dialog only while showingTrackInfo is set and the view exists; each
            // section is hidden when its text is empty.
            if (showingTrackInfo  &&  trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = trackInfoTitle;
                    // An empty title shows the track_has_no_title text.
                    if (titleText == null  ||  titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(titleText);
                }

                // If track has no artist, don't show the artist stuff.
                View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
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

                // If track has no album, don't show the album stuff.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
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

                // If track has no year, don't show the year stuff.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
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

                // If track has no shoutcast, don't show the shoutcast stuff.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine=  trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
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

                // If track has no description, don't show the description
                // stuff.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            final ScrollView scroll = scrollView;
                            // The scroll is posted so it runs after the new text is laid out; it
                            // happens only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
            break;
        case DIALOG_GETTING_TRACK_INFO:
        {
            // Start fetching the track info after preparing the dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                final String url = item.uri;

                // A live stream is fetched as HTML only when its URL is not lastBadHtml; otherwise
                // the info shows at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(url)) {
                        pendingTrackItem = item;

                        FetchHtmlTask.ResultListener listener = new Audio453110TrackHtmlListener(this, item);

                        FetchHtmlTask task = new FetchHtmlTask(listener);
                        trackInfoTask = task;
                        task.execute(url);
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    TrackInfoListener listener = new Audio453110TrackInfoLoadedListener(this, item);
                    // An asset is opened under the playlist folder when one is set; folder "x" and
                    // URI "a.mp3" open "x/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null  &&  !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        showTrackInfo(item, ShoutcastMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item has its info fetched from its URI.
                        FetchTrackInfoTask task = new FetchTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(url);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Since we are using the prepare method, we
                            // must call removeDialog() instead of
                            // dismissDialog().
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(menuId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            subMenu = item.getSubMenu();
            if(subMenu != null) {
                int menuId = R.id.repeat_mode_off;
                // Any mode other than ALL_TRACKS or ONE_TRACK leaves repeat_mode_off checked.
                switch(getRepeatMode()) {
                case ALL_TRACKS: menuId = R.id.repeat_mode_all; break;
                case ONE_TRACK: menuId = R.id.repeat_mode_single; break;
                }

                item = subMenu.findItem(menuId);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // Codes 1 to 3 match saveWithPermission, and pendingRequestType holds the track position
        // for setAsSound.
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending request clears whatever the result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists act on restart: an EXPANDED status rebuilds again, while SAVED
        // requests a load with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio453110_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override protected void onUserLeaveHint() {
    }
}
