/*
 * TrackInfoCallback that closes dialog 3 on the Radio75593 activity and opens dialog 2 with the
 * lookup's artist, album and year plus the stored item's title and description. It resets the
 * scroll offset, sets showingTrackInfo and clears the task reference before showing.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75593ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75593 radio;
	final AudioItem item;
	Radio75593ShowTrackInfoCallback(Radio75593 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio75593.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		// With a null result the three fields are set to empty strings and the dialog still opens.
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
		Radio75593.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio75593.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
