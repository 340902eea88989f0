/*
 * Posted when no track-info lookup can start: it dismisses dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75619TrackInfoErrorRunnable implements Runnable {
	final Radio75619 radio;

	Radio75619TrackInfoErrorRunnable(final Radio75619 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
