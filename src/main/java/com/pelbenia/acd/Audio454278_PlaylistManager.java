/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread.
 * It hands the file work to Playlist.PlaylistLoader and the expansion to
 * Playlist.PlaylistExpander, and reports each outcome as a local broadcast: loaded, not loaded,
 * expanded, saved or error. Every status change goes through setStatus, which keeps it in a
 * volatile field and also persists it to shared preferences, so the static readStatus and is…
 * helpers can query it from elsewhere. The current playlist lives in a static field. Load and
 * expand replace it, while save and expand read it, so an expand needs a prior load or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * service and cancels the active loader or expander; onHandleIntent checks these signals once the
 * work returns.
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

/**
 * An {@link IntentService} subclass for dealing with the loading & saving of 
 * playlists & the creation of expanded playlists in a background thread.  
 * 
 * Results, cancels and errors are reported with local broadcast intents.
 */
public class Audio454278_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances because it is static. It is replaced only by a successful load, a
	 * successful expand or setCurrentPlaylist, and it is read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Holds the last value passed to setStatus. Broadcasts carry its name, and onDestroy reads it
	 * to decide whether to leave the loader alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save. It is volatile so onStartCommand and onDestroy
	 * on the main thread see what the worker assigned.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Holds the expander of the latest EXPAND, kept so a CANCEL or onDestroy can cancel it while
	 * expand is running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Created in onCreate. Every broadcast goes through it, so only receivers registered with
	 * LocalBroadcastManager in this process get them.
	 */
	private LocalBroadcastManager broadcastManager;
    
    public Audio454278_PlaylistManager() {
        super("Audio454278_PlaylistManager");
    }
    
    /**
     * Creates an intent that loads the given playlist file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
    	Intent result = new Intent(
    		  "com.pelbenia.acd.Audio454278.PlaylistManager.action.LOAD",
    		  null, context, Audio454278_PlaylistManager.class);
        result.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies it when
        // maxAgeMillisecs > 0.
        result.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Otherwise it turns the enum name written by
     * setStatus back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = 
        		context.getSharedPreferences("com.pelbenia.acd.Audio454278.PlaylistManager", 0);
        if (settings != null) {
        	if (settings.contains("STATUS")) {
        		String statusString = 
        				settings.getString(
        						"STATUS", 
        						PlaylistStatus.UNKNOWN.name());
        		result = PlaylistStatus.valueOf(statusString);
        	}
        }
        return result;
    }
    
    /**
     * The shown action and broadcast strings (…action.LOAD, …broadcast.ERROR and so on) all start
     * with this prefix. The extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.pelbenia.acd.Audio454278.PlaylistManager.";
	}
    
    /**
     * Only swaps the static playlist that SAVE and EXPAND read. It sets no status and sends no
     * broadcast.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone; in other states a running or pending loader is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
	        if (loader != null) {
	        	if (loader.isRunning() || loader.isPending()) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        }
        }
        // Unlike the loader, the expander is cancelled whatever the status is, and this is done
        // through cancel() rather than by setting a state.
        if (expander != null) {
        	if (expander.isRunning() || expander.isPending()) {
        		expander.cancel();
        	}
        }
        super.onDestroy();
    }
    
	@Override
    protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching the status.
        if (intent == null) {
        	return;
        }
        else {
            final String action = intent.getAction();
            
            if ("com.pelbenia.acd.Audio454278.PlaylistManager.action.LOAD".equals(action)) {
            	// The status becomes LOADING before the filename is checked, so an empty name goes
            	// LOADING then ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME");
            	// Defaults to one day
            	long maxAgeMillisecs = 
            			intent.getLongExtra(
            					"com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            					86400000L);
            	Playlist loadedPlaylist = null;
        	    // Null and "" are both treated as missing. For null, the error broadcast carries
        	    // no FILENAME extra.
        	    if (filename != null && !"".equals(filename)) {
        	    	loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
        	    }
        	    else {
        	       	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
        	    }

    	    	// Any of three signals means the load was cancelled: the service flag, the
    	    	// loader's state or the expander's state. That gives CANCELLED_LOADING even when a
    	    	// playlist was read, and currentPlaylist then stays unchanged.
    	    	if (!cancelled && 
    	    		    (loader == null || !loader.isCancelled()) && 
    	    			(expander == null || !expander.isCancelled())) {
    	    	    if (loadedPlaylist != null) {
    	    	    	if (loadedPlaylist != null) {
		    	    		Intent loadedIntent = new Intent();
				    		loadedIntent.setAction("com.pelbenia.acd.Audio454278.PlaylistManager.broadcast.PLAYLIST_LOADED");
				    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	    		// Assigned before the broadcast so that receivers calling
		    	    		// getCurrentPlaylist see the new playlist.
		    	    		currentPlaylist = loadedPlaylist;
					    	loadedIntent.putExtra(
					    			"com.pelbenia.acd.PlaylistManager.extra.FILENAME",
					    			filename);
					    	loadedIntent.putExtra(
					    			"com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID", 
					    			loadedPlaylist.id);
					    	broadcastManager.sendBroadcast(loadedIntent);
    	    	    	}
    	    	    }
    	    	    else {
    	    	    	Intent loadedIntent = new Intent();
			    		loadedIntent.setAction("com.pelbenia.acd.Audio454278.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
			    		// or still LOADING when the loader reported a cancel.
			    		loadedIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS", status.name());
				    	loadedIntent.putExtra(
				    			"com.pelbenia.acd.PlaylistManager.extra.FILENAME",
				    			filename);
				    	broadcastManager.sendBroadcast(loadedIntent);
    	    	    }
    	    	    return;
    	    	}
    	    	else {
    	    		// Overwrites whatever status loadPlaylist left, so the error broadcast reports
    	    		// CANCELLED_LOADING with the filename.
    	    		setStatus(PlaylistStatus.CANCELLED_LOADING);
    	        	broadcastError(filename, null);
        	    	return;
    	    	}
            }
            else if ("com.pelbenia.acd.Audio454278.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String fileName = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME");
            	// Saves the static current playlist. savePlaylist reports ERROR_SAVING if the
            	// playlist or the filename is missing.
            	savePlaylist(currentPlaylist, fileName);
            }
            else if ("com.pelbenia.acd.Audio454278.PlaylistManager.action.EXPAND".equals(action)) {
            	Playlist expanded = null;
            	String filename = "";
            	boolean save = false;
            	int filesResId = 0, titlesResId = 0, descriptionsResId = 0;
            	int trackTypesResId = 0;
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	// Taken as a snapshot, so a setCurrentPlaylist during expansion does not change
            	// what this call expands or reports.
            	Playlist playlist = currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		// With no playlist there is neither a filename nor an id to attach to the
            		// error.
            		broadcastError(null, null);
            		return;
            	}
            	String playlistId = playlist.id;
				// Each resource id falls back to 0 when the extra is absent.
				filesResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME");
				// "".equals(null) is false, so a null filename with the flag set still gives save
				// = true. savePlaylist then rejects it and reports ERROR_SAVING.
				save = !"".equals(filename) && 
					intent.getBooleanExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	
            	// Before expansion starts, only the service flag is checked, because no expander
            	// exists yet for this request.
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
            	}
            	else {
            		Resources resources = getResources();
            		if (resources != null) {
	            		// Stored in the field so a CANCEL or onDestroy can reach it mid-expansion.
	            		// The id and name come through the constructor, and the duration and dates
	            		// are copied just below.
	            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	            		if (expander != null) {
			            	String[] files = 
			            			resources.getStringArray(filesResId);
			            	String[] titles = 
			            			resources.getStringArray(titlesResId);
			            	String[] descriptions = 
			            			resources.getStringArray(descriptionsResId);
			            	String[] track_types = 
			            			resources.getStringArray(trackTypesResId);
			            	expander.duration = playlist.duration;
			            	expander.dateCreated = playlist.dateCreated; 
			            	expander.dateLoaded = playlist.dateLoaded;
			            	expander.dateModified = playlist.dateModified;
			            	expander.ownerClassName = playlist.ownerClassName;
	            			// expand runs on this worker thread, and build() produces the new
	            			// playlist.
	            			expanded =
	            					expander.expand(files, titles, descriptions, track_types).build();
	            		}
	            	}
            	}
            	
            	// Checked after expand returns, so a cancel during expansion discards even a built
            	// playlist and reports it with the source playlist's id.
            	if (expander != null && expander.isCancelled()) {
    	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    	        	broadcastError(null, playlistId);
        	    	return;
            	}
            	
            	// Also covers getResources() returning null, since expanded then stays null.
            	if (expanded == null) {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        	broadcastError(null, playlistId);
		        	return;
	        	}

            	if (expanded != null) {
            		setStatus(PlaylistStatus.EXPANDED);
		    		// AudioService receives the source snapshot, not the expanded playlist.
		    		AudioService.onPlaylistExpanded(playlist);
            		
    		    	if (expanded != null) {
		    	    	Intent loadedIntent = new Intent();
			    		loadedIntent.setAction("com.pelbenia.acd.Audio454278.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    		loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    		// Replaced before the PLAYLIST_EXPANDED broadcast, so receivers can fetch
			    		// the expanded playlist by getCurrentPlaylist.
			    		currentPlaylist = expanded;
				    	loadedIntent.putExtra(
				    			"com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID", 
				    			expanded.id);
				    	broadcastManager.sendBroadcast(loadedIntent);
    		    	}

            		// Runs after the broadcast, so the status moves from EXPANDED through SAVING
            		// to SAVED or ERROR_SAVING.
            		if (save) {
		            	this.savePlaylist(
    	    				expanded,
    	    				filename);
            		}
            	}
            	return;
            }
            else if ("com.pelbenia.acd.Audio454278.PlaylistManager.action.CANCEL".equals(action)) {
            	// Handled in onStartCommand
            }
        }
        
        return;
	}

	/**
	 * Writes the playlist through a loader that wraps it, which is stored in the loader field;
	 * onDestroy then skips cancelling it while the status is SAVING. On success it sets SAVED,
	 * broadcasts PLAYLIST_SAVED with the filename, and returns before the error tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
		    setStatus(PlaylistStatus.SAVING);
        	loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
    	    	Intent savedIntent = new Intent();
	    		savedIntent.setAction(
	    				"com.pelbenia.acd.Audio454278.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	savedIntent.putExtra(
		    			"com.pelbenia.acd.PlaylistManager.extra.FILENAME",
		    			filename);
		    	broadcastManager.sendBroadcast(savedIntent);
		    	return;
            }
            catch (IOException ioe) {
            	ioe.printStackTrace();
            }
		}
	    // Reached when an argument is null or empty or when save threw an IOException.
	    setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}

	/**
	 * Returns the playlist only when the file opens, is neither failed nor cancelled, and is young
	 * enough. Otherwise it returns null with the status set to ERROR_LOADING, STALE or NOT_FOUND,
	 * or still LOADING after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
            try {
            	// Read before open so that the time spent opening does not count toward the age.
            	long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancel returns null without changing the status; the caller decides what to
                // report.
                if (loader.isCancelled() || loader.hasFailed()) {
                    return result;  
                }
                long then = loader.timestamp;
                long ageMillisecs = now - then;
                // For example, with a max of 86400000 and a timestamp 90000000 ms ago, the age
                // exceeds the max and the result is STALE. A timestamp in the future gives a
                // negative age, which is also STALE. A max of 0 or less skips the check.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                    // Too old 
            		setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.readPlaylist(this);
               	// FRESH is set only after readPlaylist has returned.
               	setStatus(PlaylistStatus.FRESH);
        		// AudioService is told on the worker thread, before onHandleIntent broadcasts
        		// PLAYLIST_LOADED.
        		AudioService.onPlaylistLoaded(result);
            }
            catch (FileNotFoundException fnfe) {
            	// Don't print the exception 
        		setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
            	// FileNotFoundException is an IOException, so it must be caught first to get
            	// NOT_FOUND instead of ERROR_LOADING.
            	ioe.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_LOADING);
            }
    	}
    	return result;
	}

	/**
	 * The volatile field is updated first and then persisted. commit() writes synchronously, so
	 * readStatus in other components sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences settings = 
        		this.getSharedPreferences("com.pelbenia.acd.Audio454278.PlaylistManager", 0);
        if (settings != null) {
        	SharedPreferences.Editor editor = settings.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
        }
	}
	
	/**
	 * The current status name is always attached, so each caller sets the status first. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(
				"com.pelbenia.acd.Audio454278.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	errorIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	errorIntent.putExtra("com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Stays null until a load, an expand or setCurrentPlaylist assigns it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * This and the two helpers below read the persisted status rather than the field, so they work
	 * from outside the service. For example, a stored LOADING makes isLoadingOrExpanding true and
	 * isSavingOrExpanding false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
        		status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
        		status == PlaylistStatus.EXPANDING);
	}
	
    // Used to cancel this service
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each start request arrives, so a CANCEL takes effect while
    	// onHandleIntent is still busy with an earlier request. The loader is stopped by setting
    	// its state directly and the expander through cancel(), and then the service stops itself.
    	if (intent != null) {
            final String action = intent.getAction();
            if ("com.pelbenia.acd.Audio454278.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	this.stopSelf();
            }
    	}
    	// The intent, CANCEL included, is still queued to onHandleIntent, which does nothing for
    	// CANCEL.
    	return super.onStartCommand(intent, flags, startId);
    }
}
