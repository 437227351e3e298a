package com.MivaRia;

final class Audio72333$18
  implements Runnable
{
  final Audio72333 this$0;
  final AudioItem val$item;

  Audio72333$18(Audio72333 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  /**
   * Does the same as the track-info callback but without fetched data. Here the views are reset
   * before the fields are filled.
   */
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.clearPendingTrackInfo();
    this.this$0.resetTrackInfoViews();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
