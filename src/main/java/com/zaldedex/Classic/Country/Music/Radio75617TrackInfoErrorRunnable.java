/*
 * Runnable that closes dialog 3 on a Radio75617 activity and shows a long toast with the
 * unable_to_get_track_info text.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75617TrackInfoErrorRunnable
	implements Runnable
{

	final Radio75617 activity;

	Radio75617TrackInfoErrorRunnable(final Radio75617 radio)
	{
		activity = radio;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
