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

/**
 * IntentService that loads, expands and saves the shared current playlist one intent at a time on
 * a worker thread. Each step's PlaylistStatus is also written to shared preferences so the static
 * is...() checks can read it from elsewhere.
 */
public class Audio72331_PlaylistManager extends IntentService {
    /**
     * Action for load playlist. Use createLoadIntent(...) to create an Intent. With this action, you must
     * provide a filename extra field to identify the playlist file to load.
     *
     * Upon completion, a broadcast with either BROADCAST_PLAYLIST_LOADED or
     * BROADCAST_PLAYLIST_NOT_LOADED will be sent.
     */
    public static final String ACTION_LOAD = "com.MivaRia.Audio72331.PlaylistManager.action.LOAD";

    /**
     * Action for expand playlist. This expands the current in-memory Playlist. For this to do anything,
     * there must be a playlist currently set (with setCurrentPlaylist(), which is done when this service's
     * LOAD action succeeds). If the SAVE_AFTER_EXPANDING extra is set and the filename extra field is not
     * empty, the expanded playlist is also saved under that filename.
     *
     * Upon completion, a broadcast with BROADCAST_PLAYLIST_EXPANDED will be sent.
     */
    public static final String ACTION_EXPAND = "com.MivaRia.Audio72331.PlaylistManager.action.EXPAND";

    /**
     * Action for saving playlist. This saves the current in-memory Playlist to storage. For this to do
     * anything, there must be a playlist currently set (with setCurrentPlaylist(), which is done when this
     * service's LOAD action succeeds). You must also supply a filename extra field to determine the filename.
     *
     * Upon completion, a broadcast with BROADCAST_PLAYLIST_SAVED will be sent.
     */
    public static final String ACTION_SAVE = "com.MivaRia.Audio72331.PlaylistManager.action.SAVE";

    /**
     * Action for cancelling ongoing actions that this service can start. The cancellation only sets
     * flags on the running operations, so do not rely on this to cancel everything instantly.
     */
    /*package*/ static final String ACTION_CANCEL = "com.MivaRia.Audio72331.PlaylistManager.action.CANCEL";

    //package
    final static String INTENT_EXTRA_FILENAME = "com.MivaRia.PlaylistManager.extra.FILENAME";

    //package
    final static String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Extra fields corresponding to string arrays (files, titles, etc.)
    private static final String INTENT_EXTRA_FILES_RES_ID = "com.MivaRia.PlaylistManager.extra.FILES_RES_ID";
    private static final String INTENT_EXTRA_TITLES_RES_ID = "com.MivaRia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Broadcast action thrown when a playlist has been successfully loaded. The extra field will
     * be INTENT_EXTRA_FILENAME, and value will be the filename passed to the LOAD action.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action thrown when a playlist failed to be loaded. The status and the filename
     * are set as extras.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action thrown when a playlist has been expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action thrown when a playlist has been saved. This and PLAYLIST_EXPANDED are each
     * sent when there is an 'expand and save' operation.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action thrown when an error occurs. You should be able to determine which action has
     * caused this (loading, expanding or saving) based on your application's previous state. The
     * INTENT_EXTRA_STATUS extra holds the name of the current PlaylistStatus.
     */
    public static final String BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    //package
    final static String INTENT_EXTRA_STATUS = "com.MivaRia.PlaylistManager.extra.STATUS";

    //package
    final static String INTENT_EXTRA_PLAYLIST_ID = "com.MivaRia.PlaylistManager.extra.PLAYLIST_ID";

    private final static String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREF_NAME = "com.MivaRia.Audio72331.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcaster for telling things about completed loads, expands and saves to interested receivers.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Reference to a PlaylistStore object. Only used while loading or saving.
     * This is so we can hit cancel at any time to fast-fail a long operation.
     */
    private volatile Playlist.PlaylistFile store;

