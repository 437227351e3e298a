package com.MivaRia;

/**
 * Passes fetched track info to the owner. It keeps the URL for result codes -3 and -1 in
 * lastFailedUrl.
 */
final class Audio533853_FetchListener implements StreamInfoListener
{
	final Audio533853 owner;
	final AudioItem item;

	Audio533853_FetchListener(Audio533853 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfoFetched(FetchResult result) {
		owner.showTrackInfo(item, result);
	}

	public final void onStatus(String url, int resultCode) {
		// keep the URL for the error result codes
		if (resultCode == -3 || resultCode == -1) {
			owner.lastFailedUrl = url;
		}
	}
}
