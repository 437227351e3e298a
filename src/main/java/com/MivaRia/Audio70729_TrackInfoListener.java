/*
 * Receives the tags read for one item, stores them on Audio70729 with the item's own title and
 * description, and replaces the progress dialog with the track info dialog.
 */
package com.MivaRia;

final class Audio70729_TrackInfoListener implements TrackInfoListener
{
    Audio70729_TrackInfoListener(Audio70729 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoFetched(String title, String album, String artist, String year)
    {
        // Title and description always come from the item. No tags at all clear artist, album
        // and year so earlier values do not remain.
        outer.removeDialog(Audio70729.DIALOG_GETTING_TRACK_INFO);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        if (artist != null || album != null || year != null)
        {
            // Once any tag is present, all three are copied as given, so a missing one stays null:
            // artist "X" with no album or year stores "X", null, null.
            outer.trackArtist = artist;
            outer.trackAlbum = album;
            outer.trackYear = year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        // The flag is set before the views are reset and dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.resetTrackInfoViews();
        outer.showDialog(Audio70729.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio70729 outer;
}
