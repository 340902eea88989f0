/*
 * Closes dialog 3 on the Radio75615 instance, which is also the Toast context, and shows a long
 * toast saying the track info is unavailable.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75615TrackInfoErrorRunnable implements Runnable {
    final Radio75615 radio;
    Radio75615TrackInfoErrorRunnable(Radio75615 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
