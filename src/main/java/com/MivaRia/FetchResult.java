/*
 * Immutable holder for one status reading. The constructor takes the values in a different order
 * from the field declarations, so arguments must follow the parameter list and not the field list.
 */
package com.MivaRia;

/**
 * The seven values of a SHOUTcast-v1 status page, as StreamInfoTask reads them.
 */
final class FetchResult {

    /**
     * Shared sentinel with an empty title and all counts zero. Because empty() returns this one
     * instance, a result built from real zero values is still not the empty result when compared
     * by reference.
     */
    private static final FetchResult EMPTY = new FetchResult("", 0, 0, 0, 0, 0, 0);

    final int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    FetchResult(String songTitle, int currentListeners, int online, int peakListeners,
            int maxListeners, int uniqueListeners, int bitrate) {
        this.songTitle = songTitle;
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
    }

    /** The one result that stands for "no status": callers compare with it by reference. */
    static FetchResult empty() {
        return EMPTY;
    }

    /** The title being streamed; "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
