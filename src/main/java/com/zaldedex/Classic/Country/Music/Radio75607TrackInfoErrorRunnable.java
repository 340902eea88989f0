/*
 * Closes dialog 3 and reports the failure with a long toast using unable_to_get_track_info.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75607TrackInfoErrorRunnable
	implements Runnable
{
	final Radio75607 outer;
	
	Radio75607TrackInfoErrorRunnable(Radio75607 radio)
	{
		outer = radio;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
