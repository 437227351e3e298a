/*
 * Mutable holder for one cache entry. copy gives a separate item with the same four field values,
 * so a caller can change that item without changing this one.
 */
package com.MivaRia;

/**
 * One entry of an AudioCacheMap: whether a cached file is kept for the key, that file's bare
 * name, the entry's status and its stored size.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean pinned;
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Package-private, so only code in com.MivaRia sets the size.
     */
    int size;

    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.state = state;
        item.size = size;
        return item;
    }
}
