package com.zaldedex.Classic.Country.Music;

/**
 * Shows track info with only the item's own title and description, no artist, album or year.
 */
final class Radio75619Closure17 implements Runnable {
	final AudioItem item;
	final Radio75619 radio;

	Radio75619Closure17(final Radio75619 r, final AudioItem i) {
		radio = r;
		item = i;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio75619.access$5200(radio);
		Radio75619.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75619.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
