/*
 * Forwards a stream-info result for one AudioItem to Audio72333.showTrackInfo and records on that
 * screen the URL of certain failed fetches.
 */
package com.MivaRia;

/**
 * Handles the result of fetching stream info for a single item.
 */
final class Audio72333_FetchListener
  implements StreamInfoListener
{
  final Audio72333 outer;
  final AudioItem item;

  Audio72333_FetchListener(Audio72333 audio, AudioItem item)
  {
    outer = audio;
    this.item = item;
  }

  @Override
  public final void onStreamInfoFetched(FetchResult result)
  {
    // The result is paired with the item captured at construction, not with whatever item is
    // current.
    outer.showTrackInfo(item, result);
  }

  public final void onFetchError(String url, int errorCode)
  {
    // Only error codes -3 and -1 keep the URL as the last failed one. All other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      outer.lastFailedUrl = url;
  }
}
