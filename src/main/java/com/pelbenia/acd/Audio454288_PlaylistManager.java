/*
 * Runs playlist load, expand and save requests one at a time on a background IntentService worker,
 * reporting each outcome through local broadcasts and a status value persisted in private
 * SharedPreferences. A LOAD reads a file through Playlist.PlaylistLoader and rejects it as stale
 * when a positive maximum age is exceeded. An EXPAND builds a new playlist from the current one
 * plus four string-array resources via Playlist.PlaylistExpander, and may save it afterward; a
 * SAVE writes the current playlist. The static currentPlaylist is the hand-off between these steps
 * and other classes, so EXPAND and SAVE report errors unless a LOAD or setCurrentPlaylist has
 * supplied one. A CANCEL is caught in onStartCommand on the calling thread, where it flags the
 * service and the active loader or expander, then stops the service.
 */
package com.pelbenia.acd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio454288_PlaylistManager extends IntentService {
    private static final String SERVICE_NAME = "Audio454288_PlaylistManager";
    private static final String ACTION_PREFIX =
            "com.pelbenia.acd.Audio454288.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions, without the Audio454288 segment, so intent
     * builders and receivers must use these exact keys.
     */
    private static final String EXTRA_PREFIX =
            "com.pelbenia.acd.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.pelbenia.acd.Audio454288.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; used as the maximum playlist age when a LOAD intent
     * carries no max-age extra.
     */
    private static final long ONE_DAY_IN_MILLISECS = 86400000L;

    // Action Codes (with acd.PlaylistManager-specific prefix)
    private static final String ACTION_LOAD = ACTION_PREFIX +
        "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX +
            "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX +
            "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX +
            "action.CANCEL";

    // Broadcast Action codes
    private static final String PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Extras (with acd.PlaylistManager-specific prefix) for Intents
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX +  "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX +  "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX +  "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX +  "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX +  "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX +  "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX +  "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX +  "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX +  "extra.STATUS";

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy and onStartCommand
     * read it on the main thread while onHandleIntent writes it on the worker thread.
     * broadcastError and the NOT_LOADED broadcast copy it, so they report whatever status was set
     * just before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Kept so cancellation from the main thread can reach the job in progress; each load or save
     * replaces loader, each expand replaces expander, and neither is cleared when its job ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives this service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers; successful LOAD and EXPAND replace it and SAVE writes it.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared here, so it stays set for the rest
     * of this instance's life and any later LOAD or EXPAND on the same instance reports
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * All results go through this local manager, so only receivers registered in this app's
     * process see them; each broadcast carries CATEGORY_DEFAULT.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio454288_PlaylistManager() {
        super(SERVICE_NAME);
    }

    /**
     * The max age of 0 turns the staleness check in loadPlaylist off, so a file loaded through
     * this intent is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio454288_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the read playlist, or null when the loader failed or was cancelled, the file is
     * missing or unreadable, or the data is stale; every null path except cancellation records a
     * status for onHandleIntent to report.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        PlaylistStatus errorStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long currTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);

                // A failure is recorded before the combined check below returns, while a
                // cancellation returns without changing status so that onHandleIntent can set
                // CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                // Age is measured from the time taken before open against the loader's timestamp.
                // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms old gives age > maxAge,
                // so STALE and null; a future timestamp gives a negative age and is also STALE. A
                // maxAge of 0 or less skips the check.
                long age = currTimeMillis - loader.timestamp;

                if (maxAgeMilliseconds > 0L) {
                    if ((age < 0L) || (age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }

                // Only a completed read marks FRESH and notifies AudioService; onHandleIntent then
                // publishes the result as currentPlaylist.
                playlist = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException exc) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to be reported as NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
                setStatus(errorStatus);
            }
            catch (IOException exc) {
                exc.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(errorStatus);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any component with a context can query it
     * without binding to the service; returns UNKNOWN when no status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                String statusStr = prefs.getString(KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());

                status = PlaylistStatus.valueOf(statusStr);
            }
        }

        return status;
    }

    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return ( (status == PlaylistStatus.LOADING) ||
                 (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * EXPANDING counts here as well as in isLoading, so while an expand runs both isLoading and
     * isSaving return true.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return ( (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));

    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return( (status == PlaylistStatus.EXPANDING) );
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast; the early return after PLAYLIST_SAVED keeps a
     * successful save from reaching them.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // SAVING also tells onDestroy to leave this loader running.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Persists the enum name with commit, which writes synchronously on the worker thread, so
     * getStatus callers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must set the error status first; filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(PLAYLIST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorBroadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // The loader is cancelled by setting its state directly; the expander below is
            // cancelled whatever the status.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is set before the filename is checked, so a missing or empty filename moves
            // from LOADING to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to one day; createLoadIntent always
                // sends 0, which disables the check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        ONE_DAY_IN_MILLISECS);

                if ((filename != null) && !"".equals(filename)) {

                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL arrived is still discarded and reported as CANCELLED_LOADING.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast is sent, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        // Reached after failure, a missing file or staleness; the status set in
                        // loadPlaylist tells receivers which.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // The rest of the expand works on this local copy even if the static field changes
                // meanwhile.
                Playlist srcPlaylist = currentPlaylist;

                if (srcPlaylist != null) {
                    String srcPlaylistId = srcPlaylist.id;

                    // Missing resource-id extras default to 0; the four ids are expected to name
                    // string arrays that the expander takes in parallel.
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the extra asks for it and the filename is not
                    // empty; a null filename still reads the extra, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename)) ? false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else if (srcPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            this.expander = new
                                Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                            if (this.expander != null) {
                                String[] filesArray =
                                    res.getStringArray(filesResourceId);
                                String[] titlesArray =
                                    res.getStringArray(titlesResourceId);
                                String[] descriptionsArray =
                                    res.getStringArray(descriptionsResourceId);
                                String[] trackTypesArray =
                                    res.getStringArray(trackTypesResourceId);

                                // The expander starts from the source's id and name; these fields
                                // carry over the rest of its metadata.
                                expander.description = srcPlaylist.description;
                                expander.author = srcPlaylist.author;
                                expander.category = srcPlaylist.category;
                                expander.imageName = srcPlaylist.imageName;
                                expander.ownerClassName = srcPlaylist.ownerClassName;

                                expandedPlaylist = expander.expand(filesArray,
                                    titlesArray, descriptionsArray,
                                    trackTypesArray).build();
                            }
                        }
                    }

                    // A cancel that reached the expander wins over any built result; otherwise a
                    // non-null result counts as success.
                    if ((this.expander != null) && (this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, while currentPlaylist and the
                        // broadcast id below come from the expanded one.
                        AudioService.onPlaylistExpanded(srcPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Runs in this same worker call after PLAYLIST_EXPANDED is sent, so status
                        // moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports an error when currentPlaylist is
                // null.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before IntentService queues it, so a
        // CANCEL reaches the running loader or expander without waiting behind the current job.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // takes no action on it.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
