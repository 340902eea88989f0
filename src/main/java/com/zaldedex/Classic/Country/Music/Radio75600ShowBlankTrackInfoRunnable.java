/*
 * Opens dialog 2 on a Radio75600 for one AudioItem with only its title and description set, after
 * removing dialog 3 and clearing the pending item and the track-info task.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75600ShowBlankTrackInfoRunnable implements Runnable {
	
	final Radio75600 owner;
	final AudioItem item;

	Radio75600ShowBlankTrackInfoRunnable(Radio75600 radio, AudioItem item) {
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio75600.clearPendingTrackInfoItem(owner);
		Radio75600.clearTrackInfoTask(owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio75600.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		// Shown last, after showingTrackInfo is set and every field is assigned.
		this.owner.showDialog(2);
	}
}
