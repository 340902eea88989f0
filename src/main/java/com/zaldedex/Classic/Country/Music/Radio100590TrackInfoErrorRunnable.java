package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 *  Closes the loading dialog and tells the user that the track info could not be obtained. 
 */
final class Radio100590TrackInfoErrorRunnable implements Runnable {
    Radio100590TrackInfoErrorRunnable(Radio100590 radio) {
        super();
        this.radio = radio;
    }

    final Radio100590 radio;

    /**
     * This clears no pending item or task field and leaves the track info fields as they were.
     */
    @Override
    public final void run() {
        // The loading dialog is removed first so the toast is not hidden behind it.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
