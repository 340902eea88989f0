/*
 * Takes a looked-up TrackInfo for one item and shows it through the owner. Title and description
 * come from the item; artist, album and year come from trackInfo, or are empty strings when it is
 * null. Dialog 3 is removed and, after the task is cleared and the scroll reset, dialog 2 is
 * shown.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75588ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75588 owner;
	final AudioItem item;
	
	Radio75588ShowTrackInfoCallback(Radio75588 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Radio75588.clearPendingTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			// use empty strings (instead of null) when no track info was found
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		Radio75588.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Radio75588.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
