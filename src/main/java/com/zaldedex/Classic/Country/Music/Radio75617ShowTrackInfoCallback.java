/*
 * Callback that copies one item's track info lookup into a Radio75617 activity's fields and shows
 * dialog 2. Title and description always come from the item, and artist, album and year come from
 * the result. The trackInfoShoutcast text is emptied.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75617ShowTrackInfoCallback implements TrackInfoCallback
{

	final Radio75617 activity;

	final AudioItem item;

	Radio75617ShowTrackInfoCallback(final Radio75617 radio, final AudioItem audioItem)
	{
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Radio75617.clearPendingTrackInfoItem(activity);

		activity.trackInfoTitle = item.title;

		// A null result blanks these three fields rather than leaving an earlier item's values in
		// place.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Radio75617.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Radio75617.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
}
