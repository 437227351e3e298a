/*
 * Removes dialog 3, fills the activity's track info fields from the fetched tags and shows dialog
 * 2. Title and description always come from the item, and the Shoutcast field is always empty.
 */
package com.MivaRia;

/**
* Called with the fetched tags (or nulls); fills in the track info fields
* and shows the track info dialog.
*/
final class TrackInfoLoadedCallback implements TrackInfoListener {
    final Audio72332 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio72332 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfoFetched(String title, String album, String artist, String year) {
        activity.removeDialog(3);
        activity.clearTrackInfos();
        activity.trackInfoTitle = item.title;
        // If any one tag is non-null, all three are copied as given, so the others may stay null;
        // only when all three are null do they become empty strings.
        if (artist != null || album != null || year != null) {
            activity.trackInfoArtist = artist;
            activity.trackInfoAlbum = album;
            activity.trackInfoYear = year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
