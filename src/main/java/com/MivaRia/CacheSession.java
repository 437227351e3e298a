/*
 * Declares only the listener through which a status change for a key arrives.
 */
package com.MivaRia;

/**
 * What a screen holds of the cache service; AudioCacheService implements it.
 */
public interface CacheSession {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
