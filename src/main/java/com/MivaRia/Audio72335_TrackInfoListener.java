/*
 * Stores the tags read for one item on Audio72335, with the item's own title and description, and
 * opens dialog 2 in place of dialog 3.
 */
package com.MivaRia;

final class Audio72335_TrackInfoListener
    implements TrackInfoListener
{

    final Audio72335 owner;
    final AudioItem item;

    public final void onTrackInfoFetched(String title, String album, String artist, String year)
    {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // Without track info the fields are blanked, so values from an earlier item are not shown.
        if(artist != null || album != null || year != null)
        {
            // One non-null tag copies all three as given, nulls included: artist "B" alone stores
            // "B", null, null.
            owner.trackInfoArtist = artist;
            owner.trackInfoAlbum = album;
            owner.trackInfoYear = year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A tag read never carries stream status, so this field is always emptied here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.resetTrackInfoViews();
        // Dialog 3 is removed first, and dialog 2 is shown only after every track-info field is
        // set.
        owner.showDialog(2);
    }

    Audio72335_TrackInfoListener(Audio72335 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
