package com.zaldedex.Classic.Country.Music;

import android.widget.Toast;

/**
 * Error listener for displaying a toast that track info could not be found.
 */
final class Radio75587TrackInfoErrorRunnable implements Runnable {

	// v -Factory methods
	
	/**
	 * Initialiser that provides reference to the containing object field.
	 * @param activity Activity to use to re-use polymorphic member method.
	 */
	Radio75587TrackInfoErrorRunnable(Radio75587 activity) {
		this.activity = activity;
	}
	
	// ^ -Factory methods
	// v -Members

	/** Activity to use to re-use polymorphic member methods. */
	final Radio75587 activity;
	
	// ^ -Members
	// v -Methods
	
	/**
	 * Closes the track info loading progress dialog and
	 * shows a toast that track info could not be found.
	 */
	@Override
	public final void run() {
		// The progress dialog is closed first so it doesn't stay open under the toast when no
		// track info is found.
		activity.removeDialog(3);
		// Unlike the other listeners, this clears neither the pending item nor the track info
		// task, and leaves the track fields and showingTrackInfo as they were.
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

	// ^ -Methods

}
