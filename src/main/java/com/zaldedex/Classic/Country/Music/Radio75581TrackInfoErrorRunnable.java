/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched; the track
 * fields are untouched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75581TrackInfoErrorRunnable implements Runnable {

    final Radio75581 activity;

    Radio75581TrackInfoErrorRunnable(Radio75581 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
