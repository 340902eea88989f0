/*
 * Removes dialog 3 and shows a long toast about the failed track info fetch.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75584TrackInfoErrorRunnable implements Runnable {
	final Radio75584 radio;

	Radio75584TrackInfoErrorRunnable(Radio75584 activity) {
		radio = activity;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
