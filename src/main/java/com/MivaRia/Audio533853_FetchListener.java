package com.MivaRia;

/**
 * Passes fetched track info to the owner. It keeps the raw text for result codes -3 and -1 in
 * lastBadHtml.
 */
final class Audio533853_FetchListener implements StreamInfoListener
{
	final Audio533853 owner;
	final AudioItem item;

	Audio533853_FetchListener(Audio533853 thisForOwner, AudioItem itemForTrackInfo) {
		owner = thisForOwner;
		item = itemForTrackInfo;
	}

	@Override
	public final void onStreamInfoFetched(FetchResult result) {
		owner.showTrackInfo(item, result);
	}

	public final void onStatus(String html, int resultCode) {
		// keep the returned text for the error result codes
		if (resultCode == -3 || resultCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
