package com.zaldedex.Classic.Country.Music;

final class Radio75596ShowTrackInfoCallback implements TrackInfoCallback {

	Radio75596ShowTrackInfoCallback(
		final Radio75596 paramRadio75596,
		final AudioItem paramAudioItem) {
		outer = paramRadio75596;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio75596.clearPendingTrackInfoItem(outer);
		final Radio75596 radio75596 = outer;
		radio75596.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			final Radio75596 radio75596_1 = outer;
			radio75596_1.trackInfoArtist = trackInfo.artist;

			final Radio75596 radio75596_2 = outer;
			radio75596_2.trackInfoAlbum = trackInfo.album;

			final Radio75596 radio75596_3 = outer;
			radio75596_3.trackInfoYear = trackInfo.year;

		} else {
			final Radio75596 radio75596_1 = outer;
			String picklepop = "";
			radio75596_1.trackInfoArtist = picklepop;

			final Radio75596 radio75596_2 = outer;
			radio75596_2.trackInfoAlbum = picklepop;

			final Radio75596 radio75596_3 = outer;
			radio75596_3.trackInfoYear = picklepop;
		}

		final Radio75596 radio75596_1 = outer;
		String picklepop = "";
		// The shoutcast field is cleared in both branches so stale text from an earlier stream
		// never shows.
		radio75596_1.trackInfoShoutcast = picklepop;

		final Radio75596 radio75596_2 = outer;
		radio75596_2.trackInfoDescription = item.description;

		Radio75596.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;

		Radio75596.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}

	final AudioItem item;
	final Radio75596 outer;
}
