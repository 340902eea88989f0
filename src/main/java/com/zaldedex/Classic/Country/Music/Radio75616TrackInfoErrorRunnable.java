/*
 * Removes dialog 3 from the Radio75616 instance and shows a long toast saying the track info could
 * not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75616TrackInfoErrorRunnable implements Runnable
{
	final Radio75616 owner;

	Radio75616TrackInfoErrorRunnable(Radio75616 radio)
	{
		this.owner = radio;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
