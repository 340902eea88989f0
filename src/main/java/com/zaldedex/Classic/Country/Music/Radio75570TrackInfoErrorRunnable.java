package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 * Error end of the track info lookup. No track info dialog follows, only a toast.
 */
final class Radio75570TrackInfoErrorRunnable implements Runnable
{
    final Radio75570 owner;

    // Constructor to allow this class access to aspects of the containing class
    Radio75570TrackInfoErrorRunnable(Radio75570 owner)
    {
        this.owner = owner;
    }

    // Dismisses the progress dialog and shows an error message
    @Override
    final public void run()
    {
        owner.removeDialog(3);
        // Shown as a long toast instead of a dialog, because dialog 3 was just removed and no
        // track info dialog follows.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
