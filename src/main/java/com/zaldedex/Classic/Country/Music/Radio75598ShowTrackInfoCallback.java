/*
 * Fills the Radio75598 track-info fields from an AudioItem and a looked-up TrackInfo, then shows
 * dialog 2. Unlike the blank runnable, it clears the track-info task only after the fields are
 * set.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75598ShowTrackInfoCallback implements TrackInfoCallback {
		
	final Radio75598 radio;
	final AudioItem item;
	
	Radio75598ShowTrackInfoCallback(Radio75598 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		
		Radio75598.clearPendingTrackInfoItem(radio);
		
		radio.trackInfoTitle = item.title;
		
		// With null info the three lookup fields become empty strings, and the dialog still opens.
		if (trackInfo != null) {
			
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
			
		} else {
			
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			
		}

		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		Radio75598.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true;
		Radio75598.clearTrackInfoTask(radio);
		radio.showDialog(2);
		
	}
	
}
