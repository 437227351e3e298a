package com.MivaRia;

/**
 * Passes a successful fetch to the activity's track info display. Only some failures are recorded.
 */
final class TrackFetchListener implements StreamInfoListener {
    final Audio72332 activity;
    final AudioItem item;

    TrackFetchListener(Audio72332 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onStreamInfoFetched(FetchResult result) {
        activity.showTrackInfo(item, result);
    }

    public final void onFailure(String url, int status) {
        // Keep the URL of a failed fetch for statuses -3 and -1.
        if (status == -3 || status == -1) {
            // Any other failure status leaves lastFailedUrl unchanged, and nothing is shown to the
            // user.
            activity.lastFailedUrl = url;
        }
    }
}
