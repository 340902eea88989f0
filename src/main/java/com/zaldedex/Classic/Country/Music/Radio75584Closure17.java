package com.zaldedex.Classic.Country.Music;

/**
 * Shows the track-info dialog using only the item's title and description, with the other fields
 * blank.
 */
final class Radio75584Closure17 implements Runnable {
	final Radio75584 radio;
	final AudioItem item;

	Radio75584Closure17(Radio75584 radio75584, AudioItem audioitem) {
		radio = radio75584;
		item = audioitem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio75584.access$5200(radio);
		Radio75584.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75584.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
