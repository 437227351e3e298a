package com.MivaRia;

final class Audio72335$17
    implements TrackInfoListener
{

    final Audio72335 owner;
    final AudioItem item;

    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audio72335.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Without track info the fields are blanked, so values from an earlier item are not shown.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio72335.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio72335.access$5500(owner);
        // Dialog 3 is removed first, and dialog 2 is shown only after every track-info field is
        // set.
        owner.showDialog(2);
    }

    Audio72335$17(Audio72335 audio72335, AudioItem audioitem)
    {
        owner = audio72335;
        item = audioitem;
    }
}
