/*
 * Runnable for a failed track info fetch on Audio72331: it closes the progress dialog and shows
 * unable_to_get_track_info as a long toast.
 */
package com.MivaRia;

import android.widget.Toast;

final class Audio72331_TrackInfoErrorTask implements Runnable {
	final Audio72331 outer;
	
	Audio72331_TrackInfoErrorTask(Audio72331 outer) {
		this.outer = outer;
	}	
	
	@Override
	public final void run() {
		// Only dismisses the progress dialog; the saved track info and showingTrackInfo stay as they
		// were.
		outer.removeDialog(Audio72331.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
