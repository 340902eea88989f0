/*
 * Copies only the item's title and description into the radio activity's track info fields,
 * empties artist, album, year and stream text, resets the scroll and swaps dialog 3 for dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio100592ShowBlankTrackInfoRunnable implements Runnable
{
	final Radio100592 radio;
	final AudioItem item;

	Radio100592ShowBlankTrackInfoRunnable(Radio100592 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Show the track information dialog
		radio.removeDialog(3);
		Radio100592.clearPendingTrackInfoItem(radio);
		Radio100592.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio100592.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
