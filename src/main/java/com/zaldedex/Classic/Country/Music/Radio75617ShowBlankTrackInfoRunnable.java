/*
 * Runnable that fills a Radio75617 activity's track info from an item's title and description
 * alone, blanking artist, album, year and trackInfoShoutcast. It also clears the pending item and
 * task references, resets the scroll and shows dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75617ShowBlankTrackInfoRunnable
	implements Runnable
{

	final Radio75617 activity;

	final AudioItem item;

	Radio75617ShowBlankTrackInfoRunnable(final Radio75617 radio, final AudioItem audioItem)
	{
		activity = radio;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Radio75617.clearPendingTrackInfoItem(activity);
		Radio75617.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Radio75617.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
