/*
 * A background IntentService that loads, expands and saves one shared playlist on its single
 * worker thread, reporting each outcome through in-process local broadcasts and a status persisted
 * in SharedPreferences. onHandleIntent dispatches on the intent action to loadPlaylist, the
 * expansion branch or savePlaylist. Every step records progress through setStatus, so the static
 * query helpers can read it from other components. The loaded or expanded playlist is kept in a
 * static field, where the expand and save requests read it. A cancel intent is caught in
 * onStartCommand on the main thread and sets the volatile fields that the worker checks once its
 * current work returns.
 */
package com.MivaRia;

import android.app.AlarmManager;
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
public class Audio533853_PlaylistManager extends IntentService {

    /**
     * Broadcast actions are built from this prefix and it is exposed through getActionPrefix, so
     * receivers that filter on these strings depend on its exact value; extras use a separate,
     * shorter prefix.
     */
    private static final String ACTION_PREFIX = "com.MivaRia.Audio533853.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.MivaRia.PlaylistManager.";

    private static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String BCAST_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    private static final String BCAST_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String BCAST_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String BCAST_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Used both as a request extra and as an extra on the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The four resource-id extras name string arrays that are passed together to the expander's
     * addTracks; an absent extra becomes id 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus constant name, so receivers can tell failure kinds apart.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";

    /**
     * The status lives in preferences rather than only in a field, so readStatus and the static
     * is* helpers work without a service instance.
     */
    private static final String SETTINGS_NAME =
            "com.MivaRia.Audio533853.PlaylistManager";

    private static final String SETTINGS_KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * Volatile because the worker thread replaces it on every load and save while onStartCommand
     * and onDestroy read it on the main thread to cancel it.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Only ever set to true, by a cancel intent; for the rest of this instance's life, load and
     * expand requests report cancellation.
     */
    private volatile boolean cancelled = false;

    private volatile Playlist.PlaylistExpander playlistExpander = null;

    /**
     * Static, so it is shared by all instances of the service and outlives each one; set on a
     * successful load or expand, and read by expand and save.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Mirrors the last persisted status; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio533853_PlaylistManager() {
        // The name given to super is used for the worker thread.
        super("Audio533853_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null,
                context,
                Audio533853_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero makes loadPlaylist skip the age test, which applies only when the limit is above
        // zero.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, or the file is missing or
     * unreadable. On cancel the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before load starts, so a concurrent cancel can mark this exact
        // loader.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            // Loading
            try {
                // The time is taken before loading, so age is measured from the request. Example:
                // a timestamp 90,000,000 ms before now with a one-day limit of 86,400,000 gives
                // STALE. A timestamp in the future gives a negative age, which is also STALE.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // If the loader was cancelled but did not fail, no status is set here and null is
                // returned.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMillisecs > 0 && (age<0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this fresh path notifies AudioService; the caller stores the result
                        // in currentPlaylist.
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fne) {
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
     * Returns UNKNOWN when the key was never written; a stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SETTINGS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(SETTINGS_KEY_PLAYLIST_STATUS)) {
                String statusName = sharedPreferences.getString(SETTINGS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Seeds the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio533853_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename skips the write entirely and ends in
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null) {
            error = true;
        } else if (filename == null) {
            error = true;
        } else if ("".equals(filename)) {
            error = true;
        }
        if (!error) {
            setStatus(PlaylistStatus.SAVING);  // Set again here because the expand action calls this directly.
            // A fresh writer built from the playlist is put in the field so cancel paths can reach
            // it; onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // An IOException falls through to the shared error path below, so failed
                    // writes and invalid input report the same way.
                    playlistFile.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Let listeners know that the playlist file has been saved.
                    broadcastPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The filename may be null here, in which case broadcastError leaves it out of the
            // intent.
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition goes through here, so the field and the persisted value stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(SETTINGS_KEY_PLAYLIST_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(SETTINGS_NAME,
                        Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor settingsEditor = sharedPreferences.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(key, playlistStatus.name());
                // commit writes synchronously before returning; every caller runs on the worker
                // thread, so the status is stored before the next step begins.
                settingsEditor.commit();
            }
        }
    }

    /**
     * The current status is always attached; the filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted value rather than a field, so any component with a Context
     * can query them, even with no service instance running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && // A save in progress is left to finish.
            playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            // A file is being loaded or saved so cancel that before we destroy the object.
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // Also reached after a cancel intent, since stopSelf leads here; cancelling again is
        // harmless for an expander that is not pending or running.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // An expander is expanding tracks so cancel that before we destroy the object.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     *               This may be null if the service is being restarted after
     *               its process has gone away.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, as on a restart after the process was killed, does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so it is visible even for a
                // request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only to intents not made by createLoadIntent, which
                // always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and wins over a loaded playlist. If
                    // the flag was set while loading succeeded, loadPlaylist has already stored
                    // FRESH and notified AudioService, and the status is then replaced with
                    // CANCELLED_LOADING. An expander left cancelled by an earlier expand in this
                    // instance also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so a receiver that queries
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS tells STALE, NOT_FOUND and ERROR_LOADING apart.
                        Intent broadcastIntent = new Intent();
                        // Sent for stale, missing and unreadable files alike; status was set
                        // inside loadPlaylist.
                        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Persisted first, so isExpanding and isLoadingOrExpanding report true during the
                // whole build.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlistToExpand = getCurrentPlaylist();
                String playlistId = null;
                Playlist expandedPlaylist = null;
                boolean success = false;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if the save flag is set, savePlaylist then
                    // rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before building returns early, without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a cancel on the main thread can stop it during
                            // addTracks or build.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descrResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the source playlist; only the tracks
                                // come from the resource arrays.
                                playlistExpander.title = playlistToExpand.title;
                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.category = playlistToExpand.category;
                                playlistExpander.ownerClassName = playlistToExpand.ownerClassName;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel during expansion is reported even if build
                    // returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            success = true;
                        }
                    }
                    if (success) {
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source playlist, so a later save request writes the
                            // expanded version.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs on this same thread after the broadcast, so listeners get EXPANDED
                        // before SAVED; status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    // No current playlist means there is nothing to expand, so the id in the
                    // broadcast stays null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The playlist saved is the static current one, not anything in the intent; if it
                // is null, the save ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before queuing, so a cancel takes effect while earlier work
        // is still running instead of waiting its turn in the queue.
        if (intent == null || !ACTION_CANCEL.equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        } else {
            cancelled = true;
            if (playlistFile != null) {
                // Unlike onDestroy, this marks the loader cancelled even during a save.
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
            // The cancel intent is still queued like any other; onHandleIntent ignores it.
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
