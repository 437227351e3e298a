/*
 * Runs an Android service that keeps one AudioCacheMap of audio items as the current cache, tied
 * to a cache file name. It drives four helper services through intents: a loader, a saver, an
 * updater and a file downloader. Four inner receivers pick up the helpers' local broadcasts,
 * update the map and re-broadcast the service's own AudioCache events. A static registry maps
 * cache file names to maps, and the loader, saver and merge paths all meet there. The filename
 * guards, the pending-download set, the active-download counter and two timestamps carry the state
 * between a request and the broadcast that answers it. onCreate must register the receivers before
 * any request is made, and onDestroy unregisters them before it runs a final save if anything
 * changed.
 */
package com.MivaRia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {
    public AudioCacheService() {
        super();
    }

    /**
     * Assigned in onCreate. Every broadcast this class sends and every receiver it registers goes
     * through this in-process manager, so nothing here can broadcast before onCreate has run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Empty means no cache file is selected yet. setCurrentFile treats that case as a first
     * selection and keeps the map that already exists.
     */
    private String currentFilename = "";
    /**
     * Read by the saver receiver when a save ends, which then loads this name. loadFile clears it
     * once it starts the load for the same name.
     */
    private String queuedFilename = "";

    /**
     * Set only when the saver reports SAVED for the file being saved. Both timestamps start at
     * zero, so nothing counts as changed until the first status change, load or merge.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Every map this service creates gets this capacity.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Each receiver is created and registered in onCreate and set back to null in onDestroy. The
     * null checks in onCreate keep a receiver from being registered twice.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Holds the name whose save or load is in flight, or empty when none is. startSaving and
     * loadFile skip a second request for the same name, and the receivers only act on result
     * broadcasts whose FILENAME matches it.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Holds the keys whose download was started here or was reported as DOWNLOADING. The set is
     * null whenever it is empty, because removePendingDownload drops it, so every reader checks
     * for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to every map this service creates or adopts. A successful delete is re-broadcast as
     * DELETED with key and path; a failed one becomes an ERROR broadcast with a localized message
     * that names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(
                final String key,
                String path,
                boolean deleted
                ) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built when the object is constructed, so a map exists before onCreate. onCreate replaces it
     * only if it has been nulled or is the EMPTY instance.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    private CacheSession.StatusListener externalListener;

    /**
     * Attached to whichever map is current. Each change stamps lastChangeTime, which makes
     * hasChangedSinceSave true, and broadcasts STATUS_CHANGE with the state's enum name and the
     * item key before handing on to any external listener.
     */
    private CacheSession.StatusListener statusChangeListener = new CacheSession.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastManager.sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCache.broadcast.STATUS_CHANGE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.STATUS", status.name())
                .putExtra("com.MivaRia.extra.FILE", key)
                );

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Saves under the current file name only when a change is newer than the last confirmed save.
     * startSaving ignores an empty name, so this does nothing before a file has been selected.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, currentMap);
        }
    }

    /**
     * Every bind gets a ServiceBinder built around this instance, so clients call the public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //Returning true enables calls to onRebind.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The broadcast manager is fetched first because every receiver registration below goes
     * through it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // getting a notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder uses, or the download notification has no channel on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel(
                        "audio_cache",
                        getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW
                        );

            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // the download progress notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }

        // Without this listener, status changes in the map would neither stamp lastChangeTime nor
        // be broadcast.
        currentMap.statusListener = statusChangeListener;

        // One receiver covers all five FileDownloader results. The filter also requires the
        // default category, so only broadcasts carrying that category reach it.
        if (downloaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.MivaRia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.MivaRia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.MivaRia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.MivaRia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.MivaRia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.MivaRia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.MivaRia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.MivaRia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Resets the save guard so that the first startSaving call is not mistaken for a
                // save already in flight.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.MivaRia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.MivaRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.MivaRia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.MivaRia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                // Resets the load guard in the same way, for the first loadFile call.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.MivaRia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.MivaRia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.MivaRia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so no late helper broadcast can touch the map while it is being
     * detached below.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // savingFilename was reset to empty just above, so the duplicate guard in startSaving
        // cannot skip this final save. startSaving also puts the map in the static registry under
        // the current name.
        saveIfChanged();

        // The map can stay reachable through the static registry after this service is gone, so
        // its listeners are cut to stop it calling back into a destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }

        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * A static map that belongs to the process and outlives each service instance. It is created
     * on first registration and keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMapRegistry;

    /**
     * A null or empty name is ignored. A null map removes the entry instead, which also keeps null
     * values out of the ConcurrentHashMap, since it rejects them.
     */
    public static void registerMap(
            final String filename,
            AudioCacheMap map
            ) {
        if (filename != null && filename.length() > 0) {
            if (cacheMapRegistry == null) {
                cacheMapRegistry = new ConcurrentHashMap<>();
            }

            if (cacheMapRegistry != null) {
                if (map != null) {
                    cacheMapRegistry.put(filename, map);
                }
                else {
                    cacheMapRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the registry
     * has been created.
     */
    public static AudioCacheMap findMap(
            final String filename
            ) {
        return (
                filename != null && filename.length() > 0 && cacheMapRegistry != null ?
                    cacheMapRegistry.get(filename) :
                    null
               );
    }

    /**
     * Writes a "notfound_" flag for the name into this service's private preferences, for example
     * "notfound_" plus "old.cache". apply writes it in the background. Nothing in this class ever
     * removes the flag, so from then on mergeFile skips that name.
     */
    private static void markNotFound(
            final Context context,
            String filename
            ) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes. A null or empty name always yields false.
     */
    private static boolean isNotFound(
            final Context context,
            String filename
            ) {
        // notFound is false when nothing was recorded.
        boolean notFound = false;

        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Called before switching files, so the outgoing map stays registered under its name and a
     * save for it is started.
     */
    private void saveCurrent() {
        registerMap(currentFilename, currentMap);

        startSaving(currentFilename, currentMap);
    }

    /**
     * Does nothing for an empty name, a null map or the name already being saved. Only the file
     * name travels in the intent; the map is placed in the static registry under that name first.
     */
    private void startSaving(
            final String filename,
            AudioCacheMap map
            ) {
        if (
            filename != null && filename.length() > 0 &&
            map != null &&
            !filename.equals(savingFilename)
           ) {
            Intent saverService = new Intent(this, AudioCacheSaver.class);

            registerMap(filename, map);

            saverService.putExtra("com.MivaRia.extra.FILENAME", filename);

            // Set before the service starts. A second request for this name is then skipped until
            // the saver receiver clears the guard on SAVED, CANCELLED or ERROR.
            savingFilename = filename;

            // ContextCompat uses startForegroundService on Android O and later and startService
            // before that.
            ContextCompat.startForegroundService(this, saverService);
        }
    }

    /**
     * Saves the current map under the given name, which can differ from currentFilename when a
     * SAVE_CACHE intent names another file.
     */
    private void saveToCache(
            final String filename
            ) {
        startSaving(filename, currentMap);
    }

    /**
     * Skips empty names and a name already loading. The loader receiver clears loadingFilename on
     * CANCELLED, FILE_NOT_FOUND and ERROR for that name, and on LOADED only when the name is still
     * the current file.
     */
    final void loadFile(
            final String filename
            ) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loaderService = new Intent(this, AudioCacheLoader.class);

            loaderService.putExtra("com.MivaRia.extra.FILENAME", filename);

            loadingFilename = filename;

            startService(loaderService);

            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Asks the loader to load another cache file with the merge-and-delete flag. The flag later
     * sends its LOADED result to finishMerge instead of file selection. Names flagged as not found
     * and the current file are skipped.
     */
    public final void mergeFile(
            final String filename
            ) {
        // No loadingFilename guard applies here; merge results are told apart by the flag that the
        // loader broadcasts carry.
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFilename)) {
            Intent loaderService = new Intent(this, AudioCacheLoader.class);

            loaderService.putExtra("com.MivaRia.extra.FILENAME", filename);
            loaderService.putExtra("com.MivaRia.extra.MERGE_AND_DELETE", true);

            startService(loaderService);
        }
    }

    private void selectFile(
            final String filename,
            boolean preserveStatus
            ) {
        // A map already in the registry is reused. Otherwise a new or the preserved map is current at once
        // and the file is loaded in the background.
        AudioCacheMap registeredMap = findMap(filename);

        if (registeredMap == null) {
            // With preserveStatus set, the same map object is kept and registered under the new
            // name, so statuses gathered so far carry over. Otherwise a fresh, empty map is used.
            currentMap = preserveStatus && currentMap != null ? currentMap : new AudioCacheMap(getDefaultCapacity(), deleteListener);

            currentMap.statusListener = statusChangeListener;

            registerMap(filename, currentMap);

            // When the loader later reports LOADED for this name while it is still current, the
            // receiver calls selectFile again with preserveStatus true. The registry then holds a
            // map for the name, so the other branch adopts it.
            loadFile(filename);
        }
        else {
            registeredMap.deleteListener = deleteListener;
            registeredMap.statusListener = statusChangeListener;

            // Entries of the outgoing map are merged into the registered one only when statuses
            // should be kept and the two maps are different objects. For example, a map gathered
            // before any file was chosen is merged into the map that was loaded for the first
            // file.
            if (preserveStatus && currentMap != null && registeredMap != currentMap) {
                registeredMap.mergeFrom(currentMap);
            }

            currentMap = registeredMap;
        }

        // The name changes only after the map has been switched, so a status broadcast never pairs
        // the new name with the old map.
        currentFilename = filename;
    }

    /**
     * Calling again with the current name does nothing. The first selection keeps the existing
     * map. Example: with currentFilename empty, setting "a" calls selectFile("a", true); then
     * setting "b" saves "a" through saveCurrent and calls selectFile("b", false) with a fresh map.
     * When currentMap is null, the save is skipped and a fresh map is selected.
     */
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectFile(filename, true);

                    return;
                }

                saveCurrent();
            }

            selectFile(filename, false);
        }
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts showForegroundNotification calls that onDownloadFinished has not yet matched. The
     * foreground notification stays up while the count is above zero.
     */
    private int activeDownloads;

    /**
     * Each call adds one to the count. Calling startForeground again with the same id replaces the
     * notification shown rather than adding a second one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The builder is built once and reused, so progress updates change the same notification. Its
     * channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Created on first use, because removePendingDownload drops the set once it is empty.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2. The first finish leaves 1 and the notification
     * stays up. The second reaches 0, saves the cache if it changed and removes the notification.
     * Values below zero are clamped back to 0.
     */
    private void onDownloadFinished() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Used when a finished download belongs to a cache file other than the current one. All extras
     * of the downloader's broadcast are copied first, then the cache file name, key and path are
     * set over them. Nothing is started if any of the three is null or empty.
     */
    private void startCacheUpdater(
            final String filename,
            final String key,
            final String path,
            final Intent source
            ) {
        if (
                filename != null && !filename.isEmpty() &&
                key != null && !key.isEmpty() &&
                path != null && !path.isEmpty()
           ) {
            Intent updaterService = new Intent(
                    "com.MivaRia.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class
                    );

            if (source != null) {
                updaterService.putExtras(source.getExtras());
            }

            updaterService.putExtra("com.MivaRia.extra.AUDIO_CACHE_FILENAME", filename);
            updaterService.putExtra("com.MivaRia.extra.KEY", key);
            updaterService.putExtra("com.MivaRia.extra.PATH", path);

            ContextCompat.startForegroundService(this, updaterService);
        }
    }

    /**
     * Starts a download that keeps an existing cached file, does not autoplay and sends no play
     * intent.
     */
    public final boolean download(final String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Takes the text after the last '/'; the last backslash counts only when there is no '/'.
     * Examples: "/a/b/c.mp3" gives "c.mp3", "a/b\c" gives "b\c", a plain name comes back
     * unchanged, and null gives "".
     */
    private static String fileNameOf(final String path) {
        String filename;

        if (path == null) {
            filename = "";
        }
        else {
            int iSlash = path.lastIndexOf('/');

            if (iSlash < 0) {
                iSlash = path.lastIndexOf('\\');
            }

            if (iSlash >= 0) {
                filename = path.substring(iSlash + 1);
            }
            else {
                filename = path;
            }
        }

        return filename;
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or
     * queued for download now. It returns false for a null map, an empty key, or when
     * NetworkPolicy forbids downloads.
     */
    public final boolean startDownload(
            final String key,
            boolean overwrite,
            boolean autoplay,
            PendingIntent playIntent
            ) {
        // This early return leaves the notification and the active count untouched, because the
        // running download already holds one count.
        if (isDownloading(key)) {
            //The download is already taking place.
            return true;
        }

        // The count goes up before any check, so every exit below must either call
        // onDownloadFinished or leave the key pending for the downloader receiver to settle.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());

        if (currentMap != null && key != null && key.length() > 0) {
            // With overwrite set, the cache check is skipped and the item is downloaded again.
            if (!overwrite && currentMap.isCached(key)) {
                String pathName = currentMap.getPath(key);

                if (new File(pathName).exists()) {
                    currentMap.setStatus(key, CacheItem.CacheState.READY);

                    broadcastAlreadyCached(key, pathName);

                    onDownloadFinished();

                    return true;
                }
                // if the file is not present, it will be downloaded again
            }

            if (NetworkPolicy.isDownloadAllowed()) {
                currentMap.setStatus(key, CacheItem.CacheState.QUEUED);

                //Make sure the cache directory exists.
                new File(currentMap.getDirectory()).mkdirs();

                //Pick the path the download is saved to.
                String savePathName =
                    currentMap.createPath(key);

                // The chosen path is stored in the map first, so the TO_PATH extra below reads it
                // back from the map.
                currentMap.setPath(key, savePathName);

                Intent downloaderService = new Intent(this, FileDownloader.class);

                downloaderService.putExtra("com.MivaRia.extra.FROM_URI", key);
                downloaderService.putExtra("com.MivaRia.extra.TO_PATH", currentMap.getPath(key));
                downloaderService.putExtra("com.MivaRia.extra.ACCEPT_HEADER", "audio/*");
                downloaderService.putExtra("com.MivaRia.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file name. The downloader receiver
                // compares this tag with currentFilename to decide whether the result belongs to
                // the current cache or must go to the updater.
                downloaderService.putExtra("com.MivaRia.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloaderService.putExtra("com.MivaRia.extra.TIMESTAMP", System.currentTimeMillis());

                if (playIntent != null) {
                    downloaderService.putExtra("com.MivaRia.extra.AUTOPLAY_INTENT", playIntent);
                }

                downloaderService.putExtra("com.MivaRia.extra.OVERWRITE", false);

                // text/html is the only MIME type listed as unacceptable for this download.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();

                unacceptableMimeTypes.add("text/html");

                downloaderService.putStringArrayListExtra("com.MivaRia.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloaderService);

                // Recorded after the service starts. A later call for the same key then returns
                // early through isDownloading instead of counting a second time.
                addPendingDownload(key);

                return true;
            }
        }

        onDownloadFinished();

        return false;
    }

    /**
     * Only items in QUEUED or DOWNLOADING state get a CANCEL request. The downloader's CANCELLED
     * broadcast then updates the status and the count in the receiver.
     */
    public final void cancelDownload(final String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = currentMap.getStatus(key);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent downloaderService = new Intent(
                        "com.MivaRia.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class
                        );

                downloaderService.putExtra("com.MivaRia.extra.FROM_URI", key);
                downloaderService.putExtra("com.MivaRia.extra.TIMESTAMP", System.currentTimeMillis());
                downloaderService.putExtra("com.MivaRia.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(downloaderService);
            }
        }
    }

    /**
     * START and SET_ITEM only ensure that the service is running. START_NOT_STICKY means the
     * system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
            ) {
        String action = intent.getAction();
        String filename;

        if (action.equals("com.MivaRia.AudioCache.action.START")) {
        }
        else if (action.equals("com.MivaRia.AudioCache.action.SAVE_CACHE")) {
            filename = intent.getStringExtra("com.MivaRia.extra.FILENAME");

            // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given. If no
            // file is current either, the empty name is then ignored by startSaving or loadFile.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // With ONLY_IF_CHANGED set, the save runs only when a change is newer than the last
            // confirmed save. Without it, the save always runs.
            if (
                    !intent.getBooleanExtra("com.MivaRia.extra.ONLY_IF_CHANGED", false) ||
                    hasChangedSinceSave()
               ) {
                saveToCache(filename);
            }
        }
        else if (action.equals("com.MivaRia.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("com.MivaRia.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            loadFile(filename);
        }
        else if (action.equals("com.MivaRia.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.MivaRia.AudioCache.action.DOWNLOAD")) {
            startDownload(
                    intent.getStringExtra("com.MivaRia.extra.FROM_URI"),
                    intent.getBooleanExtra("com.MivaRia.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.MivaRia.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.MivaRia.extra.AUTOPLAY_INTENT")
                    );
        }
        else if (action.equals("com.MivaRia.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.MivaRia.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returns true when a delete was accepted, not when it finished. It returns false for a null
     * map, an empty key, an uncached item, or when NetworkPolicy disallows downloads. An empty
     * stored path still returns true but changes nothing.
     */
    public final boolean deleteItem(final String key) {
        boolean started;

        if (
                currentMap == null || key == null || key.length() == 0 ||
                !NetworkPolicy.isDownloadAllowed() || !currentMap.isCached(key)
           ) {
            started = false;
        }
        else {
            final String path = currentMap.getPath(key);

            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is deleted in the background. Only on success is the item marked as
                    // not cached, reset to READY and announced as DELETED; a failure is broadcast
                    // as an error.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                           @Override
                                           public final void onFinished(boolean result) {
                                               if (result) {
                                                   currentMap.setCached(key, false);
                                                   currentMap.setStatus(key, CacheItem.CacheState.READY);

                                                   broadcastDeleted(key, path);
                                               } else {
                                                   broadcastErrorMessage(
                                                           key,
                                                           getString(R.string.unable_to_delete_file, path)
                                                   );
                                               }
                                           }
                                       }
                    ).execute(path);
                }
                else {
                    // When the file is already gone, the flags are reset at once and no DELETED
                    // broadcast is sent.
                    currentMap.setCached(key, false);
                    currentMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }

            started = true;
        }

        return started;
    }

    /**
     * These accessors fall back to "", false or an empty item when currentMap is null, which is
     * the case after onDestroy.
     */
    public final String getCacheDirectory() {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    public final boolean isItemAvailable(final String url) {
        return currentMap != null && currentMap.hasItem(url);
    }

    public final boolean isItemCached(final String url) {
        return currentMap != null && currentMap.isCached(url);
    }

    /**
     * Null-safe for both the set and the key, so it is false whenever nothing is pending.
     */
    final boolean isDownloading(final String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    public final String getItemPath(final String url) {
        return currentMap != null ? currentMap.getPath(url) : "";
    }

    public final String getItemFileName(final String key) {
        return currentMap != null ? currentMap.getFileName(key) : "";
    }

    public final CacheItem getItem(final String key) {
        return currentMap != null ? currentMap.getItem(key) : CacheItem.empty();
    }

    public final void setItemFlag(
            final String key,
            boolean cached
            ) {
        if (currentMap != null) {
            currentMap.setCached(key, cached);
        }
    }

    public final void setItemStatus(
            final String key,
            CacheItem.CacheState status
            ) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setItemSize(
            final String key,
            int size
            ) {
        if (currentMap != null) {
            currentMap.setSize(key, size);
        }
    }

    public final void setItemSizeAndStatus(
            final String key,
            int size,
            CacheItem.CacheState status
            ) {
        if (currentMap != null) {
            currentMap.setSizeAndStatus(key, size, status);
        }
    }

    /**
     * Each of these events goes out through the local manager with the default category, which the
     * outgoing intent carries.
     */
    final void broadcastLoaded(
            final String filename
            ) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCache.broadcast.LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.FILENAME", filename)
                );
    }

    final void broadcastDownloaded(
            final String key,
            final String path
            ) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.FROM_URI", key)
                .putExtra("com.MivaRia.extra.TO_PATH", path)
                );
    }

    private void broadcastAlreadyCached(
            final String key,
            final String path
            ) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCache.broadcast.ALREADY_IN_CACHE")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.FROM_URI", key)
                .putExtra("com.MivaRia.extra.TO_PATH", path)
                );
    }

    final void broadcastDeleted(
            final String key,
            final String path
            ) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCache.broadcast.DELETED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.FROM_URI", key)
                .putExtra("com.MivaRia.extra.TO_PATH", path)
                );
    }

    final void broadcastCancelled(
            final String filename
            ) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCache.broadcast.CANCELLED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.FILENAME", filename)
                );
    }

    /**
     * Sends ERROR with an empty FILE extra and no message, unlike broadcastErrorMessage, which
     * names the key and carries a message.
     */
    final void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.FILE", "")
                );
    }

    final void broadcastErrorMessage(
            final String key,
            final String message
            ) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCache.broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.ERROR_MESSAGE", message)
                .putExtra("com.MivaRia.extra.FILE", key)
                );
    }

    /**
     * Example: with "a" current, merging "b" adds a's entries into b's registered map, and that
     * map becomes current under "a". The file "b" is then deleted, flagged as not found and
     * dropped from the registry. The method returns false for an empty name, for the current name,
     * or when no map is registered for the name.
     */
    private boolean finishMerge(
            final String filename
            ) {
        boolean merged;

        if (
                filename == null || filename.length() == 0 ||
                filename.equals(currentFilename)
           ) {
            merged = false;
        }
        else {
            AudioCacheMap mergeMap = findMap(filename);

            if (mergeMap == null) {
                merged = false;
            }
            else {
                if (mergeMap != null) {
                    mergeMap.deleteListener = deleteListener;
                    mergeMap.statusListener = statusChangeListener;

                    if (mergeMap != currentMap && currentMap != null) {
                        mergeMap.mergeFrom(currentMap);
                    }

                    currentMap = mergeMap;

                    //Register the merged map under the current file.
                    registerMap(currentFilename, currentMap);
                }

                //Delete the merged file.
                File deletingFile = getFileStreamPath(filename);
                String deletingPath = deletingFile.getAbsolutePath();

                if (deletingFile.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                           @Override
                                           public final void onFinished(boolean result) {
                                           }
                                       }
                    ).execute(deletingPath);
                }

                //Remember that this file is gone.
                markNotFound(this, filename);

                //Unregister the map so it is not used again.
                if (filename != null && filename.length() > 0 && cacheMapRegistry != null) {
                    cacheMapRegistry.remove(filename);
                }

                merged = true;
            }
        }

        return merged;
    }

    /**
     * Example: a change at 1000 ms and a save at 1500 ms give false; a later change at 2000 ms
     * gives true. Equal times count as unchanged.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Each action is tested separately. A result for another cache file is still applied to the
     * current map when that map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.MivaRia.extra.AUDIO_CACHE_FILENAME");
            String key, path;
            boolean isCurrentFile =
                    filename != null && filename.equals(currentFilename);

            //
            // The file is started downloading.
            //
            if ("com.MivaRia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.MivaRia.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(key)) {
                        path = intent.getStringExtra("com.MivaRia.extra.TO_PATH");

                        currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);

                        // The key is added even when the download was not started here, so the
                        // later DOWNLOADED, CANCELLED or ERROR branch treats it as tracked.
                        addPendingDownload(key);

                        broadcastManager.sendBroadcast(new Intent()
                                .setAction("com.MivaRia.AudioCache.broadcast.DOWNLOADING")
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra("com.MivaRia.extra.FROM_URI", key)
                                .putExtra("com.MivaRia.extra.TO_PATH", path)
                                );
                    }
                }
            }

            //
            // The file is finished downloading.
            //
            if ("com.MivaRia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.MivaRia.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // Whether to decrement is decided before removePendingDownload, because once
                    // the key is removed isDownloading would report false.
                    boolean decrement = false;

                    if (isCurrentFile || currentMap.hasItem(key)) {
                        path = intent.getStringExtra("com.MivaRia.extra.TO_PATH");

                        currentMap.setCached(key, true);
                        currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.MivaRia.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent =
                                intent.getParcelableExtra("com.MivaRia.extra.AUTOPLAY_INTENT");

                            if (playIntent != null) {
                                // A play intent its creator has cancelled is skipped without
                                // notice.
                                try {
                                    playIntent.send();
                                }
                                catch (PendingIntent.CanceledException cancelEx) {
                                    //Just ignore.
                                }
                            }
                        }

                        //Only count downloads of the current cache file
                        // or ones this service is tracking.
                        if (isCurrentFile || isDownloading(key)) {
                            decrement = true;
                        }

                        removePendingDownload(key);

                        broadcastDownloaded(key, path);

                        if (decrement) {
                            onDownloadFinished();
                        }
                    }

                    // Downloads tagged with another cache file are handed to the updater so that
                    // file records the new path, whether or not the current map also held the key.
                    if (!isCurrentFile) {
                        startCacheUpdater(
                                filename,
                                key,
                                intent.getStringExtra("com.MivaRia.extra.TO_PATH"),
                                intent
                                );
                    }
                }
            }

            //
            // A progress report on the file being downloaded.
            //
            if ("com.MivaRia.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.MivaRia.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(key)) {
                        long progress = intent.getLongExtra("com.MivaRia.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.MivaRia.extra.TOTAL_BYTES", 0L);
                        // The notification shows only the last path segment of the target file as
                        // its progress text.
                        String progressMessage = (path = intent.getStringExtra("com.MivaRia.extra.TO_PATH")) == null ? "" : fileNameOf(path);

                        Notification notification =
                            getNotificationBuilder()
                                .setContentText(progressMessage)
                                    .setProgress((int)total, (int)progress, false)
                                    .build();

                        // Posts under the id given to startForeground, so the foreground
                        // notification is updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            //
            // A download is cancelled by force or by the user.
            //
            if ("com.MivaRia.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.MivaRia.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(key)) {
                        currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                    }

                    // Only a download tagged with the current file or one still tracked releases a
                    // count, which keeps unrelated broadcasts from lowering it.
                    if (isCurrentFile || isDownloading(key)) {
                        removePendingDownload(key);

                        onDownloadFinished();
                    }
                }
            }

            //
            // A download is stopped by an error.
            //
            if ("com.MivaRia.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.MivaRia.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (isCurrentFile || currentMap.hasItem(key)) {
                        currentMap.setStatus(key, CacheItem.CacheState.ERROR);

                        String errorMessage =
                            intent.getStringExtra("com.MivaRia.extra.ERROR_MESSAGE");

                        // A non-empty message is broadcast with the key; otherwise the generic
                        // ERROR broadcast without a message is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.MivaRia.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.MivaRia.extra.ERROR_MESSAGE", errorMessage)
                                    .putExtra("com.MivaRia.extra.FILE", key)
                                    );
                        }
                        else {
                            broadcastError();
                        }
                    }

                    if (isCurrentFile || isDownloading(key)) {
                        removePendingDownload(key);

                        onDownloadFinished();
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED with the merge flag finishes a merge. A plain LOADED counts only when the
            // file is still current, so a load that finishes after the user switched files is
            // ignored.
            if ("com.MivaRia.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.MivaRia.extra.FILENAME");

                if (filename == null || filename.length() == 0) {
                    //Ignore
                }
                else {
                    if (intent.getBooleanExtra("com.MivaRia.extra.MERGE_AND_DELETE", false)) {
                        if (finishMerge(filename)) {
                            // The merged map differs from the last saved state, so the timestamp
                            // makes the next saveIfChanged write it out.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        if (filename.equals(currentFilename)) {
                            // The registry now holds the loaded map for this name, so selectFile
                            // adopts it and merges in the statuses gathered meanwhile.
                            selectFile(filename, true);

                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }

                            // Stamping a change after a load makes the next saveIfChanged write
                            // the combined map.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            }

            if ("com.MivaRia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.MivaRia.extra.FILENAME");

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.MivaRia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename =
                    intent.getStringExtra("com.MivaRia.extra.FILENAME");

                // A merge source that is missing is flagged so it is never requested again. A
                // missing file in a plain load becomes an error, but only for the load in flight.
                if (intent.getBooleanExtra("com.MivaRia.extra.MERGE_AND_DELETE", false)) {
                    //Mark the fact that the file was not found.
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }

            if ("com.MivaRia.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra("com.MivaRia.extra.FILENAME");

                // Errors from merge loads are dropped without a broadcast.
                if (!intent.getBooleanExtra("com.MivaRia.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.MivaRia.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.MivaRia.extra.FILENAME");

                // Only the result for the save in flight counts. The save time makes
                // hasChangedSinceSave false until the next change.
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();

                    broadcastManager.sendBroadcast(new Intent()
                            .setAction("com.MivaRia.AudioCache.broadcast.SAVED")
                            .addCategory(Intent.CATEGORY_DEFAULT)
                            .putExtra("com.MivaRia.extra.FILENAME", filename)
                            );

                    savingFilename = "";

                    // A file waiting in the queue is loaded only once the save ends, so its load
                    // cannot overlap the outgoing save.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }

            if ("com.MivaRia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename =
                    intent.getStringExtra("com.MivaRia.extra.FILENAME");

                // Cancelled and failed saves leave lastSaveTime alone, so the map still counts as
                // changed and a later saveIfChanged tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }

            if ("com.MivaRia.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename =
                    intent.getStringExtra("com.MivaRia.extra.FILENAME");

                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);

                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Answers the updater that records downloads for cache files other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String key;

            if ("com.MivaRia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key =
                    intent.getStringExtra("com.MivaRia.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path =
                        intent.getStringExtra("com.MivaRia.extra.PATH");

                    //If requested, start playing.
                    if (intent.getBooleanExtra("com.MivaRia.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent =
                            intent.getParcelableExtra("com.MivaRia.extra.AUTOPLAY_INTENT");

                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                //Ignore.
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both cases. Only a key this service still tracks
                    // is removed and releases its count on the foreground notification.
                    if (isDownloading(key)) {
                        removePendingDownload(key);

                        broadcastDownloaded(key, path);

                        onDownloadFinished();
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            // A cancelled or failed update broadcasts nothing; it only releases a tracked key and
            // its count.
            if ("com.MivaRia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key =
                    intent.getStringExtra("com.MivaRia.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePendingDownload(key);

                        onDownloadFinished();
                    }
                }
            }

            if ("com.MivaRia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key =
                    intent.getStringExtra("com.MivaRia.extra.KEY");

                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        removePendingDownload(key);

                        onDownloadFinished();
                    }
                }
            }
        }
    }
}
