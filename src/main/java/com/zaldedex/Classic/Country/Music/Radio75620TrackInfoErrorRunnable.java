/*
 * Drops dialog 3 and shows a long toast saying the track info could not be got, leaving the outer
 * track-info fields unchanged.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75620TrackInfoErrorRunnable implements Runnable {
	final Radio75620 outer;

	Radio75620TrackInfoErrorRunnable(Radio75620 outer_) {
		this.outer = outer_;
	}

	@Override
	public final void run() {
        this.outer.removeDialog(3);
        Toast toast = Toast.makeText(
        	this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
        );
        toast.show();
	}
}
