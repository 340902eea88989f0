/*
 * Closes dialog 3 on the Radio75600 and shows the unable_to_get_track_info string as a long toast,
 * using the radio as Context.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75600TrackInfoErrorRunnable implements Runnable {
	
	final Radio75600 owner;

	Radio75600TrackInfoErrorRunnable(Radio75600 radio) {
		this.owner = radio;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast
		.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
