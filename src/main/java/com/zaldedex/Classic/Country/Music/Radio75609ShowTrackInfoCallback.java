/*
 * Copies a TrackInfo result for one AudioItem into Radio75609's track fields and then replaces
 * dialog 3 with dialog 2. Artist, album and year come from the result; title and description come
 * from the item.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75609ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75609 owner;
	final AudioItem item;

	Radio75609ShowTrackInfoCallback(Radio75609 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {

		owner.removeDialog(3);
		Radio75609.clearPendingTrackInfoItem(owner);
		owner.trackTitle = item.title;

		// Null info leaves those three fields empty instead of holding stale values.
		if (info != null) {
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Radio75609.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Radio75609.clearTrackInfoTask(owner);

		owner.showDialog(2);
	}
}
