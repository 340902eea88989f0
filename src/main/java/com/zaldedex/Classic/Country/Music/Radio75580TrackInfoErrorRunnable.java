/*
 * Removes dialog 3 and tells the user, in a long toast, that the track info could not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75580TrackInfoErrorRunnable implements Runnable {
	
	final Radio75580 radio;
	
	Radio75580TrackInfoErrorRunnable(Radio75580 radio) {
		this.radio = radio; 
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		
		Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}
}
