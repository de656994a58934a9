/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * onStartCommand intercepts cancel requests on the main thread so they can flag the loader or
 * expander already at work. The last loaded or expanded playlist is kept in a static field, which
 * expand and save requests operate on; until something has set it, they end with an error
 * broadcast. Every status change is also written to shared preferences, where the static query
 * methods read it from any context.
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

@SuppressWarnings("deprecation")
public class Audio453107_PlaylistManager extends IntentService {
    // Intent Actions Accepted by this class:
    private static final String ACTION_LOAD = getActionPrefix( ) + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix( ) + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix( ) + "action.SAVE";
    /**
     * All action and broadcast names share the prefix from getActionPrefix. A cancel is acted on
     * in onStartCommand, and does nothing when it reaches onHandleIntent.
     */
    private static final String ACTION_CANCEL = getActionPrefix( ) + "action.CANCEL";
    // Intent Action names broadcast by this class:
    private static final String BROADCAST_ERROR = getActionPrefix( ) + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix( ) + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when loading returns no playlist without being cancelled; its EXTRA_STATUS tells STALE,
     * NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix( ) + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix( ) + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix( ) + "broadcast.PLAYLIST_SAVED";
    // Intent extra names that are accepted or broadcast by this class.
    private static final String EXTRA_FILENAME = "com.pelbenia.acd.PlaylistManager.extra.FILENAME";
    /**
     * Defaults to 24 hours when absent; createLoadIntent always sends 0, which accepts a file of
     * any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three name resource ids of string arrays that are handed together to the
     * expander; a missing extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read together with EXTRA_FILENAME: an empty name turns saving off, while a null name still
     * reaches savePlaylist, which then broadcasts an error.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name, so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = "com.pelbenia.acd.PlaylistManager.extra.STATUS";
    // Flags and status shared between multiple threads:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // status of the last operation
    /**
     * Set only by onStartCommand on the main thread and read by the worker. Nothing here clears
     * it, so it lasts for the life of this service instance.
     */
    private volatile boolean cancelled; // user requested this operation to be cancelled
    /**
     * Also reused for saving, which is why onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader; // last loader used to read or write a playlist file
    private volatile Playlist.PlaylistExpander expander; // last expander used to expand a playlist
    // Broadcast Manager:
    private LocalBroadcastManager broadcastManager; // used to broadcast status
    // Fresh Playlist:
    private static Playlist loadedPlaylist; // playlist last loaded or expanded by this service
    

    // Runs on background thread each time a "Start Service" intent is sent:
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load the playlist:
                // LOADING is persisted first so isLoadingOrExpanding reports it while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                // A missing or empty name fails without creating a loader. When the name is null,
                // the error broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load, so a playlist read in full is still
                    // discarded if a cancel arrived. The expander left by an earlier expand is
                    // also consulted.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) { // expand the fresh playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static playlist left by the last load or expand, not on a
                // file named in the intent.
                Playlist oldPlaylist = getLoadedPlaylist();
                String playlistId = null;
                Playlist playlist = null;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before the work started ends the request here, with
                    // the old playlist's id in the error broadcast.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new expander is stored in the field so a cancel request or
                            // onDestroy can reach it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (this.expander != null) {
                                // All four extras must name existing string-array resources, since
                                // getStringArray throws Resources.NotFoundException for an unknown
                                // id such as the default 0.
                                String files[] = r.getStringArray(filesResid);
                                String titles[] = r.getStringArray(titlesResid);
                                String descriptions[] = r.getStringArray(descriptionsResid);
                                String trackTypes[] = r.getStringArray(trackTypesResid);
                                this.expander.header = oldPlaylist.header;
                                this.expander.extras = oldPlaylist.extras;
                                this.expander.options = oldPlaylist.options;
                                this.expander.metadata = oldPlaylist.metadata;
                                this.expander.ownerClassName = oldPlaylist.ownerClassName;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built playlist, so an expansion
                    // cancelled late is discarded.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the old playlist, before broadcastPlaylistExpanded
                        // replaces it with the expanded one as the loaded playlist.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        // Saving starts only after the expanded broadcast, and it sends its own
                        // saved or error broadcast.
                        if (saveAfterExpanding) savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {// oldPlaylist == null
                    // With nothing loaded there is nothing to expand; playlistId is still null
                    // here, so the error broadcast has no id extra.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) { // Save the loaded playlist to a file:
                setStatus(PlaylistStatus.SAVING);
                // Saves the static loaded playlist; with none loaded, savePlaylist broadcasts
                // ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) { // Cancelling is handled in onStartCommand
            }
        }
    }


    /**
     * Handles a cancel request at once, before it is queued for {@link #onHandleIntent(Intent)}:
     * marks this service as cancelled, cancels the current loader and expander and stops the service.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // This runs on the main thread before the intent is queued, so the flags reach the worker
        // while it is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction( ))) {
            cancelled = true;
            // Unlike onDestroy, this marks the loader cancelled even while a save is running.
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null) expander.cancel();
            // The cancel intent is still passed to super below and queued, and onHandleIntent
            // ignores it when it arrives.
            stopSelf(); // stop this service as soon as possible
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /** Construct a new instance of PlaylistManager(). */
    public Audio453107_PlaylistManager( ) {
        super("Audio453107_PlaylistManager"); // Used to name the worker thread.
    }


