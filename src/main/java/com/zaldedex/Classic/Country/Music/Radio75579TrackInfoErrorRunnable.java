/*
 * Reports a failed track lookup by removing dialog 3 and showing a long toast, with the owner as
 * the toast's context; no track info field, pending item or task is changed.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 * Runnable that notifies user of failure in retrieving track information.
 */
final class Radio75579TrackInfoErrorRunnable implements Runnable {
    final Radio75579 owner;

    Radio75579TrackInfoErrorRunnable(Radio75579 aOwner) {
        this.owner = aOwner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
