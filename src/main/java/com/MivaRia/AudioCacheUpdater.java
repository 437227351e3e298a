/*
 * Applies a finished download to a cache map and saves it, reusing AudioCacheSaver's foreground
 * handling and its class-locked write. The map is taken from the registry when present, otherwise
 * rebuilt from the saved file, then updated for KEY and written back. The reply broadcast tells
 * the outcome.
 */
package com.MivaRia;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file that is not current (SET_DOWNLOADED): the map
 * registered under AUDIO_CACHE_FILENAME, else the one read from that file, else an empty one, gets
 * KEY's PATH, flag and DOWNLOADED status and is written back. Reports SAVED, echoing KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR. Runs in the foreground while it works.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
    private static final String EXTRA = "com.MivaRia.extra.";

    public AudioCacheUpdater() {
        // A separate notification id keeps this service from sharing the saver's notification.
        super("AudioCacheUpdater", 0xCAC2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        // KEY goes into the reply before anything can fail, so ERROR broadcasts carry it as well.
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "KEY", key);

        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);

            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);

                // With no file yet the empty map is used as is; a read failure surfaces as an
                // IOException and ends in ERROR.
                if (getFileStreamPath(filename).isFile()) {
                    try (InputStream in = openFileInput(filename)) {
                        map.readFrom(in);
                    }
                }
            }

            map.setPath(key, path);
            map.setCached(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);

            write(this, filename, map);

            reply.setAction("com.MivaRia.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(EXTRA + "PATH", path)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));

            // The play intent is passed on only when the caller sent one, so receivers can test
            // for the extra.
            PendingIntent playIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");

            if (playIntent != null) {
                reply.putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent);
            }
        }
        catch (IOException ex) {
            reply.setAction("com.MivaRia.AudioCacheUpdater.broadcast.ERROR");
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
