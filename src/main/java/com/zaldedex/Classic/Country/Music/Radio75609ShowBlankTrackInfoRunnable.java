/*
 * Sets Radio75609's track fields for one AudioItem from its title and description alone, empties
 * artist, album, year and shoutcast, and moves from dialog 3 to dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75609ShowBlankTrackInfoRunnable implements Runnable {
	final Radio75609 owner;
	final AudioItem item;

	Radio75609ShowBlankTrackInfoRunnable(Radio75609 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio75609.clearPendingTrackInfoItem(owner);
		Radio75609.clearTrackInfoTask(owner);

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio75609.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
