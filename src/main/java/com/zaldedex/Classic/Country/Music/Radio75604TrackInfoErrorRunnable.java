package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 * Failure path that touches no track-info field, pending item or task. It only closes dialog 3 and
 * shows a toast.
 */
final class Radio75604TrackInfoErrorRunnable implements Runnable {
	final Radio75604 outer;
	
	@Override
	final public void run() {
		// Removes the same dialog id as the other track-info classes before showing the failure message.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Radio75604TrackInfoErrorRunnable(Radio75604 radio) {
		outer = radio;
	}
}
