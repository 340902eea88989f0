/*
 * On failure, removes dialog 3 and shows the unable_to_get_track_info string in a long toast, with
 * radio as the Context.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75571TrackInfoErrorRunnable implements Runnable {
    final Radio75571 radio;

    Radio75571TrackInfoErrorRunnable(Radio75571 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
