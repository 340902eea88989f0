package com.zaldedex.Classic.Country.Music;

/**
 * Task completion listener for displaying the track info of
 * a track based just on the playlist item.
 */
final class Radio75587ShowBlankTrackInfoRunnable implements Runnable {

	// v -Factory methods
	
	/**
	 * Initialiser that provides references to containing object fields.
	 * @param activity Activity to use to re-use polymorphic member method.
	 * @param theItem Basic playlist item data to be formatted.
	 */
	Radio75587ShowBlankTrackInfoRunnable(Radio75587 activity, AudioItem theItem) {
		this.owner = activity;
		item = theItem;
	}
	
	// ^ -Factory methods
	// v -Members

	/** Activity to use to re-use polymorphic member methods. */
	final Radio75587 owner;
	
	/** AudioItem for which track info is to be displayed. */
	final AudioItem item;

	// ^ -Members
	// v -Methods
	
	/**
	 * Closes the track info loading progress dialog, fills in the track info
	 * fields from the playlist item and shows the track info dialog.
	 */
	@Override
	public final void run() {
		// The loading progress dialog is removed before dialog 2, the track info dialog, is shown.
		owner.removeDialog(3);
		Radio75587.clearPendingTrackInfoItem(owner);
		// Unlike the loaded-info callback, this runs clearTrackInfoTask before setting the fields rather
		// than after.
		Radio75587.clearTrackInfoTask(owner);

		// Only the playlist item is used here, so the title and description are the same ones the
		// loaded-info callback shows.
		owner.trackTitle = item.title;
		// Only the title and description come from the playlist item; the other fields are cleared
		// so no earlier track's values stay on screen.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		Radio75587.resetTrackInfoScroll(owner);
		// Set before showDialog so the flag already holds when the track info dialog opens.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
	}

	// ^ -Methods

}
