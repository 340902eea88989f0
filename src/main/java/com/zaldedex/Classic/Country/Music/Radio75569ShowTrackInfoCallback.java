/*
 * Callback that receives the TrackInfo for one item and shows it on its Radio75569 by removing
 * dialog 3, filling the trackInfo fields and showing dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75569ShowTrackInfoCallback implements TrackInfoCallback {
		
		final Radio75569 radio;
		final AudioItem item;
		
		Radio75569ShowTrackInfoCallback(Radio75569 activity, AudioItem audioItem) {
			radio = activity;
			item = audioItem;
		}
		
		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			radio.removeDialog(3);
			Radio75569.clearPendingTrackInfoItem(radio);
			radio.trackInfoTitle = item.title;
			// A null result leaves artist, album and year empty but still opens dialog 2. Title
			// and description always come from the item.
			if (trackInfo != null)
			{
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			}
			else
			{
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			Radio75569.resetTrackInfoScroll(radio);
			radio.showingTrackInfo = true;
			// The task reference is cleared last, just before the dialog opens.
			Radio75569.clearTrackInfoTask(radio);
			radio.showDialog(2);
		}
	}
