/*
 * Closes dialog 3 on the Radio75608 instance, which also serves as the Toast's Context, and shows
 * a long toast saying the track info could not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75608TrackInfoErrorRunnable
  implements Runnable
{
  final Radio75608 radio;

  Radio75608TrackInfoErrorRunnable(Radio75608 radio)
  {
    this.radio = radio;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
