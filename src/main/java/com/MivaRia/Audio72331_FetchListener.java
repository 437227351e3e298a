/*
 * Ties a stream-info fetch to the Audio72331 screen and to the AudioItem it was requested for;
 * results go to showTrackInfo, and some failures are noted on the screen.
 */
package com.MivaRia;

final class Audio72331_FetchListener implements StreamInfoListener {
	final Audio72331 outer;
	final AudioItem item;
	
	Audio72331_FetchListener(Audio72331 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfoFetched(FetchResult result) { 
		outer.showTrackInfo(item, result); 
	}

	public final void onError(String url, int errMsgId) { 
		// Only these two error codes keep the url in lastFailedUrl; errors with other codes are dropped.
		if (errMsgId == -3 || errMsgId == -1) {
			outer.lastFailedUrl = url;
		} 
	}
}
