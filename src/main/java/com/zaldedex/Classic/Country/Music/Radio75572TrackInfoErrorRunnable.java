/*
 * On error, removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using
 * the activity as Context.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75572TrackInfoErrorRunnable implements Runnable {

    final Radio75572 activity;

    Radio75572TrackInfoErrorRunnable(Radio75572 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
