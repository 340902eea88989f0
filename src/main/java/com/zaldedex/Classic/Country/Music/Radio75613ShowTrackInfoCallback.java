/*
 * Copies a TrackInfo result for one AudioItem into Radio75613's mTrackInfo fields and swaps dialog
 * 3 for dialog 2. The title and description always come from the item.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75613ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio75613 owner;
	final AudioItem item;
	
	Radio75613ShowTrackInfoCallback(Radio75613 main, AudioItem audioItem)
	{
		owner = main;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info)
	{
		owner.removeDialog(3);
		Radio75613.clearPendingTrackInfoItem(owner);
		owner.mTrackInfoTitle = item.title;
		// A null track_info empties artist, album and year so nothing from a previous track
		// remains.
		if(track_info != null)
		{
			owner.mTrackInfoArtist = track_info.artist;
			owner.mTrackInfoAlbum = track_info.album;
			owner.mTrackInfoYear = track_info.year;
		} else
		{
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		}
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		Radio75613.resetTrackInfoScroll(owner);
		owner.mShowingTrackInfo = true;
		Radio75613.clearTrackInfoTask(owner);
		owner.showDialog(2);
	}
}
