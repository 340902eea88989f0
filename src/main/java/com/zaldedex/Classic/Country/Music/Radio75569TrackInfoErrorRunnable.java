package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75569TrackInfoErrorRunnable implements Runnable
{
	final Radio75569 radio;
	
	Radio75569TrackInfoErrorRunnable(Radio75569 paramRadio) {
		radio = paramRadio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
