/*
 * Passes each stream-info result for one item to Audio72335.showTrackInfo and keeps the owner's
 * record of the last failed URL up to date.
 */
package com.MivaRia;

final class Audio72335_FetchListener
    implements StreamInfoListener
{

    private final Audio72335 owner;
    final AudioItem item;

    public final void onStreamInfoFetched(FetchResult result)
    {
        owner.showTrackInfo(item, result);
    }

    public final void onFetchError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the url on the owner; other error codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            owner.lastFailedUrl = url;
    }

    Audio72335_FetchListener(Audio72335 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
