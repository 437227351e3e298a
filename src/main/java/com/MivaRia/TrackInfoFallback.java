package com.MivaRia;

/**
* Shows the track info dialog with only the item's title and description;
* the other fields are left empty.
*/
final class TrackInfoFallback implements Runnable {
    final Audio72332 activity;
    final AudioItem item;

    TrackInfoFallback(Audio72332 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        // Same result as TrackInfoLoadedCallback with no tags.
        activity.removeDialog(3);
        activity.clearTrackInfos();
        // Unlike TrackInfoLoadedCallback, this runs before the fields are filled.
        activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
