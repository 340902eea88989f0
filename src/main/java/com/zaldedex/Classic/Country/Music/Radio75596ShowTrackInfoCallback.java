/*
 * Copies a TrackInfo result for one item into the outer activity's fields and shows dialog 2.
 * Dialog 3 is removed first, and the task helper runs last, just before the show.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75596ShowTrackInfoCallback implements TrackInfoCallback {

	Radio75596ShowTrackInfoCallback(
		final Radio75596 outer,
		final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		outer.removeDialog(3);
		Radio75596.clearPendingTrackInfoItem(outer);
		outer.trackInfoTitle = item.title;

		// A null result leaves artist, album and year as empty strings rather than stale values;
		// the title and description always come from the item.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		Radio75596.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;

		Radio75596.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}

	final AudioItem item;
	final Radio75596 outer;
}
