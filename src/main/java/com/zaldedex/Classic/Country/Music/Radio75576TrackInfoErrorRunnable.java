/*
 * When run, removes the Radio75576 activity's dialog 3 and shows a long toast that the track info
 * could not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75576TrackInfoErrorRunnable implements Runnable {
  final Radio75576 radio;

  Radio75576TrackInfoErrorRunnable(Radio75576 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
