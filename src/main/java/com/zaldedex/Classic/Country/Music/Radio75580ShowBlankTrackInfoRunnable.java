/*
 * Shows dialog 2 for an item with no lookup data. Only the title and description come from the
 * item, and the other fields are set to empty strings. Dialog 3 is removed, and both the pending
 * item and the task are cleared, before any field is written.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75580ShowBlankTrackInfoRunnable implements Runnable {
	
	final Radio75580 radio;
	final AudioItem item;
	
	Radio75580ShowBlankTrackInfoRunnable(Radio75580 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}

	@Override
	public final void run() {

		radio.removeDialog(3);
		
		Radio75580.clearPendingTrackInfoItem(radio);
		Radio75580.clearTrackInfoTask(radio);
		
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio75580.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
