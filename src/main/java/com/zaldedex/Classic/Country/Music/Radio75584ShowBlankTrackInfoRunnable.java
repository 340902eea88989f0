/*
 * Removes dialog 3, clears the pending item and task, and then shows dialog 2. The dialog holds
 * the item's title and description, with the other fields blank.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75584ShowBlankTrackInfoRunnable implements Runnable {
	final Radio75584 radio;
	final AudioItem item;

	Radio75584ShowBlankTrackInfoRunnable(Radio75584 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio75584.clearPendingTrackInfoItem(radio);
		Radio75584.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75584.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
