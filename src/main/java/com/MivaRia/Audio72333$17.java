package com.MivaRia;

final class Audio72333$17
  implements TrackInfoListener
{
  final Audio72333 this$0;
  final AudioItem val$item;

  Audio72333$17(Audio72333 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  /**
   * Title and description always come from the item. No tag at all leaves artist, album and
   * year empty, and shoutcast is always cleared.
   */
  @Override
  public final void onTrackInfoFetched(String title, String album, String artist, String year)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (artist != null || album != null || year != null)
    {
      this.this$0.trackInfoArtist = artist;
      this.this$0.trackInfoAlbum = album;
      this.this$0.trackInfoYear = year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    // Fields are set before showDialog(2), so the dialog shows this item's
    // values.
    this.this$0.showingTrackInfo = true;
    this.this$0.resetTrackInfoViews();
    this.this$0.showDialog(2);
  }
}
