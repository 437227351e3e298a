/*
 * Both checks come down to one filesystem test and read no network state; isDownloadAllowed simply
 * delegates to isCacheAvailable.
 */
package com.MivaRia;

import java.io.File;

/**
 * Whether the download cache may be used and filled now, answered from the state of the cache
 * directory (on Android java.io.tmpdir is the app's cache directory). Safe to call from any thread.
 */
public final class NetworkPolicy {
    /** Cached files may be used or kept: the cache directory is (or can be made) a writable directory. */
    public static boolean isCacheAvailable() {
        File dir = new File(AudioCacheMap.directory());
        // If the cache directory does not exist yet, its parent must be a writable directory so
        // the cache directory can be created; a path with no parent fails.
        File root = dir.exists() ? dir : dir.getParentFile();
        return root != null && root.isDirectory() && root.canWrite();
    }

    /**
     * Downloads may start or resume now (AudioCacheService also gates deleting with it). Nothing in
     * the project configures a user policy (such as Wi-Fi only), so beyond storage this allows by default.
     */
    public static boolean isDownloadAllowed() {
        return isCacheAvailable();
    }
}
