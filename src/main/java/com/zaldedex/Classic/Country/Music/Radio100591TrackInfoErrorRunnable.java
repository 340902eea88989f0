/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message; no other
 * state is touched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio100591TrackInfoErrorRunnable implements Runnable {

    final Radio100591 radio;

    Radio100591TrackInfoErrorRunnable(Radio100591 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
