/*
 * Runnable that reports a failed track-info lookup with the unable_to_get_track_info string. It
 * changes no track-info field of the outer activity.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75596TrackInfoErrorRunnable implements Runnable {

	Radio75596TrackInfoErrorRunnable(final Radio75596 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Drops dialog 3 and shows a long toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Radio75596 outer;
}
