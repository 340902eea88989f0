/*
 * When run, drops the Radio75577 activity's dialog 3 and shows a long toast that the track info
 * could not be retrieved.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75577TrackInfoErrorRunnable
    implements Runnable
{
    final Radio75577 radio;

    Radio75577TrackInfoErrorRunnable(Radio75577 radio)
    {
        super();
    	this.radio = radio;    	
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
