/*
 * Fills Radio75616's track-info fields for one AudioItem from its title and description alone,
 * empties artist, album, year and shoutcast, and swaps dialog 3 for dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75616ShowBlankTrackInfoRunnable implements Runnable
{
	final Radio75616 owner;
	final AudioItem item;

	Radio75616ShowBlankTrackInfoRunnable(Radio75616 radio, AudioItem audioItem)
	{
        owner = radio;
        item = audioItem;
    }

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		Radio75616.clearPendingTrackInfoItem(this.owner);
		Radio75616.clearTrackInfoTask(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio75616.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
