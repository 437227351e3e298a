/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.MivaRia;

import android.widget.Toast;

final class Audio533853_TrackInfoErrorTask implements Runnable
{
	final Audio533853 owner;

	Audio533853_TrackInfoErrorTask(Audio533853 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio533853.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
