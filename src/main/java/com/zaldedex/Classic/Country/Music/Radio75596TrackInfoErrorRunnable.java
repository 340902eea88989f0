package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75596TrackInfoErrorRunnable implements Runnable {

	Radio75596TrackInfoErrorRunnable(final Radio75596 paramRadio75596) {
		outer = paramRadio75596;
	}

	@Override
	public final void run() {
		// Drops dialog 3 and shows a long toast; the 1 is Toast.LENGTH_LONG.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Radio75596 outer;
}
