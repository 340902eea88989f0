/*
 * Runnable that closes dialog 3 on the Radio75593 activity and shows a long
 * unable_to_get_track_info toast.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75593TrackInfoErrorRunnable implements Runnable {
	final Radio75593 radio;

	Radio75593TrackInfoErrorRunnable(Radio75593 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
