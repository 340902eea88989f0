/*
 * Removes dialog 3 and shows a long toast reporting that track info could not be retrieved.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75582TrackInfoErrorRunnable implements Runnable {

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio75582 radio;

    Radio75582TrackInfoErrorRunnable(Radio75582 radio) {
        this.radio = radio;
    }
}
