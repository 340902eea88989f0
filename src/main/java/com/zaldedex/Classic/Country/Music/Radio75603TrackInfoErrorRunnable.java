/*
 * Closes dialog 3 on the Radio75603 and shows the unable_to_get_track_info string in a long toast,
 * using the radio as Context.
 */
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
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio75603 radio;
}
