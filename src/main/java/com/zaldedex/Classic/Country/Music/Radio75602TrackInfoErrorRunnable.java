/*
 * Closes dialog 3 on the Radio75602 and shows the unable_to_get_track_info string as a long toast,
 * with the radio as the Context.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75602TrackInfoErrorRunnable
  implements Runnable
{
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Radio75602TrackInfoErrorRunnable(Radio75602 radio) {
        this.radio = radio;
    }

    final Radio75602 radio;
}
