/*
 * Routes the outcome of one stream-info fetch back to Audio72334, which fills dialog 2 from it and
 * shows it.
 */
package com.MivaRia;

/**
 * Bound to one AudioItem; passes each fetch result for it to the owning Audio72334.
 */
final class Audio72334_FetchListener implements StreamInfoListener {

    Audio72334_FetchListener(Audio72334 parent, AudioItem audioItem) {
        this.outer = parent;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfoFetched(FetchResult response) {
        // A null result or FetchResult.empty() still opens dialog 2, showing only the item's title
        // and description.
        outer.showTrackInfo(item, response);
    }

    public void onError(String url, int errorCode) {

        // Only error codes -3 and -1 store the URL in lastFailedUrl; all other codes are
        // ignored.
        if (!(errorCode == -3 || errorCode == -1)) {
            return;
        }
        outer.lastFailedUrl = url;
    }

    private final AudioItem item;
    final Audio72334 outer;
}
