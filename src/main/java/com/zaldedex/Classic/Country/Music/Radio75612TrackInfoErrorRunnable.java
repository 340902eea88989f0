/*
 * Removes dialog 3 from the Radio75612 instance and shows a long toast saying the track info could
 * not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75612TrackInfoErrorRunnable implements Runnable {
	final Radio75612 radio;

	Radio75612TrackInfoErrorRunnable(Radio75612 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
