package com.MivaRia;

final class Audio70729$17 implements TrackInfoCallback
{
    Audio70729$17(Audio70729 audio70729, AudioItem audioItem)
    {
        outer = audio70729;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Title and description always come from the item. A null trackInfo clears artist, album
        // and year so earlier values do not remain.
        outer.removeDialog(3);
        Audio70729.clearTrackInfo(outer);
        outer.trackTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Audio70729.refreshTrackInfoFields(outer);
        // The flag is set before the views are reset and dialog 2 is shown.
        outer.showingTrackInfo = true;
        Audio70729.resetTrackInfoViews(outer);
        outer.showDialog(2);
    }

    final AudioItem item;
    final Audio70729 outer;
}
