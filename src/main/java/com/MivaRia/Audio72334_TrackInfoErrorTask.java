/*
 * Runs when a tag read fails; the trackInfo fields and showingTrackInfo keep their earlier values,
 * so dialog 2 is left as it was.
 */
package com.MivaRia;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
final class Audio72334_TrackInfoErrorTask implements Runnable {

     Audio72334_TrackInfoErrorTask(Audio72334 parent) {
         outer = parent;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio72334 outer;
}
