/*
 * Closes dialog 3 on the Radio75598 and shows the unable_to_get_track_info string in a long toast,
 * with the radio as the toast's Context.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75598TrackInfoErrorRunnable implements Runnable {
	
	final Radio75598 radio;
	
	Radio75598TrackInfoErrorRunnable(Radio75598 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}

}
