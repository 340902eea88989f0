/*
 * When run, removes the Radio75575 activity's dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

final class Radio75575TrackInfoErrorRunnable implements Runnable {
	final Radio75575 outer;
	
	Radio75575TrackInfoErrorRunnable(Radio75575 outer) {
		this.outer = outer;
	}
		
		@Override
		public final void run() {
				outer.removeDialog(3);
				Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	
	};
