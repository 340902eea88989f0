/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast, leaving the track
 * info fields unchanged.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75606TrackInfoErrorRunnable implements Runnable {
final Radio75606 radio;

Radio75606TrackInfoErrorRunnable(Radio75606 radio) {
    super();
    this.radio = radio;
}

@Override
public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
