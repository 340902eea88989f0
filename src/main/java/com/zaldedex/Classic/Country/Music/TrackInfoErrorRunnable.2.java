package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Radio75597 radio;

  TrackInfoErrorRunnable( Radio75597 radio ) {
    this.radio = radio;
  }

  @Override
  public void run() {
    // The dialog 3 is dismissed even on failure, so it does not stay open behind the toast.
    radio.removeDialog( 3 );
    Toast
      .makeText(
        radio,
        R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG )
      .show();
  }
}
