/*
 * Runs playlist requests one at a time on the IntentService worker thread, reports each outcome as
 * a local broadcast and records a status under the STATUS key in shared preferences so other
 * components can poll it through readStatus. A load reads a file through a PlaylistFile, rejects
 * it if too old, and stores the result in the static currentPlaylist. An expand builds a new
 * playlist from that current playlist plus four string-array resources through a PlaylistExpander,
 * then replaces the current playlist and can save it. A save writes the current playlist through a
 * fresh PlaylistFile. Expand and save work on currentPlaylist, so a load or setCurrentPlaylist
 * call must come first. A cancel request is seen in onStartCommand on the main thread, which flags
 * the running helpers; the worker checks those flags before broadcasting.
 */
package com.MivaRia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.MivaRia.Playlist.PlaylistExpander;
import com.MivaRia.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio72333_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance between queued requests; set by a successful
     * load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also copies it into shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the PlaylistFile of the latest load or save, so onStartCommand and onDestroy can mark
     * it cancelled from the main thread while the worker uses it.
     */
    private volatile PlaylistFile playlistStore;
    /**
     * Holds the latest expander for the same reason; it is kept after an expand, so the cancel
     * check in a later load also consults it.
     */
    private volatile PlaylistExpander playlistBuilder;
    /**
     * Set by a cancel request in onStartCommand and read by the worker between steps of a load or
     * expand.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * The prefix for every action string and, without its trailing dot, the shared preferences
     * file name.
     */
    public static String getActionPrefix() {
        return  "com.MivaRia.Audio72333.PlaylistManager.";
    }

    public Audio72333_PlaylistManager() {
        super("Audio72333_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because broadcasts can only reach receivers in this app's process through
        // this manager, and every request handled later sends at least one broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent sends 0, which
                // loadPlaylist treats as no age limit.
                long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty file name skips loading and reports ERROR_LOADING with no
                // playlist read.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxFileAge);
                    // The result is dropped if the cancel flag is set or either helper says it was
                    // cancelled; a helper still null counts as not cancelled.
                    if (!cancelled && (playlistStore == null ||
                            !playlistStore.isCancelled()) && (playlistBuilder == null ||
                            !playlistBuilder.isCancelled())) {
                        if (playlist != null) {

                            if (playlist != null) {
                                /**notify whoever is interested*/
                                Intent resultIntent = new Intent();
                                resultIntent.setAction(
                                        PLAYLIST_LOADED_ACTION);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Only a result that is about to be broadcast becomes the current
                                // playlist, so later expand and save requests use it.
                                currentPlaylist = playlist;
                                resultIntent.
                                        putExtra(EXTRA_FILENAME,
                                        filename);
                                resultIntent.
                                        putExtra(EXTRA_PLAYLIST_ID,
                                                playlist.id);
                                broadcaster.sendBroadcast(resultIntent);
                            }
                        } else {
                            // Not cancelled, but nothing was read. The status sent is whatever
                            // loadPlaylist recorded (STALE, NOT_FOUND, ERROR_LOADING).
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            errorIntent.
                                    putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                    } else {
                        // Here loadPlaylist may have left LOADING or another status in place; this
                        // overrides it before the error broadcast reads the status field.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.
                        EXPANDING);

                // Copied into a local so the rest of the expand uses one playlist even if
                // setCurrentPlaylist runs on another thread meanwhile.
                Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = srcPlaylist.id;
                Playlist destPlaylist = null;
                // All four array ids default to 0, which is not a valid resource id, so callers
                // must supply each of them.
                int arrFilesResId = intent.getIntExtra
                        (EXTRA_FILE_ARRAY_RES_ID, 0);
                int arrTitlesResId = intent.getIntExtra
                        (EXTRA_TITLES_ARRAY_RES_ID, 0);
                int arrDescriptionsResId = intent.getIntExtra
                        (EXTRA_DESCRIPTIONS_ARRAY_RES_ID, 0);
                int arrTrackTypesResId = intent.getIntExtra
                        (EXTRA_TRACK_TYPES_ARRAY_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes the empty-string test, so saving can still be requested;
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra
                                (EXTRA_SAVE_AFTER_EXPANDING,
                                        SAVE_AFTER_EXPANDING_DEFAULT);


                if (!cancelled) {
                    if (srcPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Assigned to the field before building so a cancel arriving on the
                            // main thread can reach this expander.
                            playlistBuilder =
                                    new PlaylistExpander(
                                            srcPlaylist.id, srcPlaylist.name);
                            if (playlistBuilder != null) {

                                String[] filenames =
                                        res.getStringArray(arrFilesResId);

                                String[] titles =
                                        res.getStringArray(arrTitlesResId);

                                String[] descriptions =
                                        res.getStringArray(
                                                arrDescriptionsResId);

                                String[] trackTypes =
                                        res.getStringArray(arrTrackTypesResId);

                                // These copies give the expanded playlist the same base path,
                                // category, media type, language and owner as its source; id and
                                // name came through the constructor.
                                playlistBuilder.basePath
                                        = srcPlaylist.basePath;

                                playlistBuilder.category
                                        = srcPlaylist.category;

                                playlistBuilder.mediaType
                                        = srcPlaylist.mediaType;

                                playlistBuilder.language
                                        = srcPlaylist.language;

                                playlistBuilder.ownerClassName
                                        = srcPlaylist.ownerClassName;

                                // The four arrays are passed in this order: file names, titles,
                                // descriptions, track types.
                                destPlaylist = playlistBuilder.addTracks(
                                        filenames, titles,
                                        descriptions,
                                        trackTypes).
                                        build();
                            }
                        }
                    }
                } else {
                    // A cancel seen before building reports CANCELLED_EXPANDING with the source
                    // playlist id and no file name.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                srcPlaylist.id);
                    return;
                }
                // After building, only the expander's own cancel state is checked, not the
                // cancelled field.
                if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
                    if (destPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers get the broadcast, so it already
                        // has the expanded playlist when they react.
                        AudioService.onPlaylistExpanded(destPlaylist);
                        if (destPlaylist != null) {
                            /**notify whoever is interested*/
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = destPlaylist;
                            resultIntent.
                                    putExtra(EXTRA_PLAYLIST_ID,
                                            destPlaylist.id);
                            broadcaster.sendBroadcast(resultIntent);
                        }
                        // Saving comes after the EXPANDED broadcast, so receivers see that first;
                        // status then moves to SAVING and on to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(destPlaylist, filename);
                        }
                    } else {
                        // A null result here means resources or the builder gave nothing; the
                        // error carries the source playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.
                        SAVING);

                // A null current playlist or a missing file name makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                /** cancelling is handled in onStartCommand */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread as the intent arrives, so a cancel takes effect
        // while the worker is still busy with an earlier request; the superclass still queues the
        // cancel intent, and onHandleIntent does nothing with it.
        if (intent != null && ACTION_CANCEL.
                equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = PlaylistFile.
                        LoaderState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels a loader or expander that is
            // still active.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the PlaylistFile is left alone so a write in progress is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.isLoading() ||
                    playlistStore.isSaving())) {
                playlistStore.state = PlaylistFile.
                        LoaderState.CANCELLED;

            }
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() ||
                playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Lets any component read the last recorded status without binding to the service; the value
     * is whatever setStatus last committed, or UNKNOWN when the key is absent.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        @SuppressWarnings("deprecation")
        SharedPreferences settings = ctx.getSharedPreferences(
                SHARED_PREFERENCES_PLAYLIST_MANAGER, Context.MODE_PRIVATE );

        if (settings != null && settings.contains(STATUS)) {
            // valueOf needs the stored text to equal an enum constant name, which storeStatus
            // ensures by writing value.name().
            result = PlaylistStatus.valueOf(
                    settings.
                            getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return  result;
    }

    static Playlist getCurrentPlaylist() {
        return Audio72333_PlaylistManager.currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        Audio72333_PlaylistManager.currentPlaylist = playlist;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit load request for this service with the age check turned off.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, ctx,
                Audio72333_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);
        /**0 overrides maxFileAge with 0 so the file is never out of date*/
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Updates the field used in broadcasts and persists the same value under the STATUS key.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void broadcastSaved(String filename) {
        /**notify whoever is interested*/
        Intent resultIntent = new Intent();
        resultIntent.setAction(PLAYLIST_SAVED_ACTION);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.
                putExtra(EXTRA_FILENAME,
                        filename);
        broadcaster.sendBroadcast(resultIntent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        @SuppressWarnings("deprecation")
        SharedPreferences storage =
                getSharedPreferences(SHARED_PREFERENCES_PLAYLIST_MANAGER,
                        Context.MODE_PRIVATE);
        if (storage != null) {
            SharedPreferences.Editor editor = storage.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so a readStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the field at call time, so each caller sets the status first; file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Loads the playlist unless the file is older than maxFileAge
     * (a maxFileAge of 0 or less disables the age check).
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        Playlist result = null;

        // A new PlaylistFile for each load, stored in the field before load starts so a cancel can
        // reach it.
        playlistStore = new PlaylistFile();

        if (playlistStore != null) {

            try {
                // Taken before the load so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    long ageInMillis = now - playlistStore.timestamp;

                    // A timestamp in the future gives a negative age and also counts as stale; for
                    // example, with maxFileAge 86,400,000 and a file saved two days ago, the age
                    // is 172,800,000, so the status becomes STALE and null is returned.
                    if (maxFileAge > 0 && (ageInMillis < 0 ||
                            ageInMillis > maxFileAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(
                        PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;

    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Both a playlist and a non-empty file name are required; otherwise ERROR_SAVING is
        // broadcast with whatever file name was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Kept in the field so onDestroy can see it, though it skips cancelling while the status
        // is SAVING.
        playlistStore = new PlaylistFile(playlist);

        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    public static final int FIVE_SECONDS = 5000; // 5000 ms = 5 sec
    public static final int ONE_MINUTE = FIVE_SECONDS * 12; // 12 * 5000 ms = 1 min
    public static final int ONE_HOUR = ONE_MINUTE * 60; // 60 * 1 min = 1 hour
    /**
     * The product 86,400,000 is computed in int arithmetic and fits, then widens to long.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = ONE_HOUR * 24; // 24 * 1 hour = 1 day

    /**
     * Static fields are initialized in text order, so this must stay above every constant built
     * from it, or those would start with the text "null".
     */
    private final static String ACTION_PREFIX = getActionPrefix();

    /**
     * Defines a custom Intent action to be sent on completion by the Intent sender Receiver
     */
    public final static String PLAYLIST_LOADED_ACTION = Audio72333_PlaylistManager.ACTION_PREFIX +
            "broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_SAVED_ACTION = Audio72333_PlaylistManager.ACTION_PREFIX +
            "broadcast.PLAYLIST_SAVED";
    public final static String PLAYLIST_EXPANDED_ACTION = Audio72333_PlaylistManager.ACTION_PREFIX +
            "broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_ACTION = Audio72333_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
    public final static String PLAYLIST_NOT_LOADED_ACTION = Audio72333_PlaylistManager.ACTION_PREFIX +
            "broadcast.PLAYLIST_NOT_LOADED";

    public final static String ACTION_LOAD = Audio72333_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_EXPAND = Audio72333_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = Audio72333_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_CANCEL = Audio72333_PlaylistManager.ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use a prefix different from the actions; senders and receivers must both go through
     * these constants.
     */
    public final static String EXTRA_PLAYLIST_ID = "com.MivaRia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.MivaRia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.MivaRia.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_FILE_ARRAY_RES_ID
            = "com.MivaRia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_ARRAY_RES_ID
            = "com.MivaRia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_ARRAY_RES_ID
            = "com.MivaRia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_ARRAY_RES_ID
            = "com.MivaRia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING =
            "com.MivaRia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.MivaRia.PlaylistManager.extra.STATUS";
    /**
     * The action prefix without its trailing dot:
     * "com.MivaRia.Audio72333.PlaylistManager".
     */
    public static final String SHARED_PREFERENCES_PLAYLIST_MANAGER = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);

    /**
     * The shared preferences key under which setStatus stores the status name.
     */
    public static final String STATUS = "STATUS";

    /**
     * Expanding does not save unless the request asks for it.
     */
    private static final boolean SAVE_AFTER_EXPANDING_DEFAULT = false;
}
