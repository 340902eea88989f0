/*
 * Puts only the AudioItem's title and description into Radio75612's track-info fields, empties
 * artist, album, year and shoutcast, and replaces dialog 3 with dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75612ShowBlankTrackInfoRunnable implements Runnable {
	final Radio75612 radio;
	final AudioItem item;

	Radio75612ShowBlankTrackInfoRunnable(Radio75612 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio75612.clearPendingTrackInfoItem(radio);
		Radio75612.clearTrackInfoTask(radio);

		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio75612.resetTrackInfoScroll(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
