package com.zaldedex.Classic.Country.Music;

/**
 * Shows the track-info dialog using only the item's title and description, with every other field
 * cleared.
 */
final class Radio75617Closure17
	implements Runnable
{

	final Radio75617 activity;

	final AudioItem item;

	Radio75617Closure17(final Radio75617 radio75617, final AudioItem audioitem)
	{
		activity = radio75617;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Radio75617.access$5200(activity);
		Radio75617.access$5400(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio75617.access$5000(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
