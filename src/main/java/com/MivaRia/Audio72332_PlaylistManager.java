/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued Intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static
 * readStatus helpers can report progress from any ContextWrapper. The last playlist loaded or
 * expanded is held in a static field shared by all instances; expanding and saving read it, so a
 * successful load must come first. A cancel request is caught in onStartCommand on the main
 * thread, where it flags the loader or expander while the worker is still busy.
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

public class Audio72332_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
	 * handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
		
	/**
	 * Static so the result outlives this service instance; LOAD and EXPAND replace it, EXPAND and
	 * SAVE read it.
	 */
	private static Playlist loadedPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio72332_PlaylistManager() {
        // The name passed to IntentService is used to name its worker thread.
        super("Audio72332_PlaylistManager");
    }



	/*
	* Other classes can use this method to get an Intent object that specifies the
	* appropriate task for this IntentService to perform and contains necessary parameter
	* values
	*/
	static Intent createLoadIntent(Context context, final String sFilename)
	{
		Intent intentLoad = new Intent(ACTION_LOAD, null, context, Audio72332_PlaylistManager.class);
		intentLoad.putExtra(EXTRA_FILENAME, sFilename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets 24 hours instead.
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intentLoad;
	}
	
	/**
	 * Returns a playlist only when the status ends as FRESH; every other outcome returns null with
	 * the reason left in status.
	 */
	private Playlist loadPlaylist(final String sFilename, long nMaxAgeMilliseconds)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if(loader != null)
		{
			try
			{
				long nNow = System.currentTimeMillis();
				
				// If prepare leaves the loader cancelled, nothing is read and the status is left
				// as the caller set it (LOADING); a failed read gives ERROR_LOADING.
				loader.load(this, sFilename);
				
				// A cancelled loader keeps the LOADING status so onHandleIntent can turn it into
				// CANCELLED_LOADING.
				if(loader.isCancelled() || loader.hasFailed())
				{
					// nothing to read
					if(loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					long nAge = nNow - loader.timestamp;
					
					// Example: with the 24-hour default of 86,400,000 ms, a file stamped 25 hours
					// ago has an age of 90,000,000 ms and is STALE; a timestamp in the future
					// gives a negative age and is STALE too.
					if(nMaxAgeMilliseconds > 0 && (nAge<0 || nAge > nMaxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}				
				
			}
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch has to come
				// first; it maps a missing file to NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences prefs = 
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null && prefs.contains("STATUS")) 
		{
			String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// saveStatus stores value.name(), which valueOf turns back into the constant; any
			// other string would throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(sStatus);
		}
		
		return status;
	}

	final static public String getActionPrefix() {
		return "com.MivaRia.Audio72332.PlaylistManager.";
	}

    final static private String PREFS_NAME = "com.MivaRia.Audio72332.PlaylistManager";

    /**
     * ACTION_PREFIX has to be declared before the ACTION_ constants that are built from it.
     */
    final static private String ACTION_PREFIX = getActionPrefix();  
    
    final static private String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static private String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static private String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    final static private String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    final static public String EXTRA_MAX_AGE_MILLISECS = "com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS";    
    final static public String EXTRA_FILENAME = "com.MivaRia.PlaylistManager.extra.FILENAME";
    final static public String EXTRA_FILES_RES_ID = "com.MivaRia.PlaylistManager.extra.FILES_RES_ID";
    final static public String EXTRA_TITLES_RES_ID = "com.MivaRia.PlaylistManager.extra.TITLES_RES_ID";    
    final static public String EXTRA_TRACK_TYPES_RES_ID = "com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";    
    final static public String EXTRA_DESCRIPTIONS_RES_ID = "com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";    
    final static public String EXTRA_SAVE_AFTER_EXPANDING = "com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";    

    final static private String EXTRA_STATUS = "com.MivaRia.PlaylistManager.extra.STATUS";
    final static private String EXTRA_PLAYLIST_ID = "com.MivaRia.PlaylistManager.extra.PLAYLIST_ID";

    final static private String INTENT_PREFIX = getActionPrefix() + "broadcast.";
    final static public String INTENT_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "PLAYLIST_NOT_LOADED";    
    final static public String INTENT_PLAYLIST_LOADED = INTENT_PREFIX + "PLAYLIST_LOADED";
    final static public String INTENT_PLAYLIST_EXPANDED = INTENT_PREFIX + "PLAYLIST_EXPANDED";
    
    final static private String INTENT_PLAYLIST_SAVED = INTENT_PREFIX + "PLAYLIST_SAVED";
    final static private String INTENT_ERROR = INTENT_PREFIX + "ERROR";

	static Playlist getLoadedPlaylist() { 
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Both checks read the persisted status, not a service instance, so they work while the
	 * service is stopped or not yet created.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
		
	private void savePlaylist(Playlist playlist, String sFilename) 
	{
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING.
		if(playlist != null && sFilename != null && !("".equals(sFilename)))
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistFile(playlist);
			
			if(loader == null) {
				// this should never happen
				return;
			}
			
			try {
				loader.write(this, sFilename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(sFilename);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Reached on rejected input or when write throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(sFilename, null);
	}

	private void broadcastPlaylistSaved(String sFilename)
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, sFilename);
		broadcastManager.sendBroadcast(intent);			
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = 
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) 
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastError(String sFilename, String sPlaylistId) 
	{
		Intent intent = new Intent();
		intent.setAction(INTENT_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(sFilename != null) intent.putExtra(EXTRA_FILENAME, sFilename);
		if(sPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
        super.onCreate();        
        // Every broadcast method depends on this field, which is set before any intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// a save in progress is not interrupted
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isLoading() || loader.isSaving())) {
				// The state is set directly rather than through a method; the loader is expected
				// to notice CANCELLED and stop.
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
			
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}			
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // onStartCommand runs on the main thread as soon as the intent arrives, while
	    // onHandleIntent may still be busy with an earlier job, so cancellation has to act here to
	    // take effect at once.
	    if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
	    {
	    	cancelled = true;
	    	
	    	if(loader != null)
	    		loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
	    	if(expander != null)
	    		expander.cancel();
	    	stopSelf();
	    }
	    // The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
	    // does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{						
		Playlist playlist = null;

		if(intent != null)
		{
			String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String sFilename = intent.getStringExtra(EXTRA_FILENAME);				
				// 24 * 3600 * 1000 = 86,400,000 ms; the long factor keeps the product in long
				// arithmetic.
				long n24hours = 24*3600*1000L;
				long nMaxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, n24hours);
				if(sFilename != null && !"".equals(sFilename))
				{
					playlist = loadPlaylist(sFilename, nMaxAgeMilliseconds);
					
					// The expander check also covers an expander cancelled earlier in the same
					// service instance.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// job cancelled either while loading or expanding playlist
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sFilename, null);
					} else {
						if(playlist != null) {
							Intent intentLoaded = new Intent();
							intentLoaded.setAction(INTENT_PLAYLIST_LOADED);	    
							intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						    
							// Stored before the broadcast so receivers can fetch it right away
							// through getLoadedPlaylist.
							loadedPlaylist = playlist;
							intentLoaded.putExtra(EXTRA_FILENAME, sFilename);
							intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(intentLoaded);	
						} else {
							Intent intentNotLoaded = new Intent();
							intentNotLoaded.setAction(INTENT_PLAYLIST_NOT_LOADED);	    
							intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
							intentNotLoaded.putExtra(EXTRA_FILENAME, sFilename);						
							broadcastManager.sendBroadcast(intentNotLoaded);
						}
					}
				}
				else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sFilename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);				

				// Read once into a local so a concurrent setLoadedPlaylist cannot change the
				// playlist partway through.
				Playlist loaded = loadedPlaylist;
				if(loaded != null)
				{
					String sPlaylistId = loaded.id;
					
					int nFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int nTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int nDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int nTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String sFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean bSaveAfterExpanding = false;
					// Only an empty string disables saving; a null filename still reads the flag,
					// and savePlaylist then rejects it with ERROR_SAVING.
					if(!("".equals(sFilename)))
						bSaveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					// A cancel that arrived before expansion started ends the job here, without
					// building anything.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					}
					else
					{
						Resources r = getResources();
						if(r != null) 
						{
							expander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
							if(expander != null)
							{
								// A missing extra leaves the id at 0, which is never a valid
								// resource, so getStringArray throws Resources.NotFoundException
								// and this method does not catch it.
								String[] sFiles = r.getStringArray(nFilesResId);						
								String[] sTitles = r.getStringArray(nTitlesResId);
								String[] sDescriptions = r.getStringArray(nDescriptionsResId);
								String[] sTrackTypes = r.getStringArray(nTrackTypesResId);
								
								// The metadata of the loaded playlist is copied onto the expander
								// so the built playlist keeps its title, folder, description, base
								// URL and owner class.
								Playlist.PlaylistExpander playlistExpander = expander;
								playlistExpander.title = loaded.title;
								playlistExpander.folder = loaded.folder;
								playlistExpander.description = loaded.description;
								playlistExpander.baseUrl = loaded.baseUrl;
								playlistExpander.ownerClassName = loaded.ownerClassName;
								playlist = playlistExpander.addTracks(sFiles, sTitles, sDescriptions, sTrackTypes).build();							
							}
						}
					}
					
					// A cancel that arrives during addTracks or build is detected here, after the
					// work has finished.
					if(expander != null && expander.isCancelled())
					{
						// cancelation
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sPlaylistId);						
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before listeners hear of the expansion through the
						// broadcast.
						AudioService.onPlaylistExpanded(playlist);
						Intent intentExpandedPlaylist;
						
						if(playlist != null) // playlist was expanded
						{
							intentExpandedPlaylist = new Intent();
							intentExpandedPlaylist.setAction(INTENT_PLAYLIST_EXPANDED);	    
							intentExpandedPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
						    
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = playlist;
							
							intentExpandedPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(intentExpandedPlaylist);				    
						}
						// save the expanded playlist if requested
						if(bSaveAfterExpanding)
						{
							// Saving moves the status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, so readers see EXPANDED only briefly.
							savePlaylist(playlist, sFilename);
						}
					}
					else {
						// Also reached when getResources returns null, since the playlist then
						// stays null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves whatever load or expand last stored; with nothing stored, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String sFilename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = loadedPlaylist;
				savePlaylist(playlistToSave, sFilename);
			}
			else if(ACTION_CANCEL.equals(action))
			{				
				// handled in onStartCommand
			}
		}		
	}
}
