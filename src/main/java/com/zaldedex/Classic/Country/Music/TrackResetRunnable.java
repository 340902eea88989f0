/*
 * Runnable that resets a Radio75586's track info for one AudioItem: it closes dialog 3, drops the
 * pending item and task, sets title and description from the item, empties the other tag fields
 * and scroll, then opens dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class TrackResetRunnable implements Runnable {
	private final Radio75586 radio;
	private final AudioItem item;
	
	TrackResetRunnable(final Radio75586 target,
			final AudioItem passedItem) {
		this.radio = target;
		this.item = passedItem;
	}
	
	@Override
	public void run() {
		// Reset track info dialog
		radio.removeDialog(3);
		Radio75586.clearPendingTrackInfoItem(radio);
		Radio75586.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description; 
		Radio75586.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
	
}
