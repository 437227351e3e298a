package com.MivaRia;

/**
 * Told once, on the main thread, when a StreamInfoTask that was not cancelled ends.
 */
interface StreamInfoListener {
    /** @param result the stream's status, or FetchResult.empty() when it could not be read */
    void onStreamInfoFetched(FetchResult result);
}
