/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Radio75599 radio;

	TrackInfoErrorTask(final Radio75599 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
