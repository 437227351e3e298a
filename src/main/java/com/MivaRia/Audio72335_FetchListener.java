package com.MivaRia;

final class Audio72335_FetchListener
    implements StreamInfoListener
{

    private final Audio72335 owner;
    final AudioItem item;

    public final void onStreamInfoFetched(FetchResult fetchresult)
    {
        owner.showTrackInfo(item, fetchresult);
    }

    public final void onFetchError(String url, int errorCode)
    {
        // Only codes -3 and -1 keep the url on the owner; other error codes are ignored.
        if(errorCode == -3 || errorCode == -1)
            owner.lastFailedUrl = url;
    }

    Audio72335_FetchListener(Audio72335 audio72335, AudioItem audioitem)
    {
        owner = audio72335;
        item = audioitem;
    }
}
