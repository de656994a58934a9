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
 * The PlaylistAdapter calls back into this activity through onItemClick and
 * onCreateTrackContextMenu, and every control button in the music bar routes its clicks to
 * onClick.
 */
public class Audio454288 extends AndromoActivity implements
					View.OnClickListener,
					PlaylistAdapter.OnItemClickListener,
					PlaylistAdapter.TrackContextMenuListener {

	private static boolean defaultFlag = true;

   /** Parent activity chain checker */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /** Contextual color */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; updatePlayerUi
     * compares it with the no_track string to decide whether the service's now-playing text may
     * replace it, and it survives recreation through the saved instance state.
     */
    private String statusText;

    // Audio service

    /** Audio service connection */
    private AudioService audioService;

    /** Audio service receiver */
    private AudioServiceReceiver audioReceiver;

    /** Audio cache service */
    private boolean cacheBound;

    /** Audio cache service connection */
    private AudioCacheService cacheService;

    /** Ringtone receiver */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Playlist manager receiver */
    private PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager */
    private LocalBroadcastManager localBroadcast;

    /**
     * Cancelled and cleared in onStop so a running cache refresh does not outlive the started
     * state.
     */
    private CacheRefreshTask cacheTask;

    // Track info

    /** Track info dialog view */
    private View trackInfoView;

    /** Track info dialog scroll position, for orientation change */
    int trackInfoScrollY;

    /** Track title, for orientation change */
    String trackTitle;

    /** Track album, for orientation change */
    String trackAlbum;

    /** Track artist, for orientation change */
    String trackArtist;

    /** Track year, for orientation change */
    String trackYear;

    /** Shoutcast metadata, for orientation change */
    String trackShoutcast;

    /** Track description, for orientation change */
    String trackDescription;

    /**
     * Item whose track info is being fetched for the progress dialog; it is saved as a parcelable
     * so that, after recreation, onCreate treats track info as pending, and showTrackInfo clears
     * it once the result is ready.
     */
    AudioItem trackInfoItem;

    /**
     * Running background fetch for the track info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Locator whose metadata fetch failed before; shouldFetchMetadata refuses to fetch it again,
     * and it is saved across recreation under its own key. Marked volatile so a value written on
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /** Track info dialog is showing */
    boolean showingTrackInfo;

    /** <code>true</code> if playlist is expandable */
    private boolean playlistExpandable;

    /** If <code>true</code>, start track index 0 when audio service is bound */
    private boolean startPending;

    /** <code>true</code> while the activity is retained across a configuration change */
    private boolean retainingInstance;

    /** Resource id of the app name, used for the default share text */
    int appNameResId = -1;

    /** Permission request code */
    private int permissionRequestCode = -1;

    /** Track position the pending permission request is for */
    private int pendingSoundType = -1;

    /** Download ringtone menu enabled */
    private boolean ringtoneMenuEnabled = true;

    /** Download notification menu enabled */
    private boolean notificationMenuEnabled = true;

    /** Download alarm menu enabled */
    private boolean alarmMenuEnabled = true;

    /** Share track context menu enabled */
    private boolean shareMenuEnabled = true;

    /** Share action enabled */
    private boolean shareActionEnabled = true;

    /** <code>true</code> if refresh action is needed (playlist is expandable) */
    private boolean refreshNeeded;

    /** Refresh menu item */
    private MenuItem refreshItem;

    /** <code>true</code> if the refresh progress should be shown once the action is ready */
    private boolean progressStarted;

    /** Toast; reuse to avoid showing next toast before previous one expires */
    private Toast toast = null;

    /** Color used for active play buttons */
    private int activeColor = 0xdfffffff;

    /** Color used for inactive play buttons */
    private int inactiveColor = 0xdfffffff;

    /** <code>true</code> if audio service was bound to this activity */
    private boolean serviceBound = false;

    /** <code>true</code> when binding audio service */
    private boolean serviceBinding = false;

    /** The user's streaming preference */
    private PlayerType streamType = PlayerType.STREAM;

    /** The playlist shown by this activity */
    private Playlist playlist;

    /** Track index to auto-play after audio service bound */
    private int autoPlayTrack = -1;

    // Layout manager

    /** Layout manager */
    protected LinearLayoutManager layoutManager;

    /** Cache loader */
    private CacheBinding cacheLoader;

    /** Handler */
    private final Handler handler = new Handler();

    // Playlist and track list views

    /** Track list */
    protected RecyclerView trackList;

    /** Track title */
    private TextView titleView;

    // Time views

    /** Progress bar */
    private SeekBar progressBar;

    /** Time view */
    private TextView currentTimeView;

    /** Duration view */
    private TextView totalTimeView;

    // Controls

    /** Play button */
    private ImageButton playButton;

    /** Pause button */
    private ImageButton pauseButton;

    /**
     * Supplies the layout that the base activity inflates for this screen.
     */
    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    // Platform
    private int lastRotation = -1;

    // Audio service connection

    /** Defines callbacks for the connection to the player service */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs on the main thread once bindService succeeds; it publishes the service, refreshes
        // the UI and then reconciles the service's playlist with this activity's playlist before
        // handling any pending auto-play.
        @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and set audio service instance
            final ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service; the result may be null, which is why
            // each later use of audioService below is guarded.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist merge, so the UI first reflects whatever the service is
            // playing at connect time; it is refreshed again indirectly by playTrack if auto-play
            // starts a track.
            updatePlayerUi();
        	if (audioService != null) {
	        	// A paused track from this playlist shows its time blinking immediately after
	        	// reconnecting, matching what the Paused broadcast would do.
	        	if (isPlayingPlaylist()) {
	        		if (audioService.getState() == AudioService.PlaybackState.Paused) {
	        			startBlink();
	        		}
	        	}
        	}
        	// Merging needs both a playlist and a service; if the playlist has not arrived from
        	// the manager yet, the merge happens later in PlaylistManagerReceiver instead.
        	if (playlist != null && audioService != null) {
                final Playlist newList = audioService.getPlaylist();
                // A non-empty service playlist means playback was already set up, possibly by an
                // earlier instance of this activity or by another screen.
                if (newList != null && newList.size() != 0) {
                	// The service is already running
                	// If it belongs to the same playlist as the one in this activity,
                	// use the service playlist as our current playlist
                	if (playlist.isSamePlaylist(newList)) {
        	            // Adopting the service's own instance keeps the current index, shuffle
        	            // order and player state that the service is already using, so the list
        	            // highlights the track that is actually playing.
        	            playlist = newList;
        	            audioService.retryCount = 0;
        	            // Retry counting restarts and auto-play is switched off so that connecting
        	            // does not by itself start playback.
        	            audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                	}
                } else {
    	        	// The service just started
    	            audioService.setPlaylist(playlist);
    	            audioService.retryCount = 0;
    	        	audioService.setAutoPlay(false);
                }
	        	// An explicit AutoPlayTrack index from the launching intent wins over
	        	// startPending; both are cleared after use so a later reconnection does not start
	        	// the track again. Example: AutoPlayTrack 3 plays index 3, then autoPlayTrack
	        	// becomes -1.
	        	if (autoPlayTrack >= 0) {
	                playTrack(autoPlayTrack);
	        		autoPlayTrack = -1;
	        		startPending = false;
	        	} else if (startPending) {
	        		playTrack(0);
	        		startPending = false;
	        	}
        	}
            // Shuffle and repeat icons are refreshed from preferences, which may differ from the
            // service's values until they are pushed again.
            updateModeIcons();
        }

        @Override
		public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /** Defines callbacks for the connection to the cache service */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and set cache service instance
            final ServiceBinder binder = (ServiceBinder)service;
            // The cache service is published only through this connection, so code that uses
            // cacheService must expect null until the bind completes and after onStop.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The cache service is first asked to merge the named shared cache file and then given
            // this activity's own file name as its current file; the order of these two calls is
            // kept as written.
            cacheService.mergeFile("audio_cache.dat");
            cacheService.setCurrentFile("Audio454288_cache.dat");
        }

        @Override
		public final void onServiceDisconnected(ComponentName className) {
            // Clearing cacheLoader here drops the loader that depended on the connection that just
            // went away.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // Progress bar updating

    /** Blinks the current time while paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick of the blink timer flips the current time between visible and invisible, so
        // the text blinks at the timer's period while paused; resetBlink stops the timer and
        // forces it visible again.
        @Override
		public final void run() {
        	if (currentTimeView != null) {
	        	currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	        	blinkVisible = !blinkVisible;
        	}
        }
    });

    /** Blink visible flag */
    private boolean blinkVisible = false;

    /** 1-second progress bar updater */
    private Runnable progressUpdater = new Runnable() {
        // Self-rescheduling updater: it redraws the seek bar and current time, then posts itself
        // again one second later only while the service reports playing, so pausing or stopping
        // ends the chain on the next tick.
        @Override
		public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
	                // Show the progress
	            	final int position = audioService.getPosition();
		            // A position of -1 means the service has no position to report, so the label
		            // shows 0:00 instead of formatting -1.
		            if (position != -1) {
		            	// Set the progress bar's progress
		            	progressBar.setProgress(position);
		            	// Set the progress bar's time
		            	setCurrentTimeText(TimeFormatter.format(position));
		            } else {
		            	// Set the progress bar's progress
		            	progressBar.setProgress(position);
		            	// Set the progress bar's time
		            	setCurrentTimeText("0:00");
		            }
		            // Posting on the progress bar ties the callback to that view; the chain is
		            // restarted by updatePlayerUi when playback resumes.
		            if (audioService.isPlaying()) {
		            	progressBar.postDelayed(progressUpdater, 1000);
		            }
                }
            }
        }
    };

    /**
     * Build the "listening to" text for sharing an item
     */
    private String getShareText(final AudioItem item) {
        // Builds the share text for an item; an empty result means nothing usable was found and
        // callers substitute a message with the app name.
        String text = "";
        if (item != null) {
            String title = item.title;
            // A missing or empty title skips all metadata and falls through to the uri-only
            // branch.
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details in parentheses are added only when at least one of artist, album or year
                // is present; a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // Artist first, then album and year separated by commas. Example: title Song,
                    // artist A, no album, year 2001 gives "Song (A, 2001)".
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For items that are URLs the uri is appended after a space so the shared text
                // points at the stream; other items share only the title text.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // Without a title the uri alone is used, if there is one; otherwise the text stays
                // empty.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // An empty text is returned as it is.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * First stage of setting a sound after write-settings access is settled: type is the action
     * code 1, 2 or 3 (ringtone, notification, alarm) and soundType is the track position. Both are
     * stored in fields because the permission result arrives later in onRequestPermissionsResult,
     * which reads pendingSoundType and uses type as the request code.
     */
    private void requestWriteAndSetSound(final int type, final int soundType) {
        this.permissionRequestCode = type;
        this.pendingSoundType = soundType;
        // Storage write permission is checked first; only when it is missing does a rationale
        // dialog or a system request follow.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog uses one listener for both buttons, so the switch on which
                // decides: OK asks the system for the permission with the stored request code,
                // while Cancel, any other button and cancelling the dialog clear the pending
                // request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
        				new DialogInterface.OnClickListener() {
        					@Override
							public final void onClick(DialogInterface dialog, int which) {
        						switch (which) {
        							case DialogInterface.BUTTON_POSITIVE: {
        		                        // Show dialog requesting permission
        		                        ActivityCompat.requestPermissions(Audio454288.this,
        		                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        		                                permissionRequestCode);
        								break;
        							}
        							case DialogInterface.BUTTON_NEGATIVE: {
        								// Resetting both fields marks that no sound request is
        								// waiting, which onActivityResult relies on.
        								permissionRequestCode = -1;
        		        		        pendingSoundType = -1;
        								break;
        							}
        							default: {
        		        		        permissionRequestCode = -1;
        								pendingSoundType = -1;
        							}
        						}
        					}
        				},
                        new DialogInterface.OnCancelListener() {
        					@Override
							public final void onCancel(DialogInterface dialog) {
        						permissionRequestCode = -1;
        						pendingSoundType = -1;
        					}
        				}
    	        );
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // Permission has already been granted
        	switch (type) {
    			// Permission is already granted, so the action code is mapped to the
    			// RingtoneManager type and the sound is set immediately.
    			case 1: {
			        setAsSound(soundType, RingtoneManager.TYPE_RINGTONE);
			        break;
    			}
    			case 2: {
			        setAsSound(soundType, RingtoneManager.TYPE_NOTIFICATION);
			        break;
    			}
    			case 3: {
    		        setAsSound(soundType, RingtoneManager.TYPE_ALARM);
    		        break;
    			}
        	}
        	// The request finished synchronously, so nothing remains pending.
        	permissionRequestCode = -1;
			pendingSoundType = -1;
        }
    }

    /**
     * Asks Audio454288_PlaylistManager to load a saved playlist
     */
    private void loadPlaylist(final long maxAge) {
        // Starts the manager service with a LOAD action for this activity's saved playlist file;
        // maxAge is in milliseconds (86400000 is 24 hours, 0 in onCreate while track info is
        // restored). The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent iLoad = new Intent("com.pelbenia.acd.Audio454288.PlaylistManager.action.LOAD",
        		null, this, Audio454288_PlaylistManager.class);
        iLoad.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio454288_playlist.json");
        iLoad.putExtra("com.pelbenia.acd.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(iLoad);
    }

    /**
     * Fill the track info fields from an item and its Shoutcast metadata
     */
    private void setTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // Fills the fields that onPrepareDialog shows in the track info dialog; artist, album and
        // year are always cleared here, so those sections stay hidden for items described through
        // this method.
        final String shoutcastText;
        // Metadata text is built only when metadata is present and is not the empty value;
        // otherwise the title is the item's own title and the metadata section is hidden.
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            final String newline = System.getProperty("line.separator");
            // A non-empty song title from the stream is put two lines below the item title.
            // Example: item "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
            trackTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle() : item.title;
            // Five lines: online or offline depending on whether status is non-zero, current and
            // unique listeners, peak listeners, maximum listeners and bitrate, each formatted
            // through a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners,
                            metadata.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        // The description is taken as-is; a null or empty one hides the description section.
        trackDescription = item.description;
    }

    /**
     * Show the track info dialog for an item
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The fetching progress dialog is removed before the info dialog is shown, and
                    // the scroll position is reset for a new item.
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /**
     * Asks Audio454288_PlaylistManager to expand the playlist
     */
    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays; the manager's current
        // playlist is first set to an empty builder carrying this activity's id, modes and owner
        // class, then the EXPAND intent names the four resource arrays, the save file and
        // SAVE_AFTER_EXPANDING, so the manager also saves the result.
        final Intent iExpand = new Intent("com.pelbenia.acd.Audio454288.PlaylistManager.action.EXPAND",
        		null, getApplicationContext(), Audio454288_PlaylistManager.class);

        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id is used in onCreate for the resource-built playlist, so both paths produce
        // playlists with one identity.
        builder.id = "Audio454288/playlist_879657_739462_454288";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio454288_PlaylistManager.setCurrentPlaylist(builder.build());

        iExpand.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio454288_track_files);

        iExpand.putExtra("com.pelbenia.acd.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio454288_track_titles);

        iExpand.putExtra("com.pelbenia.acd.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio454288_track_descriptions);

        iExpand.putExtra("com.pelbenia.acd.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio454288_track_types);

        iExpand.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio454288_playlist.json");
        iExpand.putExtra("com.pelbenia.acd.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(iExpand);

        // Shows the refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
        // it.
        showRefreshAction();
    }

    /**
     * Attaches the current playlist to the list, restores the scroll position and then performs
     * any pending auto-start; without a track list nothing is done.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
        	return;
        }
        // The adapter is created once and afterwards only given the new playlist, which keeps the
        // same adapter instance across playlist reloads.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
            									R.layout.audio_list_row_audio454288));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
            	adapter.setPlaylist(playlist);
            }
        }

        // Restore the list view position here
    	final SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
    	if (appPreferences != null) {
    		// listIndex is written by savePlaybackState as the first completely visible row, with
    		// 0 when none was saved.
    		final int tempIndex = appPreferences.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(tempIndex);
    		}
    	}

    	// Auto-start only interrupts the service when it is stopped, or paused on a different
    	// playlist; playback of this same playlist, or anything currently playing, is left alone.
    	if (playlist != null && audioService != null) {
	    	if (autoPlayTrack >= 0) {
				final boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylistPlaying)) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed even when it was not started, so it cannot fire
				// on a later refresh.
				autoPlayTrack = -1;
	    	} else if (startPending) {
	    		final boolean samePlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylistPlaying)) {
					playTrack(0);
				}
	    	} else {
	    		// Nothing was pending, so the early return keeps the flags unchanged.
	    		return;
	    	}
			startPending = false;
    	}
    }

    /**
     * Save the playlist
     */
    private void savePlaylist() {
        // Hands the playlist to the manager through its static current playlist and starts the
        // SAVE action for the same file used by load and expand; the manager reports back with
        // PLAYLIST_SAVED or an ERROR_SAVING status.
        final Intent iSave = new Intent("com.pelbenia.acd.Audio454288.PlaylistManager.action.SAVE",
        		null, this, Audio454288_PlaylistManager.class);
        iSave.putExtra("com.pelbenia.acd.PlaylistManager.extra.FILENAME", "Audio454288_playlist.json");
        Audio454288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(iSave);
    }

    /**
     * Get the app's preferences
     */
    private SharedPreferences getAppPreferences() {
    	// One preferences file holds the REPEAT_MODE and PLAYLIST_MODE keys used by the mode
    	// getters and setters.
    	return getSharedPreferences("com.example.acd.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the repeat mode from preferences, the playlist or the service
     */
    private Playlist.RepeatMode getRepeatMode() {
    	// Preferences take priority, with OFF as the default value. valueOf either returns a
    	// constant or throws, so the playlist, service and OFF fallbacks are reached only when no
    	// preferences object is available; an unknown stored name throws IllegalArgumentException.
    	Playlist.RepeatMode retVal = null;
    	// Get the preferences
		final SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			retVal = Playlist.RepeatMode.valueOf(appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
    	if (retVal == null) {
    		if (playlist != null) {
        		return playlist.repeatMode;
    		}
    		if (audioService != null) {
        		return audioService.getRepeatMode();
    		}
    		// No playlist or audio service; we have no choice but to guess
    		retVal = Playlist.RepeatMode.OFF;
    	}
    	return retVal;
    }

    /**
     * Get the shuffle mode from preferences, the playlist or the service
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	// Same lookup order as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the stored
    	// default.
    	Playlist.ShuffleMode retVal = null;
    	// Get the preferences
		final SharedPreferences appPreferences = getAppPreferences();
		if (appPreferences != null) {
			retVal = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
    	if (retVal == null) {
    		if (playlist != null) {
        		return playlist.shuffleMode;
    		}
    		if (audioService != null) {
        		return audioService.getShuffleMode();
    		}
    		// No playlist or audio service; we have no choice but to guess
    		retVal = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return retVal;
    }

    /**
     * Set the shuffle mode in the app's preferences, audio service, and playlist
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // The mode is pushed to the activity's playlist, then to the service's playlist, then to
        // the icon and preferences; choosing SHUFFLE also builds a new shuffle order on the
        // activity's playlist.
        if (playlist != null) {
        	// Set this activity's playlist's shuffle mode
            playlist.shuffleMode = shuffleMode;
            // If we're setting shuffle to on, generate a shuffle list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        		playlist.shuffle();
            }
        }
        Playlist newList = null;
    	if (audioService != null) {
    		// Get the audio service's playlist
    		newList = audioService.getPlaylist();
    	}
        // When the service plays the same playlist object, isEqualTo is true and the order just
        // shuffled above is reused instead of reshuffling a second time.
        if (newList != null) {
        	// Set the audio service's playlist's shuffle mode
            newList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            	// Only generate a new shuffle list if the service's playlist
            	// doesn't already share it with this activity's playlist
            	if (playlist == null || !newList.isEqualTo(playlist)) {
            		newList.shuffle();
            	}
            }
        }
        // Update the toolbar icon
        updateShuffleIcon(shuffleMode);
        // Save the shuffle mode in the preferences
		final SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			final SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the new mode is stored before the toast is shown
				// and before any later getShuffleMode call reads it.
				ed.commit();
			}
		}
        // Menu selections pass null and show no toast; the toolbar indicator passes a message.
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
    }

    /**
     * Set the repeat mode in the app's preferences, audio service, and playlist
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    	// Unlike shuffle, the repeat mode goes to the service through its setter and to the
    	// activity's playlist field; the service's playlist object is not touched directly here.
    	if (audioService != null) {
        	// Set the audio service's repeat mode
            audioService.setRepeatMode(repeatMode);
    	}
    	if (playlist != null) {
        	// Set this activity's playlist's repeat mode
            playlist.repeatMode = repeatMode;
    	}
        updateRepeatIcon(repeatMode);
 		// Save the repeat mode in the preferences
		final SharedPreferences pref = getAppPreferences();
		if (pref != null) {
			final SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
        if (message != null && message.length() > 0) {
        	showToast(message);
        }
    }

    /**
     * Update shuffle icon
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode newMode) {
        // SEQUENTIAL restores the default shuffle icon with the inactive color, SHUFFLE keeps the
        // current drawable with the active color, and any other value takes the default icon with
        // the inactive color through its own early return.
        final ImageButton indicatorShuffle =
        					(ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
	        int newColor = 0;
	        switch (newMode) {
		        case SEQUENTIAL:
		        	indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
		        	newColor = inactiveColor;
		        	break;
		        case SHUFFLE:
		        	newColor = activeColor;
		        	break;
		        default:
		        	indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		        	return;
	        }
	        indicatorShuffle.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Update repeat icon
     */
    private void updateRepeatIcon(final Playlist.RepeatMode newMode) {
        // OFF and ALL_TRACKS use the normal repeat icon and ONE_TRACK the repeat-one icon; the
        // final SRC_IN filter uses the active color for ALL_TRACKS and ONE_TRACK and the inactive
        // color for OFF.
        final ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
	        int newColor = 0;
	        switch (newMode) {
		        case OFF:
		        	indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		        	newColor = inactiveColor;
		        	break;
		        case ALL_TRACKS:
		        	indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					newColor = activeColor;
		        	break;
		        case ONE_TRACK:
		        	indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		        	newColor = activeColor;
		        	break;
		        default:
		        	indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		        	return;
	        }
			indicatorRepeat.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Refresh the shuffle and repeat icons from the current modes
     */
    private void updateModeIcons() {
        // Both icons read the current modes through the getters, so they follow preferences first.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True if the audio service is playing this activity's playlist
     */
    private boolean isPlayingPlaylist() {
    	// Central test used by the receivers, the seek listener, play buttons and next/previous:
    	// true only when the service's playlist describes the same playlist as the one this
    	// activity shows.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True if the url differs from the last one that failed
     */
    private boolean shouldFetchMetadata(final String url) {
        // A null url is never fetched; any other url is fetched unless it equals the last one
        // whose fetch failed.
        return url != null && !url.equals(lastBadHtml);
    }

	/**
	 * Tells the base activity not to apply its own custom window color handling to this screen.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Request permission to write settings
     */
    private void requestWriteSettingsAndSet(final int type, final int soundType) {
		// Used when system settings may not be written yet; it stores the action code and track
		// position, then asks the user to open the system screen for this package. The screen is
		// started with request code 50, which onActivityResult checks before resuming the storage
		// permission stage.
		this.permissionRequestCode = type;
		this.pendingSoundType = soundType;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK opens the write-settings screen; Cancel, any other button and
						// cancelling the dialog drop the pending request.
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
						        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						        intent.setData(Uri.parse("package:" + getPackageName()));
						        startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequestCode = -1;
				    			pendingSoundType = -1;
				    			break;
							}
							default: {
				    			permissionRequestCode = -1;
								pendingSoundType = -1;
							}
						}
					}
				},
                new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
		    			pendingSoundType = -1;
					}
				}
		);
    }

    /**
     * Link the audio service to a newly loaded playlist
     */
    private void linkServicePlaylist(final Playlist newList) {
        // Makes the service use a newly loaded playlist while keeping the service on the track it
        // is already on; nothing happens without a service or a new list.
        if (audioService != null && newList != null) {
            final Playlist oldList = audioService.getPlaylist();
            // A service without a playlist simply receives the new one below.
            if (oldList != null) {
                Playlist.validate();
                // When the service already uses this activity's playlist object, no track lookup
                // is needed and only the player state is copied.
                if (!oldList.isEqualTo(playlist)) {
                    // A service playing some other playlist is left untouched, so loading this
                    // screen's list never takes over unrelated playback.
                    if (!oldList.isSamePlaylist(newList)) {
                        return;
                    }
                    // If selected track index is not good, look for the current item
                    int trackIndex = oldList.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(oldList.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem audio = audioService.getCurrentItem();
                        if (audio != null) {
                            trackIndex = newList.indexOf(audio);
                            // If index isn't good, look by locator (less desirable)
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOfUri(audio.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new list's
                    // current index as it was.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // The new list carries the service's playback state so the adapter can mark the
                // track as playing or paused.
                newList.playerState = audioService.getState();
            }
            // Use loaded playlist for audio service
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Show toast
     */
    private void showToast(final String toastString) {
	    // Empty or null text shows nothing; one Toast instance is reused so a new message replaces
	    // the previous text instead of waiting behind it.
	    if (toastString != null && toastString.length() > 0) {
	        if (toast == null) {
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        }
	        if (toast != null) {
	            toast.setText(toastString);
	            toast.show();
	        }
	    }
    }

    /**
     * Apply theme colors
     */
    private void applyThemeColors(final int themeColor) {
        // A themeColor of -1 means no contextual color: the active color is then read from the
        // toolbar theme's text color, and stays unchanged if the theme attribute is missing. The
        // inactive color is derived from the active one through the same theme, falling back to
        // the active color.
        if (themeColor == -1) {
		    // Use the toolbar theme color if no contextual color was provided
			final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
        		activeColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
			}
	    } else {
    		activeColor = themeColor;
	    }
	    inactiveColor = activeColor;
		final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
    		inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeId), activeColor);
		}

	    // Use the new color
        final ImageView ivPlay = (ImageView)findViewById(R.id.play);
        // Transport buttons and time and title texts use the active color, while the shuffle and
        // repeat indicators start with the inactive color until their own update methods run.
        if (ivPlay != null) {
        	ivPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView ivPause = (ImageView)findViewById(R.id.pause);
        if (ivPause != null) {
        	ivPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final TextView textTrackTitle = (TextView)findViewById(R.id.track_title);
        if (textTrackTitle != null) {
        	textTrackTitle.setTextColor(activeColor);
        }
        
        final TextView textCurrentTime = (TextView)findViewById(R.id.time_current);
        if (textCurrentTime != null) {
        	textCurrentTime.setTextColor(activeColor);
        }
        
        final ImageView ivPrev = (ImageView)findViewById(R.id.prev);
        if (ivPrev != null) {
        	ivPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView ivNext = (ImageView)findViewById(R.id.next);
        if (ivNext != null) {
        	ivNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        
        final ImageView indicatorShuffle =
        					(ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
        	indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
        	indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView textTotalTime = (TextView)findViewById(R.id.time_total);
        if (textTotalTime != null) {
        	textTotalTime.setTextColor(activeColor);
        }
        
    }

    /**
     * Must be called with WRITE_EXTERNAL_STORAGE permission
     */
    private void setAsSound(final int position, final int type) {
        // Precondition: storage write permission is granted. The checks run in order: external
        // storage mounted, playlist present, valid position, not a live stream, and telephony
        // present for ringtones; each failure shows a long toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
	        	AudioItem item = null;
	        	if (playlist.isValidIndex(position)) {
	        		item = playlist.getItem(position);
	        	}
	        	if (item != null) {
	        		if (item.type.isLiveStream()) {
	    	    		Toast.makeText(this,
			    				getString(
			    							R.string.unable_to_set_live_stream,
			    				    		getSoundTypeName(type)),
			    				Toast.LENGTH_LONG).show();
		    	        return;
	        		}
	        		// Ringtones need a device with a phone type; notification and alarm sounds
	        		// skip this check.
	        		if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
        	    		Toast.makeText(this,
		    				R.string.unable_to_set_ringtone_on_wifi,
		    				Toast.LENGTH_LONG).show();
	        	        return;
	        		}
		            // The actual work is done by SetRingtoneService, which gets the item, the
		            // playlist folder and the RingtoneManager type, and reports through the
		            // RINGTONE_SET or ERROR broadcasts.
		            final Intent intent = new Intent(this, SetRingtoneService.class);
		            intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_ITEM", item);
		            intent.putExtra("com.pelbenia.acd.SetRingtoneService.AUDIO_FOLDER",
		            				playlist.folder);
		            intent.putExtra("com.pelbenia.acd.SetRingtoneService.RINGTONE_TYPE", type);
		            startService(intent);
	        	} else {
    	    		Toast.makeText(this,
		    				R.string.error_could_not_get_selected_item,
		    				Toast.LENGTH_LONG).show();
	        	}
            } else {
	    		Toast.makeText(this,
					R.string.error_no_playlist,
    				Toast.LENGTH_LONG).show();
            }
        } else {
    		Toast.makeText(this,
		    		getString(
		    			R.string.unable_to_set_no_external_storage,
		    			getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the name of the ringtone type
     */
    private String getSoundTypeName(final int type) {
    	// Maps a RingtoneManager type to its display name; any other type throws
    	// IllegalArgumentException, so callers pass only the ringtone, notification or alarm
    	// constants.
    	int stringId = 0;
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
    			throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
    		}
    	}
    	return getString(stringId);
    }

    @Override
	protected void onActivityResult(final int requestCode,
									final int resultCode,
									final Intent data) {
		// Check which request we're responding to
        if (requestCode == 50) {
        	if (canWriteSettings()) {
        		// With access granted, the stored action and position continue into the storage
        		// permission stage; without it the pending request is dropped.
        		if (permissionRequestCode != -1 && pendingSoundType != -1) {
        			requestWriteAndSetSound(permissionRequestCode, pendingSoundType);
        		}
        	} else {
        		permissionRequestCode = -1;
				pendingSoundType = -1;
        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(final String currentTime) {
        if (currentTimeView == null) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
        	currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(final String totalTime) {
        if (totalTimeView == null) {
        	totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
        	totalTimeView.setText(totalTime);
        }
    }

    /**
     * Whether the phone is capable of setting ringtones
     */
    private boolean isPhoneCapable() {
		// A missing telephony manager counts as capable; only an explicit PHONE_TYPE_NONE makes
		// the device unable to set ringtones.
		final TelephonyManager telephonyManager =
					(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Reset the progress bar and the current time
     */
    private void resetProgress() {
        // Re-finds the seek bar when onStop has cleared it, then shows zero progress and 0:00.
        if (progressBar == null) {
            progressBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Update player UI
     */
    private void updatePlayerUi() {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        progressBar = (SeekBar)findViewById(R.id.seekbar);
        if (progressBar != null) {
	        // If a player is playing and it's ours
	        if (audioService != null && isPlayingPlaylist()) {
	        	progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
			        // Set progress bar range to the audio player's current item range
					progressBar.setMax(audioService.getDuration());
					// Set the track title
	                if ((titleView == null) ||
	                	(statusText == null) ||
	                	(statusText.equals(getString(R.string.no_track)))) {
	                	setTrackTitle(audioService.getNowPlayingText());
	                }
					// Set the progress bar's progress
					final int position = audioService.getPosition();
		            if (position != -1) {
		            	progressBar.setProgress(position);
		            	setCurrentTimeText(TimeFormatter.format(position));
		            } else {
		            	progressBar.setProgress(0);
		            	setCurrentTimeText("0:00");
		            }
		            final int total = audioService.getDuration();
		            if (total != -1) {
		            	setTotalTimeText(TimeFormatter.format(total));
		            } else {
		            	setTotalTimeText("0:00");
		            }

		            // Restarts the once-per-second updater when playback is running; paused or
		            // preparing states leave the bar static.
		            if (audioService.isPlaying()) {
		            	progressBar.postDelayed(progressUpdater, 1000);
		            }
		        } else {
		            progressBar.setProgress(0);
		        }
		        // A fresh listener is attached on each refresh; it seeks the service only when the
		        // user drags and this playlist is playing, while the time label follows the thumb
		        // in both cases.
		        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
		            @Override
					public final void onProgressChanged(final SeekBar seekBar, 
		            							final int progress, boolean fromUser) {
		                if (fromUser && audioService != null) {
		                	if (isPlayingPlaylist()) {
		                		audioService.seekTo(progress);
		                	}
		                	setCurrentTimeText(TimeFormatter.format(progress));
		                }
		            }
		            @Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
		            }
		            @Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
		            }
		        });
		        updatePlayButtons(audioService.isPlaying());
			} else {
	        	// Not our playback: the bar cannot be dragged, both times read 0:00, the title
	        	// shows the no-track text, blinking stops and the list is redrawn to drop any
	        	// playing marks.
	        	progressBar.setEnabled(false);
	            progressBar.setProgress(0);
	            updatePlayButtons(false);
	            
	            setCurrentTimeText("0:00");
	            setTotalTimeText("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            resetBlink();
	            final RecyclerView.Adapter adapter = trackList.getAdapter();
	            if (adapter != null) {
	            	adapter.notifyDataSetChanged();
	            }
	        }
        }
    }

    /**
     * Start blinking the current time
     */
    private void startBlink() {
        // Used when this playlist is paused; stopped again by resetBlink on play, prepare and
        // stop.
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stop blinking and show the current time
     */
    private void resetBlink() {
        // The blinker is stopped and the time forced visible, since the blink could have left it
        // hidden; nothing happens before the time view has been found.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Update play buttons
     */
    private void updatePlayButtons(final boolean playing) {
		// If a player is playing and it's ours
        boolean buttonChange = playing && isPlayingPlaylist();

        // The pause button is shown only while the service is playing this playlist, and the play
        // button in all other cases, so exactly one of the two is visible when both exist.
        if (playButton == null) {
        	playButton = (ImageButton)findViewById(R.id.play);
	    }
        if (playButton != null) {
        	if (buttonChange) {
	        	playButton.setVisibility(View.GONE);
	        } else {
	        	playButton.setVisibility(View.VISIBLE);
	        }
        }

		if (pauseButton == null) {
        	pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
        	if (buttonChange) {
	        	pauseButton.setVisibility(View.VISIBLE);
	        } else {
	        	pauseButton.setVisibility(View.GONE);
	        }
		}
    }

    /**
     * Set and display the track title
     */
    private void setTrackTitle(final String status) {
    	// The status is recorded before the view lookup so later comparisons and the saved state
    	// see it even when the view is missing.
    	statusText = status;
        if (titleView == null) {
        	titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
        	titleView.setText(status);
        }
    }

    /**
     * Start playing the selected track
     */
    private void playTrack(final int position) {
        // Plays a position of this playlist: the playlist's current index is set, the item is read
        // through the adapter, and only when an item and a service exist is the playlist handed
        // over and a play intent started with the track index. Without a connected service the
        // click has no effect.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
	        selectedItem = adapter.getItem(position);
        }
        if (selectedItem != null && audioService != null) {
        	audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        	audioService.setAutoPlay(false);
        	final Intent iStart = new Intent(audioService.getPlayAction(),
        										null, this, audioService.getClass());
            iStart.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", position);
            startService(iStart);
        	// Clearing the cached title view makes updatePlayerUi treat the title as unset and
        	// take the service's now-playing text.
        	titleView = null;
            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
            	serviceBinding = true;
            	bindService(iStart, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updatePlayerUi();
            }
        }
    }

    /**
     * Get the analytics event name
     */
    private static String getAudioEventName() {
    	// Yields "audio_event", the analytics event name for this screen type.
    	return "Audio".toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row without an adapter position, are ignored.
        if (position < 0) {
            return;
        }
    	playTrack(position);
    	getAudioEventName();
    	getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track context menu: the group id encodes the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id is the track position, which
     * onContextItemSelected decodes. An invalid position produces an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, int position) {
    	if (playlist != null && playlist.isValidIndex(position)) {
	    	final AudioItem audioItem = playlist.getItem(position);
	        if (audioItem != null) {
	    		menu.setHeaderTitle(audioItem.title);
	        	menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	        } else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	
	        // The ringtone entry appears only when enabled and the device has telephony, matching
	        // the check in setAsSound.
	        if (ringtoneMenuEnabled && isPhoneCapable()) {
	        	menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationMenuEnabled) {
	        	menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmMenuEnabled) {
	        	menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareMenuEnabled) {
	        	menu.add(4, position, 0, R.string.audio_context_menu_share);
	        }
    	}
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		// Title and type reported to analytics by the base activity.
		return getString(R.string.Audio454288_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a resource array for the base
		// activity's navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is evaluated once through the shared static checker, with
		// "material" as its argument.
		return Audio454288.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Dispatches by view id; play, pause and stop go through service intents, while previous
        // and next act locally when the service is not playing this playlist.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and starts it at the
                    // playlist's current index, or 0 without a playlist; a missing service makes
                    // the button do nothing.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent iStart = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    iStart.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    iStart.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                    startService(iStart);
                    getAudioEventName();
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
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local current index moves and the list is redrawn, so the next play starts from
                // there.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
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
                    final RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toolbar shuffle indicator toggles between SEQUENTIAL and SHUFFLE and
                // announces the new state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example:
                // a press while ONE_TRACK switches to ALL_TRACKS and shows the repeating-all
                // message.
                switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Item ids are track positions set by onCreateTrackContextMenu; -1 marks an item not built
        // that way and goes to the base class.
        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        // Track info: the item is remembered and the progress dialog 3 is shown; onPrepareDialog
        // for that id starts the matching fetch and later swaps to dialog 2.
        if (groupId == 6) {
            // Track info
            if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 set a sound; without write-settings access the user is first sent to
            // the system screen, otherwise the storage permission stage starts directly. The group
            // number doubles as the permission request code.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetSound(1, itemId);
                    } else {
                        requestWriteSettingsAndSet(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetSound(2, itemId);
                    } else {
                        requestWriteSettingsAndSet(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSetSound(3, itemId);
                    } else {
                        requestWriteSettingsAndSet(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                // Shares the track as plain text through a chooser-free ACTION_SEND; an empty
                // share text is replaced by the listening-to message with the app name.
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String text = getShareText(audioItem);
                            final String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Download and play: only cacheable items that are not live streams. A PLAY intent for
            // the audio service, with track index, playlist id, manager prefix, optional title and
            // a pending intent that reloads the saved playlist, is wrapped in a PendingIntent that
            // the cache service fires when the download completes.
            case 11: {
                // Download and play
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // intents for different tracks are not treated as the same PendingIntent
                        // by the system.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = audioItem.title;
                        final Intent iPlay = new Intent("com.pelbenia.acd.audio.action.PLAY", null, this,
                                AudioService.class);
                        iPlay.putExtra("com.pelbenia.acd.extra.TRACK_INDEX", itemId);
                        iPlay.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            iPlay.putExtra("com.pelbenia.acd.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        iPlay.putExtra("com.pelbenia.acd.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio454288_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            iPlay.putExtra("com.pelbenia.acd.extra.TITLE", title);
                        }
                        final Intent iLoad = Audio454288_PlaylistManager.createLoadIntent(this,
                                "Audio454288_playlist.json");
                        iPlay.putExtra("com.pelbenia.acd.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), iLoad, 0));
                        final PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, iPlay, 0);
                        if (pendingPlay != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is sent as a service intent with autoplay enabled and the
                            // same pending play intent.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlay);
                            } else {
                                final Intent iDownload = new Intent("com.example.acd.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                iDownload.putExtra("com.example.acd.extra.FROM_URI", audioItem.uri);
                                iDownload.putExtra("com.example.acd.extra.AUTOPLAY", true);
                                iDownload.putExtra("com.example.acd.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(iDownload);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent means the play request could not be created, which
                        // is reported instead of starting a download.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download only: same eligibility as download-and-play, with autoplay off when the
            // request goes through an intent.
            case 12: {
                // Download
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        final Intent iDownload = new Intent("com.example.acd.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        iDownload.putExtra("com.example.acd.extra.FROM_URI", audioItem.uri);
                        iDownload.putExtra("com.example.acd.extra.AUTOPLAY", false);
                        startService(iDownload);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; without one the selection has no effect.
            case 13: {
                // Cancel download
                if (playlist != null && cacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15: {
                playTrack(itemId);
                getAudioEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the selected track is the current one of this playlist
            // and the service is playing this playlist; otherwise the choice is ignored.
            case 16: {
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // Rewind: the playing track seeks to 0 and its cached position is reset; another track
            // only has its cached position reset, which needs the cache service. The list is
            // redrawn only if something changed.
            case 18: {
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Erase saved audio: a bound cache service deletes directly, otherwise a DELETE intent
            // with the item's uri is sent.
            case 19: {
                // Erase saved audio
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                            return true;
                        }
                        final Intent iDelete = new Intent("com.example.acd.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        iDelete.putExtra("com.example.acd.extra.FROM_URI", audioItem.uri);
                        startService(iDelete);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The base onCreate sets the content view, so the views looked up below exist only after
        // this call.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio454288_activity_title);
        // The music controls are inflated from the stub; with NO_ID as the inflated id the
        // inflated view keeps the id from its own layout instead of taking the stub's id.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The track list is used without a null check, so the layout must contain the recycler
        // view; fixed size lets RecyclerView skip re-measuring when items change.
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);
        // The app name resource id is resolved once, for share texts that fall back to the app
        // name.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoPending;
        // After recreation the track info state is restored; a saved item in GettingTrackInfo
        // means a fetch was interrupted, so track info counts as pending even if the dialog was
        // not showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        final Intent intent = getIntent();
        // The auto-play request is read only on a fresh start, so rotating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;
        // When the manager is not loading, an expandable playlist is loaded from the saved file,
        // with expansion as the fallback. A fixed one is built straight from the resource arrays.
        if (!Audio454288_PlaylistManager.isLoading(this)) {
            // An expandable playlist is reloaded from the saved file with a one-day limit, or with
            // 0 while track info is being restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio454288_track_types,
                    R.array.Audio454288_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Reload the saved playlist if it's less than a day old, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays, with the
                // same id, modes and owner as the expand path, and shown immediately.
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio454288/playlist_879657_739462_454288";
                final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio454288_track_files,
                        R.array.Audio454288_track_titles,
                        R.array.Audio454288_track_descriptions,
                        R.array.Audio454288_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its result arrives later through PlaylistManagerReceiver;
            // the expandable flag is computed here only on a fresh start because recreation
            // restored it from the saved state.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio454288_track_types,
                        R.array.Audio454288_track_files);
            }
            // A running expansion keeps showing the refresh progress in the recreated activity.
            if (Audio454288_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies a contextual
        // color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track info dialog and dialog 3 the progress dialog shown while track
        // info is fetched.
        switch (id) {
            case 2:
                // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The info dialog is created once and its view kept in trackInfoView; its content
                // is filled in onPrepareDialog on every show, and both OK and cancel mark it as no
                // longer showing.
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3: {
                // Fetching track info dialog
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog,
                // so the next showDialog(3) builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is enabled the share action is always shown in the toolbar with the share
        // icon; otherwise it is removed from the inflated menu.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists; if showRefreshAction ran before
        // the menu existed, progressStarted makes it show now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload receives the inflater and menu with false as its last argument.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the content ad layout when the base activity performs
        // its delayed ad load.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the blinker stopped so no callback updates this
        // destroyed activity; dropping audioService ends use of the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) blinker.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the visible position and playback state, then asks the manager to
            // expand the playlist again.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat menu items work only when a playlist exists; otherwise the selection goes to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Sharing prefers the service's now-playing text plus the uri of a URL item;
                // without a track in the service, the playlist's current item is described with
                // getShareText.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items change the mode but still pass the selection on to the base class.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the stop action when a service exists and counts as handled either way.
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
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position, player state and current track are stored on every pause, so
        // refreshPlaylistView can restore the list position.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each section (heading, divider line and text) is shown only when
        // its value is non-empty, so items without artist, album or year show just title, metadata
        // and description.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
                            : getString(R.string.track_has_no_title));
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For the progress dialog, the fetch is chosen by item kind: live streams fetch
            // metadata, assets read the packaged file, and anything else fetches by uri. Each path
            // stores the task so it can be cancelled.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose url failed before is not fetched again; the info dialog
                    // opens with empty metadata instead.
                    if (shouldFetchMetadata(item.uri)) {
                        trackInfoItem = item;
                        final FetchHtmlTask task = new FetchHtmlTask(new Audio454288ItemCallback(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastMetadata.empty());
                    return;
                }
                trackInfoItem = item;
                final TrackInfoListener listener = new Audio454288TrackInfoCallback(this, item);
                // Assets are opened relative to the playlist folder when one is set. Example:
                // folder sounds and uri a.mp3 give sounds/a.mp3.
                if (item.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        final String uri = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                final FetchTrackInfoTask task = new FetchTrackInfoTask(listener);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // Without an item there is nothing to fetch, so the progress dialog is removed after
            // the current prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu is prepared.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from requestWriteAndSetSound; only the first result is checked because
        // a single permission was requested. The pending fields are cleared afterwards for every
        // code, granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists returning to the screen reloads state: an EXPANDED status
        // expands again, and a SAVED status reloads the file if it is under a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio454288_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones read back in onCreate; the scroll offset is taken
        // from the live dialog view only while the info dialog is showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on each start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per started period; serviceBinding prevents a second bind
        // while the first is still in progress, and onStop releases both.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.pelbenia.acd.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the local broadcast manager only when not already
        // registered, and onStop unregisters and clears each of them.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelbenia.acd.broadcast.STATE_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.POSITION_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.TRACK_CHANGED");
            filter.addAction("com.pelbenia.acd.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelbenia.acd.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pelbenia.acd.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.pelbenia.acd.Audio454288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pelbenia.acd.Audio454288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pelbenia.acd.Audio454288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pelbenia.acd.Audio454288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pelbenia.acd.Audio454288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // Reflects the current service state, or the no-track state while the service is not
        // connected yet.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is saving it already.
        if (playlistExpandable && !Audio454288_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache refresh is cancelled so its result does not arrive after the activity stopped.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both connections are unbound together because onStart binds them together.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next updatePlayerUi and setTrackTitle look them up
        // again, and the refresh progress is collapsed.
        titleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
        // A background color of -1 means no swatch color, so the controls keep their background;
        // the foreground color is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds a confirmation dialog whose OK and Cancel buttons share one listener, so callers must
     * switch on the button value; onCancel covers back presses and touches outside.
     */
    private void showConfirmDialog(final String message,
									final DialogInterface.OnClickListener okListener,
									final DialogInterface.OnCancelListener onCancel) {
    	new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

    private void savePlaybackState() {
		if (layoutManager != null) {
	    	// NO_POSITION, when no row is completely visible, is saved as 0.
	    	int firstCompletelyVisibleItemPosition =
					layoutManager.findFirstCompletelyVisibleItemPosition();
	    	if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
	    		firstCompletelyVisibleItemPosition = 0;
	    	}
	    	final SharedPreferences appPreferences = getPreferences(Context.MODE_PRIVATE);
	    	if (appPreferences != null) {
	    		final SharedPreferences.Editor edit = appPreferences.edit();
	    		if (edit != null) {
		    		edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
	    			// The player state name and current index are stored only when a playlist
	    			// exists, in the same preferences as listIndex.
	    			if (playlist != null) {
	    	    		edit.putString("playerState", playlist.playerState.name());
			    		edit.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
					edit.commit();
	    		}
	    	}
		}
    }

    // True if the app may write system settings
    private boolean canWriteSettings() {
		// Write-settings access is a runtime check from API level 23 on; earlier versions grant it
		// at install time, so true is returned.
		if (Build.VERSION.SDK_INT >= 23) {
	        return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Shows the refresh progress by expanding the refresh item's action view; without the item
	 * yet, progressStarted records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
	    	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
	    	progressStarted = false;
		} else {
			// Show it once the menu item exists
			progressStarted = true;
		}
    }

    /**
     * Collapses the action view if it exists and always clears the pending request.
     */
    private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressStarted = false;
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with what the service
     * is playing. The activity field must be set before execute, since every step reads through
     * it; the result tells onPostExecute whether the list needs redrawing.
     */
    final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
    	
    	Audio454288 activity;
    	
        @Override
		protected final Boolean doInBackground(final Void... nothing) {
            boolean isChanged = false;
        	if (activity.playlist != null && activity.cacheService != null) {
	        	// Both policy flags are read once per run, so a policy change applies to the next
	        	// refresh.
	        	final boolean keepCached = CachePolicy.isCacheAllowed();
	        	final boolean downloadQueued = CachePolicy.isDownloadAllowed();
	        	// With a service, the current item is taken only if it plays this playlist;
	        	// otherwise an empty item is used so no track counts as playing.
	        	if (activity.audioService != null) {
	                // Audio is playing, but is it playing the playlist?
	                final boolean samePlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                // If same playlist playing, get current item
	                final AudioItem nowPlaying =
	                				samePlaylistPlaying ?
	                					activity.audioService.getCurrentItem() :
	                					AudioItem.empty();
		            // Get the playlist's number of tracks
		        	final int trackCount = activity.playlist.size();
			        // Iterate through tracks
				    for (int i = 0;
				    	 i < trackCount && !isCancelled();
				    	 i++) {
			            // Get the audio item
			        	final AudioItem audioItem = activity.playlist.getItem(i);
			        	// Cached files are checked first: a downloaded flag is cleared when
			        	// caching is not allowed or the file is missing, and a DOWNLOADED state
			        	// without the flag becomes downloaded if the file exists, or NONE
			        	// otherwise.
			        	if (audioItem != null) {
			                // Remember if this item is playing
			                final boolean thisItemPlaying = audioItem.isSameTrack(nowPlaying);
			                // If the cache item exists
			                if (activity.cacheService.contains(audioItem.uri)) {
			                    // Get the cache item
			                    final CacheItem cacheItem = activity.cacheService.getItem(audioItem.uri);
			                    // Cached file?
			                    if (cacheItem.downloaded) {
			                        // Remove cache file?
			                        if (!keepCached || !isCachedFile(cacheItem.fileName)) {
			                            // Remove the cached file
			                            activity.cacheService.setDownloaded(audioItem.uri, false);
			                            isChanged = true;
			                        }
			                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			                        if (keepCached && isCachedFile(cacheItem.fileName)) {
			                            // If the file exists, update the state
			                            activity.cacheService.setDownloaded(audioItem.uri, true);
			                        } else {
				                        // Remove downloaded state
			                            activity.cacheService.setState(audioItem.uri, CacheItem.CacheState.NONE);
			                        }
			                        isChanged = true;
			                    }
			                    // After the file checks, queued items are downloaded if downloads
			                    // are allowed and the item is cacheable and not a live stream, and
			                    // PLAYING or STREAMING states on a track that is not the playing
			                    // one become STOPPED.
			                    final CacheItem.CacheState state = cacheItem.state;
		                        if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
							        if (audioItem.isCacheable()) {
						            	if (!audioItem.type.isLiveStream()) {
								            activity.cacheService.download(audioItem.uri);
						            	}
							        }
			                    } else if (state == CacheItem.CacheState.PLAYING ||
			                    		   state == CacheItem.CacheState.STREAMING) {
					                if (!samePlaylistPlaying || !thisItemPlaying) {
					                    // Restore the cache item to the STOPPED state
					                    activity.cacheService.setState(audioItem.uri, CacheItem.CacheState.STOPPED);
					                    isChanged = true;
					                }
			                    }
			                }
			                // If the file is playing
			                if (samePlaylistPlaying && thisItemPlaying) {
			                	// The playing track takes its state from the service: STREAMING or
			                	// PLAYING while playing, PAUSED while paused; any other state
			                	// skips the update with continue.
			                	CacheItem.CacheState cacheState;
			                	if (activity.audioService.isPlaying()) {
			                		if (activity.audioService.isStreaming()) {
			                			cacheState = CacheItem.CacheState.STREAMING;
			                		} else {
				                		cacheState = CacheItem.CacheState.PLAYING;
			                		}
		                    	} else if (activity.audioService.isPaused()) {
		                    		cacheState = CacheItem.CacheState.PAUSED;
		                    	} else {
		                    		continue;
		                    	}
	                			activity.cacheService.setState(audioItem.uri, cacheState);
	                			isChanged = true;
			                }
				    	}
				    }
		        // Just refresh cache UI
	        	} else {
		            // Get the playlist's number of tracks
		        	final int trackCount = activity.playlist.size();
			        // Iterate through tracks
				    for (int i = 0;
			    	 	 i < trackCount && !isCancelled();
			    	 	 i++) {
			            // Get the audio item
			        	final AudioItem audioItem = activity.playlist.getItem(i);
			        	// Without a service only the file checks run; continue skips isChanged
			        	// when the entry already matched its file.
			        	if (audioItem != null) {
			                // If the cache item exists
			                if (activity.cacheService.contains(audioItem.uri)) {
			                    // Get the cache item
			                    final CacheItem cacheItem = activity.cacheService.getItem(audioItem.uri);
			                    // Cached file?
			                    if (cacheItem.downloaded) {
			                        // Remove cache file?
			                        if (!keepCached || !isCachedFile(cacheItem.fileName)) {
			                            // Remove the cached file
			                            activity.cacheService.setDownloaded(audioItem.uri, false);
			                        } else {
			                        	continue;
			                        }
			                    } else {
			                    	if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			                    		if (keepCached && isCachedFile(cacheItem.fileName)) {
			                    			// If the file exists, update the state
			                    			activity.cacheService.setDownloaded(audioItem.uri, true);
			                    		} else {
					                        // Remove downloaded state
			                    			activity.cacheService.setState(audioItem.uri, CacheItem.CacheState.NONE);
			                    		}
		                    		} else {
		                    			continue;
		                    		}
			                	}
				                isChanged = true;
			                }
			        	}
				    }
	        	}
        	} else if (activity.playlist != null) {
        		final AudioCacheService service = activity.cacheService;
        	}
        	return isChanged;
        }

        // Return true if trackLocation is not null, not zero-length, and
        // points to a file that exists
        private boolean isCachedFile(final String trackLocation) {
        	// A location counts as cached only when the cache service is available, the location
        	// is non-empty and the resolved path exists.
        	if (activity.cacheService != null) {
	        	if (trackLocation != null && trackLocation.length() > 0) {
		        	final String path = activity.cacheService.getPath(trackLocation);
		        	return new File(path).exists();
		        }
        	}
        	return false;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean changed) {
	        // A cancelled run changes nothing on screen; otherwise the list is redrawn only when
	        // some entry changed.
	        if (!isCancelled()) {
	        	if (changed && activity.trackList != null) {
	                final RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                	if (adapter != null) {
                		adapter.notifyDataSetChanged();
                	}
	        	}
	        }
        }
    }

    /**
     * Receives broadcasts from AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another screen's playback never changes this UI.
         */
        @Override
		public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
        	if (!isPlayingPlaylist()) {
        		return;
        	}
        	// State changed?
        	if ("com.pelbenia.acd.broadcast.STATE_CHANGED".equals(action)) {
	            final String state = intent.getStringExtra("com.pelbenia.acd.extra.STATE");
	            intent.getIntExtra("com.pelbenia.acd.extra.PLAYER_TYPE", 0);
	            // valueOf throws for a missing or unknown state name; the four known states each
	            // update buttons, blink and progress, and the list is redrawn afterwards.
	            switch (AudioService.PlaybackState.valueOf(state)) {
	            	// Stopped resets progress and buttons and blanks the title, unless the
	            	// no-track text is already showing.
	            	case Stopped: {
	            		resetProgress();
	                    updatePlayButtons(false);
	            		resetBlink();
		            	if (statusText != null &&
		                	!statusText.equals(getString(R.string.no_track))) {
		            		setTrackTitle("");
		            	}
	            		break;
	            	}
	            	// Preparing shows the now-playing text and the pause button while the position
	            	// restarts at 0:00.
	            	case Preparing: {
	        	    	if (audioService != null) {
	    		            setTrackTitle(audioService.getNowPlayingText());
	    		        }
		                updatePlayButtons(true);
						resetBlink();
						if (progressBar != null) {
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
		            	break;
	            	}
	            	// Playing does a full UI refresh, which also restarts the once-per-second
	            	// updater.
	            	case Playing: {
		                updatePlayerUi();
		                updatePlayButtons(true);
						resetBlink();
						break;
	            	}
	            	case Paused: {
		                updatePlayButtons(false);
		                startBlink();
	            		break;
	            	}
	            	default: {
	            	}
	            }
                final RecyclerView.Adapter adapter = trackList.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
        	} else if ("com.pelbenia.acd.broadcast.POSITION_CHANGED".equals(action)) {
	            // Show the progress
	        	if (progressBar != null) {
		            // Seek positions default to 0 when the extra is missing.
		            final int seekPosition =
		            	intent.getIntExtra(
		            			"com.pelbenia.acd.extra.SEEK_POSITION", 0);
		            progressBar.setProgress(seekPosition);
		            setCurrentTimeText(TimeFormatter.format(seekPosition));
	        	}
        	} else if ("com.pelbenia.acd.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	            final String nowPlayingText =
	            	intent.getStringExtra(
	            			"com.pelbenia.acd.extra.NOW_PLAYING_TEXT");

	            // If we don't have any text, use "No track"
	            final String titleString;
	            // Missing or empty text shows no_track; a new text while stopped and showing a
	            // real title leaves the title blank instead.
	            if (nowPlayingText != null && nowPlayingText.length() != 0) {
	            	if (audioService != null &&
	            		audioService.getState() == AudioService.PlaybackState.Stopped &&
	                	statusText != null &&
	                	!statusText.equals(getString(R.string.no_track))) {
		            	titleString = "";
	            	} else {
	            		titleString = nowPlayingText;
	            	}
	            } else {
	            	titleString = getString(R.string.no_track);
	            }
	            setTrackTitle(titleString);
        	} else if ("com.pelbenia.acd.broadcast.ERROR".equals(action)) {
				// An error message replaces the track title; a broadcast without a message changes
				// nothing.
				final String error = intent.getStringExtra("com.pelbenia.acd.extra.ERROR_MESSAGE");
	            if (error != null) {
					setTrackTitle(error);
	            }
        	}
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.pelbenia.acd.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.pelbenia.acd.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives broadcasts from Audio454288_PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

			// Relinking is decided before the playlist is replaced, using the old playlist: the
			// service is relinked only if it has no playlist or plays this one.
			if ("com.pelbenia.acd.Audio454288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Relink the service only if it has no playlist or is playing this one
	            final boolean relinkService =
						audioService != null &&
	            		(audioService.getPlaylist() == null ||
	            		 audioService.getPlaylist().isSamePlaylist(playlist));
    			// Modes are read before the swap so the loaded playlist takes the user's stored
    			// modes rather than those saved in the file.
    			final Playlist.RepeatMode repeatMode = getRepeatMode();
    			final Playlist.ShuffleMode shuffleMode = getShuffleMode();
	            final Playlist currentPlaylist = Audio454288_PlaylistManager.getCurrentPlaylist();
	            if (currentPlaylist != null) {
	            	// Update this activity's playlist
	            	playlist = currentPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
		            linkServicePlaylist(playlist);
					refreshPlaylistView();
	                updateModeIcons();
	                // The loaded playlist is saved again with the modes just applied.
	                savePlaylist();
			        if (relinkService) {
			        	audioService.setPlaylist(playlist);
				        audioService.retryCount = 0;
			        }
			        updatePlayerUi();
					if (audioService != null) {
			        	if (isPlayingPlaylist()) {
			        		if (audioService.getState() == AudioService.PlaybackState.Paused) {
			        			startBlink();
			        		}
			        	}
		        	}
				}
		    } else if ("com.pelbenia.acd.Audio454288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	// A missing or outdated saved file falls back to expanding from the resource
		    	// arrays.
		    	expandPlaylist();
		    } else if ("com.pelbenia.acd.Audio454288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Relink the service only if it has no playlist or is playing this one
	            final boolean relinkService =
							audioService != null &&
		            		(audioService.getPlaylist() == null ||
		            		 audioService.getPlaylist().isSamePlaylist(playlist));
	    		// Same adoption steps as PLAYLIST_LOADED but without saving, since expandPlaylist
	    		// asked the manager to save after expanding; the refresh progress is hidden
	    		// afterwards.
	    		final Playlist.RepeatMode repeatMode = getRepeatMode();
	    		final Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        final Playlist currentPlaylist = Audio454288_PlaylistManager.getCurrentPlaylist();
	            if (currentPlaylist != null) {
	            	// Update this activity's playlist
	            	playlist = currentPlaylist;
		            playlist.repeatMode = repeatMode;
		            playlist.shuffleMode = shuffleMode;
		            linkServicePlaylist(playlist);
		            refreshPlaylistView();
	                updateModeIcons();
			        if (relinkService) {
			        	audioService.setPlaylist(playlist);
				        audioService.retryCount = 0;
			        }
	            }
	            hideRefreshAction();
		    } else if ("com.pelbenia.acd.Audio454288.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// valueOf throws on an unknown status name; only ERROR_EXPANDING changes the UI,
            	// by hiding the refresh progress.
            	final String errorCode = intent.getStringExtra("com.pelbenia.acd.PlaylistManager.extra.STATUS");
            	if (errorCode != null) {
            		final PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
					switch (status) {
						case ERROR_LOADING:
				            break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_SAVING:
				            break;
						default: {
						}
					}
            	}
    	    }
        }
    }

    /**
     * Receives broadcasts from AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

}
