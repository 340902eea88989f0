package com.zaldedex.Classic.Country.Music;

/**
 * Callback for showing the track info of an item once its metadata
 * has been loaded.
 */
final class Radio75587ShowTrackInfoCallback implements TrackInfoCallback {

	// v -Factory methods
	
	/**
	 * Initialiser that provides references to containing object fields.
	 * @param theActivity Activity to use to access polymorphic member method.
	 * @param theItem Playlist item whose track info is shown.
	 */
	Radio75587ShowTrackInfoCallback(Radio75587 theActivity, AudioItem theItem) {
		activity = theActivity;
		item = theItem;
	}
	
	// ^ -Factory methods
	// v -Members

	/** Activity to use to re-use polymorphic member methods. */
	final Radio75587 activity;
	
	/**
	 * Playlist item that supplies the title and description; the loaded metadata only supplies
	 * artist, album and year.
	 */
	final AudioItem item;
	
	// ^ -Members
	// v -Methods

	/**
	 * Closes the track info loading progress dialog, fills in the track info
	 * fields and shows the track info dialog.
	 * @param trackInfo Metadata to be displayed. May be null, in which case
	 * empty values are used.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is the loading progress dialog; it is removed before dialog 2, the track info
		// dialog, is shown.
		activity.removeDialog(3);
		// Cleared on every call, whether or not metadata was found.
		Radio75587.clearPendingTrackInfoItem(activity);

		activity.trackTitle = item.title;
		// With no track info, empty strings are used so the dialog shows blank fields instead of
		// values left over from an earlier track.
		if (trackInfo != null) {
			// Fields are copied as they are, so a null field inside trackInfo is not replaced by
			// an empty string.
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// The Shoutcast field is always cleared, because this callback has no stream info to fill
		// it from.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		
		Radio75587.resetTrackInfoScroll(activity);
		// The flag is set before the dialog is shown, so the activity sees the track info as
		// showing when the dialog is created.
		activity.showingTrackInfo = true;
		
		// Cleared here after the fields and flag are set, just before the dialog is shown.
		Radio75587.clearTrackInfoTask(activity);
		activity.showDialog(2);
		
	}
	
	// ^ -Methods

}
