/*
 * Shows dialog 2 on a Radio75603 with the AudioItem's title and description. When the TrackInfo is
 * non-null, it also shows that TrackInfo's artist, album and year.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75603ShowTrackInfoCallback
	implements TrackInfoCallback
{

	Radio75603ShowTrackInfoCallback(Radio75603 radio, AudioItem audioItem)
	{
		this.radio = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio75603.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		// Null info yields empty strings for the three lookup fields rather than leaving earlier
		// values in place.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio75603.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// Cleared after showingTrackInfo is set, just before dialog 2 opens.
		Radio75603.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}

	private final Radio75603 radio;
	private final AudioItem item;
}
