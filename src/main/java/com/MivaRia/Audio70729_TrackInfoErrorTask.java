/*
 * Runnable for a failed tag read on Audio70729: it closes the progress dialog and tells the user,
 * leaving the stored track fields untouched.
 */
package com.MivaRia;

import android.widget.Toast;

final class Audio70729_TrackInfoErrorTask implements Runnable
{
    Audio70729_TrackInfoErrorTask(Audio70729 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(Audio70729.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio70729 outer;
}
