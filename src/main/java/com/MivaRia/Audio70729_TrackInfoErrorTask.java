package com.MivaRia;

import android.widget.Toast;

final class Audio70729_TrackInfoErrorTask implements Runnable
{
    Audio70729_TrackInfoErrorTask(Audio70729 audio70729)
    {
        outer = audio70729;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio70729 outer;
}
