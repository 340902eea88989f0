/*
 * Removes dialog 3 from its Radio75567 and shows a long toast with the unable_to_get_track_info
 * text.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75567TrackInfoErrorRunnable implements Runnable {
   final Radio75567 radio;

   Radio75567TrackInfoErrorRunnable(Radio75567 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
