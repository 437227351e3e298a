/*
 * Callback for a finished tag read of one item. Title and description always come from the item,
 * and the tags fill only artist, album and year.
 */
package com.MivaRia;

/**
 * Fills the track info fields of Audio72334 for one item before dialog 2 is prepared and shown.
 */
final class Audio72334_TrackInfoListener implements TrackInfoListener {

    Audio72334_TrackInfoListener(Audio72334 parent, AudioItem audioItem) {
        this.outer = parent;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoFetched(String title, String album, String artist, String year) {
        outer.removeDialog(3);
        outer.trackInfoTitle = item.title;
        // With no info, artist, album and year are emptied so an earlier track's
        // values are not shown.
        if (artist != null || album != null || year != null) {
            // All three are copied unchanged, nulls included, and onPrepareDialog hides the null
            // rows: an album of "A" alone shows just the album row.
            outer.trackInfoArtist = artist;
            outer.trackInfoAlbum = album;
            outer.trackInfoYear = year;
        } else {
            outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    private final AudioItem item;
    final Audio72334 outer;
}
