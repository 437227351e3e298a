/*
 * Runnable for a failed tag read on Audio72335; it leaves the stored track fields alone and only
 * tells the user.
 */
package com.MivaRia;

import android.widget.Toast;

final class Audio72335_TrackInfoErrorTask
    implements Runnable
{

    private final Audio72335 owner;

    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is closed before the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio72335_TrackInfoErrorTask(Audio72335 owner)
    {
        this.owner = owner;
    }
}
