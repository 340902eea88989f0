/*
 * Copies one item's fetched TrackInfo into the owner's track-info fields, then shows dialog 2
 * after removing dialog 3. The owner's visibility flag in this class is trackInfoShowing.
 */
package com.zaldedex.Classic.Country.Music;

// fills the track info fields from the fetched info and shows the dialog
final class Radio75595ShowTrackInfoCallback implements TrackInfoCallback {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio75595.clearPendingTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year become empty strings, so none of them keeps a
		// value from an earlier item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio75595.resetTrackInfoScroll(owner);
		owner.trackInfoShowing = true;
		Radio75595.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}

	Radio75595ShowTrackInfoCallback(Radio75595 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	final Radio75595 owner;
	final AudioItem item;
}
