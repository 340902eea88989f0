/*
 * Copies a TrackInfo result for one AudioItem into Radio75616's track-info fields and replaces
 * dialog 3 with dialog 2. The title and description come from the item, and the shoutcast text is
 * always emptied.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75616ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio75616 owner;
	final AudioItem item;

	Radio75616ShowTrackInfoCallback(Radio75616 radio, AudioItem item)
	{
		this.owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		Radio75616.clearPendingTrackInfoItem(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// If trackInfo is null, artist, album and year are set to empty strings instead of keeping
		// the last track's values.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio75616.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		Radio75616.clearTrackInfoTask(this.owner);
		this.owner.showDialog(2);
	}
}
