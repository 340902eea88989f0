/*
 * Runnable that removes dialog 3, clears the pending track info state, fills the track info fields
 * from the item's title and description, and then shows dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class ShowTrackInfoTask implements Runnable {

	final Radio75599 radio;
	final AudioItem item;

	ShowTrackInfoTask(final Radio75599 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio75599.clearPendingTrackInfoItem(radio);

		Radio75599.clearTrackInfoTask(radio);

		radio.trackInfoTitle      = item.title;
		// These fields are blanked so that values left from an earlier track are not shown.
		radio.trackInfoArtist     = "";
		radio.trackInfoAlbum      = "";
		radio.trackInfoYear       = "";
		radio.trackInfoShoutcast  = "";
		radio.trackInfoDescription= item.description;

		Radio75599.resetTrackInfoScroll(radio);

		radio.showingTrackInfo    = true;

		radio.showDialog(2);
	}
}
