/*
 * Shows a track lookup answer for one item in dialog 2. The title and description come from the
 * item. Dialog 3 is removed and the pending item is cleared before the fields are set.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75584ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75584 radio;
	final AudioItem item;
	
	Radio75584ShowTrackInfoCallback(Radio75584 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio75584.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		// A null trackInfo leaves the three lookup fields as empty strings.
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
		Radio75584.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio75584.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
