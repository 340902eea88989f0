/*
 * Fills the owner's track fields from a lookup result and the item, then swaps dialog 3 for dialog
 * 2. The pending item is cleared before the fields are set, and the task after.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75580ShowTrackInfoCallback implements TrackInfoCallback {
	
	final Radio75580 radio;
	final AudioItem item;
	
	Radio75580ShowTrackInfoCallback(Radio75580 radio, AudioItem item) {
		this.radio = radio; this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		
		radio.removeDialog(3);
		
		Radio75580.clearPendingTrackInfoItem(radio);
		
		radio.trackTitle = item.title;
		// With a null result, artist, album and year become empty strings instead of nulls, while
		// the title and description still come from the item.
		if (result != null) {
			radio.trackArtist = result.artist;
			radio.trackAlbum = result.album;
			radio.trackYear = result.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		Radio75580.resetTrackInfoScroll(radio);
		
		radio.showingTrackInfo = true;
		Radio75580.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
