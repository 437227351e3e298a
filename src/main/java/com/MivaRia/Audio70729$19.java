package com.MivaRia;

import android.widget.Toast;

final class Audio70729$19 implements Runnable
{
    Audio70729$19(Audio70729 audio70729)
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
