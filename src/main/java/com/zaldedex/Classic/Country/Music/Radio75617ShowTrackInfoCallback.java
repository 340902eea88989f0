package com.zaldedex.Classic.Country.Music;

/**
 * Fills the activity's track-info fields from the loaded TrackInfo and then shows dialog 2.
 */
final class Radio75617ShowTrackInfoCallback implements TrackInfoCallback
{

	final Radio75617 activity;

	final AudioItem item;

	Radio75617ShowTrackInfoCallback(final Radio75617 radio75617, final AudioItem audioitem)
	{
		activity = radio75617;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Radio75617.clearPendingTrackInfoItem(activity);

		activity.trackInfoTitle = item.title;

		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		}
		else
		{
			// A null TrackInfo still opens the dialog, with the artist, album and year fields left
			// empty.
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
