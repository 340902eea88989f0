package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75600TrackInfoErrorRunnable implements Runnable {
	
	final Radio75600 owner;

	Radio75600TrackInfoErrorRunnable(Radio75600 radio75600) {
		this.owner = radio75600;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast
		.makeText(owner, R.string.unable_to_get_track_info,
				1).show();
	}
}
