/*
 * Opens dialog 2 on a Radio75603 for one AudioItem showing only its title and description, after
 * removing dialog 3 and clearing the pending item and track-info task.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75603ShowBlankTrackInfoRunnable
	implements Runnable
{

	Radio75603ShowBlankTrackInfoRunnable(Radio75603 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio75603.clearPendingTrackInfoItem(radio);
		Radio75603.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Scroll is reset after the new text is set and before the dialog opens.
		Radio75603.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio75603 radio;
	private final AudioItem item;
}
