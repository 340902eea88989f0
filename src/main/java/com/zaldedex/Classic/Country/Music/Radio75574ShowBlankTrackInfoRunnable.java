/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * the pending item and task. The remaining detail fields are set to empty strings.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75574ShowBlankTrackInfoRunnable implements Runnable 
{
	final Radio75574 radio;
    final AudioItem item;

    Radio75574ShowBlankTrackInfoRunnable(Radio75574 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() 
    {
        radio.removeDialog(3);
        Radio75574.clearPendingTrackInfoItem(radio);
        Radio75574.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio75574.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
