/*
 * Sets Radio75611's track-info fields for one AudioItem from just its title and description,
 * blanks artist, album, year and shoutcast, raises trackInfoShowing, and switches from dialog 3 to
 * dialog 2.
 */
package com.zaldedex.Classic.Country.Music;

final class Radio75611ShowBlankTrackInfoRunnable implements Runnable {
	final Radio75611 activity;
	final AudioItem item;

	Radio75611ShowBlankTrackInfoRunnable(Radio75611 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void run() {
        this.activity.removeDialog(3);

        Radio75611.clearPendingTrackInfoItem(activity);
		Radio75611.clearTrackInfoTask(activity);

		activity.trackInfoTitle = item.title;

		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		Radio75611.resetTrackInfoScroll(activity);

		activity.trackInfoShowing = true;
		activity.showDialog(2);
	}
}
