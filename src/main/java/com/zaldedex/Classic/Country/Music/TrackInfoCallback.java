package com.zaldedex.Classic.Country.Music;

final class TrackInfoCallback implements TrackInfoListener {
	private final Radio75586 radio;
	private final AudioItem item;
	
	TrackInfoCallback(final Radio75586 target,
			final AudioItem passedItem) {
		this.radio = target;
		this.item = passedItem;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		// Removes dialog 3 before the fields are filled in and dialog 2 is shown.
		radio.removeDialog(3);
		Radio75586.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with empty artist, album and year, and the item's
		// own title and description.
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
		Radio75586.access$5000(radio);
		// The flag is set before showDialog, so the dialog code sees it as true.
		radio.showingTrackInfo = true;
		Radio75586.access$5400(radio);
		radio.showDialog(2);
	}

}
