package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/** Reports that the track info could not be retrieved. */ 
final
class Radio75614$18 implements Runnable {
	final private Radio75614 owner;
	
	Radio75614$18(final Radio75614 owner) {
		this.owner = owner;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay open after the failure.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
		Toast.LENGTH_LONG).show();
	}
}
