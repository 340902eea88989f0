package com.zaldedex.Classic.Country.Music;

final class Radio75611ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio75611 activity;
	final AudioItem item;

	Radio75611ShowTrackInfoCallback(Radio75611 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

    @Override
	public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
		Radio75611.clearPendingTrackInfoItem(activity);
		activity.trackInfoTitle = item.title;

		// A null info blanks artist, album and year so values from a previous track are not
		// shown.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
			
		activity.trackInfoShoutcast = "";

		activity.trackInfoDescription = item.description;
		Radio75611.resetTrackInfoScroll(activity);
		activity.trackInfoShowing = true;
		// Here the task is cleared after the fields are filled and just before showDialog(2); the
		// blank runnable clears it before writing any field.
		Radio75611.clearTrackInfoTask(activity);
        activity.showDialog(2);
	}
}
