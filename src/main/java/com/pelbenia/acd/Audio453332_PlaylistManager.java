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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. It
 * stores each status in shared preferences so other components can read it through getStatus, and
 * it reports results with local broadcasts.
 */
public class Audio453332_PlaylistManager extends IntentService {

   /**
    * This must end with a one-character separator, because SHARED_PREFS_NAME drops the last
    * character.
    */
   public static final String ACTION_PREFIX = "com.pelbenia.acd.Audio453332.PlaylistManager.";

   // name of the shared preferences that hold the manager status
   public static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

   /**
    * The filename extra for the data passed to the playlist manager 
    */
    
   static final String EXTRA_FILENAME = "com.pelbenia.acd.PlaylistManager.extra.FILENAME";
   static final String EXTRA_PLAYLIST_ID = "com.pelbenia.acd.PlaylistManager.extra.PLAYLIST_ID";
   static final String EXTRA_MAX_AGE_MILLISECS = "com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS";
   static final String EXTRA_FILES_RES_ID = "com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = "com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID";
   static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = "com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static final String PLAYLIST_STATUS_NAME = "STATUS";

   /**
    * The number of milliseconds in one day, used as the default
    * max age for PlaylistManager.EXTRA_MAX_AGE_MILLISECS
    */
   static public final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;

   // Manager broadcast action strings
   static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
   /**
    * This broadcast action is used to notify listeners that the current
    * playlist has been loaded.  
    */
   public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX +  "PLAYLIST_LOADED"; 

   /**
    * This broadcast action is used to notify listeners that the current
    * playlist could not be loaded 
    */
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX +  "PLAYLIST_NOT_LOADED";

   /**
    * This broadcast action is used to notify listeners that the current
    * playlist has been expanded 
    */
   public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX +  "PLAYLIST_EXPANDED";
          
   /**
    * This broadcast action is used to notify listeners that the current
    * playlist has been saved 
    */
   public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX +  "PLAYLIST_SAVED";

   /**
    * This broadcast action is used to notify listeners that there was an 
    * error, such as a load or save failure, or a load cancellation 
    */
   public static final String BROADCAST_ERROR = BROADCAST_PREFIX +  "ERROR";

   /**
    * The extra that holds the name of the manager status in the error
    * and playlist-not-loaded broadcasts.
    */
    
   public static final String EXTRA_STATUS = "com.pelbenia.acd.PlaylistManager.extra.STATUS";

   /**
    * These are volatile because the worker thread replaces them while onStartCommand and onDestroy
    * read them on the main thread to cancel.
    */
   private volatile Playlist.PlaylistLoader loader;

   private volatile Playlist.PlaylistExpander expander;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * This is static so the playlist outlives each service instance; it is replaced only by a
    * successful load or expand.
    */
   static private Playlist currentPlaylist;
   /**
    * Only set, never cleared, in this class, so once a CANCEL arrives every later LOAD or EXPAND
    * on this instance reports cancellation.
    */
   private volatile boolean cancelled;

   private LocalBroadcastManager broadcastManager;

   // PlaylistManager action strings
   static final String ACTION_PREFIX2 = ACTION_PREFIX + "action.";
   /**
    * Used to load a new playlist. It has the following extras:
    *    PlaylistManager.EXTRA_FILENAME - the file name of the playlist file. If the 
    *       filename is empty or null then the file is not loaded and the
    *       current playlist is left unchanged.
    *    PlaylistManager.EXTRA_MAX_AGE_MILLISECS - the maximum age in milliseconds
    *       of the playlist. A value of zero (0) causes the playlist to be loaded
    *       regardless of its age. The default value is PlaylistManager.MILLISECS_IN_DAY
    *       (one day)
    */
   public static final String ACTION_LOAD = ACTION_PREFIX2 + "LOAD";
   
   /**
    * A max age of 0 makes loadPlaylist skip the freshness check, so the file is read whatever its
    * timestamp.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent result = new Intent(ACTION_LOAD, null, 
            context, Audio453332_PlaylistManager.class);
      result.putExtra(EXTRA_FILENAME, filename);
      
      // get PlaylistManager loader to always load file
      result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return result;
   }

   /**
    * Used to expand the current playlist with tracks from string array
    * resources. Its extras name the resources and, if
    * EXTRA_SAVE_AFTER_EXPANDING is set, the file to save the result to.
    */
   public static final String ACTION_EXPAND = ACTION_PREFIX2 + "EXPAND";
   
