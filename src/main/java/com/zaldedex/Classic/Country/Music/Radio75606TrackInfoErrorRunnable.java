package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75606TrackInfoErrorRunnable implements Runnable {
final Radio75606 radio;

Radio75606TrackInfoErrorRunnable(Radio75606 radio75606) {
    super();
    radio = radio75606;
}

@Override
public final void run() {
    radio.removeDialog(3);
    // The duration argument 1 equals Toast.LENGTH_LONG.
    Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
}
}
