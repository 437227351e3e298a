/*
 * Runs playlist requests one at a time on a background worker: it loads a playlist file and checks
 * its age, builds a longer playlist from the current one plus string-array resources, or writes
 * the current playlist to a file, and it reports each outcome through a local broadcast. Each
 * status change goes both into a volatile field and into private shared preferences, so the static
 * readStatus and is... checks can see it from other components. The loaded or expanded playlist
 * lives in a static field that EXPAND and SAVE read back. A CANCEL intent is acted on in
 * onStartCommand on the main thread, where it flags the file or expander that a running request on
 * the worker thread is using.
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

public class Audio485977_PlaylistManager extends IntentService
{
	/**
	 * onHandleIntent dispatches on these actions; CANCEL does nothing there and is acted on only
	 * in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.MivaRia.Audio485977.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.MivaRia.Audio485977.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.MivaRia.Audio485977.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.MivaRia.Audio485977.PlaylistManager.action.CANCEL";

	/**
	 * Result broadcasts, each sent through the local broadcast manager with CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.MivaRia.Audio485977.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.MivaRia.Audio485977.PlaylistManager.broadcast.ERROR";

	/**
	 * EXTRA_FILENAME and EXTRA_PLAYLIST_ID are used both on incoming requests and on outgoing
	 * broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.MivaRia.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.MivaRia.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.MivaRia.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.MivaRia.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.MivaRia.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Max age used when a LOAD intent carries no max-age extra.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;
	
	/**
	 * Static so that the playlist outlives this service instance, which IntentService stops once
	 * its queue is empty.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	

    /**
     * Sets max age to 0 so loadPlaylist accepts the file however old it is, whereas a LOAD intent
     * without this extra gets one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent i = new Intent(
    			Audio485977_PlaylistManager.ACTION_LOAD, 
    			null, 
    			context,
    			Audio485977_PlaylistManager.class);
    	
    	i.putExtra(EXTRA_FILENAME, filename);
    	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// zero disables
    	
		return i;
	}

    public Audio485977_PlaylistManager() {
        super("Audio485977_PlaylistManager");
    }
    
    /**
     * Returns the parsed playlist only when the file loaded, was not cancelled and is fresh
     * enough; otherwise it returns null after storing STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load stores nothing here and leaves onHandleIntent to store CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long now, ageMillis;
		Playlist playlist = null;
		PlaylistStatus status = null;

		// Held in the volatile field so that onStartCommand and onDestroy can mark it cancelled
		// while load runs.
		playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile != null) {
	    	try {
	    		// Taken before the load so that the time spent reading does not count toward the
	    		// file's age.
	    		now = System.currentTimeMillis();	    	
	    		playlistFile.load(this, filename);
	    		if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					ageMillis = now - playlistFile.timestamp;
					// Example: with maxAgeMillis 86400000 and a file stamped two hours ago,
					// ageMillis is 7200000 and the playlist is used; a timestamp in the future
					// gives a negative age and counts as STALE; a maxAgeMillis of 0 or less skips
					// the check.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						playlist = playlistFile.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// The audio service gets the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
	    		} else if (playlistFile.hasFailed()) {
	    			status = PlaylistStatus.ERROR_LOADING;
	    		}
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			if (status != null) {
				updateStatus(status);
			}
    	}
    	return playlist;
	}
    
    private static final String PREFERENCES_NAME = "com.MivaRia.Audio485977.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

    /**
     * Reads the stored status from any context and returns UNKNOWN when none has been written yet.
     * The stored string goes through valueOf, so it must be an exact enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	if (prefs.contains(KEY_STATUS)) {
	    		String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
	    		status = PlaylistStatus.valueOf(statusName);
	    	}
    	}
    	return status;
    }
    
    public static String getPreferencesName() {
    	return "com.MivaRia.Audio485977.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    /**
     * On success it stores SAVED, broadcasts PLAYLIST_SAVED and returns. A null playlist, a null
     * or empty filename, or an IOException from write all reach ERROR_SAVING and an error
     * broadcast instead.
     */
    private void savePlaylist(Playlist playlistToSave, String outputFilename) {
    	if (playlistToSave != null) {
	    	if (outputFilename != null && !"".equals(outputFilename)) {
	    		updateStatus(PlaylistStatus.SAVING);
	    		playlistFile = new Playlist.PlaylistFile(playlistToSave);
	    		if (playlistFile != null) {
			    	try {
			    		playlistFile.write(this, outputFilename);
				    	updateStatus(PlaylistStatus.SAVED);
				    	broadcastPlaylistSaved(outputFilename);
				    	return;
					} catch (IOException e) {
						e.printStackTrace();
					}
	    		}
	    	}
    	}
    	updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(outputFilename, null);
    }
    
	/**
	 * Written on the worker thread in onHandleIntent, then read or changed from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last updateStatus so that broadcasts can attach it without reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;


	/**
	 * Keeps the field and the stored copy in step: broadcasts use the field, and other components
	 * read the preference.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(KEY_STATUS, newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		    	editor.putString(key, status.name());
		    	// commit writes synchronously, so the stored status is in place before any
		    	// broadcast that follows.
		    	editor.commit();
			}
		}
	}
	
	/**
	 * Attaches the status field, so the caller must call updateStatus first for the right cause to
	 * be sent; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) 
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * These read the stored status, not the field, so they work without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
	
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper needs this, and onCreate runs before any request is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// While the status is SAVING the file is left alone so the write can finish; otherwise a
    	// file still loading or saving is marked cancelled.
    	if (status != PlaylistStatus.SAVING && playlistFile != null) {
    		if (playlistFile.isLoading() || playlistFile.isSaving())
    			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();

    	super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final String action;
		final String filename;
		if (intent != null) {
	        action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				// Stored first so that isLoadingOrExpanding reports true while the file is read.
				updateStatus(PlaylistStatus.LOADING);
	            filename = intent.getStringExtra(EXTRA_FILENAME);
	            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
	            if (filename != null && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, because a cancelled load
					// also returns null and would otherwise be reported as not loaded.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bci = new Intent();
							bci.setAction(BROADCAST_PLAYLIST_LOADED);
							bci.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers that call getCurrentPlaylist see
							// the new playlist.
							setCurrentPlaylist(playlist);
							bci.putExtra(EXTRA_FILENAME, filename);
							bci.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bci);
						}
					} else {
						Intent bci = new Intent();
						bci.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bci.addCategory(Intent.CATEGORY_DEFAULT);
				        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
				        bci.putExtra(EXTRA_STATUS, status.name());
						bci.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(bci);
	
					}
				} else {
					// A LOAD intent with a null or empty filename is reported as a loading error.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
	            return;
	        } else if (ACTION_EXPAND.equals(action)) {
				// Stored first so that isExpanding and the other checks report true while tracks
				// are built.
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					String expandedPlaylistId = playlist.id;
		            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		            final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
		            // Saving needs the boolean extra set to true and a filename other than the
		            // empty string.
		            final boolean saveAfterExpanding = (!"".equals(outputFilename) && 
		            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

		            // A cancel that arrived before this point skips building altogether.
		            if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
		            } else if (playlist != null) {
		            	Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the current one's id, name and metadata and
							// gets its tracks from the four resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.coverImage = playlist.coverImage;
								expander.author = playlist.author;
								expander.source = playlist.source;
								expander.ownerClassName = playlist.ownerClassName;
								newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
		            }

		    		// A cancel that arrives during addTracks or build wins, even if a playlist was
		    		// produced.
		    		if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
		    		} else if (newPlaylist != null) {
		            	updateStatus(PlaylistStatus.EXPANDED);
		            	AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent bci = new Intent();
							bci.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bci.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers read the expanded playlist.
							setCurrentPlaylist(newPlaylist);
							bci.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(bci);
						}
						// Runs after the expanded broadcast; savePlaylist then stores SAVING
						// followed by SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, outputFilename);
						}
		            } else {
		            	updateStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, expandedPlaylistId);
		            }
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither filename nor id.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
	            return;
	        }
			else if (ACTION_SAVE.equals(action))
	        {
				// SAVING is stored here even when savePlaylist then rejects its input and stores
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
	            final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(getCurrentPlaylist(), outputFilename);
	            return;
	        } else if (ACTION_CANCEL.equals(action)) {
	        	// handled in onStartCommand
	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
	        // Handled here because onStartCommand runs on the main thread as soon as the intent
	        // arrives, while onHandleIntent would only see it after the running request finishes.
	        // The super call still queues the intent, and onHandleIntent ignores it.
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	    		if (playlistFile != null)
	    			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