   /**
    * Used to save the current playlist. Doesn't do the save if 
    * there is no current playlist. IT has the following extras:
    *    PlaylistManager.EXTRA_FILENAME - the file name of the playlist file. If the 
    *       filename is empty or null then the file is not saved.
    */
   public static final String ACTION_SAVE = ACTION_PREFIX2 + "SAVE";
   
   /**
    * Used to cancel a load or save in progress
    */
   public static final String ACTION_CANCEL = ACTION_PREFIX2 + "CANCEL";
   
   // end PlaylistManager action strings

   public Audio453332_PlaylistManager() {
      super("Audio453332_PlaylistManager");
   }

   /**
    * Returns null when the file is cancelled, failed, stale, missing or unreadable. A cancelled
    * loader sets no status, so the status stays LOADING as the caller set it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
      Playlist result = null;
      // The loader is stored in the field before open so that onStartCommand or onDestroy can
      // cancel it mid-read.
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // Taken before open, so the age is measured from the start of the request.
            long now = System.currentTimeMillis();
            loader.open(this, filename);
               // make sure the file is fresh enough to use. If the max age is
               // zero (0) then the file is always loaded.
            boolean isFresh = true;
            if (!loader.isCancelled())  {
               if (!loader.hasFailed()) {
                  long age = now - loader.timestamp;
                  if (maxAgeMillisecs > 0) {
                     // With a max age of 86,400,000 and a file stamped two days ago, the age is
                     // 172,800,000 and the file is stale. A negative age, from a future timestamp,
                     // is also stale.
                     isFresh = age >= 0 && age <= maxAgeMillisecs;
                  }   
                  // A stale file is never read, so the caller gets null and broadcasts NOT_LOADED
                  // with status STALE.
                  if (isFresh)
                     result = loader.readPlaylist(this);

                  setStatus(isFresh ? PlaylistStatus.FRESH : PlaylistStatus.STALE);
                  if (isFresh)
                     AudioService.onPlaylistLoaded(result);
               }
               else
                  setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException and must be caught first;
            // reversing the catches does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return result;
   }

   /**
    * @return the current PlaylistManager state, as saved in the shared
    *       preferences.
    */
   static PlaylistStatus getStatus(ContextWrapper context) {
      // Returns UNKNOWN when nothing is stored. A stored string that is not a PlaylistStatus name
      // makes valueOf throw IllegalArgumentException.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
    
      SharedPreferences prefs = context.getSharedPreferences(
            SHARED_PREFS_NAME, 0);
      if (prefs != null && prefs.contains(PLAYLIST_STATUS_NAME)) {
         result = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_NAME,
               PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }
   
   /**
    * @return whether the current playlist is expanding
    */
   static boolean isExpanding(ContextWrapper context) {
      // This reflects the last persisted status, not the in-memory field of a running instance.
      return getStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * @return whether the current playlist is in the act of loading or
    *       expanding
    */
   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.LOADING || 
               status == PlaylistStatus.EXPANDING;
   }
   
   /**
    * @return whether the current playlist is in the act of saving or
    *       expanding
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = getStatus(context);
      return status == PlaylistStatus.SAVING || 
               status == PlaylistStatus.EXPANDING;
   }

   static public String getActionPrefix() {
      return ACTION_PREFIX;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }
   
   /**
    * @param playlist sets the startup playlist 
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
    * error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean isSaved = false;
      if (playlist != null && filename != null && !"".equals(filename)) {
         // SAVING must be set before writing, because onDestroy skips cancelling the loader while
         // the status is SAVING.
         setStatus(PlaylistStatus.SAVING);

         loader = new Playlist.PlaylistLoader(playlist);
         if (loader == null)
            return;
         try {
            loader.save(this, filename);
            isSaved = true;
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
         }
         catch (IOException e) {
            e.printStackTrace();
         }
      }

      if (!isSaved) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Sets and saves the status for the caller
    */
   private void setStatus(PlaylistStatus status) {
      // The field is updated first because broadcastError and the NOT_LOADED broadcast read
      // status.name().
      this.status = status;
      
      SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
      if (prefs != null) {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null){
            edit.putString(PLAYLIST_STATUS_NAME, status.name());
            // commit writes synchronously, which is acceptable because every caller runs on the
            // worker thread; getStatus sees the value once this returns.
            edit.commit();
         }
      }
   }
   
