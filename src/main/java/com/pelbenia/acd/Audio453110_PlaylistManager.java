/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports results as local broadcasts. Every status change goes through setStatus, which
 * stores it in a field and under "STATUS" in shared preferences, so the static getStatus,
 * isLoading and isSaving can read it from other components. A successful load or expand replaces
 * the static currentPlaylist. A CANCEL intent is caught in onStartCommand on the main thread,
 * which flags the service, cancels any loader or expander and stops it; onHandleIntent checks
 * those flags around each load or expand.
 */
package com.pelbenia.acd;

import static com.pelbenia.acd.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio453110_PlaylistManager extends IntentService {
    /**
     * Static, so the playlist outlives this service instance; it is replaced only after a
     * successful, uncancelled load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile, as are the loader, expander and status fields below.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * A new loader or expander is created per operation, so onStartCommand and onDestroy cancel
     * whichever one the current job is using.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile PlaylistStatus status = UNKNOWN;

    public Audio453110_PlaylistManager() {
        super("Audio453110_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent; a max age of 0 makes loadPlaylist accept the file whatever
     * its timestamp, while an intent without this extra gets the one-day default in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio453110_PlaylistManager.class);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        // The preferences name is the action prefix without its trailing dot, the same file
        // setStatus writes; valueOf throws IllegalArgumentException if the stored string is not a
        // PlaylistStatus name.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.pelbenia.acd.Audio453110.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING is reported by both isLoading and isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Receivers learn the kind of failure from the STATUS extra, not from the action; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens the file with a new loader and reads it only if its age passes the max-age check,
     * returning null with a status for each failure. Example: maxFileAge 86400000 and a file
     * written 90000000 ms ago gives a fileAge above the limit, so the status is STALE and the
     * result null. A loader cancelled during open returns null with the status left at LOADING,
     * and the caller detects the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is captured before open, so the time spent opening is not counted in
                // the file's age.
                long timeNow = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (!this.loader.isCancelled()) {
                    if (this.loader.hasFailed()) {
                        setStatus(ERROR_LOADING);
                        return null;
                    }
                    long fileAge = timeNow - this.loader.timestamp;
                    // A timestamp in the future gives a negative fileAge, which counts as stale
                    // unless maxFileAge is 0 or less.
                    if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge)) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(FRESH);
                        // AudioService is notified on the worker thread, before onHandleIntent
                        // sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR
     * broadcast; otherwise it saves through a new loader wrapping the playlist and broadcasts
     * PLAYLIST_SAVED with the filename. While the status is SAVING, onDestroy leaves this loader
     * uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(SAVED);
                Intent intent = new Intent();
                intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Uses commit, which writes synchronously, so a getStatus call made afterwards from
     * preferences sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, and every broadcast in this class goes
        // through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress, so stopping the
        // service does not cut a save short; a running or pending expander is always cancelled.
        if (!(this.status == SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(LOADING);
                String filename = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME");
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Without the max-age extra, files older than 86400000 ms, one day, are rejected
                // as stale.
                Playlist playlist = loadPlaylist(filename, intent.getLongExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000));
                // Cancellation is checked first, so a cancel racing a successful read still
                // reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null result without a cancel: the status left by loadPlaylist, such as
                    // NOT_FOUND or STALE, travels in the STATUS extra.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS", this.status.name());
                    broadcastIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expands the current playlist from four string-array resources whose ids come
                // from extras; a missing extra gives id 0.
                setStatus(EXPANDING);
                Playlist p = currentPlaylist;
                if (p != null) {
                    String playlistId = p.id;
                    int filesResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving after expansion needs the flag extra set to true and a filename other
                    // than ""; a null filename passes this check, and savePlaylist then rejects it
                    // with ERROR_SAVING.
                    if (!("".equals(filename) || !intent.getBooleanExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist newPlaylist = null;
                    // A cancel that arrived before expansion started ends here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        return;
                    } else if (p != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(p.id, p.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander playlistExpander = this.expander;
                                // carry the source playlist's details over to the expanded one
                                playlistExpander.description = p.description;
                                playlistExpander.author = p.author;
                                playlistExpander.category = p.category;
                                playlistExpander.version = p.version;
                                playlistExpander.ownerClassName = p.ownerClassName;
                                // The expander is built with the source's id and name, so only the
                                // track arrays come from resources.
                                newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The cancel check comes before the null check, so a cancelled expansion
                    // reports CANCELLED_EXPANDING even if it produced a playlist.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(EXPANDED);
                            // AudioService receives the source playlist p, not the expanded one,
                            // and is notified before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(p);
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveAfterExpanding) {
                                // The save runs on the same worker thread, so its SAVING and SAVED
                                // statuses follow EXPANDED, and its own broadcast follows
                                // PLAYLIST_EXPANDED.
                                savePlaylist(newPlaylist, filename);
                                return;
                            }
                            return;
                        }
                        setStatus(ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when there is no current playlist, because every path inside the
                // non-null branch returns.
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(SAVING);
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again and deals with a null playlist or filename.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME"));
            } else {
                (getActionPrefix() + "action.CANCEL").equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here on the main thread instead of waiting in the queue, because
        // onHandleIntent would only see it after the current job finished. The intent is still
        // passed to super, so it is also queued and later reaches onHandleIntent, where it does
        // nothing.
        if (!(intent == null || !(getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf is called after the flag is set and the loader and expander are cancelled,
            // so the running job sees the cancel when it next checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
