/*
 * Applies a track info lookup result to the radio activity and opens dialog 2 after removing
 * dialog 3. Title and description always come from the audio item. Artist, album and year come
 * from the result, or become empty strings when it is null.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio100592ShowTrackInfoCallback implements TrackInfoCallback
{
	final Radio100592 radio;
	final AudioItem item;

	Radio100592ShowTrackInfoCallback(Radio100592 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Show the track information dialog
		radio.removeDialog(3);
		Radio100592.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		Radio100592.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio100592.clearTrackInfoTask(radio);
		radio.showDialog(2);
	}
}
