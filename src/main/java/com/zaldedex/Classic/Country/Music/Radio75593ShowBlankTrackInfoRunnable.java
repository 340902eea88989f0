/*
 * Runnable that shows dialog 2 on the Radio75593 activity with only the item's title and
 * description. It first removes dialog 3 and clears the pending item and task reference. Then it
 * blanks the other fields, resets the scroll offset and sets showingTrackInfo.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75593ShowBlankTrackInfoRunnable implements Runnable {
	final Radio75593 radio;
	final AudioItem item;
	Radio75593ShowBlankTrackInfoRunnable(Radio75593 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() { 
		radio.removeDialog(3);
		Radio75593.clearPendingTrackInfoItem(radio);
		Radio75593.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75593.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