    /**
     * The expander for the playlist we're currently expanding.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand and never cleared, so it affects every intent handled later by
     * this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so every instance of this service and its callers in the process share it. Only a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructs a new Audio72331_PlaylistManager object.
     */
    public Audio72331_PlaylistManager() {
        // Names the worker thread that runs onHandleIntent.
        super("Audio72331_PlaylistManager");
    }
    
    /**
     * Convenience method for creating Intents. Sets the action to ACTION_LOAD and adds
     * INTENT_EXTRA_FILENAME as the extra field and a MaxAge of 0 (the playlist is never stale).
     * @param context
     * @param filename The filename of the playlist file to load.
     * @return The Intent
     */
    /*package*/static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio72331_PlaylistManager.class);
        intent.putExtra(INTENT_EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // the age limit is above 0.
        intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Load the PlaylistStore file.
     * The operation will be aborted if the cancel Intent, ACTION_CANCEL, has been received.
     * @param filename
     * @param maxAgeMillisecs
     * @return The loaded playlist, or null if not loaded or there was an error
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Assigned to the field before loading so onStartCommand and onDestroy, on the main
        // thread, can set its cancel mode mid-load.
        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // Taken before the load, so the time spent loading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                store.load(this, filename);
                
                if (store.isCancelled() || store.hasFailed()) {
                    // cancelled or failed. Exit immediately.
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                
                // Example: now 1,000,000 and lastModified 900,000 give an age of 100,000 ms, which
                // is fresh under the 86,400,000 ms default. A negative age, meaning a file time in
                // the future, also counts as stale.
                final long playlistAge = now - store.timestamp;
                if (maxAgeMillisecs > 0  && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    // mark it as stale to indicate to caller that a reexpansion should be performed. 
                    setStatus(PlaylistStatus.STALE);
                    // Returns null with status STALE, so onHandleIntent sends PLAYLIST_NOT_LOADED
                    // with STALE in the status extra.
                    return playlist;
                }

                
                playlist = store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // Called before onHandleIntent checks for cancellation, so AudioService is
                // notified even for a load that is then reported as cancelled.
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Read the playlist status from the application settings file.
     * @param context
     * @return The playlist status
     */
    /* package*/static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that matches no constant. The
            // default is not used here, because contains() was checked first.
            result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }

    /**
     * @return The action prefix for Actions
     */
    public static String getActionPrefix() {
        // The BROADCAST_* constants are built from this prefix. It matches the literal prefix of
        // the ACTION_* strings.
        return "com.MivaRia.Audio72331.PlaylistManager.";
    }
    
    /**
     * Sets the current playlist as the input.
     * @param loadedPlaylist
    */
    /*package*/static void setCurrentPlaylist(Playlist loadedPlaylist) {
        currentPlaylist = loadedPlaylist;
    }

    /**
     * Handles the SAVE action by saving the playlist immediately.
     * Broadcasts the ErrorBroadcast if there is a missing playlist, or
     * if there was an error saving the file.
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The status is set first because sendErrorBroadcast reads the status field. The
            // filename may be null here.
            sendErrorBroadcast(filename, null);
            return;
        }
        
        try {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field while saving, but onDestroy does not cancel a store while the
            // status is SAVING.
            store = new Playlist.PlaylistFile(playlist);
            // Bug check (it's never null)
            if (store != null) {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } 
    }

    /**
     * Updates both the in-memory field and the persisted copy that readStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }

    /**
     * Broadcast a message that the class has finished saving.
     * @param filename The filename that the playlist has been saved under.
     */
    private void sendSavedBroadcast(String filename) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra(INTENT_EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(callbackIntent);
    }
    
    private void storeStatus(String settingName, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(settingName, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }        
    }

    /**
     * Broadcasts an error, such as failing to save the playlist.
     * The current status is sent as an extra.
     * @param filename The filename of the playlist file being saved
     * @param playlistId If not null, the playlist ID of the current playlist object
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction(BROADCAST_ERROR);
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current at call time, so callers set the status before
        // broadcasting.
        callbackIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
        if (filename != null) {
            callbackIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            callbackIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(callbackIntent);
    }
    
    /**
     * Gets the current in-memory playlist. This is a static member that persists
     * across activities as long as it's in the same process.
     */
    /*package*/static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, which holds the last status written by any instance,
        // including one from an earlier process.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /*package*/static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so broadcaster is set wherever a broadcast
        // is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Never go and cancel a save; let it finish.
            if (store != null && (store.isLoading() || store.isSaving())) {
                // This doesn't wait - it just sets the cancel mode.
                store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status is, even during a save.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) { 
                setStatus(PlaylistStatus.LOADING);
                Playlist playlistLoaded = null;
                
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // Without the extra, the age limit is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    // just return error right away.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                else {
                    playlistLoaded = loadPlaylist(filename, maxAgeMillisecs);
                }
                
                // check if we're really allowed to keep it
                if (cancelled || (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // A cancellation overrides a successful load: the loaded playlist is dropped
                    // and the current playlist stays unchanged.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                }
                else if (playlistLoaded == null) {
                    // not found, or error. Explain why when reporting the error
                    Intent callbackIntent = new Intent();
                    callbackIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is NOT_FOUND, STALE or ERROR_LOADING.
                    callbackIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
                    callbackIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(callbackIntent);
                }
                else {
                    if (playlistLoaded != null) {
                        // Make the loaded playlist current and tell the receivers about it.
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced only here and after a successful
                        // expansion.
                        setCurrentPlaylist(playlistLoaded);
                        callbackIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
                        callbackIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistLoaded.id);

                        broadcaster.sendBroadcast(callbackIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistLoaded = getCurrentPlaylist();
                if (playlistLoaded == null) {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }

                Playlist newPlaylist = null;
                // Captured now because playlistLoaded is reassigned to the new playlist later, and
                // the error broadcasts carry the original ID.
                final String playlistId = playlistLoaded.id;

                // Each of these extras must name an existing string-array resource. A missing
                // extra gives 0, which Resources.getStringArray rejects with NotFoundException.
                final int filesResID = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                // A null filename passes this test ("".equals(null) is false). savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean createFile = !"".equals(filename);
                createFile = createFile && intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistLoaded.id);
                    return;
                }
                else {
                    // Expand the playlist in-memory. This takes some time.
                    final Resources res = getResources();
                    if (res != null) {
                        // Only ever initiate one expander object at a time.
                        expander = new Playlist.PlaylistExpander(playlistLoaded.id, playlistLoaded.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descriptionsResID);
                            final String[] trackTypes = res.getStringArray(trackTypesResID);
                            // The new playlist keeps the roots and URL prefix of the playlist
                            // being expanded.
                            expander.commonsRoot = playlistLoaded.commonsRoot;
                            expander.audioUrlPrefix = playlistLoaded.audioUrlPrefix;
                            expander.localRoot = playlistLoaded.localRoot;
                            expander.downloadRoot = playlistLoaded.downloadRoot;
                            expander.ownerClassName = playlistLoaded.ownerClassName;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // check if we're really allowed to store the new version
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
                else if (newPlaylist != null) {
                    // successful expansion of the existing playlist to create newPlaylist
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        playlistLoaded = newPlaylist;
                        final Intent callbackIntent = new Intent();
                        callbackIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlistLoaded);
                        callbackIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistLoaded.id);

                        broadcaster.sendBroadcast(callbackIntent);
                    }
                    // The save happens after the EXPANDED broadcast, so receivers see EXPANDED
                    // first and then SAVED or ERROR.
                    if (createFile) {
                        // Do it now, synchronously, in this service's thread.
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist
                // or filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Noop - cancelling is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect without waiting behind the intent in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // this doesn't actually wait for the actual cancel to occur, it just sets the flag that the
            // loading needs to stop
            if (store != null) {
                store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            // The service then stops, and onDestroy cancels again, sparing only a store that is
            // saving.
            stopSelf();
        }
        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
