/*
 * Removes dialog 3 from its Radio75569 and shows a long unable_to_get_track_info toast.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75569TrackInfoErrorRunnable implements Runnable
{
	final Radio75569 radio;
	
	Radio75569TrackInfoErrorRunnable(Radio75569 activity) {
		radio = activity;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
