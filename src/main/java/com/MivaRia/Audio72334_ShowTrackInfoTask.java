/*
 * Runnable for the case where no tags were read; it closes and opens dialogs, so it must run on
 * the main thread.
 */
package com.MivaRia;

/**
 * Shows dialog 2 with only the item's title and description, and clears the other info fields so nothing
 * from an earlier track remains.
 */
final class Audio72334_ShowTrackInfoTask implements Runnable  {
    Audio72334_ShowTrackInfoTask(Audio72334 parent, AudioItem audioItem) {
        this.outer = parent;
        this.item = audioItem;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        // The scroll is reset before the fields are set; onPrepareDialog reads the fields only
        // when showDialog runs, so the order of these lines does not change what is shown.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = outer.trackInfoAlbum = outer.trackInfoYear = outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
    private final AudioItem item;
    final Audio72334 outer;
}
