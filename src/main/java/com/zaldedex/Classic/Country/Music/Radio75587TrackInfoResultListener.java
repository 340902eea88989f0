package com.zaldedex.Classic.Country.Music;

/**
 * Result listener for the stream info of an item shown by {@link Radio75587}.
 */
final class Radio75587TrackInfoResultListener implements StreamInfoTask.ResultListener {
	
	// v -Factory methods
	
	/**
	 * Initialiser that provides references to containing object fields.
	 * @param theActivity Activity that receives the result.
	 * @param theItem Item the stream info is for.
	 */
	Radio75587TrackInfoResultListener(Radio75587 theActivity, AudioItem theItem) {
		// Both references stay fixed for the listener's lifetime, so the result always goes to the
		// activity and item given here.
		activity = theActivity;
		item = theItem;
	}
	
	// ^ -Factory methods
	// v -Members

	/** Activity to use to re-use polymorphic member methods. */
	final Radio75587 activity;
	
	/**
	 * The item whose stream info was requested. It goes back to the activity with the result, so
	 * the dialog shows the right item.
	 */
	final AudioItem item;
		
	// ^ -Members
	// v -Methods
	
	/**
	 * Passes the loaded stream info for the item on to the activity.
	 */
	@Override
	public final void onResult(LoadResult result) {
		// The loaded result is passed straight on; the activity decides how to use it for this
		// item.
		Radio75587.showTrackInfo(activity, item, result);
	}

	/**
	 * Keeps the error text in <code>Radio75587.lastBadHtml</code> for error
	 * codes -3 and -1 to allow diagnosis of the problem.
	 */
	@Override
	public final void onError(String errorText, int errorCode) {
		
		// Error codes -3 and -1 store their text for diagnosis; all other codes are ignored
		// without any notice.
		switch (errorCode) {
		case -3:
		
		case -1:
			// This overwrites any earlier text, so only the text of the latest failure is kept.
			activity.lastBadHtml = errorText;
			break;
			
		default:

		}
	}

	// ^ -Methods

}
