/*
 * Runnable that removes dialog 3 on the Radio75592 activity and shows a long
 * unable_to_get_track_info toast in its place.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75592TrackInfoErrorRunnable implements Runnable {
	Radio75592TrackInfoErrorRunnable(Radio75592 outer) {
		super();
        this.outer = outer;
    }
	
	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
	final Radio75592 outer;
}
