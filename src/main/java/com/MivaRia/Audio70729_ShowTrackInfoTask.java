/*
 * Runnable that fills Audio70729's track fields from one item alone and opens DIALOG_TRACK_INFO;
 * because it removes and shows dialogs, it must run on the main thread.
 */
package com.MivaRia;

final class Audio70729_ShowTrackInfoTask implements Runnable
{
    Audio70729_ShowTrackInfoTask(Audio70729 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Used when no track info is available: only the item's title and description are shown,
        // and the other fields are blank.
        outer.removeDialog(Audio70729.DIALOG_GETTING_TRACK_INFO);
        // Pending info and views are cleared before any field is written, so nothing from an
        // earlier track reaches the dialog.
        outer.clearTrackInfo();
        outer.resetTrackInfoViews();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio70729.DIALOG_TRACK_INFO);
    }

    final AudioItem item;
    final Audio70729 outer;
}
