/*
 * Runnable that swaps Audio72335's dialog 3 for its track info dialog 2 when no tags could be
 * read; it calls dialog methods, so it must run on the main thread.
 */
package com.MivaRia;

final class Audio72335_ShowTrackInfoTask
    implements Runnable
{

    final Audio72335 owner;
    final AudioItem item;

    /**
     * No track info is available here: only title and description come from the item, and the
     * other fields are blanked before dialog 2 is shown.
     */
    public final void run()
    {
        owner.removeDialog(3);
        // Pending info and views are reset before the fields are written, so the new values are
        // the ones the dialog shows.
        owner.clearPendingTrackInfo();
        owner.resetTrackInfoViews();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio72335_ShowTrackInfoTask(Audio72335 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