   /**
    * broadcast the conditions that prevented the current playlist from
    * being loaded, saved or expanded
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The broadcast carries the current status, so callers must call setStatus before
      // broadcastError.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
            
      // Every broadcast needs this, and onHandleIntent only runs after onCreate.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A save in progress is left to finish; only pending or running loads and expansions are
      // cancelled.
      if (status != PlaylistStatus.SAVING) {
         if (loader != null) {
            if (loader.isPending() || loader.isRunning()) {
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
         }   
      }

      if (expander != null) {
         if (expander.isPending() || expander.isRunning()) {
            expander.cancel();
         }   
      }
      
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent actionIntent) {
      if (actionIntent != null) {
         final String action = actionIntent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = 
                  actionIntent.getStringExtra(EXTRA_FILENAME);

            // The default is one day when the extra is absent; createLoadIntent passes 0 instead.
            long maxAgeMillisecs =
                  actionIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_IN_DAY);
   
            if (filename == null || "".equals(filename)) {
               // don't kick off a load thread yet. Instead notify the main
               // activity that there was an error in the load request
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
   
               // Any cancel flag wins over a loaded playlist, and currentPlaylist is then left
               // unchanged.
               if (cancelled || (loader != null && loader.isCancelled()) 
                        || (expander != null && expander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null) {
                  if (playlist != null) {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else {
                  // This covers stale, not-found, I/O-error and failed loads; EXTRA_STATUS tells
                  // them apart.
                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                  broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                  broadcastManager.sendBroadcast(broadcastIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist processedPl = null;
            // A local copy keeps one source reference for the whole expansion even if the static
            // field is replaced.
            Playlist sourcePl = currentPlaylist;

            // expand the current playlist with the tracks listed in the
            // string array resources named by the extras
            if (sourcePl != null) {
               String playlistName = sourcePl.id;
               // A missing extra yields id 0, for which getStringArray throws
               // Resources.NotFoundException.
               int filesResId = actionIntent.getIntExtra(
                     EXTRA_FILES_RES_ID, 0);
               int titlesResId = actionIntent.getIntExtra(
                     EXTRA_TITLES_RES_ID, 0);
               int descrResId = actionIntent.getIntExtra(
                     EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = actionIntent.getIntExtra(
                     EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = 
                     actionIntent.getStringExtra(EXTRA_FILENAME); 
               // A null filename passes this test, and savePlaylist then rejects it with
               // ERROR_SAVING.
               boolean saveAfterExpanding =
                     !"".equals(filename) && 
                     actionIntent.getBooleanExtra(
                           EXTRA_SAVE_AFTER_EXPANDING, 
                           false);
               
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, sourcePl.id);
                  return;
               }
               else if (sourcePl != null) {
                  Resources res = getResources();
                  if (res != null) {
                     expander = new Playlist.PlaylistExpander(
                           sourcePl.id, sourcePl.name);
                     if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions =
                                 res.getStringArray(descrResId);
                        String[] trackTypes = 
                                 res.getStringArray(trackTypesResId);
                        // Carries the source playlist's header, flags, options and extras over to
                        // the expanded playlist.
                        expander.header  = sourcePl.header;
                        expander.flags = sourcePl.flags;
                        expander.options = sourcePl.options;
                        expander.extras = sourcePl.extras;
                        expander.ownerClassName = sourcePl.ownerClassName;
                        processedPl = expander.
                              expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
   
               if (expander != null && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistName);
               }
               else if (processedPl != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(sourcePl);
   
                  if (processedPl != null) {
                     // notify listeners that the playlist was expanded
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = processedPl;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, processedPl.id);
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
   
                  // The save runs after the EXPANDED broadcast, so listeners see EXPANDED first
                  // and then SAVED or an error.
                  if (saveAfterExpanding)
                     savePlaylist(processedPl, filename);
               }
               else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistName);
               }
            }
            else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action)) {
            // With no current playlist, savePlaylist moves this straight to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = 
                  actionIntent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action)) { 
            // cancelling is handled in onStartCommand
         }
      }
   }
 
   /**
    * Cancel is handled here on the main thread, because onHandleIntent would only reach a queued
    * CANCEL after the work it is meant to stop.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         String action = intent.getAction();
         if (Audio453332_PlaylistManager.ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      
      // The super call still queues the CANCEL intent, which onHandleIntent ignores.
      return super.onStartCommand(intent, flags, startId);
   }

}
