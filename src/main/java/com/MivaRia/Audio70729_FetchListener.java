/*
 * Connects one stream-info request to the Audio70729 screen that started it and to the AudioItem
 * it was for, so results and failures land on that screen's state.
 */
package com.MivaRia;

final class Audio70729_FetchListener implements StreamInfoListener
{
    /**
     * Download listener for one item. Results go to showTrackInfo, and failing URLs are stored in
     * lastFailedUrl.
     */
    Audio70729_FetchListener(Audio70729 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfoFetched(FetchResult result)
    {
        outer.showTrackInfo(item, result);
    }

    public final void onStatus(String url, int resultCode)
    {
        // Remember the URL when the result code is -3 or -1.
        if (resultCode == -3 || resultCode == -1)
        {
            // Each new failure overwrites the previously stored URL.
            outer.lastFailedUrl = url;
        }
    }

    final AudioItem item;
    final Audio70729 outer;
}
