/*
 * Removes dialog 3 from its Radio75568 and shows a long toast built from the
 * unable_to_get_track_info string.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75568TrackInfoErrorRunnable implements Runnable {
	final Radio75568 radio;

    Radio75568TrackInfoErrorRunnable(final Radio75568 host) {
        radio = host;
    }

	@Override
	public final void run() {
        radio.removeDialog(3);
		Toast toast = Toast.makeText(
                radio,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG);
        toast.show();
	}
}
