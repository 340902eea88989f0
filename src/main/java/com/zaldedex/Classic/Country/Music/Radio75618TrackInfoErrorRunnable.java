/*
 * Runnable that closes dialog 3 on a Radio75618 activity and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75618TrackInfoErrorRunnable implements Runnable {
   final Radio75618 radio;

   Radio75618TrackInfoErrorRunnable(Radio75618 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
