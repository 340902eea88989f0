/*
 * Dismisses dialog 3 on the Radio75609 instance and shows a long toast saying the track info is
 * unavailable.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75609TrackInfoErrorRunnable implements Runnable {
	final Radio75609 owner;

	Radio75609TrackInfoErrorRunnable(Radio75609 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
