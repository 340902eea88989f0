/*
 * Copies the result of a track-info lookup onto the radio: artist, album and year come from the
 * TrackInfo, while the title and description always come from the item.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75619ShowTrackInfoCallback implements TrackInfoCallback {

	final AudioItem item;
	final Radio75619 radio;

	Radio75619ShowTrackInfoCallback(final Radio75619 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {
		radio.removeDialog(3);
		Radio75619.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		// A null TrackInfo counts as a lookup with no details, so the dialog still opens with
		// blank artist, album and year and the item's own title and description.
		if (ti != null) {
			radio.trackInfoArtist = ti.artist;
			radio.trackInfoAlbum = ti.album;
			radio.trackInfoYear = ti.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Shoutcast text is always blanked here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75619.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio75619.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}

}
