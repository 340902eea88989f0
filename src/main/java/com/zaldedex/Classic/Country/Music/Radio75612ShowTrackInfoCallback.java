/*
 * Copies a TrackInfo result for one AudioItem into Radio75612's track-info fields and swaps dialog
 * 3 for dialog 2. Title and description are taken from the item.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75612ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75612 radio;
	final AudioItem item;

	Radio75612ShowTrackInfoCallback(Radio75612 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		Radio75612.clearPendingTrackInfoItem(radio);

		radio.trackInfoTitle = item.title;
		// With no result, artist, album and year become empty strings rather than keeping the
		// previous track's text.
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

		Radio75612.resetTrackInfoScroll(radio);

		radio.showingTrackInfo = true;
		Radio75612.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
