/*
 * Receives the four tags read by a tag task, in the order title, album, artist, year.
 */
package com.MivaRia;

/**
 * Told once, on the main thread, when an AssetInfoTask or RemoteInfoTask that was not cancelled
 * ends. Each value is null when the file has no such tag; all are null when it cannot be read.
 */
interface TrackInfoListener {
    void onTrackInfoFetched(String title, String album, String artist, String year);
}