    /** Creates an intent that asks this service to load the playlist from the given file. */
    static Intent createLoadIntent(final Context c, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, c, Audio453107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
        return intent;
    }


    /**
     * Attempts to load the playlist.
     * @param filename The playlist file to read.
     * @param maxAgeMillis Maximum age of the file; a non-positive value accepts any age.
     * @return the loaded playlist, or null if it is missing, stale, interrupted or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // The loader goes into the field first so a cancel can mark it while open or readPlaylist
        // runs.
        loader = new Playlist.PlaylistLoader( );
        if (loader != null) {
            PlaylistStatus failureStatus = null;
            try {
                final long currentTimeMillis = System.currentTimeMillis( );
                loader.open(this, filename);
                // A cancelled open returns null without setting a status; onHandleIntent then sees
                // the cancel and reports CANCELLED_LOADING.
                if (loader.isCancelled( )) return null; // Interruption
                if (loader.hasFailed( )) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                // Age is measured against the time taken before open. Example: a max age of
                // 86,400,000 ms and a file written 25 hours ago give an age of 90,000,000 ms, so
                // the result is STALE; a timestamp in the future gives a negative age, which is
                // also STALE.
                long fileAgeMillis = currentTimeMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = loader.readPlaylist(this);
                // FRESH is set and AudioService is told before onHandleIntent checks for
                // cancellation, so a load later reported as cancelled may already have reached
                // AudioService.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // A missing file reports NOT_FOUND; any other I/O failure gives ERROR_LOADING.
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace( );
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks, since every path through the try returns.
            setStatus(failureStatus);
        }
        return null;
    }


    /**
     * Writes the specified Playlist to the given file and broadcasts the result.
     * @param playlist The Playlist instance to write.
     * @param filename The file to write to.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any early exit below falls back to ERROR_SAVING and an error broadcast.
        PlaylistStatus failureStatus = PlaylistStatus.ERROR_SAVING;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save loader replaces the field, so a later cancel or onDestroy sees this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent( );
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace( );
                }
            }
        }
        setStatus(failureStatus);
        broadcastError(filename, null);
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored value is the enum
     * name written by setStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.pelbenia.acd.Audio453107.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name( )));
        return playlistStatus;
    }


    /**
     * Updates the in-memory status that broadcasts use, and persists it with a synchronous commit,
     * so a readStatus call made right afterwards sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.pelbenia.acd.Audio453107.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit( );
            if (editor != null) {
                editor.putString("STATUS", newStatus.name( ));
                editor.commit( );
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the field, so callers set the failure status before calling; the
     * filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String expectedPlaylistId) {
        // Broadcast error to receiver:
        Intent intent = new Intent( );
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name( ));
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (expectedPlaylistId != null)  intent.putExtra(EXTRA_PLAYLIST_ID, expectedPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * A null playlist sends nothing; onHandleIntent only calls this with a non-null one.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent intent = new Intent( );
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist); // mark this as the fresh playlist to operate on for future requests
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /** @param playlist Playlist that has just been expanded.  */
    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent( );
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist); // mark this as the fresh playlist to operate on for future requests
            // Unlike the loaded broadcast, no filename is included.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }


    /* ********************************************************************************************
    Lifecycle callbacks
    */
    @Override
    public void onCreate( ) {
        super.onCreate( );
        // Created before any intent is handled, since every branch of onHandleIntent broadcasts
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy( ) {
        // A save in progress is left to finish; only a running or pending load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning( ) || loader.isPending( )))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning( ) || expander.isPending( )))
            expander.cancel( );
        super.onDestroy( );
    }


    /* ********************************************************************************************
    Getters & Setters:
    ******************************************************************************************** */
    public static String getActionPrefix( ) {
        // Each action and broadcast name is built from this prefix when the class initialises, so
        // changing it renames them all.
        return "com.pelbenia.acd.Audio453107.PlaylistManager.";
    }


    /**
     * Being static, the loaded playlist outlives the service instance that set it and is shared
     * with any caller in the process.
     */
    static Playlist getLoadedPlaylist( ) {
        return loadedPlaylist;
    }


    static void setLoadedPlaylist(final Playlist freshPlaylist) {
        loadedPlaylist = freshPlaylist;
    }


    /* ********************************************************************************************
        Status queries:
    ******************************************************************************************** */
    static boolean isExpanding(final ContextWrapper wrapper) {
        // Reads the persisted status, so the answer reflects the last setStatus call even when the
        // service is not running.
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * LOADING and EXPANDING both count, so callers can avoid starting a new load while either is
     * running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING both count; an expand may end in a save when EXTRA_SAVE_AFTER_EXPANDING
     * is set.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
