package com.zaldedex.Classic.Country.Music;

// shows the track info dialog with only the item's own title and description
final class Radio75595ShowBlankTrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		// Unlike Radio75595ShowTrackInfoCallback, this runs clearTrackInfoTask before the fields are
		// filled, and the artist, album and year fields are always left empty.
		owner.removeDialog(3);
		// The pending item and the task are cleared together, so neither stays set once the dialog
		// opens.
		Radio75595.clearPendingTrackInfoItem(owner);
		Radio75595.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio75595.resetTrackInfoScroll(owner);
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

	/**
	 * Keeps the activity and the item whose title and description fill the dialog.
	 */
	Radio75595ShowBlankTrackInfoRunnable(Radio75595 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	final Radio75595 owner;
	final AudioItem item;
}
