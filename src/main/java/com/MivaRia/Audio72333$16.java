package com.MivaRia;

/**
 * Handles the result of fetching stream info for a single item.
 */
final class Audio72333$16
  implements StreamInfoListener
{
  final Audio72333 this$0;
  final AudioItem val$item;

  Audio72333$16(Audio72333 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onStreamInfoFetched(FetchResult result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }

  public final void onFetchError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML. All other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastHtml = html;
  }
}
