/*
 * Runnable that replaces Audio72333's progress dialog with its track info dialog when no tags are
 * at hand, so only the item's title and description are shown.
 */
package com.MivaRia;

final class Audio72333_ShowTrackInfoTask
  implements Runnable
{
  final Audio72333 outer;
  final AudioItem item;

  Audio72333_ShowTrackInfoTask(Audio72333 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }

  /**
   * Does the same as the track-info callback but without fetched data. Here the views are reset
   * before the fields are filled.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(Audio72333.GETTING_TRACK_INFO_DIALOG);
    outer.clearPendingTrackInfo();
    outer.resetTrackInfoViews();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;
    outer.showDialog(Audio72333.TRACK_INFO_DIALOG);
  }
}
