/*
 * Runnable for a failed track info fetch on Audio72333: it closes the progress dialog and shows a
 * long error toast.
 */
package com.MivaRia;

import android.widget.Toast;

final class Audio72333_TrackInfoErrorTask
  implements Runnable
{
  final Audio72333 outer;

  Audio72333_TrackInfoErrorTask(Audio72333 audio)
  {
    outer = audio;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(Audio72333.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
