/*
 * Shows track info on its Radio75569 from the item alone: the title and description are kept, the
 * other fields are emptied, dialog 3 is removed and dialog 2 is shown.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75569ShowBlankTrackInfoRunnable implements Runnable
{
	
	final Radio75569 radio;
	final AudioItem item;
	
	Radio75569ShowBlankTrackInfoRunnable(Radio75569 activity, AudioItem audioItem) {
		radio = activity;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio75569.clearPendingTrackInfoItem(radio);
		// The task reference is cleared before the fields change, unlike in the callback variant.
		Radio75569.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75569.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
