/*
 * Removes dialog 3 from the Radio75611 instance and shows a long toast saying the track info could
 * not be obtained.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75611TrackInfoErrorRunnable implements Runnable {
	final Radio75611 activity;

	Radio75611TrackInfoErrorRunnable(Radio75611 activity) {
		this.activity = activity;
	}

    @Override
	public final void run() {
        this.activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
