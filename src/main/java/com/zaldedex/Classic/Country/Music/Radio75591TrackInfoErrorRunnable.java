package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 * Failure path that reports the error without touching the track info fields or dialog 2.
 */
final class Radio75591TrackInfoErrorRunnable
  implements Runnable
{
  final Radio75591 activity;

  Radio75591TrackInfoErrorRunnable(Radio75591 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first so that it does not stay open behind the message.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
