/*
 * Removes dialog 3 from the Radio75610 instance, which is also the Toast context, and shows a long
 * message saying the track info could not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75610TrackInfoErrorRunnable implements Runnable {
    private final Radio75610 radio;

    Radio75610TrackInfoErrorRunnable(Radio75610 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
