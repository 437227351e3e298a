/*
 * Saves a registered cache map to its file on a worker thread and announces the outcome as a local
 * broadcast. Each start intent names the file. onStartCommand puts the service in the foreground
 * before the queued intent reaches onHandleIntent, which looks the map up, calls write and
 * broadcasts the result with the name echoed. write is static and class-locked, so this service
 * and AudioCacheUpdater never interleave their writes within one process.
 */
package com.MivaRia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files
 * directory and reports SAVED, or ERROR when no map is registered or the write fails. Runs in the
 * foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Id of the foreground notification; the two services pass different ids so each keeps its own
     * notification.
     */
    private final int notificationId;

    public AudioCacheSaver() {
        this("AudioCacheSaver", 0xCAC1);
    }

    /** For AudioCacheUpdater, which runs in the foreground the same way under its own id. */
    AudioCacheSaver(String name, int notificationId) {
        super(name);

        this.notificationId = notificationId;
    }

    /** Writes map to filename.tmp in the files directory, then renames it over filename. */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
        String tempName = filename + ".tmp";

        // Writing under a temporary name first means the real file is replaced only once the whole
        // map has been written; a failing writeTo throws before any rename happens.
        try (OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            map.writeTo(out);
        }

        File target = context.getFileStreamPath(filename);

        // A failed rename becomes an IOException, so callers report ERROR instead of SAVED.
        if (!context.getFileStreamPath(tempName).renameTo(target)) {
            throw new IOException("Cannot rename " + tempName + " to " + filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On the channel AudioCacheService creates.
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build());

        // The base class queues the intent and hands it to onHandleIntent on its worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Runs once the queue is empty; passing true removes the notification as well.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MivaRia.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "ERROR";

        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            }
            catch (IOException ex) {
                result = "ERROR";
            }
        }

        // The action carries only the outcome, so receivers tell files apart by the FILENAME
        // extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.FILENAME", filename));
    }
}
