package com.zaldedex.Classic.Country.Music;

/**
 * Fills the track-info fields from a fetched TrackInfo and shows dialog 2 in place of progress
 * dialog 3.
 */
final class Radio75584ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75584 radio;
	final AudioItem item;
	
	Radio75584ShowTrackInfoCallback(Radio75584 radio75584, AudioItem audioitem) {
		radio = radio75584;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio75584.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the item's own title and description and
		// blank artist, album and year.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75584.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio75584.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
