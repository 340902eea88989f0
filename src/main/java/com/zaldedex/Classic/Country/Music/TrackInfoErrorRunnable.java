/*
 * Runnable that closes dialog 3 of a Radio75586 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio75586 radio;
	
	TrackInfoErrorRunnable(final Radio75586 target) {
		this.radio = target;
	}
	
	@Override
	public void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
