/*
 * IntentService that loads one saved cache map per request on its worker thread and announces the
 * outcome by local broadcast. The action is the broadcast prefix plus the result word. The
 * filename and MERGE_AND_DELETE extras are echoed back, so the receiver decides what to do with
 * the registered map.
 */
package com.MivaRia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache-map file from the app's files directory, registers the map with
 * AudioCacheService under the file's name and reports LOADED; or FILE_NOT_FOUND or ERROR, with
 * nothing registered. Requests are handled one at a time, in order.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.MivaRia.extra.FILENAME");
        // The loader itself never merges or deletes; the flag only travels on to the receiver.
        boolean mergeAndDelete = intent.getBooleanExtra("com.MivaRia.extra.MERGE_AND_DELETE", false);
        String result;

        if (!getFileStreamPath(filename).isFile()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            try (InputStream in = openFileInput(filename)) {
                // The map has no delete listener. A file with more lines than the default capacity
                // evicts its earliest entries while loading, and the pinned files of those entries
                // are deleted without any report.
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

                map.readFrom(in);
                AudioCacheService.registerMap(filename, map);
                result = "LOADED";
            }
            catch (IOException ex) {
                result = "ERROR";
            }
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent()
                .setAction("com.MivaRia.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.MivaRia.extra.FILENAME", filename)
                .putExtra("com.MivaRia.extra.MERGE_AND_DELETE", mergeAndDelete));
    }
}
