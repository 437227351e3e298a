package com.MivaRia;

import android.widget.Toast;

/**
* Remove the progress dialog and complain that no data is available,
* shown by a toast.
*/
final class TrackInfoErrorToast implements Runnable {
    final Audio72332 activity;

    TrackInfoErrorToast(Audio72332 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        // Dialog 3 is removed first. No track info dialog is shown after this error.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
