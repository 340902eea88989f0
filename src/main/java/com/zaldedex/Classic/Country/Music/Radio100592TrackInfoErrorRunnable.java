/*
 * Removes dialog 3 and tells the user, with a long toast, that track info could not be obtained.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio100592TrackInfoErrorRunnable implements Runnable
{
	final Radio100592 radio;

	Radio100592TrackInfoErrorRunnable(Radio100592 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		// Show track information retrieval error
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
