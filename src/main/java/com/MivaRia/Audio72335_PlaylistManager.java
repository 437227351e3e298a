/*
 * Loads, expands and saves a playlist on an IntentService worker thread, handling one queued
 * intent at a time in onHandleIntent, while onStartCommand runs on the main thread so a cancel
 * request can take effect during a running job. The playlist being worked on lives in the static
 * currentPlaylist, so it outlives each service instance; load and expand replace it, and expand
 * and save read it. Every step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so other components can poll it through readStatus and its helpers. Results
 * go out as local broadcasts, and AudioService is told directly about loaded and expanded
 * playlists.
 */
package com.MivaRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio72335_PlaylistManager extends IntentService {
	
	/**
	 * Holds the file object of the current load or save so the main thread can mark it cancelled;
	 * volatile because the worker thread writes it and onStartCommand and onDestroy read it.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so a playlist loaded by one service instance is still there for an EXPAND or SAVE
	 * handled by a later instance.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio72335_PlaylistManager() {
        super("Audio72335_PlaylistManager");
    }
    
    /**
     * ACTION_LOAD is private, so this is the only shown way to build a load request; the caller
     * still has to pass the intent to startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	// create an intent that causes PlaylistManager to load a playlist from a file
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio72335_PlaylistManager.class);
		
		// add filename as data
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// instructs the PlaylistManager to load the playlist regardless of age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
		return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	
    	if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets a 24-hour limit (86400000 ms); createLoadIntent
                // sets 0 to turn the check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAge);
                
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // loading is reported as CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || (store != null && store.isCancelled())
                    	|| (expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                        	// successfully loaded
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Assigned before the broadcast so a receiver that calls
            				// getCurrentPlaylist already sees the new playlist.
            				currentPlaylist = playlist;
            				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		        broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                    	// not loaded
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
        				// tells receivers why nothing was loaded.
        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        		        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                	// error - no data (filename) provided
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	Playlist expanded = null;
            	
            	// Expanding needs a playlist from an earlier load or from setCurrentPlaylist;
            	// without one, the error broadcast carries neither a filename nor an id.
            	if (currentPlaylist != null) {
            		String playlistId = currentPlaylist.id;
            		// get resource ids from intent
                    int files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // should the playlist be saved to a new file after expanding it?
                    boolean saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
            		if (cancelled) {
            			expanded = null;
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, currentPlaylist.id);
        				return;
                    } else if (currentPlaylist != null) {
                    	Resources res = getResources();
                		if (res != null) {
                			// create PlaylistExpander
                			expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
        					if (expander != null) {
            					String[] files = res.getStringArray(files_resid);
            					String[] titles = res.getStringArray(titles_resid);
            					String[] descriptions = res.getStringArray(descriptions_resid);
            					String[] track_types = res.getStringArray(track_types_resid);
            					
            					expander.description = currentPlaylist.description;
                				expander.author = currentPlaylist.author;
                				expander.language = currentPlaylist.language;
                				expander.version = currentPlaylist.version;
                				expander.ownerClassName = currentPlaylist.ownerClassName;
            					// expand current playlist to include tracks defined in resource arrays
                				expanded = expander.addTracks(files, titles, descriptions, track_types).build();
        					}
                		}
                	}
                	
            		// As with loading, a cancelled expander takes precedence over any playlist
            		// that build() returned.
            		if (expander != null && expander.isCancelled()) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
            		} else if (expanded != null) {
            			// success so update statuses
        				setStatus(PlaylistStatus.EXPANDED);
        				// notify AudioService with the expanded playlist
        				AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                        	// broadcast playlist expanded
            				Intent broadcastIntent = new Intent();
            				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// Replacing the shared playlist means a later ACTION_SAVE writes the
            				// expanded version.
            				currentPlaylist = expanded;
            				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            		        broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED status and broadcast, so the status then
                        // moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfter) {
                        	savePlaylist(expanded, filename);
                        }
            		} else {
            			// no expanded playlist returned, so experienced error expanding
        				setStatus(PlaylistStatus.ERROR_EXPANDING);
        				broadcastError(null, playlistId);
            		}						        		
            	} else {
            		// error - no data (playlist) provided
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again itself, and it reports ERROR_SAVING if no
            	// playlist has been loaded or no filename was given.
            	setStatus(PlaylistStatus.SAVING);
            	
            	// save Playlist to file
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
	            // cancellation is handled in onStartCommand
            }
    	}
    }
    
    /**
     * Writes the given playlist through a new PlaylistFile kept in store, so onDestroy can see
     * that a save is running; failures end as ERROR_SAVING with an error broadcast that carries
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist == null || filename == null || "".equals(filename)) {
    		// error - no data to save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	} else {
        	setStatus(PlaylistStatus.SAVING);
    		
    		store = new Playlist.PlaylistFile(playlist);
    		
    		// save Playlist to file
    		if (store != null) {
    			try {
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
    		}
    	}
    }
    
    // Returns Playlist loaded from a file, otherwise returns null
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist playlist = null;
    	
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				long millis = System.currentTimeMillis();
				store.load(this, filename);
				// A cancelled read returns null without changing status here, so status stays
				// LOADING; a failed one gives ERROR_LOADING.
				boolean emptyForAnyReason = (store.isCancelled() || store.hasFailed());
				if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!emptyForAnyReason) {
					// if maxAge has elapsed, do not return a playlist
					// if maxAge was set to 0, playlist will be loaded regardless
					long age = millis - store.timestamp;
					// Example: with maxAge 86400000 and a file timestamp 25 hours old, age is
					// 90000000, so the result is STALE and null; a timestamp in the future gives a
					// negative age and is treated as stale too.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					// otherwise, convert store to Playlist
					playlist = store.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent sends the
					// loaded broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
    	
        return playlist;
    }
    
    // Intent Actions
    private static final String ACTION_PREFIX = "com.MivaRia.Audio72335.PlaylistManager.";
    
    // Name of the preferences file holding the status
    private static final String PREFS_NAME = "com.MivaRia.Audio72335.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    // Receiving Intent Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Broadcast Actions
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    // Intent Extras
    private static final String EXTRA_PREFIX = "com.MivaRia.PlaylistManager.";
    private static final String EXTRA_STATUS =
        EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
    	EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID =
    	EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    	EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    	EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    	EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * Lets another component supply the playlist for a later EXPAND or SAVE without loading it
     * from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper depends on this being set here, before any intent is handled; the
		// broadcasts stay inside the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// it is necessary to call the super method so we can keep handling intents
    	if (intent != null) {
    		final String action = intent.getAction();
    		// Cancel is handled here because this runs on the main thread at once, while
    		// onHandleIntent would only reach the intent after the current job finished; it flags
    		// the running store and expander so they can stop early.
    		if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (store != null) {
    				store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			this.stopSelf();
    		}
    	}
		// The CANCEL intent is still queued for the worker, where it matches an empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
    
	/**
	 * A store is left alone while status is SAVING so a write in progress is not cut off; loads
	 * and other saves are marked cancelled.
	 */
	@Override
	public void onDestroy() {
		
		// cancel store if not saving
		if (status != PlaylistStatus.SAVING && store != null &&
			(store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		// cancel expander
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
	
		super.onDestroy();
	}
	
	// Broadcasters *********************
	// send broadcast once playlist has been saved
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	// send broadcast when an operation failed or was cancelled
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
        broadcastManager.sendBroadcast(intent);
	}
	
	
	// STATUS INFORMATION ***************
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
	    SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	    if (settings != null) {
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
			    editor.putString(key, value.name());
			    editor.commit();
		    }
	    }
	}
	
	/**
	 * Returns the last committed status, which persists after the service stops, or UNKNOWN if
	 * none was ever saved; a stored string that is not an enum name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
    	PlaylistStatus retrievedStatus = PlaylistStatus.UNKNOWN;
		
	    SharedPreferences settings =
	    	wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    if (settings != null) {
	    	if (settings.contains(PREFS_KEY_STATUS)) {
	    		retrievedStatus = PlaylistStatus.valueOf(settings.getString(PREFS_KEY_STATUS,
	    			PlaylistStatus.UNKNOWN.name()));
	    	}
	    }
	    return retrievedStatus;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Based on the saved status, so it reports LOADING or EXPANDING for as long as the last
	 * committed value says so, even without a running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return (current == PlaylistStatus.LOADING ||
				current == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus current = readStatus(wrapper);
		return (current == PlaylistStatus.SAVING ||
				current == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns whatever playlist was last loaded, expanded or set, or null if none has been.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}	
}
