package com.MivaRia;

import android.widget.Toast;

final class Audio72333$19
  implements Runnable
{
  final Audio72333 this$0;

  Audio72333$19(Audio72333 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
