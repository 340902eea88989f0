package com.zaldedex.Classic.Country.Music;

final class TrackInfoCallback implements TrackInfoListener {

	final Radio75599 radio;
	final AudioItem item;

	TrackInfoCallback(final Radio75599 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {

		// Dialog 3 is removed before dialog 2 is shown with the track details.
		radio.removeDialog        (3);
		Radio75599.access$5200        (radio);

		radio.trackInfoTitle      = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			radio.trackInfoArtist     = trackInfo.artist;
			radio.trackInfoAlbum      = trackInfo.album;
			radio.trackInfoYear       = trackInfo.year;
		}
		else {
			radio.trackInfoArtist     = "";
			radio.trackInfoAlbum      = "";
			radio.trackInfoYear       = "";
		}
		radio.trackInfoShoutcast  = "";
		radio.trackInfoDescription= item.description;

		Radio75599.access$5000(radio);

		radio.showingTrackInfo    = true;

		Radio75599.access$5400(radio);

		radio.showDialog(2);
	}
}
