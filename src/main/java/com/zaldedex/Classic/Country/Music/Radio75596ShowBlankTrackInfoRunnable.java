package com.zaldedex.Classic.Country.Music;

final class Radio75596ShowBlankTrackInfoRunnable implements Runnable {

	Radio75596ShowBlankTrackInfoRunnable(
		final Radio75596 paramRadio75596,
		final AudioItem paramAudioItem) {
		outer = paramRadio75596;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio75596.clearPendingTrackInfoItem(outer);
		// Unlike the callback path, this step runs before the fields are filled.
		Radio75596.clearTrackInfoTask(outer);
		final Radio75596 radio75596 = outer;
		radio75596.trackInfoTitle = item.title;

		final Radio75596 radio75596_1 = outer;
		String picklepop = "";
		radio75596_1.trackInfoArtist = picklepop;

		final Radio75596 radio75596_2 = outer;
		radio75596_2.trackInfoAlbum = picklepop;

		final Radio75596 radio75596_3 = outer;
		radio75596_3.trackInfoYear = picklepop;

		final Radio75596 radio75596_4 = outer;
		radio75596_4.trackInfoShoutcast = picklepop;

		final Radio75596 radio75596_5 = outer;
		radio75596_5.trackInfoDescription = item.description;

		Radio75596.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final AudioItem item;
	final Radio75596 outer;
}
