/*
 * Fills the radio's track-info fields from the item's title and description alone, blanks artist,
 * album, year and shoutcast text, resets the scroll, marks the info as showing and opens dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75619ShowBlankTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Radio75619 radio;

	Radio75619ShowBlankTrackInfoRunnable(final Radio75619 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// The pending item and task references are cleared before the fields are filled, so the
		// radio no longer counts a lookup as under way.
		radio.removeDialog(3);
		Radio75619.clearPendingTrackInfoItem(radio);
		Radio75619.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75619.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
