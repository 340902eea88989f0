/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string; no track-info field is touched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75594TrackInfoErrorRunnable implements Runnable {
    final Radio75594 owner;

    Radio75594TrackInfoErrorRunnable(Radio75594 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
