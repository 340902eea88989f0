package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75603TrackInfoErrorRunnable
	implements Runnable
{

	Radio75603TrackInfoErrorRunnable(Radio75603 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		// A duration value of 1 is Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Radio75603 radio;
}
