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

    public final void onFetchError(String s, int i)
    {
        // Only codes -3 and -1 keep the message on the owner; other error codes are ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    Audio72335_FetchListener(Audio72335 audio72335, AudioItem audioitem)
    {
        owner = audio72335;
        item = audioitem;
    }
}
