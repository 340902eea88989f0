/*
 * Shows dialog 2 on a Radio75600 with the AudioItem's title and description, plus artist, album
 * and year from a TrackInfo. It first removes dialog 3 and clears the pending item.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75600ShowTrackInfoCallback implements TrackInfoCallback {
	
	final Radio75600 owner;
	final AudioItem item;

	Radio75600ShowTrackInfoCallback(Radio75600 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo newInfo) {
		owner.removeDialog(3);
		Radio75600.clearPendingTrackInfoItem(owner);
		this.owner.trackInfoTitle = item.title;
		if (newInfo != null) {
			this.owner.trackInfoArtist = newInfo.artist;
			this.owner.trackInfoAlbum = newInfo.album;
			this.owner.trackInfoYear = newInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		Radio75600.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		// Here the task is cleared after the fields and flag are set, one step later than in the
		// blank runnable.
		Radio75600.clearTrackInfoTask(owner);
		this.owner.showDialog(2);
	}
}
