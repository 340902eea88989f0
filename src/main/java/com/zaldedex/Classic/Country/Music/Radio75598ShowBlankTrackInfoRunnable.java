/*
 * Opens dialog 2 for an AudioItem showing only its title and description, after dropping dialog 3
 * and the Radio75598's pending item and track-info task.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75598ShowBlankTrackInfoRunnable implements Runnable {
	
	final Radio75598 radio;
	final AudioItem item;
	
	Radio75598ShowBlankTrackInfoRunnable(Radio75598 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		
		radio.removeDialog(3);
		
		Radio75598.clearPendingTrackInfoItem(radio);
		
		Radio75598.clearTrackInfoTask(radio);
		
		radio.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings so that values left from an
		// earlier track do not remain.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio75598.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		
	}

}
