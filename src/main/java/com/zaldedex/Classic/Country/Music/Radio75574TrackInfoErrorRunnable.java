package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 * Error path for a track info lookup; track fields and showingTrackInfo are left unchanged.
 */
final class Radio75574TrackInfoErrorRunnable implements Runnable
{
	final Radio75574 radio;
	
	Radio75574TrackInfoErrorRunnable(Radio75574 radio) {
		this.radio = radio;
	}

	@Override
	public final void run()
    {
        radio.removeDialog(3);
        // Dialog 3 is closed and the failure is reported only through the toast.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
