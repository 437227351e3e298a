/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each request reports its result through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus both in an instance field and in private SharedPreferences, so the static query
 * methods can read progress without a service instance. The loaded or expanded playlist is kept in
 * a static field that later expand and save requests read from. A cancel request is handled on the
 * main thread in onStartCommand, and the worker checks the volatile flags it sets between steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio72334_PlaylistManager extends IntentService {
    /**
     * Intent actions accepted by onHandleIntent and onStartCommand, all sharing ACTION_PREFIX so
     * they stay unique to this service.
     */
    private static final String ACTION_PREFIX = "com.MivaRia.Audio72334.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions sent to local receivers; every broadcast also carries
     * Intent.CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, independent of ACTION_PREFIX, so senders and receivers must use
     * these constants rather than rebuilding the keys.
     */
    private static final String EXTRA_PREFIX = "com.MivaRia.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot, so the preferences file is named
     * "com.MivaRia.Audio72334.PlaylistManager".
     */
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * Key under which setStatus stores the status name and getStatus reads it back.
     */
    private static final String STATUS_PREF = "STATUS";

    /**
     * Shared across service instances and callers: set by a successful load or expand, and read as
     * the input to expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and read by the worker; nothing in this class
     * clears it for the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file object of the current load or save so onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Holds the current expansion so a cancel request or onDestroy can stop it.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio72334_PlaylistManager() {
		super("Audio72334_PlaylistManager");
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Reads the persisted status, so it works from any ContextWrapper even when the service is not
     * running; a missing key yields UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String prefValue = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            // The stored value must be the name of a PlaylistStatus constant, since valueOf throws
            // IllegalArgumentException otherwise.
            status = PlaylistStatus.valueOf(prefValue);
        }
        return status;
    }

    /**
     * These helpers test the persisted status, which only setStatus changes, so after the service
     * stops they still reflect the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers replace the playlist that a later expand or save request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Builds an explicit intent targeting this service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio72334_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast method depends on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass; onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not cut short;
        // otherwise an active load or save is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if code in this method delays, the app can be unresponsive.
     *
     */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Load: reads the file, then sends exactly one of PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
			// or ERROR. For a null or empty filename the request ends at once with ERROR_LOADING.
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 86400000 ms, or 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, because a cancel may arrive while the file is read; any
                // of the three cancel signals turns the result into CANCELLED_LOADING.
                if (!cancelled && (loader == null || !loader.isCancelled())
                        && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a fresh, uncancelled playlist replaces the shared current
                            // playlist.
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers learn why nothing loaded from the status: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
			} else if (ACTION_EXPAND.equals(action)) {
                // Expand: adds tracks from four string-array resources to the current playlist,
                // publishes the result, and optionally saves it.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Captured once so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist playlistToExpand =  currentPlaylist;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string turns saving off. A missing filename is null, so the
                    // flag is still read; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(
                                playlistToExpand.id,
                                playlistToExpand.title);
                        if (expander != null) {
                            // Each id must name a string-array resource. A missing extra gives 0,
                            // for which getStringArray throws Resources.NotFoundException.
                            String[] arrFiles =
                                    resources.getStringArray(
                                            filesResId);
                            String[] arrTitles =
                                    resources.getStringArray(
                                            titlesResId);
                            String[] arrDescriptions =
                                    resources.getStringArray(
                                            descriptionsResId);
                            String[] arrTrackTypes =
                                    resources.getStringArray(
                                            trackTypesResId);
                            // Carries over the existing playlist's contents and metadata so the
                            // built playlist holds the old tracks plus the new ones.
                            expander.files = playlistToExpand.files;
                            expander.tracks = playlistToExpand.tracks;
                            expander.directory =
                                    playlistToExpand.directory;
                            expander.description =
                                    playlistToExpand.description;
                            expander.ownerClassName = playlistToExpand.ownerClassName;
                            playlist = expander.addTracks(arrFiles,
                                    arrTitles, arrDescriptions, arrTrackTypes).build();
                        }
                    }
                }
                // addTracks may be cut short by a cancel from onStartCommand, so cancellation is
                // checked again before the result is used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out and before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                    }
                    // Saving runs on the same worker thread, so its SAVED or ERROR_SAVING
                    // broadcast follows PLAYLIST_EXPANDED.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save: writes whatever playlist is current at the time the request is handled,
                // not when it was sent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
		}
	}

    /**
     * Updates the field before the preference, because broadcastError reads the field to fill
     * EXTRA_STATUS.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_PREF, this.status);
    }

    /**
     * Returns a playlist only when the file loaded, was not cancelled, did not fail, and is fresh
     * enough; otherwise it returns null and leaves the reason in status. After a cancel the status
     * stays LOADING, and the caller switches it to CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        long lastUpdatedMillis;

        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try
            {
                // Taken before the read, so the age is measured from the start of the load.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        lastUpdatedMillis = loader.timestamp;
                        long ageMillis = (currentTimeMillis - lastUpdatedMillis);
                        // A future timestamp gives a negative age and counts as stale. For
                        // example, with the 86400000 ms default and a file written 25 hours ago,
                        // the age is 90000000 ms, which exceeds the limit, so the status becomes
                        // STALE and nothing is returned.
                        if (maxAgeMillis > 0
                                && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            playlist = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                return playlist;
            }
            catch (FileNotFoundException fex) {
                // A missing file is reported as NOT_FOUND, distinct from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Sends SAVED only after write returns normally. A null playlist, a null or empty filename, or
     * an IOException all end as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared loader field, so cancel handling and onDestroy see the writer
            // instead of an earlier reader.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // A single failure path covers both rejected input and a failed write.
        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent
                .setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent
                .addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Null filename or playlist id extras are left out rather than sent as null, so receivers must
     * check for their presence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status set just before the call, which tells receivers which kind of error or
        // cancellation happened.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void putStatusPref(String prefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before any broadcast that follows it.
                editor.commit();
            }
        }
    }
}
