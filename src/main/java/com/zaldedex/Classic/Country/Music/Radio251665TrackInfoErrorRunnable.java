/*
 * Runnable that removes the outer radio's progress dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio251665TrackInfoErrorRunnable implements Runnable {
    final Radio251665 outer;

    Radio251665TrackInfoErrorRunnable(Radio251665 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
