package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio75566TrackInfoErrorRunnable implements Runnable {
    final Radio75566 outer;

    Radio75566TrackInfoErrorRunnable(Radio75566 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, com.zaldedex.Classic.Country.Music.R.string.unable_to_get_track_info, 1).show();
    }
}
