package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

// reports that the track info could not be fetched
final class Radio75595TrackInfoErrorRunnable implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is dismissed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 * Keeps only the activity; no item is needed because no field is filled on failure.
	 */
	Radio75595TrackInfoErrorRunnable(Radio75595 activity) {
		owner = activity;
	}

	final Radio75595 owner;
}
