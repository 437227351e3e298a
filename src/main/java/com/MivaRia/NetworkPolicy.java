package com.MivaRia;

import java.io.File;

/**
 * Whether the download cache may be used and filled now, answered from the state of the cache
 * directory (on Android java.io.tmpdir is the app's cache directory). Safe to call from any thread.
 */
public final class NetworkPolicy {
    /** Downloads need at least this much free room in the cache directory. */
    static final long MIN_FREE_BYTES = 1024L * 1024L;

    private NetworkPolicy() {
    }

    /** The cache directory, or the directory it will be made in while it does not exist yet. */
    private static File cacheRoot() {
        File dir = new File(AudioCacheMap.directory());
        return dir.exists() ? dir : dir.getParentFile();
    }

    /** Cached files may be used or kept: the cache directory is (or can be made) a writable directory. */
    public static boolean isCacheAvailable() {
        File root = cacheRoot();
        return root != null && root.isDirectory() && root.canWrite();
    }

    /**
     * Downloads may start or resume now: the cache is available and has room. Nothing in the project
     * configures a user policy (such as Wi-Fi only), so beyond storage this allows by default.
     */
    public static boolean isDownloadAllowed() {
        return isCacheAvailable() && cacheRoot().getUsableSpace() >= MIN_FREE_BYTES;
    }
}
