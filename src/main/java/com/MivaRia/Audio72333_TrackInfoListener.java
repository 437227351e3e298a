/*
 * Turns the tags read for one item into Audio72333's track info fields and opens the track info
 * dialog in place of the progress dialog.
 */
package com.MivaRia;

final class Audio72333_TrackInfoListener
  implements TrackInfoListener
{
  final Audio72333 outer;
  final AudioItem item;

  Audio72333_TrackInfoListener(Audio72333 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }

  /**
   * Title and description always come from the item. No tag at all leaves artist, album and
   * year empty, and shoutcast is always cleared.
   */
  @Override
  public final void onTrackInfoFetched(String title, String album, String artist, String year)
  {
    outer.removeDialog(Audio72333.GETTING_TRACK_INFO_DIALOG);
    outer.clearPendingTrackInfo();
    outer.trackInfoTitle = item.title;
    // One non-null tag is enough to copy all three as given, nulls included: a year of "1999"
    // alone stores null artist, null album and "1999".
    if (artist != null || album != null || year != null)
    {
      outer.trackInfoArtist = artist;
      outer.trackInfoAlbum = album;
      outer.trackInfoYear = year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // Fields are set before showDialog(TRACK_INFO_DIALOG), so the dialog shows this item's
    // values.
    outer.showingTrackInfo = true;
    outer.resetTrackInfoViews();
    outer.showDialog(Audio72333.TRACK_INFO_DIALOG);
  }
}
