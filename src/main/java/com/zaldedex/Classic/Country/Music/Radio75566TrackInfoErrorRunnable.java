/*
 * Removes Radio75566's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75566TrackInfoErrorRunnable implements Runnable {
    final Radio75566 outer;

    Radio75566TrackInfoErrorRunnable(Radio75566 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, com.zaldedex.Classic.Country.Music.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
