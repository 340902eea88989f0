package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and tells the user the track info could not be found.
 */
final class Radio75577TrackInfoErrorRunnable
    implements Runnable
{
    final Radio75577 radio;

    Radio75577TrackInfoErrorRunnable(Radio75577 radio1)
    {
        super();
    	this.radio = radio1;    	
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
